/*
 * Reverses one summary row of a process report by saving a changed copy of the source bill. The
 * copy loses its number and product rows and keeps only the summary row with the given seq. It is
 * linked back to the source bill and row, and negate reverses its quantities and those of its
 * person and activity rows before one save. A failed save becomes a KDBizException carrying the
 * joined error texts.
 */
package kd.bd.mpdm.common.manuftech;

import java.util.Date;

import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 工序汇报单冲销
 */
public class ChargeAgainstUtil {

    /**
     * Summary-row quantities to reverse. Person rows reverse qtyfield instead, and activity rows
     * reverse repbaseqty and repactualqty.
     */
    private static final String[] SUM_QTY_FIELDS = {"completqty", "qualifyqty", "receiveqty", "workwasteqty",
        "scrapqty", "reworkqty", "junkqty"};

    /**
     * 为汇报单中序号为 entrySeq 的分录生成并保存一张冲销汇报单：该分录的数量取反，记录冲销原因、
     * 冲销日期（作为汇报日期）、记账日期以及被冲销的源单和分录。
     * @return 冲销汇报单编号
     */
    public static String startCaService(DynamicObject srcBill, String entrySeq, String reason, Date caDate,
            Date bookDate) {
        DynamicObject caBill = (DynamicObject) OrmUtils.clone(srcBill, false, true);
        // Cleared so the reversal does not carry the source bill's number; the number returned at
        // the end is read from caBill after the save.
        caBill.set("billno", null);
        caBill.set("reportdate", caDate);
        caBill.set("bookdate", bookDate);
        caBill.set("careason", reason);
        caBill.set("casrcbillid", srcBill.getPkValue());
        caBill.getDynamicObjectCollection("treeentryentity").clear();
        DynamicObjectCollection caEntrys = caBill.getDynamicObjectCollection("sumentry");
        // seq is compared as text, so 1 and 01 differ. After this step the collection holds just
        // the rows whose seq equals entrySeq.
        caEntrys.removeIf(entry -> !entry.getString("seq").equals(entrySeq));
        // Links the kept row to the source row with the same seq. If several source rows share
        // that seq, the id of the last one wins.
        for (DynamicObject srcEntry : srcBill.getDynamicObjectCollection("sumentry")) {
            if (srcEntry.getString("seq").equals(entrySeq)) {
                caEntrys.get(0).set("casrcentryid", srcEntry.getPkValue());
            }
        }
        for (DynamicObject caEntry : caEntrys) {
            // For example, a completqty of 8 becomes -8; fields that are null stay null rather
            // than turning into zero.
            negate(caEntry, SUM_QTY_FIELDS);
            caEntry.getDynamicObjectCollection("childreportentity").forEach(person -> negate(person, "qtyfield"));
            caEntry.getDynamicObjectCollection("repsubentryentity")
                .forEach(activity -> negate(activity, "repbaseqty", "repactualqty"));
        }
        OperationResult result = SaveServiceHelper.saveOperate("sfc_processreportbill",
            new DynamicObject[] {caBill}, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(new ErrorCode("startCaService",
                String.format(ResManager.loadKDString("保存冲销工序汇报单失败：%1$s。", "ChargeAgainstUtil_0",
                    "mmc-mpdm-common"), OrderOpUtils.getErrDetail(result))));
        }
        return caBill.getString("billno");
    }

    private static void negate(DynamicObject row, String... fields) {
        for (String field : fields) {
            if (row.get(field) != null) {
                row.set(field, row.getBigDecimal(field).negate());
            }
        }
    }
}
