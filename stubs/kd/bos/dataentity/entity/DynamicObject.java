/* Stand-in for the platform: one record or entry row, holding a value per field of its type.
 * A reference field holds the referenced record, an entry field a collection of rows. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class DynamicObject implements IDataEntityBase {
    private final MainEntityType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().get(name) != null;
    }

    public Object get(String name) {
        Object property = type.getProperty(name);
        if (property instanceof EntryProp && !values.containsKey(name)) {
            EntryProp entry = (EntryProp) property;
            values.put(name, new DynamicObjectCollection((MainEntityType) entry.getDynamicCollectionItemPropertyType(), this));
        }
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicProperty property = (DynamicProperty) type.getProperty(name);
        if (property instanceof EntryProp && value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).adopt(
                    (MainEntityType) ((EntryProp) property).getDynamicCollectionItemPropertyType(), this);
        }
        values.put(name, property.convert(value));
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? Long.valueOf(0L) : pk;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null || "".equals(value) ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
