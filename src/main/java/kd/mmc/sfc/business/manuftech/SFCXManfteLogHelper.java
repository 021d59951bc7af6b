/*
 * Builds a markdown change log that compares a process plan change bill with the source process
 * plan it changes, and saves it as sfc_xmanftechlog records. recordLog is the entry point. It
 * links each change bill to its source bill through the operation-list rows, loads the source
 * bills with the column list from getSrcBillSelects, deletes any earlier log for the same pair and
 * version, and saves a new log. compareOrderBillNXOrderBill writes a summary and a header-field
 * table, and genMDFormatString writes one table per entry collection. compareField decides whether
 * two values are equal, while displayFieldValue and displayCompareFieldValue turn values into cell
 * text. The four static field arrays drive both the load column list and the table columns.
 */
package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.sfc.common.enums.ChangeTypeEnum;
import kd.mmc.sfc.common.enums.InspectionTypeEnum;
import kd.mmc.sfc.common.enums.MachiningTypeEnum;
import kd.mmc.sfc.common.enums.OprStatusEnum;
import kd.mmc.sfc.common.enums.OprsourceTypeEnum;
import kd.mmc.sfc.common.enums.ProcessrelationEnum;
import kd.mmc.sfc.common.enums.ProcessseqTypeEnum;

/**
 * 工序计划变更单变更日志
 *
 */
