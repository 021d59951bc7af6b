/*
 * Pushes one process report, found by its bill number, into a finished-goods receipt through a
 * conversion rule, then saves the result and returns a result map. createManuInBill first checks
 * the number and the optional material list. It turns each listed material into a selected report
 * entry, or selects the whole report when no list is given. After the push it adjusts each
 * generated entry's quantities, warehouse and location to match the list, then saves.
 * getManuInEntry links a listed material back to its generated entry by material master id. Input
 * problems come back as a map with FALSE and an sfc.1000xx code, while push, lookup and save
 * failures are thrown as KDBizException.
 */
package kd.mmc.sfc.business.manuftech;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftcommon.impl.MftCommonBusinessImpl;
import kd.bd.mpdm.common.mftorder.utils.OrderOpUtils;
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
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Extends the shared manufacturing business base, which supplies the lookups, result-map builder
 * and push-argument helpers called below without qualification.
 */
public class ProcessReportCreateManuInBusiness extends MftCommonBusinessImpl {

	private static final Log logger = LogFactory.getLog(ProcessReportCreateManuInBusiness.class);
	
	/**
	 * 生成完工入库单公共方法
	 * @param reportNumber 工序汇报单编号
	 * @param paramList 物料及入库数量列表，可以为空，为空时按整张工序汇报单下推
	 * @param botpID 转换规则id
	 * @return 处理结果
	 */
	public Map<String, Object> createManuInBill(String reportNumber, List<Map<String, Object>> paramList, String botpID) {
		
		if(StringUtils.isEmpty(reportNumber)) {
			String errorString = ResManager.loadKDString("传入的工序汇报单，单据编号为空。", "ProcessReportCreateManuInBusiness_01", "mmc-sfc-business");
			String errorCode = "sfc.100001";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}
		
		// The bill number must resolve to exactly one report id; no id and more than one id each
		// end the call with their own code before anything is pushed.
		Set<Long> reportIDSet = getProcessReportID(reportNumber);
		if(reportIDSet.isEmpty()) {
			String errorString = String.format(ResManager.loadKDString("传入的工序汇报单（编号：%1$s）在系统中无法找到对应的单据。", "ProcessReportCreateManuInBusiness_02", "mmc-sfc-business"), reportNumber);
			String errorCode = "sfc.100002";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		} else if(reportIDSet.size() > 1) {
			String errorString = String.format(ResManager.loadKDString("传入的工序汇报单（编号：%1$s）在系统中存在多张工单信息。", "ProcessReportCreateManuInBusiness_13", "mmc-sfc-business"), reportNumber);
			String errorCode = "sfc.100003";
			return genReturnMap(errorString, Boolean.FALSE, errorCode);
		}
		logger.info("工序汇报单生成完工入库单:" + reportNumber + "-" + botpID);
		Long reportID = reportIDSet.iterator().next();
		List<ListSelectedRow> needPushRows = new ArrayList<>(16);
		Map<String, Long> materialMap = new HashMap<>(16);
		// With a material list, every line must name a non-empty material with a quantity above
		// zero, and no material may repeat; each material must also exist and appear on the
		// report. The first failing line returns its error and nothing is pushed.
		if(!isEmptyList(paramList)) {
			Map<Long, Map<String, Object>> reportEntryMap = getSfcReportEntryData(reportID);
			Set<String> materialNumberSet = new HashSet<>(paramList.size());
			for(int i = 0; i < paramList.size(); i++) {
				Map<String, Object> listMap = paramList.get(i);
				String materialNumber = getMaterialNumber(listMap);
				if("".equals(materialNumber)) {
					String errorString = String.format(ResManager.loadKDString("传入的物料（%1$s）为空。", "ProcessReportCreateManuInBusiness_04", "mmc-sfc-business"), materialNumber);
					String errorCode = "sfc.100004";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				BigDecimal compQty = getInQty(listMap);
				if(compQty.compareTo(ZERO) <= 0) {
					String errorString = String.format(ResManager.loadKDString("传入物料（%1$s）的完工入库数量（%2$s）小于等于0。", "ProcessReportCreateManuInBusiness_05", "mmc-sfc-business"), 
							materialNumber, compQty);
					String errorCode = "sfc.100005";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				materialNumberSet.add(materialNumber);
			}
			
			// Duplicates are found by size alone: two lines for the same material give a set of
			// one against a list of two.
			if(materialNumberSet.size() != paramList.size()) {
				String errorString = ResManager.loadKDString("请检查传入的物料是否存在重复。", "ProcessReportCreateManuInBusiness_06", "mmc-sfc-business");
				String errorCode = "sfc.100006";
				return genReturnMap(errorString, Boolean.FALSE, errorCode);
			}
			
			materialMap = getMaterialID(materialNumberSet);
			
			for(String materialNumber : materialNumberSet) {
				Long materalID = materialMap.get(materialNumber);
				// A material number that maps to no id, or to id 0, counts as not found.
				if(materalID == null || materalID.equals(0L)) {
					
					String errorString = String.format(ResManager.loadKDString("传入的物料编码（%1$s）在系统中无法找到。", "ProcessReportCreateManuInBusiness_07", "mmc-sfc-business"), materialNumber);
					String errorCode = "sfc.100007";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				// Report entries are looked up by material id, so each listed material selects one
				// treeentryentity row of the report for the push.
				Map<String, Object> reportEntryData = reportEntryMap.get(materalID);
				if(reportEntryData == null) {
					String errorString = String.format(ResManager.loadKDString("传入的物料编码（%1$s）在工单汇报单（%2$s）中不存在。", "ProcessReportCreateManuInBusiness_14", "mmc-sfc-business"), materialNumber, reportNumber);
					String errorCode = "sfc.100008";
					return genReturnMap(errorString, Boolean.FALSE, errorCode);
				}
				
				Long entryID = Long.parseLong(reportEntryData.get("entryid").toString());
				ListSelectedRow srcBil = new ListSelectedRow(reportID);
                srcBil.setEntryEntityKey("treeentryentity");
                srcBil.setEntryPrimaryKeyValue(entryID);
                
                needPushRows.add(srcBil);
			}
		} else {
			// Without a list the row carries only the report id, so the rule converts the whole
			// report.
			ListSelectedRow srcBil = new ListSelectedRow(reportID);
            needPushRows.add(srcBil);
		}
		
		if(needPushRows.isEmpty()) {
			return genReturnMap("no push datas", Boolean.TRUE, "0");
		}
		PushArgs pushArgs = genPushArgs("sfc_processreportbill", "im_mdc_mftmanuinbill", botpID);
		pushArgs.setSelectedRows(needPushRows);
		ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("im_mdc_mftmanuinbill");
		String targetBillNoStr = "";
		if(!pushResult.isSuccess()) {
			logger.info("工序汇报单生成完工入库单失败:" + getErrByRes(pushResult));
			throw new KDBizException(new ErrorCode("createManuInBill", getErrByRes(pushResult)));
		} else {
			// The generated receipts are loaded as objects so they can be edited before saving; an
			// empty result means the rule produced nothing and is thrown as an error.
			List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,targetMainType);
			if(targetBillObjs.isEmpty()) {
				String errorString = String.format(ResManager.loadKDString("完工入库单未生成，请检查工序汇报单生成完工入库单的转换规则（%1$s）。", "ProcessReportCreateManuInBusiness_15", "mmc-sfc-business"), reportNumber);
				throw new KDBizException(new ErrorCode("createManuInBill", errorString));
			}
			
			if(!isEmptyList(paramList)) {
				for(int i = 0; i < paramList.size(); i++) {
					Map<String, Object> listMap = paramList.get(i);
					String materialNumber = getMaterialNumber(listMap);
					Long materalID = materialMap.get(materialNumber);
					DynamicObject manuInEntryDy = getManuInEntry(targetBillObjs, materalID);
					if(manuInEntryDy == null) {
						String errorString = String.format(ResManager.loadKDString("生成的完工入库单，物料（%1$s）不存在。", "ProcessReportCreateManuInBusiness_10", "mmc-sfc-business"), materialNumber);
						throw new KDBizException(new ErrorCode("createManuInBill", errorString));
					}
					
					BigDecimal compQty = getInQty(listMap);
					BigDecimal inQty = manuInEntryDy.getBigDecimal("qty");
					// Generated quantity may only be trimmed down. With 5 requested, an entry of 8
					// is cut to 5, an entry of 3 throws, and an entry of exactly 5 is left as it
					// is.
					if(inQty.compareTo(compQty) < 0) {
						String errorString = String.format(ResManager.loadKDString("生成的完工入库单分录（物料：%1$s），可入库数量（%2$s）小于待入库数量（%3$s）。", "ProcessReportCreateManuInBusiness_11", "mmc-sfc-business"), 
								materialNumber, inQty, compQty);
						throw new KDBizException(new ErrorCode("createManuInBill", errorString));
					} else if(inQty.compareTo(compQty) > 0) {
						manuInEntryDy.set("qty", compQty);
						// baseqty and receivalqty first take the requested figure unchanged. When
						// unit, base unit and material are all present, both are replaced by that
						// figure converted between the entry's unit and base unit for the material
						// master.
						manuInEntryDy.set("baseqty", compQty);
						manuInEntryDy.set("receivalqty", compQty);
						DynamicObject baseunit = manuInEntryDy.getDynamicObject("baseunit");
						DynamicObject material = manuInEntryDy.getDynamicObject("material");
						DynamicObject unit = manuInEntryDy.getDynamicObject("unit");
						if(unit != null && baseunit != null  && material != null) {
							DynamicObject masterid = material.getDynamicObject("masterid");
							StringBuilder errMsg = new StringBuilder();
							BigDecimal baseqty = UnitConvertHelper.calculateNewQty(compQty,
									(Long) baseunit.getPkValue(), (Long) unit.getPkValue(),
									(Long) masterid.getPkValue(), errMsg);
							manuInEntryDy.set("baseqty", baseqty);
							manuInEntryDy.set("receivalqty", baseqty);
						}
					}
					
					DynamicObject warehouse = getWarehouse(listMap);
					// A passed warehouse replaces the generated one and clears the location, so
					// the entry keeps a location only if the list supplies one in the next step.
					if(warehouse != null) {
						manuInEntryDy.set("warehouse", warehouse);
						manuInEntryDy.set("location", null);
					}
					
					DynamicObject location = getLocation(listMap);
					if(location != null) {
						manuInEntryDy.set("location", location);
					}
					
				}
			}
			
			// The save is told to ignore warnings and interaction, so those do not stop it; a
			// failed save throws with the error details.
			OperateOption option = OperateOption.create();
			option.setVariableValue("ignorewarn", "true");
			option.setVariableValue("ignoreinteraction", "true");
			OperationResult saveResult = SaveServiceHelper.saveOperate("im_mdc_mftmanuinbill", targetBillObjs.toArray(new DynamicObject[targetBillObjs.size()]),
					option);
			if(!saveResult.isSuccess()) {
				throw new KDBizException(new ErrorCode("createManuInBill", String.format(ResManager.loadKDString("操作失败，保存完工入库单出现异常：%1$s。", "ProcessReportCreateManuInBusiness_12", "mmc-sfc-business"), OrderOpUtils.getErrDetail(saveResult))));
			}
			// On success the message slot of the result map carries the string built from the
			// saved receipts.
			targetBillNoStr = getTargetBillNoString(targetBillObjs);
			return genReturnMap(targetBillNoStr, Boolean.TRUE, "0");
		}
		
	}
	
	/**
	 * Scans every entry of every generated receipt and returns the first whose material master id
	 * equals the given id, or null when none does. A material pushed into several entries
	 * therefore has only its first entry adjusted.
	 */
	private DynamicObject getManuInEntry(List<DynamicObject> targetBillObjs, Long materalID) {
		for(DynamicObject targetBillObj : targetBillObjs) {
			DynamicObjectCollection coll = targetBillObj.getDynamicObjectCollection("billentry");
			for(int i = 0; i < coll.size(); i++) {
				DynamicObject dy = coll.get(i);
				Long entryMaterialID = dy.getDynamicObject("material").getDynamicObject("masterid").getLong("id");
				if(entryMaterialID.equals(materalID)) {
					return dy;
				}
			}
		}
		return null;
	}
	
	
}
