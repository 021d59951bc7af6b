/*
 * Shared helpers for the manufacturing interface businesses. Result maps and push arguments are
 * built from plain values, while bills and base data are found by number through data-set queries
 * or loads. Each getter reads one key of a parameter row as a BigDecimal, a Date or a loaded
 * base-data object. All quantity getters go through getQty, both date getters through getDate and
 * every base-data getter through getBaseData, so the rules for missing values live in those three
 * private methods.
 */
package kd.bd.mpdm.business.mftcommon.impl;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 生产制造开放接口公共方法：返回结果、下推参数、单据与基础资料查询，以及参数行的取值。
 * 参数行的键为目标单据的字段标识，基础资料按编码传入。
 */
public class MftCommonBusinessImpl {

    /**
     * One shared zero is returned for every missing quantity; BigDecimal is immutable, so handing
     * out the same instance lets no row change another.
     */
    protected static final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * 接口返回结果：success 是否成功，code 结果编码（成功为 "0"），message 提示或生成的单据编号
     */
    public Map<String, Object> genReturnMap(String msg, Boolean isSuccess, String code) {
        // Capacity 4 holds the three keys without a resize. isSuccess is stored as given, so a
        // null Boolean stays null in the result.
        Map<String, Object> result = new HashMap<>(4);
        result.put("success", isSuccess);
        result.put("code", code);
        result.put("message", msg);
        return result;
    }

    public boolean isEmptyList(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Only the source entity, target entity and rule id are set; every other push setting keeps
     * the PushArgs default.
     */
    public PushArgs genPushArgs(String srcEntity, String targetEntity, String ruleId) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.setRuleId(ruleId);
        return pushArgs;
    }

    public String getErrByRes(ConvertOperationResult result) {
        return result.getMessage();
    }

    /**
     * 生成的单据编号，以逗号分隔
     */
    public String getTargetBillNoString(List<DynamicObject> targetBills) {
        // For bills numbered A and B the result is A,B. An empty list gives an empty string, and a
        // bill with no number contributes the text null.
        return targetBills.stream().map(bill -> bill.getString("billno")).collect(Collectors.joining(","));
    }

