/* Stand-in for the platform: a condition "field = value" or "field in values", with further
 * conditions joined by and. Numbers and their text compare alike; a reference compares by id. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        if (!"=".equals(cp) && !"in".equals(cp)) {
            throw new IllegalArgumentException("Unsupported compare type " + cp);
        }
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** The fields this filter and those joined to it name. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        ands.forEach(filter -> properties.addAll(filter.getProperties()));
        return properties;
    }

    /**
     * Whether the record matches. Where row is given, a path starting with entry is read from that
     * row; any other path through an entry matches when one of its rows does.
     */
    public boolean test(DynamicObject record, String entry, DynamicObject row) {
        List<Object> found = row != null && property.startsWith(entry + ".")
                ? DataStore.values(row, property.substring(entry.length() + 1))
                : DataStore.values(record, property);
        Collection<?> wanted = "in".equals(cp)
                ? (value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value)
                : Arrays.asList(value);
        boolean match = false;
        for (Object candidate : found) {
            for (Object w : wanted) {
                match |= text(candidate).equals(text(w));
            }
        }
        for (QFilter filter : ands) {
            match &= filter.test(record, entry, row);
        }
        return match;
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }
}
