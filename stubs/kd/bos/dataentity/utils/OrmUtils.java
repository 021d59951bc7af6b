/* Stand-in for the platform: deep copies of records. Rows are copied, referenced records are
 * shared; with clearPk the copy and its rows have no ids. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

public class OrmUtils {

    /**
     * onlyDbProperty is ignored, so every field is copied; the platform's clone copies only
     * database fields when it is true.
     */
    public static Object clone(IDataEntityBase dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject source = (DynamicObject) dataEntity;
        DynamicObject copy = new DynamicObject((MainEntityType) source.getDataEntityType());
        for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(name);
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    rows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (!("id".equals(name) && clearPrimaryKeyValue)) {
                copy.set(name, source.get(name));
            }
        }
        return copy;
    }
}
