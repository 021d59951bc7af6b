/*
 * Turns a shop-floor process plan entry into a saved process report bill, and reverses lines of an
 * existing report bill. createReportBill finds the single plan entry for an order number,
 * operation sequence and operation number, and checks the requested quantities. It then pushes
 * that entry through a conversion to sfc_processreportbill, patches the generated bill with
 * summary, person and activity rows, and saves it. reportChargeAgainst finds one report bill
 * through getReportEntryIdSet and checks the reversal and book dates against each other and the
 * bill's report date. It then calls ChargeAgainstUtil once per matched summary entry. Both public
 * methods report results through genReturnMap, but createReportBill throws KDBizException for
 * every failure found after the push.
 */
package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.helper.SystemCallParamHelper;
import kd.bd.mpdm.business.mftcommon.impl.MftCommonBusinessImpl;
import kd.bd.mpdm.common.manuftech.ChargeAgainstUtil;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Relies on helpers of MftCommonBusinessImpl, such as genReturnMap, genPushArgs, isEmptyList and
 * the quantity getters, to read the parameter maps and build the result map.
 */
public class SfcCreateProcessReportBusiness extends MftCommonBusinessImpl {

    private static final Log logger = LogFactory.getLog(SfcCreateProcessReportBusiness.class);

    /**
     * Before the push, input errors come back as a result map with success false and a code from
     * sfc.100001 to sfc.100005. After the push, errors are thrown as KDBizException, so callers
     * must handle both ways. A caller can pass empty sumParamList, personParamList and
     * activeParamList and still get a bill with the conversion's default values.
     */
    public Map<String, Object> createReportBill(String orderBillno, String oprparent, String oprno,
                                                String staffreport, List<Map<String, Object>> sumParamList,
                                                List<Map<String, Object>> personParamList,
                                                List<Map<String, Object>> activeParamList, String botpID) {
        if (StringUtils.isEmpty(orderBillno)) {
            String errorString = ResManager.loadKDString("传入的生产工单编号不能为空。", "SfcCreateProcessReportBusiness_01",
                    "mmc-sfc-business");
            String errorCode = "sfc.100001";
            return genReturnMap(errorString, false, errorCode);
        }

        // The returned map is read for the keys sfcIdSet, sfcEntryIdSet and materialnumber. An
        // empty map means no plan matched the three keys.
        Map<String, Object> sfcMap = QuerySfcUtils.getSfcMap(orderBillno, oprparent, oprno);
        if (sfcMap.isEmpty()) {
            String errorString = String.format(
                    ResManager.loadKDString(
                            "传入的工序计划在系统中无法找到对应的单据（工单编号：%1$s；工序序列：%2$s；工序号：%3$s）。",
                            "SfcCreateProcessReportBusiness_02", "mmc-sfc-business"),
                    orderBillno, oprparent, oprno);
            String errorCode = "sfc.100002";
            return genReturnMap(errorString, false, errorCode);
        }
        Set<Long> sfcIDSet = (HashSet<Long>) sfcMap.get("sfcIdSet");
        Set<Long> sfcEntryIdSet = (HashSet<Long>) sfcMap.get("sfcEntryIdSet");

        if (sfcIDSet != null && !sfcIDSet.isEmpty()) {
            // More than one plan entry id for the same order, sequence and operation number is
            // refused, so at most one entry is pushed.
            if (sfcEntryIdSet.size() > 1) {
                String errorString = String.format(
                        ResManager.loadKDString(
                                "传入的工序计划在系统中存在重复（工单编号：%1$s；工序序列：%2$s；工序号：%3$s）。",
                                "SfcCreateProcessReportBusiness_03", "mmc-sfc-business"),
                        orderBillno, oprparent, oprno);
                String errorCode = "sfc.100003";
                return genReturnMap(errorString, false, errorCode);
            }
            logger.info(String.format(
                    ResManager.loadKDString("工序计划生成工序汇报单:%1$s-%2$s-%3$s-%4$s", "SfcCreateProcessReportBusiness_27",
                            "mmc-sfc-business"),
                    orderBillno, oprparent, oprno, botpID));
            List<ListSelectedRow> needPushRows = new ArrayList<>(16);
            // Only the first element of each set is used. The entry set holds at most one id here,
            // so this picks the single matched plan entry.
            Long sfcId = sfcIDSet.iterator().next();
            Long sfcEntryId = sfcEntryIdSet.iterator().next();
            if (!isEmptyList(sumParamList)) {
                // Checks every summary row before anything is pushed. The completed quantity must
                // be above zero, and the other five quantities may be zero but not negative. A row
                // with completed quantity 0 stops the call with sfc.100004.
                for (int i = 0; i < sumParamList.size(); i++) {
                    Map<String, Object> listMap = sumParamList.get(i);
                    BigDecimal compQty = getCompletQty(listMap);
                    if (compQty.compareTo(ZERO) <= 0) {
                        String errorString = String.format(
                                ResManager.loadKDString("传入的汇报数量（%1$s）小于等于0。",
                                        "SfcCreateProcessReportBusiness_04", "mmc-sfc-business"),
                                compQty);
                        String errorCode = "sfc.100004";
                        return genReturnMap(errorString, false, errorCode);
                    }
                    BigDecimal qualifyQty = getQualifyQty(listMap);
                    BigDecimal workWasteqty = getWorkWasteqty(listMap);
                    BigDecimal scrapQty = getScrapQty(listMap);
                    BigDecimal receiveqty = getReceiveQty(listMap);
                    BigDecimal reworkQty = getReworkQty(listMap);
                    if (qualifyQty.compareTo(ZERO) < 0 || workWasteqty.compareTo(ZERO) < 0
                            || scrapQty.compareTo(ZERO) < 0 || receiveqty.compareTo(ZERO) < 0
                            || reworkQty.compareTo(ZERO) < 0) {
                        String errorString = String.format(
                                ResManager.loadKDString(
                                        "请检查传入物料（%1$s）的合格、工废、料废、让步、返工、返修数量是否小于0。",
                                        "SfcCreateProcessReportBusiness_05", "mmc-sfc-business"),
                                sfcMap.get("materialnumber"));
                        String errorCode = "sfc.100005";
                        return genReturnMap(errorString, false, errorCode);
                    }
                }
                // Both branches select the same plan entry of oprentryentity, so the push happens
                // whether or not summary rows were supplied.
                ListSelectedRow srcBil = new ListSelectedRow(sfcId);
                srcBil.setEntryEntityKey("oprentryentity");
                srcBil.setEntryPrimaryKeyValue(sfcEntryId);
                needPushRows.add(srcBil);
            } else {
                ListSelectedRow srcBil = new ListSelectedRow(sfcId);
                srcBil.setEntryEntityKey("oprentryentity");
                srcBil.setEntryPrimaryKeyValue(sfcEntryId);
                needPushRows.add(srcBil);
            }
            if (needPushRows.isEmpty()) {
                return genReturnMap("no push datas", true, "0");
            }
            // Builds push arguments from the source entity sfc_manftech to sfc_processreportbill,
            // passing botpID. Then it attaches the one selected entry row.
            PushArgs pushArgs = genPushArgs("sfc_manftech", "sfc_processreportbill", botpID);
            pushArgs.setSelectedRows(needPushRows);
            // 2.调用下推服务
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            // 3.构建目标单主实体元数据
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("sfc_processreportbill");
            // 4.加载目标单对象数据包
            String targetBillNoStr = "";
            // On a failed push the else branch logs the conversion errors and throws them, so
            // nothing is saved.
            if (pushResult.isSuccess()) {
                List<DynamicObject> targetBillObjs =
                        pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
                // A successful push can still produce no target bill when the conversion rule
                // filters the entry out. That case is treated as an error.
                if (targetBillObjs.isEmpty()) {
                    String errorString = String.format(
                            ResManager.loadKDString(
                                    "工序汇报单未生成，请检查工序计划生成工序汇报单的转换规则（%1$s）。",
                                    "SfcCreateProcessReportBusiness_06", "mmc-sfc-business"),
                            orderBillno);
                    throw new KDBizException(new ErrorCode("createReportBill", errorString));
                }
                // Holds the staffreport value of the last bill in the loop. The person rows below
                // use it to choose between a quantity and a proportion.
                String staffreportNew = "";
                ORM orm = ORM.create();
                // Reserves one id per generated bill up front. k tracks the bill's position, so
                // newIds[k] always stays within bounds.
                long[] newIds = orm.genLongIds("sfc_processreportbill", targetBillObjs.size());
                int k = 0;
                for (DynamicObject targetBill : targetBillObjs) {
                    // A non-empty staffreport argument overrides whatever the conversion put on
                    // every bill. An empty one keeps the converted value.
                    if (!StringUtils.isEmpty(staffreport)) {
                        targetBill.set("staffreport", staffreport);
                    }
                    staffreportNew = targetBill.getString("staffreport");
                    // Only bills that came back without a bill number get one. A bill with id 0 or
                    // null first takes its reserved id, so the number is never "autoapi-0". For
                    // example, an id of 0 with newIds[0] = 5001 gives the number autoapi-5001.
                    if (StringUtils.isEmpty(targetBill.getString("billno"))) {
                        Long targetBillId = targetBill.getLong("id");
                        if (targetBillId == null || targetBillId.equals(0L)) {
                            targetBillId = newIds[k];
                            targetBill.set("id", targetBillId);
                        }
                        String newBillno = "autoapi-" + String.valueOf(targetBillId);
                        targetBill.set("billno", newBillno);
                    }
                    k++;
                }
                // Every summary row writes into the same entry, the first sumentry of the last
                // bill. If several rows are passed, each later row overwrites the values of the
                // one before.
                if (!isEmptyList(sumParamList)) {
                    for (int i = 0; i < sumParamList.size(); i++) {
                        Map<String, Object> listMap = sumParamList.get(i);
                        DynamicObject reportSumEntryDy = getReportSumEntry(targetBillObjs);
                        if (reportSumEntryDy == null) {
                            String errorString = ResManager.loadKDString("生成的工序汇报单，分录数据为空。",
                                    "SfcCreateProcessReportBusiness_07", "mmc-sfc-business");
                            throw new KDBizException(new ErrorCode("createReportBill", errorString));
                        }
                        BigDecimal completqtyNew = getCompletQty(listMap);
                        BigDecimal completqty = reportSumEntryDy.getBigDecimal("completqty");
                        // The generated entry's completqty is the amount still reportable. A
                        // request above it fails, and a smaller request lowers the entry to the
                        // request. For example, 10 reportable with 6 requested stores 6, while 12
                        // requested throws.
                        if (completqty.compareTo(completqtyNew) < 0) {
                            String errorString = String.format(
                                    ResManager.loadKDString(
                                            "生成的工序汇报单的可汇报数（%1$s）小于本次待汇报数（%2$s）。",
                                            "SfcCreateProcessReportBusiness_08", "mmc-sfc-business"),
                                    completqty, completqtyNew);
                            throw new KDBizException(new ErrorCode("createReportBill", errorString));
                        } else if (completqty.compareTo(completqtyNew) > 0) {
                            reportSumEntryDy.set("completqty", completqtyNew);
                        }

                        BigDecimal qualifyQty = getQualifyQty(listMap);
                        BigDecimal workWasteqty = getWorkWasteqty(listMap);
                        BigDecimal scrapQty = getScrapQty(listMap);
                        BigDecimal receiveqty = getReceiveQty(listMap);
                        BigDecimal reworkQty = getReworkQty(listMap);

                        // Each quantity is stored as given but capped at the requested completed
                        // quantity. For example, qualify 8 with completed 6 stores 6. Each value
                        // is capped on its own, so their sum is not checked against the completed
                        // quantity.
                        reportSumEntryDy.set("qualifyqty", qualifyQty);
                        if (qualifyQty.compareTo(completqtyNew) > 0) {
                            reportSumEntryDy.set("qualifyqty", completqtyNew);
                        }
                        reportSumEntryDy.set("receiveqty", receiveqty);
                        if (receiveqty.compareTo(completqtyNew) > 0) {
                            reportSumEntryDy.set("receiveqty", completqtyNew);
                        }
                        reportSumEntryDy.set("workwasteqty", workWasteqty);
                        if (workWasteqty.compareTo(completqtyNew) > 0) {
                            reportSumEntryDy.set("workwasteqty", completqtyNew);
                        }
                        reportSumEntryDy.set("scrapqty", scrapQty);
                        if (scrapQty.compareTo(completqtyNew) > 0) {
                            reportSumEntryDy.set("scrapqty", completqtyNew);
                        }
                        reportSumEntryDy.set("reworkqty", reworkQty);
                        if (reworkQty.compareTo(completqtyNew) > 0) {
                            reportSumEntryDy.set("reworkqty", completqtyNew);
                        }
                        // junkqty is scrap plus work waste under the same cap. For example, scrap
                        // 3 plus waste 4 with completed 6 stores 6 rather than 7.
                        reportSumEntryDy.set("junkqty", scrapQty.add(workWasteqty));
                        if ((scrapQty.add(workWasteqty)).compareTo(completqtyNew) > 0) {
                            reportSumEntryDy.set("junkqty", completqtyNew);
                        }
                    }
                }
                // Each person row adds a child line under the same summary entry. An unknown
                // operator number throws. When the report mode is "qty" the person's quantity is
                // kept, otherwise the proportion.
                if (!isEmptyList(personParamList)) {
                    for (int i = 0; i < personParamList.size(); i++) {
                        Map<String, Object> listMap = personParamList.get(i);
                        DynamicObject reportSumEntryDy = getReportSumEntry(targetBillObjs);
                        if (reportSumEntryDy == null) {
                            String errorString = ResManager.loadKDString("生成的工序汇报单，分录数据为空。",
                                    "SfcCreateProcessReportBusiness_07", "mmc-sfc-business");
                            throw new KDBizException(new ErrorCode("createReportBill", errorString));
                        }

                        // getManuPerson looks up the person by the map's userno value. A null
                        // result means no manufacturing-person record matched that number.
                        DynamicObject manuPerson = getManuPerson(listMap);
                        if (manuPerson == null) {
                            String errorString = String.format(
                                    ResManager.loadKDString(
                                            "汇报人员列表中传入的操作人员工号（%1$s）在人员制造属性维护信息中不存在。",
                                            "SfcCreateProcessReportBusiness_14", "mmc-sfc-business"),
                                    listMap.get("userno"));
                            throw new KDBizException(new ErrorCode("createReportBill", errorString));
                        }
                        BigDecimal qtyfield = getPersonQtyField(listMap);
                        BigDecimal proption = getPersonProption(listMap);

                        DynamicObject personReportDy =
                                reportSumEntryDy.getDynamicObjectCollection("childreportentity").addNew();
                        personReportDy.set("userno", manuPerson);
                        if ("qty".equals(staffreportNew)) {
                            personReportDy.set("qtyfield", qtyfield);
                        } else {
                            personReportDy.set("proportion", proption);
                        }
                    }
                }

                // Each activity row adds a line to repsubentryentity of the same summary entry.
                // The activity is required. Resource and formula are optional, but a non-empty
                // code that matches nothing is an error.
                if (!isEmptyList(activeParamList)) {
                    for (int i = 0; i < activeParamList.size(); i++) {
                        Map<String, Object> listMap = activeParamList.get(i);
                        DynamicObject reportSumEntryDy = getReportSumEntry(targetBillObjs);
                        if (reportSumEntryDy == null) {
                            String errorString = ResManager.loadKDString("生成的工序汇报单，分录数据为空。",
                                    "SfcCreateProcessReportBusiness_07", "mmc-sfc-business");
                            throw new KDBizException(new ErrorCode("createReportBill", errorString));
                        }

                        DynamicObject repactivity = getRepactivity(listMap);
                        if (repactivity == null) {
                            String errorString = String.format(ResManager.loadKDString(
                                    "活动分录列表中传入的活动（%1$s）在工序活动定义中不存在。",
                                    "SfcCreateProcessReportBusiness_15", "mmc-sfc-business"), listMap.get("repactivity"));
                            throw new KDBizException(new ErrorCode("createReportBill", errorString));
                        }

                        DynamicObject represources = getRepresources(listMap);
                        // Fails only when a resource code was supplied and could not be resolved.
                        // A missing or empty code simply leaves the resource unset.
                        if (represources == null && listMap.get("represources") != null
                                && !"".equals(listMap.get("represources"))) {
                            String errorString = String.format(
                                    ResManager.loadKDString("活动分录列表中传入的资源（%1$s）在资源维护中不存在。",
                                            "SfcCreateProcessReportBusiness_16", "mmc-sfc-business"),
                                    listMap.get("represources"));
                            throw new KDBizException(new ErrorCode("createReportBill", errorString));
                        }
                        DynamicObject actstandardformula = getActstandardformula(listMap);
                        if (actstandardformula == null && listMap.get("actstandardformula") != null
                                && !"".equals(listMap.get("actstandardformula"))) {
                            String errorString = String.format(
                                    ResManager.loadKDString("活动分录列表中传入的活动公式（%1$s）在工序活动公式中不存在。",
                                            "SfcCreateProcessReportBusiness_17", "mmc-sfc-business"),
                                    listMap.get("actstandardformula"));
                            throw new KDBizException(new ErrorCode("createReportBill", errorString));
                        }
                        BigDecimal repbaseqty = getRepbaseqty(listMap);
                        BigDecimal repactualqty = getRepactualqty(listMap);
                        Date repActualBegintime = getActualBeginTime(listMap);
                        Date repActualEndtime = getActualEndTime(listMap);
                        // The formula, resource and actual begin and end times are written only
                        // when present. Absent values keep whatever the new line defaults to.
                        DynamicObject activeReportDy =
                                reportSumEntryDy.getDynamicObjectCollection("repsubentryentity").addNew();
                        activeReportDy.set("repbaseqty", repbaseqty);
                        activeReportDy.set("repactualqty", repactualqty);
                        if (actstandardformula != null) {
                            activeReportDy.set("actstandardformula", actstandardformula);
                        }
                        if (represources != null) {
                            activeReportDy.set("represources", represources);
                        }
                        activeReportDy.set("repactivity", repactivity);
                        if (repActualBegintime != null) {
                            activeReportDy.set("repactualbegintime", repActualBegintime);
                        }
                        if (repActualEndtime != null) {
                            activeReportDy.set("repactualfinishtime", repActualEndtime);
                        }
                    }
                }
                // 5.保存目标单
                OperateOption option = OperateOption.create();
                option.setVariableValue("ignorewarn", "true");
                option.setVariableValue("ignoreinteraction", "true");
                OperationResult saveResult = SaveServiceHelper.saveOperate("sfc_processreportbill",
                        targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]), option);
                // A failed save throws with the error detail from the operation result. Any bill
                // numbers assigned above are not returned in that case.
                if (!saveResult.isSuccess()) {
                    throw new KDBizException(new ErrorCode("createReportBill", String.format(
                            ResManager.loadKDString("操作失败，保存工序汇报单出现异常：%1$s。",
                                    "SfcCreateProcessReportBusiness_12", "mmc-sfc-business"),
                            OrderOpUtils.getErrDetail(saveResult))));
                }
                // On success the message slot of the result map carries the generated bill numbers
                // instead of an error text.
                targetBillNoStr = getTargetBillNoString(targetBillObjs);
                return genReturnMap(targetBillNoStr, true, "0");
            } else {
                logger.info("工序计划生成工序汇报单失败:" + getErrByRes(pushResult));
                throw new KDBizException(new ErrorCode("createReportBill", getErrByRes(pushResult)));
            }
        } else {
            // Reached when the lookup map is not empty but holds no plan ids. It returns the same
            // sfc.100002 result as an empty lookup.
            String errorString = String.format(
                    ResManager.loadKDString(
                            "传入的工序计划在系统中无法找到对应的单据（工单编号：%1$s；工序序列：%2$s；工序号：%3$s）。",
                            "SfcCreateProcessReportBusiness_02", "mmc-sfc-business"),
                    orderBillno, oprparent, oprno);
            String errorCode = "sfc.100002";
            return genReturnMap(errorString, false, errorCode);
        }
    }

    /**
     * 汇报单，拿到合计分录（取最后一张单据的第一条合计分录）
     */
    private DynamicObject getReportSumEntry(List<DynamicObject> targetBillObjs) {
        // Each pass replaces dy, so the first summary entry of the last bill wins. An empty bill
        // list yields null, which callers turn into the entries-empty error.
        DynamicObject dy = null;
        for (DynamicObject targetBillObj : targetBillObjs) {
            DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("sumentry");
            dy = coll.get(0);
        }
        return dy;
    }

    /**
     * 工序汇报单冲销的入口：1、根据传入的汇报单号，查询出对应的汇报单信息，无法找到按照无法查询到对应工序汇报单处理；<br>
     * 2、冲销日期不能为空，若传入冲销日期为空，直接返回不允许为空的提示； 3、检查汇报单是否存在以及上面是否存在分录ID；<br>
     * 4、开始批量冲销； 5、若传入的记账日期为空，则按照冲销日期进行赋值。
     */
    @SuppressWarnings("deprecation")
    public Map<String, Object> reportChargeAgainst(String reportbillno, String orderbillno, String oprno,
            String careason, String cadate, String cabookdate) {
        // The map is keyed by report bill id, with the matched summary entry ids as values.
        // Anything other than exactly one bill stops the reversal.
        Map<Long, Set<Long>> reportMap = getReportEntryIdSet(reportbillno, orderbillno, oprno);
        if (reportMap == null || reportMap.isEmpty()) {
            String errorString = String.format(
                    ResManager.loadKDString("无法查询到对应的工序汇报单（汇报单编号：%1$s；生产工单编号：%2$s；工序号：%3$s）。",
                            "SfcCreateProcessReportBusiness_21", "mmc-sfc-business"),
                    reportbillno, orderbillno, oprno);
            String errorCode = "sfc.100001";
            return genReturnMap(errorString, false, errorCode);
        }
        if (reportMap.size() > 1) {
            String errorString = String.format(
                    ResManager.loadKDString("查询到多张工序汇报单（汇报单编号：%1$s；生产工单编号：%2$s；工序号：%3$s）。",
                            "SfcCreateProcessReportBusiness_22", "mmc-sfc-business"),
                    reportbillno, orderbillno, oprno);
            String errorCode = "sfc.100002";
            return genReturnMap(errorString, false, errorCode);
        }
        Long reportID = 0L;
        Set<Long> reportEntryIDSet = null;
        // The map has exactly one key here, so this loop just takes the single bill id and its
        // entry ids.
        for (Map.Entry<Long, Set<Long>> eMap : reportMap.entrySet()) {
            reportID = eMap.getKey();
            reportEntryIDSet = eMap.getValue();
        }
        // getFormatDate returns null both for a missing argument and for text it cannot parse.
        // Either case gets the date-must-not-be-empty message.
        Date cxDate = getFormatDate(cadate);
        if (cxDate == null) {
            String errorString = ResManager.loadKDString("传入的冲销日期不允许为空。", "SfcCreateProcessReportBusiness_23",
                    "mmc-sfc-business");
            String errorCode = "sfc.100003";
            return genReturnMap(errorString, false, errorCode);
        }
        Date bookDate = getFormatDate(cabookdate);
        // When the INV0004 parameter of sbs_scmcapplevelparam is enabled, the supplied book date
        // is ignored and the reversal date is used instead.
        if (SystemCallParamHelper.isEnable("sbs_scmcapplevelparam", "INV0004")) {
            bookDate = cxDate;
        }
        // With no book date supplied, the reversal date is used, so the check that follows can
        // only fail for an explicit earlier book date.
        if (bookDate == null) {
            bookDate = cxDate;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // A book date earlier than the reversal date is refused. Equal dates pass because before
        // is strict.
        if (bookDate.before(cxDate)) {
            String errorString = String.format(
                    ResManager.loadKDString("当前记账日期（%1$s）小于冲销日期（%2$s），冲销失败，请修改记账日期。",
                            "SfcCreateProcessReportBusiness_24", "mmc-sfc-business"),
                    sdf.format(bookDate), sdf.format(cxDate));
            String errorCode = "sfc.100004";
            return genReturnMap(errorString, false, errorCode);
        }

        // Loads the full bill by id, so the summary entries and report date are available. A bill
        // without a report date skips both date checks below.
        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(reportID, "sfc_processreportbill");
        Date billReportdate = srcBill.getDate("reportdate");
        // Both checks compare against the date part of the report date, so a book date on the same
        // day as a report stamped 10:30 is accepted.
        if (null != billReportdate && bookDate.before(DateUtils.getShortDate(billReportdate))) {
            String errorString = String.format(
                    ResManager.loadKDString("记账日期（%1$s）不能在源单日期（%2$s）之前。",
                            "SfcCreateProcessReportBusiness_25", "mmc-sfc-business"),
                    sdf.format(bookDate), sdf.format(DateUtils.getShortDate(billReportdate)));
            String errorCode = "sfc.100005";
            return genReturnMap(errorString, false, errorCode);
        }

        if (null != billReportdate && bookDate.before(DateUtils.getShortDate(billReportdate))) {
            String errorString = String.format(
                    ResManager.loadKDString("当前记账日期（%1$s）小于源单记账日期（%2$s），冲销失败，请修改记账日期。",
                            "SfcCreateProcessReportBusiness_26", "mmc-sfc-business"),
                    sdf.format(bookDate), sdf.format(DateUtils.getShortDate(billReportdate)));
            String errorCode = "sfc.100006";
            return genReturnMap(errorString, false, errorCode);
        }
        // The outer loop walks the entry ids matched by the query and the inner loop finds the
        // loaded summary entry with the same key. Only entries matching the order and operation
        // filters are reversed, one reversal bill per entry.
        DynamicObjectCollection objCols = srcBill.getDynamicObjectCollection("sumentry");
        StringBuilder billStr = new StringBuilder();
        for (Long entryID : reportEntryIDSet) {
            for (DynamicObject sumentry : objCols) {
                if (sumentry.getPkValue().equals(entryID)) {
                    String entrySeq = sumentry.getString("seq");
                    // The reversal service identifies the line by its seq, not its id, and returns
                    // the number of the reversal bill it created.
                    String cxBillNo = ChargeAgainstUtil.startCaService(srcBill, entrySeq, careason, cxDate, bookDate);
                    // Bill numbers are joined with a space after each one. For example, two
                    // reversals give "CA1 CA2 " with a trailing space, and no match gives an empty
                    // string with success true.
                    billStr.append(cxBillNo);
                    billStr.append(' ');
                }
            }
        }

        return genReturnMap(billStr.toString(), true, "0");

    }

    /**
     * Parses yyyy-MM-dd with a new SimpleDateFormat on each call, since that class is not
     * thread-safe. Parse errors are logged at info level and turned into null rather than thrown.
     */
    private Date getFormatDate(String dates) {
        if (dates == null) {
            return null;
        }
        // SimpleDateFormat is lenient by default and parse reads only the leading text it needs.
        // Out-of-range fields roll over instead of failing, and trailing characters are ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = sdf.parse(dates);
        } catch (ParseException e) {
            logger.info("ParseException", e);
        }
        return date;
    }

    /**
     * Queries report bills by number, adding filters on order number and operation number only
     * when they are non-empty. It returns bill id mapped to its matching summary entry ids. For
     * example, bill 100 with matching entries 1 and 2 gives {100=[1, 2]}.
     */
    private Map<Long, Set<Long>> getReportEntryIdSet(String reportbillno, String orderbillno, String oprno) {
        Map<Long, Set<Long>> reportMap = new HashMap<>(16);
        // The aliases entryid and id are the names the row loop below reads.
        String selectFields = "sumentry.id entryid,id ";
        QFilter qFilter = new QFilter("billno", "=", reportbillno);
        if (!StringUtils.isEmpty(orderbillno)) {
            qFilter.and(new QFilter("sumentry.manufacturenun", "=", orderbillno));
        }
        if (!StringUtils.isEmpty(oprno)) {
            qFilter.and(new QFilter("sumentry.oprno", "=", oprno));
        }
        // try-with-resources closes the DataSet even if reading a row fails.
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-SfcCreateProcessReportBusiness-getReportEntryData",
                "sfc_processreportbill", selectFields, new QFilter[] {qFilter}, "");) {
            Set<Long> entryIDSet;
            for (Row row : ds) {
                Long entryid = row.getLong("entryid");
                Long id = row.getLong("id");
                // Each result row is one summary entry. Rows of the same bill are merged into one
                // set, and a repeated entry id is stored once.
                entryIDSet = reportMap.get(id);
                if (entryIDSet == null) {
                    entryIDSet = new HashSet<>(16);
                }
                entryIDSet.add(entryid);
                reportMap.put(id, entryIDSet);
            }
        }
        return reportMap;
    }
}
