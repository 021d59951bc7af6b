/* Stand-in for the platform's conversion (BOTP): pushes by the rules in botp-rules.json on the
 * class path. A rule names its source and target entity, the source entry whose rows become target
 * rows, and per target field ("field", "entry.field" or "entry.subentry.field") the source path it
 * takes. One target bill is built per source bill, one row of each target entry per selected source
 * row (every row of the source entry where the selection names none). Nothing is stored. */
package kd.bos.servicehelper.botp;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.DataStore;

public class ConvertServiceHelper {
    private static JsonObject rules;

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JsonObject rule = rules().getAsJsonObject(args.getRuleId());
        if (rule == null) {
            result.setMessage(String.format("转换规则（%1$s）不存在。", args.getRuleId()));
            return result;
        }
        String source = rule.get("source").getAsString();
        String target = rule.get("target").getAsString();
        if (!source.equals(args.getSourceEntityNumber()) || !target.equals(args.getTargetEntityNumber())) {
            result.setMessage(String.format("转换规则（%1$s）不是%2$s到%3$s的规则。", args.getRuleId(),
                    args.getSourceEntityNumber(), args.getTargetEntityNumber()));
            return result;
        }
        String sourceEntry = rule.get("sourceentry").getAsString();
        Map<Object, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            byBill.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>()).add(row);
        }
        for (Map.Entry<Object, List<ListSelectedRow>> bill : byBill.entrySet()) {
            DynamicObject sourceBill = DataStore.loadSingle(source, bill.getKey());
            if (sourceBill == null) {
                result.getTargets().clear();
                result.setMessage(String.format("源单（%1$s，%2$s）不存在。", source, bill.getKey()));
                return result;
            }
            List<DynamicObject> sourceRows = new ArrayList<>();
            boolean wholeBill = bill.getValue().stream().anyMatch(row -> row.getEntryPrimaryKeyValue() == null);
            for (DynamicObject sourceRow : sourceBill.getDynamicObjectCollection(sourceEntry)) {
                if (wholeBill || bill.getValue().stream()
                        .anyMatch(row -> sourceRow.getPkValue().equals(row.getEntryPrimaryKeyValue()))) {
                    sourceRows.add(sourceRow);
                }
            }
            DynamicObject targetBill = new DynamicObject(EntityMetadataCache.getDataEntityType(target));
            for (Map.Entry<String, JsonElement> field : rule.getAsJsonObject("fields").entrySet()) {
                if (!field.getKey().contains(".")) {
                    targetBill.set(field.getKey(), value(sourceBill, sourceEntry, null, field.getValue().getAsString()));
                }
            }
            for (DynamicObject sourceRow : sourceRows) {
                Map<String, DynamicObject> targetRows = new HashMap<>();
                for (Map.Entry<String, JsonElement> field : rule.getAsJsonObject("fields").entrySet()) {
                    String[] to = field.getKey().split("\\.");
                    if (to.length == 1) {
                        continue;
                    }
                    Object value = value(sourceBill, sourceEntry, sourceRow, field.getValue().getAsString());
                    DynamicObject targetRow = targetRows.computeIfAbsent(to[0],
                            k -> targetBill.getDynamicObjectCollection(k).addNew());
                    if (to.length == 3) {
                        targetRow = targetRows.computeIfAbsent(to[0] + "." + to[1],
                                k -> targetRows.get(to[0]).getDynamicObjectCollection(to[1]).addNew());
                    }
                    targetRow.set(to[to.length - 1], value);
                }
            }
            result.getTargets().add(targetBill);
        }
        return result;
    }

    /** The source value of a path; a referenced record is given by its id. */
    private static Object value(DynamicObject bill, String entry, DynamicObject row, String path) {
        List<Object> found = row != null && path.startsWith(entry + ".")
                ? DataStore.values(row, path.substring(entry.length() + 1)) : DataStore.values(bill, path);
        Object value = found.isEmpty() ? null : found.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static synchronized JsonObject rules() {
        if (rules == null) {
            try (Reader reader = new InputStreamReader(
                    ConvertServiceHelper.class.getResourceAsStream("/botp-rules.json"), StandardCharsets.UTF_8)) {
                rules = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("botp-rules.json cannot be read", e);
            }
        }
        return rules;
    }
}
