/* Stand-in for the platform: one row of a query result, by alias. */
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Long getLong(String alias) {
        Object value = values.get(alias);
        return value == null ? null : Long.valueOf(value.toString());
    }

    public String getString(String alias) {
        Object value = values.get(alias);
        return value == null ? null : value.toString();
    }
}
