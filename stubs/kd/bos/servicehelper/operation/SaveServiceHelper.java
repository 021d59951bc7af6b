/* Stand-in for the platform: stores records in the data store. saveOperate validates first: a
 * bill number that another bill of the entity already has fails the whole operation, and a bill
 * without a number gets one. */
package kd.bos.servicehelper.operation;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        DataStore.save(dataEntities);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        Set<String> numbers = new HashSet<>();
        for (DynamicObject bill : dataEntities) {
            String billno = bill.getString("billno");
            if (billno == null || billno.isEmpty()) {
                continue;
            }
            boolean taken = !numbers.add(billno);
            for (DynamicObject stored : DataStore.loadAll(entityName)) {
                taken |= billno.equals(stored.getString("billno")) && !stored.getPkValue().equals(bill.getPkValue());
            }
            if (taken) {
                result.getAllErrorInfo().add("单据编号 " + billno + " 已存在。");
            }
        }
        if (!result.isSuccess()) {
            return result;
        }
        for (DynamicObject bill : dataEntities) {
            if (Long.valueOf(0L).equals(bill.getPkValue())) {
                bill.set("id", DataStore.genIds(1)[0]);
            }
            if (bill.getString("billno") == null || bill.getString("billno").isEmpty()) {
                bill.set("billno", entityName + "-" + bill.getPkValue());
            }
        }
        DataStore.save(dataEntities);
        return result;
    }
}