    /**
     * 按编号查询工序汇报单id
     */
    public Set<Long> getProcessReportID(String billno) {
        // The size of the set separates no bill with that number (0), one bill, and several bills
        // sharing the number.
        Set<Long> ids = new HashSet<>(2);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessImpl-getProcessReportID",
                "sfc_processreportbill", "id", new QFilter[] {new QFilter("billno", "=", billno)}, "")) {
            for (Row row : ds) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 工序汇报单的完工产品分录，以物料id为key，值中 entryid 为分录id
     */
    public Map<Long, Map<String, Object>> getSfcReportEntryData(Long reportId) {
        // The map is keyed by material id, so when two product rows carry the same material, the
        // row read later replaces the earlier one.
        Map<Long, Map<String, Object>> entryData = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessImpl-getSfcReportEntryData",
                "sfc_processreportbill", "treeentryentity.id entryid,treeentryentity.material materialid",
                new QFilter[] {new QFilter("id", "=", reportId)}, "")) {
            for (Row row : ds) {
                Map<String, Object> data = new HashMap<>(2);
                data.put("entryid", row.getLong("entryid"));
                entryData.put(row.getLong("materialid"), data);
            }
        }
        return entryData;
    }

    /**
     * 按编码查询物料id
     */
    public Map<String, Long> getMaterialID(Set<String> numbers) {
        // Numbers with no material are absent from the map, not mapped to null.
        Map<String, Long> materialIds = new HashMap<>(16);
        try (DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftCommonBusinessImpl-getMaterialID", "bd_material",
                "id,number", new QFilter[] {new QFilter("number", "in", numbers)}, "")) {
            for (Row row : ds) {
                materialIds.put(row.getString("number"), row.getLong("id"));
            }
        }
        return materialIds;
    }

    public String getMaterialNumber(Map<String, Object> param) {
        Object number = param.get("material");
        // A missing material gives an empty string rather than null, and a non-text value becomes
        // its text; for example, a BigDecimal 1001 becomes 1001.
        return number == null ? "" : number.toString();
    }

    public BigDecimal getInQty(Map<String, Object> param) {
        // Each quantity getter below only names its parameter key and shares getQty's rule that a
        // missing or empty value counts as zero.
        return getQty(param, "qty");
    }

    public DynamicObject getWarehouse(Map<String, Object> param) {
        return getBaseData("bd_warehouse", param.get("warehouse"));
    }

    public DynamicObject getLocation(Map<String, Object> param) {
        return getBaseData("bd_location", param.get("location"));
    }

    public BigDecimal getCompletQty(Map<String, Object> param) {
        return getQty(param, "completqty");
    }

    public BigDecimal getQualifyQty(Map<String, Object> param) {
        return getQty(param, "qualifyqty");
    }

    public BigDecimal getWorkWasteqty(Map<String, Object> param) {
        return getQty(param, "workwasteqty");
    }

    public BigDecimal getScrapQty(Map<String, Object> param) {
        return getQty(param, "scrapqty");
    }

    public BigDecimal getReceiveQty(Map<String, Object> param) {
        return getQty(param, "receiveqty");
    }

    public BigDecimal getReworkQty(Map<String, Object> param) {
        return getQty(param, "reworkqty");
    }

    public BigDecimal getPersonQtyField(Map<String, Object> param) {
        return getQty(param, "qtyfield");
    }

    public BigDecimal getPersonProption(Map<String, Object> param) {
        return getQty(param, "proportion");
    }

    public BigDecimal getRepbaseqty(Map<String, Object> param) {
        return getQty(param, "repbaseqty");
    }

    public BigDecimal getRepactualqty(Map<String, Object> param) {
        return getQty(param, "repactualqty");
    }

    public Date getActualBeginTime(Map<String, Object> param) {
        return getDate(param, "repactualbegintime");
    }

    public Date getActualEndTime(Map<String, Object> param) {
        return getDate(param, "repactualfinishtime");
    }

    public DynamicObject getManuPerson(Map<String, Object> param) {
        // The person, activity, resource and formula getters treat userno, repactivity,
        // represources and actstandardformula as numbers of the named base-data entities.
        return getBaseData("mpdm_manuperson", param.get("userno"));
    }

    public DynamicObject getRepactivity(Map<String, Object> param) {
        return getBaseData("mpdm_activity", param.get("repactivity"));
    }

    public DynamicObject getRepresources(Map<String, Object> param) {
        return getBaseData("mpdm_resources", param.get("represources"));
    }

    public DynamicObject getActstandardformula(Map<String, Object> param) {
        return getBaseData("mpdm_activityformula", param.get("actstandardformula"));
    }

    /**
     * 数量，未传时为0
     */
    private BigDecimal getQty(Map<String, Object> param, String key) {
        // Null and empty text both give ZERO. Anything else is parsed from its text, so 4 gives 4
        // and "2.50" keeps its scale as 2.50; non-numeric text makes the BigDecimal constructor
        // throw NumberFormatException.
        Object qty = param.get(key);
        if (qty == null || "".equals(qty)) {
            return ZERO;
        }
        return new BigDecimal(qty.toString());
    }

    /**
     * 时间（yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd），未传或无法解析时为null
     */
    private Date getDate(Map<String, Object> param, String key) {
        Object date = param.get(key);
        // A value that is already a Date is returned unchanged, and the cast also passes null
        // through.
        if (date == null || date instanceof Date) {
            return (Date) date;
        }
        String text = date.toString();
        try {
            // Text longer than ten characters is read with the time layout. For example,
            // 2026-12-05 10:30:00 has 19 characters, while 2026-12-05 has exactly 10 and is read
            // as midnight of that day. A text that fails its layout gives null instead of an
            // exception.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 按编码取基础资料，未传或不存在时为null
     */
    private DynamicObject getBaseData(String entity, Object number) {
        // A null or empty number returns null before any query runs.
        if (number == null || "".equals(number)) {
            return null;
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id,number,name",
                new QFilter[] {new QFilter("number", "=", number)});
        // When several records share the number, the first loaded one is used; only its id, number
        // and name are loaded.
        return found.length == 0 ? null : found[0];
    }
}
