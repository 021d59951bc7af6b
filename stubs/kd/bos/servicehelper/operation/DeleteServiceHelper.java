/* Stand-in for the platform: deletes the records that match all filters. */
package kd.bos.servicehelper.operation;

import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, record -> {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter.test(record, null, null);
            }
            return match;
        });
    }
}
