/* Stand-in for the platform: loads records from the data store. Whole records are loaded, so the
 * select list only names what the caller reads. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : DataStore.loadAll(entityName)) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter.test(record, null, null);
            }
            if (match) {
                result.add(record);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return DataStore.loadSingle(entityName, pk);
    }
}