public class SFCXManfteLogHelper {
    /**
     * Returns three markdown fragments keyed "sfc_xmanftech" (summary plus header table),
     * "proentryentity" and "oprentryentity" (entry tables), which recordLog joins in that order.
     * The summary takes the plan number from srcBill but the changer, change number, org, change
     * date, version and reason from xBill.
     */
    public static Map<String, String> compareOrderBillNXOrderBill(DynamicObject srcBill, DynamicObject xBill,
        Map<Long, Long> xbillEntryId_srcBillEntryIdMap) {
        // With either bill missing the method returns null instead of a map.
        if (srcBill == null || xBill == null) {
            return null;
        }
        HashMap<String, String> rs = new HashMap<String, String>(16);
        String[] billfields = canLogBillField;
        StringBuilder billMD = new StringBuilder();
        billMD.append(String.format(
            ResManager.loadKDString("### 工序计划【%1$s】变更情况 ###",
                "SFCXManfteLogHelper_0", "mmc-sfc-business"),
            srcBill.getString("billno")));
        // The "---" line renders as a markdown horizontal rule, and the two spaces before each
        // newline below force a line break inside the quote block.
        billMD.append("\n --- \n");
        // 变更操作人
        billMD.append((String.format(
            ResManager.loadKDString("> 变更人：%1$s", "SFCXManfteLogHelper_2", "mmc-sfc-business"),
            displayFieldValue("modifier", xBill.get("modifier")))));
        billMD.append("  \n");
        // 变更单编号
        billMD.append(String.format(
            ResManager.loadKDString("> 变更单号：%1$s",
                "SFCXManfteLogHelper_12", "mmc-sfc-business"),
            displayFieldValue("billno", xBill.get("billno"))));
        billMD.append("  \n");
        // 生产组织
        billMD.append(String.format(
            ResManager.loadKDString("> 生产组织：%1$s",
                "SFCXManfteLogHelper_13", "mmc-sfc-business"),
            displayFieldValue("org", xBill.get("org"))));
        billMD.append("  \n");
        // 变更日期
        String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat().getDateFormat();
        SimpleDateFormat df = new SimpleDateFormat(format);
        billMD.append(String.format(
            ResManager.loadKDString("> 变更单日期：%1$s",
                "SFCXManfteLogHelper_3", "mmc-sfc-business"),
            displayFieldValue("changedate", df.format((Date)xBill.get("changedate")))));
        billMD.append("  \n");
        // 变更版本
        billMD.append(String
            .format(ResManager.loadKDString("> 变更版本：%1$s",
                "SFCXManfteLogHelper_4", "mmc-sfc-business"),
                xBill.get("version")));
        billMD.append("  \n");
        // 变更原因
        billMD.append(String
            .format(ResManager.loadKDString("> 变更原因：%1$s",
                "SFCXManfteLogHelper_5", "mmc-sfc-business"),
                xBill.get("reason")));
        billMD.append("  \n");

        /* 工序计划表头 */
        billMD.append(ResManager.loadKDString("\n#### 工序计划表头变更内容 ####", "SFCXManfteLogHelper_6",
            "mmc-sfc-business")).append('\n');
        // Three columns: field caption, old value, new value. "|-|-|-|" is the markdown separator
        // row.
        billMD.append(ResManager.loadKDString("|字段名称|原值|变更值|", "SFCXManfteLogHelper_7",
            "mmc-sfc-business")).append('\n').append("|-|-|-|").append('\n');
        // A row is written only for fields that compareField reports as different. With "org" as
        // the only header field, an unchanged org leaves just the caption and separator rows.
        for (int fi = 0; fi < billfields.length; fi++) {
            Object srcField = srcBill.get(billfields[fi]);
            Object newField = xBill.get(billfields[fi]);
            if (compareField(srcField, newField)) {
                continue;
            }
            billMD.append('|');
            // The caption comes from the source bill's entity type and is looked up among header
            // properties only, not inside entries.
            billMD.append(getPropertyAlias(srcBill.getDataEntityType(), billfields[fi]));
            billMD.append("");
            billMD.append('|');
            // A null old value, or one whose text is empty, leaves the old-value cell blank.
            if (srcField != null && StringUtils.isNotEmpty(srcField.toString())) {
                // The empty field name skips every enum mapping in displayFieldValue, so header
                // values are shown by their type alone (name of base data, formatted date, and so
                // on).
                billMD.append(displayFieldValue("", srcField));
            } else {
                billMD.append("");
            }
            billMD.append('|');
            billMD.append(displayFieldValue("", newField));
            billMD.append("|\n");
        }
        rs.put("sfc_xmanftech", billMD.toString());

        // 生成日志内容中工序序列日志内容
        // 工序序列字段 ------------------------
        String[] billEntryFields = canLogProentryEntryField;
        String[] billEntryChangeFields = canLogProentryEntryChangeField;
        String billEntryMD = "\n" + ResManager.loadKDString("#### 工序序列变更内容 ####",
            "SFCXManfteLogHelper_8", "mmc-sfc-business") + "\n";
        // Source and change bills use the same entry key. The last two arguments name the
        // change-entry field that holds the source entry id and the field that holds the change
        // type.
        billEntryMD = billEntryMD + genMDFormatString(srcBill, xBill, "proentryentity", // 原子单据明细标识
            "proentryentity", // 变更单明细标识
            billEntryFields, billEntryChangeFields, "proentryid", "prochangetype");
        rs.put("proentryentity", billEntryMD);

        // 工序列表字段 ------------------------
        String[] oprEntryFields = canLogOprentryEntryField;
        String[] oprEntryChangeFields = canLogOprentryEntryChangeField;
        String oprEntryMD = "\n" + ResManager.loadKDString("#### 工序列表变更内容 ####",
            "SFCXManfteLogHelper_9", "mmc-sfc-business") + "\n";
        // Operation rows find their source entry through oprentryid and take their change type
        // from oprchangetype.
        oprEntryMD = oprEntryMD + genMDFormatString(srcBill, xBill, "oprentryentity", // 原子单据明细标识
            "oprentryentity", // 变更单明细标识
            oprEntryFields, oprEntryChangeFields, "oprentryid", "oprchangetype");
        rs.put("oprentryentity", oprEntryMD);

        return rs;
    }

    
    /**
     * 生成markdown格式日志内容
     * @param srcBill 原子单据对象
     * @param xBill 变更单单据对象
     * @param entryName 原子单据明细标识
     * @param xEntryName 变更单明细标识
     * @param billEntryFields 单据明细字段
     * @param billEntryChangeFields 单据明细变更字段
     * @param srcBillEntryIDField 变更单明细对应的原子单据明细ID
     * @param entryChangeTypeField 变更单明细中变更类型表示字段
     * @return markdown表格内容
     */
    public static String genMDFormatString(DynamicObject srcBill, DynamicObject xBill, String entryName, String xEntryName, String[] billEntryFields,
        String[] billEntryChangeFields, String srcBillEntryIDField, String entryChangeTypeField) {
        // Table layout: a caption row, a centred separator row, then data rows. For fields A and B
        // with one modified entry changing B from 3 to 5, the result is "|A|B|\n|:-:|:-:|\n|a|3 >>
        // **5**&uarr;|".
        StringBuilder billEntryMDTemp = new StringBuilder();
        billEntryMDTemp.append('|');
        StringBuilder fieldNameMDTemp = new StringBuilder();
        StringBuilder fieldZWMDTemp = new StringBuilder();
        for (int i = 0; i < billEntryFields.length; i++) {
            // Captions are looked up in the change bill's type under entryName, not xEntryName.
            // Both lists form one row of columns: the first list first, then the second.
            fieldNameMDTemp.append(getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryFields[i]));
            fieldNameMDTemp.append('|');
        }
        for (int i = 0; i < billEntryChangeFields.length; i++) {
            fieldNameMDTemp.append(getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryChangeFields[i]));
            fieldNameMDTemp.append('|');
        }
        billEntryMDTemp.append(fieldNameMDTemp);
        DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(entryName);
        DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(xEntryName);
        // 原子单据明细数据以id为key，放在map中
        Map<Long, DynamicObject> srcEntryId_entryDyObjMap = getEntryMap(srcBillEntrys);
        // When the change bill has no entry collection, only the caption row is returned, without
        // separator or data rows.
        if (xBillEntrys != null) {
            // 2.1 修改(根据变更类型判断)
            // 第二行占位
            fieldZWMDTemp.append("\n|");
            for (int i = 0; i < billEntryFields.length; i++) {
                fieldZWMDTemp.append(":-:|");
            }
            for (int i = 0; i < billEntryChangeFields.length; i++) {
                fieldZWMDTemp.append(":-:|");
            }
            billEntryMDTemp.append(fieldZWMDTemp);
            // The modify, new and cancel passes each walk the whole collection. Rows are therefore
            // grouped by change type rather than kept in the entries' own order.
            for (int i = 0; i < xBillEntrys.size(); i++) {
                DynamicObject xBillEntry = xBillEntrys.get(i);
                // The source entry id stays 0 unless the reference comes back as a loaded
                // DynamicObject or a raw Long. The lookup then uses 0.
                Long srcBillEntryID = 0L;
                Object srcBillEntryIDObj = xBillEntry.get(srcBillEntryIDField);
                if (srcBillEntryIDObj instanceof DynamicObject) {
                    srcBillEntryID = ((DynamicObject)srcBillEntryIDObj).getLong("id");
                } else if (srcBillEntryIDObj instanceof Long) {
                    srcBillEntryID = (Long)srcBillEntryIDObj;
                }
                // Only MODIFY rows are handled in this pass. A modified entry whose source entry
                // is not found in srcBill is left out of the log.
                if (ChangeTypeEnum.MODIFY.getValue().equals(xBillEntry.get(entryChangeTypeField))) { // 变更类型为修改
                    // 根据原子单据明细ID在原子单据明细Map中获取原子单据明细
                    DynamicObject srcBillEntry = srcEntryId_entryDyObjMap.get(srcBillEntryID);
                    if (srcBillEntry != null) {
                        StringBuilder rowMD = new StringBuilder("\n|");
                        // isChange makes a modified row appear only when at least one column
                        // differs. Unchanged columns still show their current value so the row
                        // stays readable.
                        boolean isChange = false;
                        for (int fi = 0; fi < billEntryFields.length; fi++) {
                            Object newField = xBillEntry.get(billEntryFields[fi]);
                            // If the source entry lacks this property, the new value is also used
                            // as the old one. compareField then sees them as equal and the cell
                            // shows the plain current value.
                            Object srcField = newField;
                            if (srcBillEntry.containsProperty(billEntryFields[fi])) {
                                srcField = srcBillEntry.get(billEntryFields[fi]);
                            }
                            // unit returns its input unchanged, so old and new values reach the
                            // comparison as read.
                            srcField = unit(xBill, xBillEntry, billEntryFields[fi], srcField);
                            newField = unit(xBill, xBillEntry, billEntryFields[fi], newField);
                            // Equal values print plainly. Different values print as "old >>
                            // **new**" through displayCompareFieldValue and mark the row as
                            // changed.
                            if (compareField(srcField, newField)) {
                                rowMD = rowMD.append(displayFieldValue(billEntryFields[fi], newField));
                                rowMD = rowMD.append('|');
                            } else {
                                rowMD = rowMD.append(displayCompareFieldValue(billEntryFields[fi], srcField, newField));
                                rowMD = rowMD.append('|');
                                isChange = true;
                            }
                        }
                        // The second field list gets the same comparison, and its cells continue
                        // the same row.
                        for (int fi = 0; fi < billEntryChangeFields.length; fi++) {
                            Object newField = xBillEntry.get(billEntryChangeFields[fi]);
                            Object srcField = newField;
                            if (srcBillEntry.containsProperty(billEntryChangeFields[fi])) {
                                srcField = srcBillEntry.get(billEntryChangeFields[fi]);
                            }
                            srcField = unit(xBill, xBillEntry, billEntryChangeFields[fi], srcField);
                            newField = unit(xBill, xBillEntry, billEntryChangeFields[fi], newField);
                            if (compareField(srcField, newField)) {
                                rowMD = rowMD.append(displayFieldValue(billEntryChangeFields[fi], newField));
                                rowMD = rowMD.append('|');
                            } else {
                                rowMD = rowMD.append(
                                    displayCompareFieldValue(billEntryChangeFields[fi], srcField, newField));
                                rowMD = rowMD.append('|');
                                isChange = true;
                            }
                        }
                        if (isChange) {
                            billEntryMDTemp.append(rowMD);
                        }
                    }
                }
            }
            // 2.2 新增
            for (int i = 0; i < xBillEntrys.size(); i++) {
                DynamicObject xBillEntry = xBillEntrys.get(i);
                // New rows print every value of the change entry without comparison. Non-empty
                // values are wrapped in single asterisks (italics); null and empty-string values
                // are written bare, so no empty "**" pair appears.
                if (ChangeTypeEnum.NEW.getValue().equals(xBillEntry.get(entryChangeTypeField))) {
                    billEntryMDTemp.append("\n|");
                    for (int fi = 0; fi < billEntryFields.length; fi++) {
                        Object newField = xBillEntry.get(billEntryFields[fi]);
                        // Only BigDecimal values go through unit here. Because unit returns its
                        // input, the output is the same as without the call.
                        if (newField instanceof BigDecimal) {
                            newField = unit(xBill, xBillEntry, billEntryFields[fi], newField);
                        }
                        if (newField == null) {
                            billEntryMDTemp.append(displayFieldValue(billEntryFields[fi], newField));
                            billEntryMDTemp.append('|');
                        } else if (!newField.equals("")) {
                            billEntryMDTemp.append('*');// markdown 强调
                            billEntryMDTemp.append(displayFieldValue(billEntryFields[fi], newField));
                            billEntryMDTemp.append('*');
                            billEntryMDTemp.append('|');
                        } else {
                            billEntryMDTemp.append(displayFieldValue(billEntryFields[fi], newField));
                            billEntryMDTemp.append('|');
                        }
                    }
                    // The second field list is printed the same way and continues the row.
                    for (int fi = 0; fi < billEntryChangeFields.length; fi++) {
                        Object newField = xBillEntry.get(billEntryChangeFields[fi]);
                        if (newField instanceof BigDecimal) {
                            newField = unit(xBill, xBillEntry, billEntryChangeFields[fi], newField);
                        }
                        if (newField == null) {
                            billEntryMDTemp.append(displayFieldValue(billEntryChangeFields[fi], newField));
                            billEntryMDTemp.append('|');
                        } else if (!newField.equals("")) {
                            billEntryMDTemp.append('*');// markdown 强调
                            billEntryMDTemp.append(displayFieldValue(billEntryChangeFields[fi], newField));
                            billEntryMDTemp.append('*');
                            billEntryMDTemp.append('|');
                        } else {
                            billEntryMDTemp.append(displayFieldValue(billEntryChangeFields[fi], newField));
                            billEntryMDTemp.append('|');
                        }
                    }
                }
            }
            // 2.3 作废
            for (int i = 0; i < xBillEntrys.size(); i++) {
                DynamicObject xBillEntry = xBillEntrys.get(i);
                // Cancelled rows print every value of the change entry struck through with "~~",
                // without comparing against the source. A null value yields an empty "~~~~" cell.
                if (ChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(entryChangeTypeField))) {
                    billEntryMDTemp.append("\n|");
                    for (int fi = 0; fi < billEntryFields.length; fi++) {
                        Object newField = xBillEntry.get(billEntryFields[fi]);
                        newField = unit(xBill, xBillEntry, billEntryFields[fi], newField);
                        billEntryMDTemp.append("~~");
                        billEntryMDTemp.append(displayFieldValue(billEntryFields[fi], newField));
                        billEntryMDTemp.append("~~|");
                    }
                    // The second field list is struck through the same way and continues the row.
                    for (int fi = 0; fi < billEntryChangeFields.length; fi++) {
                        Object newField = xBillEntry.get(billEntryChangeFields[fi]);
                        newField = unit(xBill, xBillEntry, billEntryChangeFields[fi], newField);
                        billEntryMDTemp.append("~~");
                        billEntryMDTemp.append(displayFieldValue(billEntryChangeFields[fi], newField));
                        billEntryMDTemp.append("~~|");
                    }
                }
            }
        }
        return billEntryMDTemp.toString();
    }


    /* 将原子单据明细以id为key放入map **/
    private static Map<Long, DynamicObject> getEntryMap(DynamicObjectCollection srcBillEntrys) {
        // If two entries share an id, the later one overwrites the earlier one. The map is keyed
        // by boxed long ids to match the Long lookups in genMDFormatString.
        Map<Long, DynamicObject> srcEntryId_entryDyObjMap = new HashMap<Long, DynamicObject>(16);// 原子单据明细数据以id为key，放在map中
        for (DynamicObject srcBillEntry : srcBillEntrys) {
            long id = srcBillEntry.getLong("id");
            srcEntryId_entryDyObjMap.put(id, srcBillEntry);
        }
        return srcEntryId_entryDyObjMap;
    }


    
    /**
     * 不处理，直接原值返回
     */
    private static Object unit(DynamicObject xBill, DynamicObject xBillEntry, String newFieldName, Object newField) {
        // Old and new values in the modify pass both pass through here before comparison, so any
        // conversion placed here would apply to both alike.
        return newField;
    }

    /**
     * Header fields for the summary table. The four arrays feed both getSrcBillSelects and the
     * table columns, so a name added to one is both loaded from the source bill and logged. Array
     * order is column order, and the change-type field opens each entry list so it forms the first
     * column.
     */
    protected static final String[] canLogBillField =
        {"org"};

    // 工序序列字段
    protected static final String[] canLogProentryEntryField = {"prochangetype", "processseq", "processseqname",
        "processseqtype"};
    // 工序序列变更字段
    protected static final String[] canLogProentryEntryChangeField = {"processseqqty", "processplanbegintime",
        "processplanendtime", "processreference", "processrelation", "processoutput", "processoutputdesc",
        "processinput", "processinputdesc", "processplanouttime", "processplanintime"};
    // 工序列表字段
    protected static final String[] canLogOprentryEntryField =
        {"oprchangetype", "oprparent", "oprno", "oproperation", "oprdescription"};
    // 工序列表变更字段
    protected static final String[] canLogOprentryEntryChangeField = {"oprorg", "oprworkcenter", "oprworkshop",
        "oprctrlstrategy", "machiningtype", "workstation", "inspectiontype", "oprunit", "oprstandardqty", "oprqty",
        "oprplanbegintime", "oprplanfinishtime", "oprstatus", "oprsourcetype", "collaborative", "storagepoint"};

    /**
     * 值比较
     * @param srcField 原单字段值
     * @param newField 变更单字段值
     * @return boolean
     */
    public static boolean compareField(Object srcField, Object newField) {
        // 为空的，属于相同情况，不需要记录日志
        if (srcField == null && newField == null) {
            // Rules are tried in order and the first match means equal: both null, both empty
            // localized texts, equals in either direction, equal BigDecimal values, base data with
            // the same primary key, and finally equal toString text. One null and one non-null
            // value count as different, so an empty localized text against null is logged as a
            // change.
            return true;// 两个都是null，则属于相同
        }
        if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue)srcField).isEmpty() && newField instanceof OrmLocaleValue
            && ((OrmLocaleValue)newField).isEmpty()) {
            return true;// 两个都是本地化字段，但是都是空
        }
        if (newField != null && newField.equals(srcField)) {
            return true;
        }
        if (srcField != null && srcField.equals(newField)) {
            return true;
        }
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal) { // 此处当做数值类型比较
            // Numbers count as equal when their values match whatever their scale, so 2 and 2.00 are
            // the same but a change only in the fraction, such as 2.3 to 2.9, is logged.
            if (((BigDecimal)srcField).compareTo((BigDecimal)newField) == 0) { // 数值相同，直接返回
                return true;
            }
        }
        // 两个都是基础资料，但是id相同的
        if (srcField instanceof DynamicObject && newField instanceof DynamicObject
            && Objects.equals(((DynamicObject)srcField).getPkValue(), ((DynamicObject)newField).getPkValue())) {
            return true;
        }
        // The text rule catches values of different classes. A Long 5 and an Integer 5 are not
        // equal under equals, but both print "5" and so count as the same.
        if (srcField != null && newField != null) {
            String srcFieldStr = srcField.toString();
            if (srcFieldStr != null && srcFieldStr.equals(newField.toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * 值比较，赋值md格式
     * @param newFieldName 变更单字段名
     * @param srcField 原单字段值
     * @param newField 变更单字段值
     * @return String
     */
    public static String displayCompareFieldValue(String newFieldName, Object srcField, Object newField) {
        // 为空的，属于相同情况，不需要记录日志
        if (srcField == null && newField == null) {
            // Repeats the first checks of compareField and returns "" where it finds no change,
            // but has no primary-key or text rule. Callers here use it only after compareField has
            // returned false.
            return "";// 两个都是null，则属于相同
        }
        if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue)srcField).isEmpty() && newField instanceof OrmLocaleValue
            && ((OrmLocaleValue)newField).isEmpty()) {
            return "";// 两个都是本地化字段，但是都是空
        }
        if (newField != null && newField.equals(srcField)) {
            return "";
        }
        if (srcField != null && srcField.equals(newField)) {
            return "";
        }
        // 此处当做数值类型比较
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
            // This uses the same value rule as compareField, so 4.1 to 4.8 shows an up arrow.
            if (((BigDecimal)srcField).compareTo((BigDecimal)newField) == 0) { // 数值相同，直接返回
                return "";
            } else if (((BigDecimal)srcField).compareTo((BigDecimal)newField) < 0) { // 增加图标
                return displayFieldValue(newFieldName, srcField) + " >> **" + displayFieldValue(newFieldName, newField)
                    + "**&uarr;";
            } else if (((BigDecimal)srcField).compareTo((BigDecimal)newField) > 0) { // 减少图标
                // A decrease gets the down arrow; for example, 12 to 10 gives "12 >>
                // **10**&darr;".
                return displayFieldValue(newFieldName, srcField) + " >> **" + displayFieldValue(newFieldName, newField)
                    + "**&darr;";
            }
        }
        // Non-numeric changes carry no arrow. For example, a name "A" changed to "B" becomes "A >>
        // **B**".
        return displayFieldValue(newFieldName, srcField) + " >> **" + displayFieldValue(newFieldName, newField) + "**";
    }

    /**
     * 展现字段的字段值
     * @param newFieldName 字段名
     * @param newField 字段值
     * @return 显示文本
     */
    public static String displayFieldValue(String newFieldName, Object newField) {
        // Null shows as blank. Enumerated fields are recognised by field name, and their stored
        // code is turned into a display name; for these fields the value must be a String or the
        // cast throws.
        if (newField == null) {
            return "";
        } else if ("machiningtype".equals(newFieldName)) {
            return MachiningTypeEnum.getName((String)newField);
        } else if ("inspectiontype".equals(newFieldName)) {
            return InspectionTypeEnum.getName((String)newField);
        } else if ("processrelation".equals(newFieldName)) {
            return ProcessrelationEnum.getName((String)newField);
        } else if ("oprsourcetype".equals(newFieldName)) {
            return OprsourceTypeEnum.getName((String)newField);
        } else if ("oprstatus".equals(newFieldName)) {
            return OprStatusEnum.getName((String)newField);
        } else if ("processseqtype".equals(newFieldName)) {
            return ProcessseqTypeEnum.getName((String)newField);
        } else if ("prochangetype".equals(newFieldName) || "oprchangetype".equals(newFieldName)
            || "oprchangetype4".equals(newFieldName)) {
            // Change-type values are shown in bold. "oprchangetype4" shares this formatting.
            return "**" + ChangeTypeEnum.getName((String)newField) + "**";
        } else {
            // Dates use the current user's date pattern, which is read again on every call.
            if (newField instanceof Date) {
                Date d = (Date)newField;
                String format =
                    InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat().getDateFormat();
                SimpleDateFormat df = new SimpleDateFormat(format);
                return df.format(d);
            }
            if (newField instanceof Boolean) {
                Boolean b = (Boolean)newField;
                return b ? ResManager.loadKDString("是",
                    "SFCXManfteLogHelper_10", "mmc-sfc-business")
                    : ResManager.loadKDString("否",
                    "SFCXManfteLogHelper_11", "mmc-sfc-business");
            }
            if (newField instanceof DynamicObject) {
                DynamicObject dyo = (DynamicObject)newField;
                // A manufacturing-info reference is shown by the name of the material its masterid
                // points to. That material record is loaded on every call.
                if ("bd_materialmftinfo".equals(dyo.getDataEntityType().getName())) {
                    DynamicObject materialDyObj =
                        BusinessDataServiceHelper.loadSingle(dyo.getDynamicObject("masterid").getPkValue(), "bd_material");
                    return materialDyObj.getString("name");
                } else if (dyo.containsProperty("name") && dyo.getString("name") != null) { // 基础资料 单据类型 等
                    return dyo.getString("name");
                } else if (dyo.containsProperty("number") && dyo.getString("number") != null) { // 基础资料 单据类型 等
                                                                                                // name字段取不到的，取number
                    return dyo.getString("number");
                } else {
                    return dyo.toString();
                }
            }
            // Any other value, such as a number or plain text, is shown as its toString text, with
            // spaces added by appendLineFeed.
            return appendLineFeed(newField.toString());
        }
    }

    /**
     * 每50个字符插入一个空格，便于换行
     * @param text 原文本
     * @return 处理后的文本
     */
    public static String appendLineFeed(String text) {
        // Each earlier insertion shifts later positions by one, hence the "+ i" in the offset. For
        // 120 characters, l is 2 and spaces go in at 50 and 101, giving 122 characters. Text of
        // exactly 50 or 100 characters ends with a trailing space.
        StringBuffer sb = new StringBuffer(text);
        int l = text.length() / 50;
        if (l >= 1) {
            for (int i = 0; i < l; i++) {
                sb = sb.insert(50 * (i + 1) + (i), " ");
            }
        }
        return sb.toString();
    }

    /**
     * 获取字段显示名
     * @param dt 实体类型
     * @param propertyName 字段名
     * @return 显示名
     */
    public static String getPropertyAlias(IDataEntityType dt, String propertyName) {
        // Scans the entity's top-level properties, skipping entry collections, and returns the
        // display name of the first property with that name, or null when none matches. The cast
        // requires the type's properties to be a DynamicPropertyCollection.
        DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection)dt.getProperties();
        Iterator<IDataEntityProperty> it = dynPropColl.iterator();
        while (it.hasNext()) {
            IDataEntityProperty dataEntityProp = it.next();
            if (!(dataEntityProp instanceof EntryProp)) {
                if (dataEntityProp.getName().equals(propertyName)) {
                    return dataEntityProp.getDisplayName().toString();
                }
            }
        }
        return null;
    }

    /**
     * 获取单据体字段显示名
     * @param dt 实体类型
     * @param entryName 单据体标识
     * @param propertyName 字段名
     * @return 显示名
     */
    public static String getEntryPropertyAlias(IDataEntityType dt, String entryName, String propertyName) {
        // Searches two levels: fields of a top-level entry named entryName, and fields of a
        // sub-entry named entryName inside any other top-level entry. Properties are visited in
        // declaration order, the first name match wins, and null is returned when nothing matches.
        DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection)dt.getProperties();
        Iterator<IDataEntityProperty> it = dynPropColl.iterator();
        while (it.hasNext()) {
            IDataEntityProperty dataEntityProp = it.next();
            if (dataEntityProp instanceof EntryProp && dataEntityProp.getName().equals(entryName)) {
                DataEntityPropertyCollection entry =
                    ((EntryProp)dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
                Iterator<IDataEntityProperty> itEntry = entry.iterator();
                while (itEntry.hasNext()) {
                    IDataEntityProperty dataEntityPropEntry = itEntry.next();
                    if (dataEntityPropEntry.getName().equals(propertyName)) {
                        return dataEntityPropEntry.getDisplayName().toString();
                    }
                }
            } else if (dataEntityProp instanceof EntryProp) {
                // 在子单据体中查找
                DataEntityPropertyCollection entry =
                    ((EntryProp)dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
                Iterator<IDataEntityProperty> itEntry = entry.iterator();
                while (itEntry.hasNext()) {
                    IDataEntityProperty dataEntityPropEntry = itEntry.next();
                    if (dataEntityPropEntry instanceof EntryProp) {
                        if (dataEntityPropEntry.getName().equals(entryName)) {
                            DataEntityPropertyCollection subEntry =
                                ((EntryProp)dataEntityPropEntry).getDynamicCollectionItemPropertyType().getProperties();
                            Iterator<IDataEntityProperty> itSubEntry = subEntry.iterator();
                            while (itSubEntry.hasNext()) {
                                IDataEntityProperty dataEntityPropSubEntry = itSubEntry.next();
                                if (dataEntityPropSubEntry.getName().equals(propertyName)) {
                                    return dataEntityPropSubEntry.getDisplayName().toString();
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the comma-separated column list recordLog loads from source bills: org, billno and
     * version for the log record, then every header log field, then each entry field prefixed by
     * its entry key. For example, "org,billno,version,org,proentryentity.prochangetype,...", where
     * "org" appears twice because it is also in canLogBillField.
     */
    public static String getSrcBillSelects() {
        
        StringBuilder sb = new StringBuilder();
        sb.append("org");
        sb.append(",billno");
        sb.append(",version");
        for (String field : canLogBillField) {
            sb.append(",").append(field);
        }
        for (String field : canLogProentryEntryField) {
            sb.append(",proentryentity.").append(field);
        }
        for (String field : canLogProentryEntryChangeField) {
            sb.append(",proentryentity.").append(field);
        }
        for (String field : canLogOprentryEntryField) {
            sb.append(",oprentryentity.").append(field);
        }
        for (String field : canLogOprentryEntryChangeField) {
            sb.append(",oprentryentity.").append(field);
        }
        
        return sb.toString();

    }

    /**
     * Writes one sfc_xmanftechlog record per source process plan referenced by the given change
     * bills. Source links are read only from oprentryentity rows, so a change bill with no
     * operation row pointing at a source bill gets no log.
     */
    public static void recordLog(DynamicObject[] xManfteBills) {
        // 待保存的变更日志
        ArrayList<DynamicObject> xBillLogs = new ArrayList<>(16);
        // 获取所有变更单明细对应的原单明细id,变更单明细id-源单明细id的map
        Map<Long, Long> xbillEntryId_srcBillEntryIdMap = new HashMap<Long, Long>(16);// 变更单明细id-源单明细id的map
        // If several change bills point at one source bill, the last one processed overwrites the
        // others here, so only one log is written for that source.
        Map<Long, Long> srcBillId_xbillIdMap = new HashMap<Long, Long>(16); // 原子单据id-变更单id的map
        Map<Long, DynamicObject> xBillId_DyObjMap = new HashMap<Long, DynamicObject>(16); // 变更单id-单据的map
        Set<Long> srcBillIds = new HashSet<Long>(16);
        for (DynamicObject bill : xManfteBills) {
            Long xbillId = bill.getLong("id");
            xBillId_DyObjMap.put(xbillId, bill);
            // 获取工序列表明细
            DynamicObjectCollection entryColl = bill.getDynamicObjectCollection("oprentryentity");
            for (DynamicObject oprEntry : entryColl) {
                Long xbillEntryid = oprEntry.getLong("id");
                Long srcBillID = 0L;
                Long srcBillEntryID = 0L;
                // The source bill reference may be a loaded DynamicObject or a raw Long id.
                // Anything else keeps 0, and a row with source id 0 adds nothing to the maps.
                Object oprmanftechObj = oprEntry.get("oprmanftechid");
                if (oprmanftechObj instanceof DynamicObject) {
                    srcBillID = ((DynamicObject)oprmanftechObj).getLong("id");
                } else if (oprmanftechObj instanceof Long) {
                    srcBillID = (Long)oprmanftechObj;
                }
                Object oprentryidObj = oprEntry.get("oprentryid");
                if (oprentryidObj instanceof DynamicObject) {
                    srcBillEntryID = ((DynamicObject)oprentryidObj).getLong("id");
                }
                if (oprentryidObj instanceof Long) {
                    srcBillEntryID = (Long)oprentryidObj;
                }
                if (srcBillID != 0) {
                    srcBillIds.add(srcBillID);
                    xbillEntryId_srcBillEntryIdMap.put(xbillEntryid, srcBillEntryID);
                    srcBillId_xbillIdMap.put(srcBillID, xbillId);
                }
            }
        }

        // 加载原单
        QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", srcBillIds)};
        // 只加载原单中需记录日志的字段
        String sels = getSrcBillSelects();
        // Loads all referenced source bills in one query, with only the listed columns. A change
        // bill whose source is not returned gets no log.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("sfc_manftech", sels, qFilters);
        if (srcBills == null) {
            return;
        }
        for (DynamicObject srcBill : srcBills) {
            Long srcBillId = srcBill.getLong("id");
            Long xbillId = srcBillId_xbillIdMap.get(srcBillId);
            DynamicObject xbill = xBillId_DyObjMap.get(xbillId);

            // 删除这三个字段相同的旧日志
            QFilter qFilter1 = new QFilter("srcbillid", "=", srcBillId);
            QFilter qFilter2 = new QFilter("xbillid", "=", xbillId);
            QFilter qFilter3 = new QFilter("srcbillversion", "=", srcBill.getString("version"));
            DeleteServiceHelper.delete("sfc_xmanftechlog", new QFilter[] {qFilter1, qFilter2, qFilter3});

            // The log copies org, number and version from the source bill and number, change date
            // and reason from the change bill.
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("sfc_xmanftechlog");
            DynamicObject xBillLog = new DynamicObject(dataEntityType);
            xBillLog.set("mftorg", srcBill.get("org"));
            xBillLog.set("srcbillid", srcBill.getPkValue());
            xBillLog.set("srcbillno", srcBill.getString("billno"));
            xBillLog.set("srcbillversion", srcBill.getString("version"));
            xBillLog.set("xbillid", xbill.getPkValue());
            xBillLog.set("xbillno", xbill.getString("billno"));
            // The creator is the user running this code, not the change bill's modifier. The
            // modifier appears only inside the markdown text.
            xBillLog.set("creator", BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user"));
            xBillLog.set("biztime", xbill.getDate("changedate"));
            xBillLog.set("xreason", xbill.getString("reason"));

            Map<String, String> map = compareOrderBillNXOrderBill(srcBill, xbill, xbillEntryId_srcBillEntryIdMap);
            // Fragments are joined in a fixed order: summary and header table, then the process
            // sequence table, then the operation list table.
            String xmdlog = map.get("sfc_xmanftech") + map.get("proentryentity") + map.get("oprentryentity");

            xBillLog.set("xmdjson_tag", xmdlog);
            xBillLogs.add(xBillLog);
        }
        // All new logs are saved in one call after the per-bill deletes. Nothing is saved when no
        // source bill was loaded.
        if (xBillLogs.size() != 0) {
            SaveServiceHelper.save(xBillLogs.toArray(new DynamicObject[0]));
        }
    }

}
