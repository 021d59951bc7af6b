/*
 * Checks whether several operation-plan documents may be merged, and throws KDBizException with a
 * localized message at the first mismatch found. checkManuftech is the entry point. For each
 * document it calls checkManuftechHead with sets that persist across the loop, so header values
 * are compared against every earlier document. It also requires the sequence and operation row
 * counts and keys to match those of the first document. Along the way it groups rows from all
 * documents by sequence key and by parent-plus-operation key, then hands those groups to
 * checkProcessSeqEntry and checkManutechEntry for field-by-field comparison. Apart from removing
 * order ids from the caller's map, nothing is modified or returned.
 */
package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mmc.sfc.common.enums.MachiningTypeEnum;

/**
 * @Description: 工序计划合并校验
 */
public class ManuftecMergeChecker {


    /**
     * Returns silently for a null or empty array, and in that case idNoMapping is left untouched
     * and the leftover-order check never runs. Otherwise idNoMapping must be non-null and mutable,
     * because each document's manufactureorderid is removed from it. Any id still present after
     * the loop means the array held no plan for that order. All header, sequence and operation
     * checks run before the grouped entry checks, so a structural mismatch is reported ahead of a
     * field difference.
     */
    public static void checkManuftech(DynamicObject[] manuftechs, Map<Object, String> idNoMapping) {
        if (manuftechs == null || manuftechs.length < 1) {
            return;
        }
        // Each set collects the distinct header values seen so far across documents; a second
        // distinct value makes its size 2 and the head check throws. For example, org pk 100 on
        // the first document and 200 on the second fails on the second document.
        Set<Object> orgSet = new HashSet<>(manuftechs.length);
        Set<Object> billTypeSet = new HashSet<>(manuftechs.length);
        Set<String> planTypeSet = new HashSet<>(manuftechs.length);
        Set<String> billStatusSet = new HashSet<>(manuftechs.length);
        Set<Object> transacationSet = new HashSet<>(manuftechs.length);
        Set<Object> productSet = new HashSet<>(manuftechs.length);
        Set<Object> configCodeSet = new HashSet<>(manuftechs.length);
        Set<Object> trackNumberCodeSet = new HashSet<>(manuftechs.length);
        Set<Object> baseUnitSet = new HashSet<>(manuftechs.length);
        Set<Object> bomSet = new HashSet<>(manuftechs.length);
        Set<Object> processRouteSet = new HashSet<>(manuftechs.length);
        
        // The first document's row counts become the reference that every later document must
        // equal; the first document itself is never compared against them.
        int proentrySize = manuftechs[0].getDynamicObjectCollection("proentryentity").size();
        // The classify sets hold only the first document's keys, while the maps collect rows from
        // every document, including the first, grouped by key for the later per-group comparisons.
        Set<String> processseqClassify = new HashSet<>(16);
        Map<String, List<DynamicObject>> proentryMap = new HashMap<>(16);
        Set<String> oprnoClassify = new HashSet<>(16);
        Map<String, List<DynamicObject>> entryMap = new HashMap<>(16);
        int oprentrySize = manuftechs[0].getDynamicObjectCollection("oprentryentity").size();
        
        for (int i = 0; i < manuftechs.length; i++) {
            DynamicObject manuftech = manuftechs[i];
            // Null bill numbers become an empty string so the head check always receives a
            // non-null value.
            String billNo = (manuftech.get("billno") == null) ? "" : manuftech.getString("billno");
            // Map.remove matches by equals, so the key type in idNoMapping must be the same as the
            // stored manufactureorderid value for the entry to be cleared.
            idNoMapping.remove(manuftech.get("manufactureorderid"));
            
            // 校验生产组织，单据类型，计划类型，产品编码，配置号，跟踪号，基本单位，BOM版本，工艺路线，事务类型，单据状态
            checkManuftechHead(orgSet, billTypeSet, planTypeSet, billStatusSet, transacationSet, productSet, configCodeSet, trackNumberCodeSet, baseUnitSet, bomSet,
                processRouteSet, manuftech, billNo);
            
            // 工序序列，行数需要一致，且对应相同序列号
            DynamicObjectCollection proentrys = manuftech.getDynamicObjectCollection("proentryentity");
            // Count equality plus the containment check below means each later document must have
            // the same number of sequence rows, each with a key found in the first document.
            if (i != 0 && proentrys.size() != proentrySize) {
                throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，工序序列列表的行数不一致。",
                    "ManuftecMergeChecker_0", "mmc-sfc-business")));
            }
            for (DynamicObject proentry : proentrys) {
                String processseq = proentry.getString("processseq");
                // Rows are grouped before the first-document branch so that document 0's rows also
                // join their groups; moving this below the continue would leave those rows out of
                // every comparison.
                proentryMap.computeIfAbsent(processseq, k -> new ArrayList<>(10)).add(proentry);
                // 分类
                if (i == 0) {
                    processseqClassify.add(processseq);
                    // The first document only seeds the key set; there is nothing yet to compare
                    // it with.
                    continue;
                }
                // 和首个序列号比较
                if (!processseqClassify.contains(processseq)) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序序列列表不包含序列号（%1$s）。", "ManuftecMergeChecker_1",
                            "mmc-sfc-business"),
                        processseq));
                }
            }
            
            // 工序列表，行数需要一致，且对应相同工序号
            DynamicObjectCollection oprEntrys = manuftech.getDynamicObjectCollection("oprentryentity");
            // Same reference-count rule as for sequences, applied to the operation rows.
            if (i != 0 && oprEntrys.size() != oprentrySize) {
                throw new KDBizException(String.format(
                    ResManager.loadKDString("工序计划合并失败，工序列表的行数不一致。", "ManuftecMergeChecker_2", "mmc-sfc-business")));
            }
            for (DynamicObject oprEntry : oprEntrys) {
                String oprno = oprEntry.getString("oprno");
                String oprparent = oprEntry.getString("oprparent");
                // The grouping key concatenates parent and operation number, so rows are compared
                // only when both strings join to the same text; for example parent "10" with
                // number "20" gives key "1020".
                List<DynamicObject> entryObjects = entryMap.computeIfAbsent(oprparent + oprno, k -> new ArrayList<>(10));
                entryObjects.add(oprEntry);
                // 分类
                if (i == 0) {
                    // Only the operation number is recorded here, so the containment check below
                    // looks at oprno alone and not at the composite grouping key.
                    oprnoClassify.add(oprno);
                    continue;
                }
                // 和首个工序比较
                if (!oprnoClassify.contains(oprno)) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序列表不包含工序号（%1$s）。", "ManuftecMergeChecker_3", "mmc-sfc-business"),
                        oprno));
                }
            }
        }
        
        // Leftover entries are orders supplied by the caller for which no document in the array
        // carried the matching manufactureorderid; their values fill the message.
        if (idNoMapping.size() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("生产工单不存在工序计划（工单编号：%1$s）。", "ManuftecMergeChecker_4", "mmc-sfc-business"),
                idNoMapping.values()));
        }
        
        // 校验单据分录
        checkProcessSeqEntry(proentryMap);
        checkManutechEntry(entryMap);
    }
    
    /**
     * 校验工序序列
     * 
     * @param proentryMap
     */
    private static void checkProcessSeqEntry(Map<String, List<DynamicObject>> proentryMap) {
        // Each map value holds the same-keyed sequence rows from all documents; a group with a
        // single row can never fail, because its sets never grow past one element.
        for (List<DynamicObject> proentrys : proentryMap.values()) {
            
            // 序列获取不到值时，默认为当前时间。此处避免影响对比结果，统一时间值，避免时间获取情况出现不一致
            Date date = TimeServiceHelper.now();
            // 序列名称，序列类型，参照序列，并行关系，计划开始时间，计划结束时间，转出工序，转出工序说明，转入工序，转入工序说明，计划转出时间，计划转入时间
            Set<String> processseqnameSet = new HashSet<>(2);
            // Every set here holds one distinct value per field; null text fields become "" so a
            // null and an empty string compare as equal.
            Set<String> processseqtypeSet = new HashSet<>(2);
            Set<String> processreferenceSet = new HashSet<>(2);
            Set<String> processrelationSet = new HashSet<>(2);
            Set<String> processplanbegintimeSet = new HashSet<>(2);
            Set<String> planendtimeSet = new HashSet<>(2);
            Set<String> processoutputSet = new HashSet<>(2);
            Set<String> processoutputdescSet = new HashSet<>(2);
            Set<String> processinputSet = new HashSet<>(2);
            Set<String> processinputdescSet = new HashSet<>(2);
            Set<String> processplanouttimeSet = new HashSet<>(2);
            Set<String> processplanintimeSet = new HashSet<>(2);
            for (DynamicObject proentry : proentrys) {
                // The parent is the owning plan document; its bill number is used only in the two
                // transfer-time messages further down.
                DynamicObject parent = (DynamicObject)proentry.getParent();
                String billNo = (parent.get("billno") == null) ? "" : parent.getString("billno");
                // The seq reported is that of the row whose value first makes a set reach two
                // elements, which is a row of a later document in the group.
                int seq = proentry.getInt("seq");
                
                String processseqname = (proentry.get("processseqname") == null) ? "" : proentry.getString("processseqname");
                processseqnameSet.add(processseqname);
                // The first row always passes; the check throws at the first row whose name
                // differs from the one already recorded.
                if (processseqnameSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序序列分录第%1$s行工序序列的“序列名称”不一致。", "ManuftecMergeChecker_5", "mmc-sfc-business"),
                        seq));
                }
                
                String processseqtype = (proentry.get("processseqtype") == null) ? "" : proentry.getString("processseqtype");
                processseqtypeSet.add(processseqtype);
                if (processseqtypeSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序序列分录第%1$s行工序序列的“序列类型”不一致。", "ManuftecMergeChecker_6",
                            "mmc-sfc-business"),
                        seq));
                }
                
                String processreference = (proentry.get("processreference") == null) ? "" : proentry.getString("processreference");
                processreferenceSet.add(processreference);
                if (processreferenceSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序序列分录第%1$s行工序序列的“参照序列”不一致。", "ManuftecMergeChecker_7",
                            "mmc-sfc-business"),
                        seq));
                }
                
                String processrelation = (proentry.get("processrelation") == null) ? "" : proentry.getString("processrelation");
                processrelationSet.add(processrelation);
                if (processrelationSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序序列分录第%1$s行工序序列的“并行关系”不一致。", "ManuftecMergeChecker_8",
                            "mmc-sfc-business"),
                        seq));
                }
                
                Date processplanbegintime =
                    (proentry.get("processplanbegintime") == null) ? date : proentry.getDate("processplanbegintime");
                // Times are compared as their formatted strings, so any difference the formatted
                // text does not show is ignored.
                String dateStr = TimeServiceHelper.formatDate(processplanbegintime);
                processplanbegintimeSet.add(dateStr);
                if (processplanbegintimeSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，失败原因：工序序列（%1$s）的“计划开始时间”不一致。", "ManuftecMergeChecker_9",
                            "mmc-sfc-business"),
                        seq));
                }
                
                Date processplanendtime =
                    (proentry.get("processplanendtime") == null) ? date : proentry.getDate("processplanendtime");
                // Same fallback-and-format rule as the start time, applied to the planned end
                // time.
                String processplanendtimeStr = TimeServiceHelper.formatDate(processplanendtime);
                planendtimeSet.add(processplanendtimeStr);
                if (planendtimeSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，失败原因：工序序列（%1$s）的“计划结束时间”不一致。", "ManuftecMergeChecker_10",
                            "mmc-sfc-business"),
                        seq));
                }
                
                String processoutput = (proentry.get("processoutput") == null) ? "" : proentry.getString("processoutput");
                processoutputSet.add(processoutput);
                if (processoutputSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序序列分录第%1$s行工序序列的“转出工序”不一致。", "ManuftecMergeChecker_11",
                            "mmc-sfc-business"),
                        seq));
                }
                
                String processoutputdesc = (proentry.get("processoutputdesc") == null) ? "" : proentry.getString("processoutputdesc");
                processoutputdescSet.add(processoutputdesc);
                if (processoutputdescSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序序列分录第%1$s行工序序列的“转出工序说明”不一致。", "ManuftecMergeChecker_12",
                            "mmc-sfc-business"),
                        seq));
                }
                
                String processinput = (proentry.get("processinput") == null) ? "" : proentry.getString("processinput");
                processinputSet.add(processinput);
                if (processinputSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序序列分录第%1$s行工序序列的“转入工序”不一致。", "ManuftecMergeChecker_13",
                            "mmc-sfc-business"),
                        seq));
                }
                
                String processinputdesc = (proentry.get("processinputdesc") == null) ? "" : proentry.getString("processinputdesc");
                processinputdescSet.add(processinputdesc);
                if (processinputdescSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序序列分录第%1$s行工序序列的“转入工序说明”不一致。", "ManuftecMergeChecker_14",
                            "mmc-sfc-business"),
                        seq));
                }
                
                Date processplanouttime =
                    (proentry.get("processplanouttime") == null) ? date : proentry.getDate("processplanouttime");
                // Unlike the other sequence messages, this one and the next include the owning
                // bill number along with the row seq.
                String processplanouttimeStr = TimeServiceHelper.formatDate(processplanouttime);
                processplanouttimeSet.add(processplanouttimeStr);
                if (processplanouttimeSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划[%1$s]合并单失败:工序序列分录第[%2$s]行计划转出时间不一致。", "ManuftecMergeChecker_15",
                            "mmc-sfc-business"),
                        billNo, seq));
                }
                
                // The planned transfer-in time uses the same per-group fallback date, so a missing
                // value on every row of the group passes.
                Date processplanintime = (proentry.get("processplanintime") == null) ? date : proentry.getDate("processplanintime");
                String processplanintimeStr = TimeServiceHelper.formatDate(processplanintime);
                processplanintimeSet.add(processplanintimeStr);
                if (processplanintimeSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划[%1$s]合并单失败:工序序列分录第[%2$s]行计划转入时间不一致。", "ManuftecMergeChecker_16",
                            "mmc-sfc-business"),
                        billNo, seq));
                }
            }
        }
    }
    
    /**
     * 校验单据分录
     * 
     * @param entryMap
     */
    private static void checkManutechEntry(Map<String, List<DynamicObject>> entryMap) {
        // Each group holds the operation rows that share parent and operation number across all
        // documents; every field must agree row to row within the group.
        for (List<DynamicObject> entrys : entryMap.values()) {
            // 工序号，加工组织，工作中心，生产车间，工序编码，工序说明，工序控制策略，加工类型，工位，检验方式，工序单位，状态，工序来源类型，协作工序，作废，首检，入库点
            // 汇报上限比例，汇报下限比例，采购组织，采购组，采购员，建议供应商
            Set<String> oprnoSet = new HashSet<>(2);
            Set<Object> oporgSet = new HashSet<>(2);
            Set<Object> oprworkcenterSet = new HashSet<>(2);
            Set<Object> oprworkshopSet = new HashSet<>(2);
            Set<Object> oproperationSet = new HashSet<>(2);
            Set<String> oprdescriptionSet = new HashSet<>(2);
            Set<Object> oprctrlstrategySet = new HashSet<>(2);
            Set<String> machiningtypeSet = new HashSet<>(2);
            Set<Object> workstationSet = new HashSet<>(2);
            Set<String> inspectiontypeSet = new HashSet<>(2);
            Set<Object> opunitSet = new HashSet<>(2);
            Set<String> oprstatusSet = new HashSet<>(2);
            Set<String> oprsourcetypeSet = new HashSet<>(2);
            Set<Boolean> collaborativeSet = new HashSet<>(2);
            Set<Boolean> oprinvalidSet = new HashSet<>(2);
            Set<Boolean> firstinspectionSet = new HashSet<>(2);
            Set<Boolean> storagepointSet = new HashSet<>(2);
            Set<BigDecimal> upperratioSet = new HashSet<>(2);
            Set<BigDecimal> floorratioSet = new HashSet<>(2);
            Set<Object> purchaseorgSet = new HashSet<>(2);
            Set<Object> purchasegroupSet = new HashSet<>(2);
            Set<Object> purchaserSet = new HashSet<>(2);
            Set<Object> supplierSet = new HashSet<>(2);
            // Lists built by checkManuftech always hold at least one row, because a row is added
            // as soon as its key is created.
            if (entrys == null || entrys.size() < 1) {
                continue;
            }
            // The first row's activity count is the reference for the rest of the group.
            int actsubentrySize = entrys.get(0).getDynamicObjectCollection("actsubentryentity").size();
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject parent = (DynamicObject)entry.getParent();
                String billNo = (parent.get("billno") == null) ? "" : parent.getString("billno");
                int seq = entry.getInt("seq");
                
                String oprno = (entry.get("oprno") == null) ? "" : entry.getString("oprno");
                oprnoSet.add(oprno);
                if (oprnoSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“工序号”存在不一致。", "ManuftecMergeChecker_17",
                            "mmc-sfc-business"),
                        seq));
                }
                
                // References are compared by primary key, and a missing reference is stored as 0L,
                // so two rows both lacking the organization match; a missing reference also
                // matches one whose key equals 0L.
                DynamicObject oporg = (entry.get("oprorg") == null) ? null : entry.getDynamicObject("oprorg");
                if (oporg != null) {
                    oporgSet.add(oporg.getPkValue());
                } else {
                    oporgSet.add(0L);
                }
                if (oporgSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“加工组织”不一致。", "ManuftecMergeChecker_18",
                            "mmc-sfc-business"),
                        seq));
                }
                
                DynamicObject oprworkcenter = (entry.get("oprworkcenter") == null) ? null : entry.getDynamicObject("oprworkcenter");
                if (oprworkcenter != null) {
                    oprworkcenterSet.add(oprworkcenter.getPkValue());
                } else {
                    oprworkcenterSet.add(0L);
                }
                if (oprworkcenterSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“工作中心”不一致。", "ManuftecMergeChecker_19",
                            "mmc-sfc-business"),
                        seq));
                }
                
                DynamicObject oprworkshop = (entry.get("oprworkshop") == null) ? null : entry.getDynamicObject("oprworkshop");
                if (oprworkshop != null) {
                    oprworkshopSet.add(oprworkshop.getPkValue());
                } else {
                    oprworkshopSet.add(0L);
                }
                if (oprworkshopSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“生产车间”不一致。", "ManuftecMergeChecker_20",
                            "mmc-sfc-business"),
                        seq));
                }
                
                DynamicObject oproperation = (entry.get("oproperation") == null) ? null : entry.getDynamicObject("oproperation");
                if (oproperation != null) {
                    oproperationSet.add(oproperation.getPkValue());
                } else {
                    oproperationSet.add(0L);
                }
                if (oproperationSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“工序编码”不一致。", "ManuftecMergeChecker_21",
                            "mmc-sfc-business"),
                        seq));
                }
                
                // Descriptions are compared as exact strings, so differences in case or whitespace
                // count as a mismatch.
                String oprdescription = (entry.get("oprdescription") == null) ? "" : entry.getString("oprdescription");
                oprdescriptionSet.add(oprdescription);
                if (oprdescriptionSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“工序说明”不一致。", "ManuftecMergeChecker_22",
                            "mmc-sfc-business"),
                        seq));
                }

                DynamicObject oprctrlstrategy = (entry.get("oprctrlstrategy") == null) ? null : entry.getDynamicObject("oprctrlstrategy");
                if (oprctrlstrategy != null) {
                    oprctrlstrategySet.add(oprctrlstrategy.getPkValue());
                } else {
                    oprctrlstrategySet.add(0L);
                }
                if (oprctrlstrategySet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“工序控制策略”不一致。", "ManuftecMergeChecker_23",
                            "mmc-sfc-business"),
                        seq));
                }
                
                // Machining type must match here, before the purchase checks below, because those
                // checks depend on this value being the same for every row in the group.
                String machiningtype = (entry.get("machiningtype") == null) ? "" : entry.getString("machiningtype");
                machiningtypeSet.add(machiningtype);
                if (machiningtypeSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“加工类型”不一致。", "ManuftecMergeChecker_24",
                            "mmc-sfc-business"),
                        seq));
                }
                
                DynamicObject workstation = (entry.get("workstation") == null) ? null : entry.getDynamicObject("workstation");
                if (workstation != null) {
                    workstationSet.add(workstation.getPkValue());
                } else {
                    workstationSet.add(0L);
                }
                if (workstationSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“工位”不一致。", "ManuftecMergeChecker_25",
                            "mmc-sfc-business"),
                        seq));
                }
                
                String inspectiontype = (entry.get("inspectiontype") == null) ? "" : entry.getString("inspectiontype");
                inspectiontypeSet.add(inspectiontype);
                if (inspectiontypeSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“检验方式”不一致。", "ManuftecMergeChecker_26",
                            "mmc-sfc-business"),
                        seq));
                }
                
                DynamicObject oprunit = (entry.get("oprunit") == null) ? null : entry.getDynamicObject("oprunit");
                if (oprunit != null) {
                    opunitSet.add(oprunit.getPkValue());
                } else {
                    opunitSet.add(0L);
                }
                if (opunitSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“工序单位”不一致。", "ManuftecMergeChecker_27",
                            "mmc-sfc-business"),
                        seq));
                }
                
                String oprstatus = (entry.get("oprstatus") == null) ? "" : entry.getString("oprstatus");
                oprstatusSet.add(oprstatus);
                if (oprstatusSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“状态”不一致。", "ManuftecMergeChecker_28",
                            "mmc-sfc-business"),
                        seq));
                }
                
                String oprsourcetype = (entry.get("oprsourcetype") == null) ? "" : entry.getString("oprsourcetype");
                oprsourcetypeSet.add(oprsourcetype);
                if (oprsourcetypeSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“工序来源类型”不一致。", "ManuftecMergeChecker_29",
                            "mmc-sfc-business"),
                        seq));
                }
                
                // A missing flag is read as false, so a null and an explicit false are treated as
                // the same value.
                boolean collaborative = (entry.get("collaborative") == null) ? false : entry.getBoolean("collaborative");
                collaborativeSet.add(collaborative);
                if (collaborativeSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“协作工序”不一致。", "ManuftecMergeChecker_30",
                            "mmc-sfc-business"),
                        seq));
                }
                
                boolean oprinvalid = (entry.get("oprinvalid") == null) ? false : entry.getBoolean("oprinvalid");
                oprinvalidSet.add(oprinvalid);
                if (oprinvalidSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“作废”不一致。", "ManuftecMergeChecker_31",
                            "mmc-sfc-business"),
                        seq));
                }
                
                boolean firstinspection = (entry.get("firstinspection") == null) ? false : entry.getBoolean("firstinspection");
                firstinspectionSet.add(firstinspection);
                if (firstinspectionSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“首检”不一致。", "ManuftecMergeChecker_32",
                            "mmc-sfc-business"),
                        seq));
                }
                
                boolean storagepoint = (entry.get("storagepoint") == null) ? false : entry.getBoolean("storagepoint");
                storagepointSet.add(storagepoint);
                if (storagepointSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“入库点”不一致。", "ManuftecMergeChecker_33",
                            "mmc-sfc-business"),
                        seq));
                }
                
                // BigDecimal equality includes scale, so 1.0 and 1.00 end up as two set elements
                // and are reported as different; a missing ratio is read as zero.
                BigDecimal upperratio = (entry.get("upperratio") == null) ? BigDecimal.ZERO : entry.getBigDecimal("upperratio");
                upperratioSet.add(upperratio);
                if (upperratioSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“汇报上限比例”不一致。", "ManuftecMergeChecker_34",
                            "mmc-sfc-business"),
                        seq));
                }
                
                // Same zero default and scale-sensitive comparison as the upper ratio.
                BigDecimal floorratio = (entry.get("floorratio") == null) ? BigDecimal.ZERO : entry.getBigDecimal("floorratio");
                floorratioSet.add(floorratio);
                if (floorratioSet.size() > 1) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“汇报下限比例”不一致。", "ManuftecMergeChecker_35",
                            "mmc-sfc-business"),
                        seq));
                }
                
                // Purchase fields are compared only for outsourced machining. Machining
                // type must already match within the group, so either every row in the group is
                // checked here or none is.
                if (StringUtils.equals(MachiningTypeEnum.OUTSOURCE.getValue(), machiningtype)) {
                    // The purchase sets are filled only inside this branch, so they stay empty for
                    // groups that are not outsourced.
                    DynamicObject purchaseorg = (entry.get("purchaseorg") == null) ? null : entry.getDynamicObject("purchaseorg");
                    if (purchaseorg != null) {
                        purchaseorgSet.add(purchaseorg.getPkValue());
                    } else {
                        purchaseorgSet.add(0L);
                    }
                    if (purchaseorgSet.size() > 1) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“采购组织”不一致。", "ManuftecMergeChecker_36",
                                "mmc-sfc-business"),
                            seq));
                    }

                    DynamicObject purchasegroup = (entry.get("purchasegroup") == null) ? null : entry.getDynamicObject("purchasegroup");
                    if (purchasegroup != null) {
                        purchasegroupSet.add(purchasegroup.getPkValue());
                    } else {
                        purchasegroupSet.add(0L);
                    }
                    if (purchasegroupSet.size() > 1) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“采购组”不一致。", "ManuftecMergeChecker_37",
                                "mmc-sfc-business"),
                            seq));
                    }

                    DynamicObject purchaser = (entry.get("purchaser") == null) ? null : entry.getDynamicObject("purchaser");
                    if (purchaser != null) {
                        purchaserSet.add(purchaser.getPkValue());
                    } else {
                        purchaserSet.add(0L);
                    }
                    if (purchaserSet.size() > 1) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“采购员”不一致。", "ManuftecMergeChecker_38",
                                "mmc-sfc-business"),
                            seq));
                    }

                    // The supplier follows the same primary-key and 0L rule as the other purchase
                    // references.
                    DynamicObject supplier = (entry.get("supplier") == null) ? null : entry.getDynamicObject("supplier");
                    if (supplier != null) {
                        supplierSet.add(supplier.getPkValue());
                    } else {
                        supplierSet.add(0L);
                    }
                    if (supplierSet.size() > 1) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的“建议供应商”不一致。", "ManuftecMergeChecker_39",
                                "mmc-sfc-business"),
                            seq));
                    }
                }
                
                // 工序活动列表，行数需要一致
                DynamicObjectCollection actsubentrys = entry.getDynamicObjectCollection("actsubentryentity");
                // Only the number of activity rows is compared; their contents are not checked
                // here.
                if (i != 0 && actsubentrySize != actsubentrys.size()) {
                    throw new KDBizException(String.format(
                        ResManager.loadKDString("工序计划合并失败，工序分录第%1$s行工序的工序活动列表的行数不一致。", "ManuftecMergeChecker_40",
                            "mmc-sfc-business"),
                        seq));
                }
            }
        }
    }
    
    /**
     * Called once per document with the same sets each time, so each call compares the current
     * document against all earlier ones. The order of the checks below decides which message is
     * raised when several header fields differ; for example, with matching orgs and different bill
     * types, the bill-type message appears and later fields are never checked.
     */
    private static void checkManuftechHead(Set<Object> orgSet, Set<Object> billTypeSet, Set<String> planTypeSet, Set<String> billStatusSet,
        Set<Object> transacationSet, Set<Object> productSet, Set<Object> configCodeSet, Set<Object> trackNumberCodeSet, Set<Object> baseUnitSet, Set<Object> bomSet,
        Set<Object> processRouteSet, DynamicObject manuftech, String billNo) {
        // 生产组织
        DynamicObject orgObject = (manuftech.get("org") == null) ? null : manuftech.getDynamicObject("org");
        // A missing organization is stored as 0L, so documents that all lack it pass this check.
        if (orgObject != null) {
            orgSet.add(orgObject.getPkValue());
        } else {
            orgSet.add(0L);
        }
        if (orgSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“生产组织”不一致。", "ManuftecMergeChecker_41",
                "mmc-sfc-business")));
        }
        // 单据类型
        DynamicObject billType = (manuftech.get("billtype") == null) ? null : manuftech.getDynamicObject("billtype");
        if (billType != null) {
            billTypeSet.add(billType.getPkValue());
        } else {
            billTypeSet.add(0L);
        }
        if (billTypeSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“单据类型”不一致。", "ManuftecMergeChecker_42",
                "mmc-sfc-business")));
        }
        // 产品编码
        DynamicObject material = (manuftech.get("material") == null) ? null : manuftech.getDynamicObject("material");
        if (material != null) {
            productSet.add(material.getPkValue());
        } else {
            productSet.add(0L);
        }
        if (productSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“产品编码”不一致。", "ManuftecMergeChecker_43",
                "mmc-sfc-business")));
        }
        //配置号
        DynamicObject configuredcode = (manuftech.get("configuredcode") == null) ? null : manuftech.getDynamicObject("configuredcode");
        if (configuredcode != null) {
            configCodeSet.add(configuredcode.getPkValue());
        }else{
            configCodeSet.add(0L);
        }
        if (configCodeSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“配置号”不一致。", "ManuftecMergeChecker_44",
                    "mmc-sfc-business")));
        }
        //跟踪号
        DynamicObject tracknumber = (manuftech.get("tracknumber") == null) ? null : manuftech.getDynamicObject("tracknumber");
        if (tracknumber != null) {
            trackNumberCodeSet.add(tracknumber.getPkValue());
        }else{
            trackNumberCodeSet.add(0L);
        }
        if (trackNumberCodeSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“跟踪号”不一致。", "ManuftecMergeChecker_45",
                    "mmc-sfc-business")));
        }
        // 计划类型
        String plantype = (manuftech.get("plantype") == null) ? "" : manuftech.getString("plantype");
        planTypeSet.add(plantype);
        if (planTypeSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“计划类型”不一致。", "ManuftecMergeChecker_46",
                "mmc-sfc-business")));
        }
        
        // 单据状态
        String billStatus = (manuftech.get("billstatus") == null) ? "" : manuftech.getString("billstatus");
        billStatusSet.add(billStatus);
        if (billStatusSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“单据状态”不一致。", "ManuftecMergeChecker_47",
                "mmc-sfc-business")));
        }
        // 工艺路线
        DynamicObject processroute = (manuftech.get("processroute") == null) ? null : manuftech.getDynamicObject("processroute");
        if (processroute != null) {
            processRouteSet.add(processroute.getPkValue());
        } else {
            processRouteSet.add(0L);
        }
        if (processRouteSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“工艺路线”不一致。", "ManuftecMergeChecker_48",
                "mmc-sfc-business")));
        }
        // 事务类型
        DynamicObject transaction = (manuftech.get("transactiontype") == null) ? null : manuftech.getDynamicObject("transactiontype");
        if (transaction != null) {
            transacationSet.add(transaction.getPkValue());
        } else {
            transacationSet.add(0L);
        }
        if (transacationSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“事务类型”不一致。", "ManuftecMergeChecker_49",
                "mmc-sfc-business")));
        }
        // BOM版本
        String bomversion = (manuftech.get("bomversion") == null) ? "" : manuftech.getString("bomversion");
        bomSet.add(bomversion);
        if (bomSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“BOM版本”不一致。", "ManuftecMergeChecker_50",
                "mmc-sfc-business")));
        }
        // 基本单位
        DynamicObject baseunit = (manuftech.get("baseunit") == null) ? null : manuftech.getDynamicObject("baseunit");
        if (baseunit != null) {
            baseUnitSet.add(baseunit.getPkValue());
        } else {
            baseUnitSet.add(0L);
        }
        if (baseUnitSet.size() > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("工序计划合并失败，“基本单位”不一致。", "ManuftecMergeChecker_51",
                "mmc-sfc-business")));
        }
    }
}
