/* Stand-in for the platform: a field read from the schema file. Its type is one of text, decimal,
 * integer, long, date, boolean, or the name of the entity it refers to. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String name;
    private final String displayName;
    private final String type;

    public DynamicProperty(String name, String displayName, String type) {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? name : displayName;
    }

    public String getType() {
        return type;
    }

    /** The entity a reference field points to, or null for a plain field. */
    public String getRefEntity() {
        switch (type) {
            case "text": case "decimal": case "integer": case "long": case "date": case "boolean": case "entry":
                return null;
            default:
                return type;
        }
    }

    /** Turns a value given as number or text into the Java type of this field. */
    public Object convert(Object value) {
        if (value == null || getRefEntity() != null || "entry".equals(type)) {
            return value;
        }
        String text = value.toString();
        switch (type) {
            case "text":
                return text;
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(text);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf(text);
            default:
                if (value instanceof Date) {
                    return value;
                }
                try {
                    return new SimpleDateFormat(text.length() > 10 ? DATE_FORMAT : "yyyy-MM-dd").parse(text);
                } catch (ParseException e) {
                    throw new IllegalArgumentException("Not a date for " + name + ": " + text, e);
                }
        }
    }
}
