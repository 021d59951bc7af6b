/*
 * Fills the report subentries of each summary entry on process report data with activity lines
 * copied from the matching operation entry of a technology record, and computes each new line's
 * actual quantity from its standard formula. writeRepSubentry gathers the operation entry ids from
 * all summary entries and loads the records of the given entity in one query. It then matches
 * entries by id and appends only those activity lines whose id is not yet a sourceid. runFormula
 * evaluates one subentry's formula against a cloned report that holds just that subentry.
 */
package kd.mmc.sfc.business.manuftech;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.manuftech.utils.SFCCustFormulaFuntions;
import kd.bd.mpdm.common.utils.RegisterFuncUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.formula.platform.engine.RunFormulaException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @Description 写入工序汇报单子分录
 */
public class WriteRepSubentryBOTPHelper {
    private static final Log logger = LogFactory.getLog(WriteRepSubentryBOTPHelper.class);

    /**
     * Calling this again adds no duplicates, because each copied line stores its source activity
     * id in sourceid and that id is checked before a line is added.
     */
    public static void writeRepSubentry(ExtendedDataEntity[] dataEntitys, String entity) {
        Set<Long> oprEntryIds = new HashSet<>(16);
        for (int i = 0; i < dataEntitys.length; i++) {
            DynamicObject obj = dataEntitys[i].getDataEntity();
            DynamicObjectCollection sumEntrys = obj.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : sumEntrys) {
                oprEntryIds.add(entry.getLong("oprentryid"));
            }
        }

        QFilter filter = new QFilter("oprentryentity.id", "in", oprEntryIds);
        // Only the operation entries and the activity fields that are copied below are loaded.
        String selectProperties = "id,oprentryentity," +
                "actsubentryentity," +
                "actsubentryentity.actactivity," +
                "actsubentryentity.actresources," +
                "actsubentryentity.actstandardformula1," +
                "actsubentryentity.actqty," +
                "actsubentryentity.actplanbegintime," +
                "actsubentryentity.actplanfinishtime";


        DynamicObject[] manftech = BusinessDataServiceHelper.load(entity,
                selectProperties, new QFilter[]{filter});


        RegisterFuncUtil.dupRemoveFunc();
        for (int i = 0; i < dataEntitys.length; i++) {
            ExtendedDataEntity dataEntity = dataEntitys[i];
            DynamicObject obj = dataEntity.getDataEntity();
            DynamicObjectCollection sumEntrys = obj.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry : sumEntrys) {
                for (DynamicObject manftechObj : manftech) {
                    DynamicObjectCollection oprEntrys = manftechObj.getDynamicObjectCollection("oprentryentity");
                    for (DynamicObject manftechEntry : oprEntrys) {
                        // Ids are compared as strings: the operation entry's primary key against
                        // the summary entry's oprentryid.
                        if (!manftechEntry.getPkValue().toString().equals(entry.getString("oprentryid"))) {
                            continue;
                        }
                        DynamicObjectCollection actSubentrys = manftechEntry.getDynamicObjectCollection("actsubentryentity");
                        DynamicObjectCollection repSubentrys = entry.getDynamicObjectCollection("repsubentryentity");
                        // For three activities where the second is already present, two lines are
                        // added with seq 1 and 3, since seq takes the activity's position rather
                        // than the new line's.
                        for (int index = 0; index < actSubentrys.size(); index++) {
                            boolean ishaveRepObj = false;
                            for (int j = 0; j < repSubentrys.size(); j++) {
                                if (actSubentrys.get(index).getPkValue().toString()
                                        .equals(repSubentrys.get(j).getString("sourceid"))) {
                                    ishaveRepObj = true;
                                    break;
                                }
                            }
                            if (!ishaveRepObj) {
                                DynamicObject repSubentry = repSubentrys.addNew();
                                repSubentry.set("repactivity", actSubentrys.get(index).get("actactivity"));
                                if (actSubentrys.get(index).getDynamicObject("actactivity") != null) {
                                    repSubentry.set("repactivityunit", actSubentrys.get(index).getDynamicObject("actactivity").get("unit"));
                                }
                                repSubentry.set("represources", actSubentrys.get(index).get("actresources"));
                                repSubentry.set("actstandardformula", actSubentrys.get(index).get("actstandardformula1"));
                                repSubentry.set("repbaseqty", actSubentrys.get(index).get("actqty"));
                                // Evaluated only after activity, resources, formula and base
                                // quantity are set, because runFormula reads a clone of this
                                // subentry. If an exception is thrown, it is logged, repactualqty
                                // stays unset and copying continues.
                                try {
                                    repSubentry.set("repactualqty", runFormula(repSubentry));
                                } catch (Exception e) {
                                    logger.error("按标准公式计算实际数量时出现异常", e);
                                }
                                repSubentry.set("repactualbegintime", actSubentrys.get(index).get("actplanbegintime"));
                                repSubentry.set("repactualfinishtime", actSubentrys.get(index).get("actplanfinishtime"));
                                repSubentry.set("sourceid", actSubentrys.get(index).getPkValue().toString());
                                repSubentry.set("seq", index + 1);
                            }
                        }
                        // Once the matching operation entry is handled, the rest of that record's
                        // entries are skipped; the other loaded records are still scanned.
                        break;
                    }
                }
            }
        }
    }

    /**
     * 按标准公式计算实际数量
     * @param repentry 分录
     * @return 计算结果
     */
    public static Object runFormula(DynamicObject repentry) {
        Object result = null;
        DynamicObject actstandardformula = repentry.getDynamicObject("actstandardformula");
        // No formula object gives null, and so does a blank formula string.
        if (actstandardformula != null) {
            String formulaStr = actstandardformula.getString("formula");
            if (StringUtils.isBlank(formulaStr)) {
                return null;
            }
            Map<String, Object> varValues = new HashMap<>();
            // 子分录
            DynamicObjectCollection repentrys = new DynamicObjectCollection();
            // The parent summary entry and the report are cloned, and the clone's summary entries
            // are replaced by one clone holding only this subentry, so the formula sees this line
            // alone.
            DynamicObject sumentry = (DynamicObject) OrmUtils.clone(((DynamicObject) repentry.getParent()), false, true);
            repentrys.add((DynamicObject) OrmUtils.clone(repentry, false, true));
            // 克隆的分录set值
            sumentry.set("repsubentryentity", repentrys);
            // 合并分录
            DynamicObject cloneProcessReport = (DynamicObject) OrmUtils.clone((IDataEntityBase) ((DynamicObject) repentry.getParent()).getParent(), false, true);
            // 合并的分录
            DynamicObjectCollection cloneSumEntrys = cloneProcessReport.getDynamicObjectCollection("sumentry");
            cloneSumEntrys.clear();
            cloneSumEntrys.add(sumentry);
            // The formula reads the report under the variable sfc_processreportbill.
            varValues.put("sfc_processreportbill", cloneProcessReport);

            // The custom functions are registered before each evaluation. A RunFormulaException is
            // logged with the formula and variables and null is returned. Other exceptions reach
            // the caller, which logs them.
            try {
                RegisterFuncUtil.registerFunc(new SFCCustFormulaFuntions());
                result = FormulaEngine.runFormula(formulaStr, varValues);
            } catch (RunFormulaException exp) {
                logger.error(String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ", formulaStr, varValues.toString()),
                        exp);
            }
        }
        return result;
    }
}
