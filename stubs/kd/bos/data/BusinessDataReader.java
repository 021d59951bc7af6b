/* Stand-in for the platform: fills in the referenced records of records built in memory. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.DataStore;

public class BusinessDataReader {

    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object dataEntity : dataEntities) {
            DataStore.resolveReferences((DynamicObject) dataEntity);
        }
    }
}
