/* Stand-in for the platform: queries over the data store. The result has one row per record, or
 * one per row of the entry that the select or a filter names. A select item is "path alias" or
 * "path"; a reference gives its id. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /**
     * orderBys is ignored in this stub, so rows come in the data store's record order and then in
     * entry-row order, whereas the platform sorts the result by it.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> paths = new ArrayList<>();
        Map<String, String> aliases = new HashMap<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            paths.add(words[0]);
            aliases.put(words[0], words.length > 1 ? words[1] : words[0]);
        }
        String entry = null;
        List<String> named = new ArrayList<>(paths);
        for (QFilter filter : filters) {
            named.addAll(filter.getProperties());
        }
        for (String path : named) {
            String first = path.split("\\.")[0];
            if (type.getProperties().get(first) instanceof EntryProp) {
                entry = first;
                break;
            }
        }
        List<Row> rows = new ArrayList<>();
        for (DynamicObject record : DataStore.loadAll(entityName)) {
            List<DynamicObject> entryRows = entry == null
                    ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows) {
                boolean match = true;
                for (QFilter filter : filters) {
                    match &= filter.test(record, entry, entryRow);
                }
                if (!match) {
                    continue;
                }
                Map<String, Object> values = new HashMap<>();
                for (String path : paths) {
                    List<Object> found = entryRow != null && path.startsWith(entry + ".")
                            ? DataStore.values(entryRow, path.substring(entry.length() + 1))
                            : DataStore.values(record, path);
                    Object value = found.isEmpty() ? null : found.get(0);
                    values.put(aliases.get(path),
                            value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
                rows.add(new Row(values));
            }
        }
        return new DataSet(rows);
    }
}
