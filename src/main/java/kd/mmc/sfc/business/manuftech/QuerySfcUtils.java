/*
 * Queries sfc_manftech records and gathers the header ids, operation entry ids and a material
 * number of the matching rows into one map. The two getSfcMap overloads differ only in the filter
 * they build and pass on to getSfcMapFilter. One filters by order id with a set of operation
 * numbers, the other by order bill number with a single operation number, and both require the
 * same parent operation.
 */
package kd.mmc.sfc.business.manuftech;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class QuerySfcUtils {
	
	/**
	 * 批量查询生产工艺路线
	 */
	public static Map<String,Object> getSfcMap(String orderid, String oprparent , Set<String> opernoSet){
		QFilter qFilter = new QFilter("manufactureorderid", "=",orderid);
		qFilter.and(new QFilter("oprentryentity.oprparent", "=",oprparent));
		qFilter.and(new QFilter("oprentryentity.oprno", "in",opernoSet));
		
		return getSfcMapFilter(qFilter);
	}
	
	/**
	 * 查询生产工艺路线
	 */
	public static Map<String,Object> getSfcMap(String orderBillno, String oprparent , String operno){
		QFilter qFilter = new QFilter("mftentryseq.headbillno", "=",orderBillno);
		qFilter.and(new QFilter("oprentryentity.oprparent", "=",oprparent));
		qFilter.and(new QFilter("oprentryentity.oprno", "=",operno));
		
		return getSfcMapFilter(qFilter);
	}
	
	/**
	 * 查询生产工艺路线
	 */
	public static Map<String,Object> getSfcMapFilter(QFilter qFilters){
		
		Set<Long> sfcIdSet = new HashSet<>(16);
		Set<Long> sfcEntryIdSet = new HashSet<>(16);
		Map<String,Object> sfcMap = new HashMap<>(16);
		
		// materialnumber is overwritten on every row, so it holds the last row's value. When no
		// row matches it is absent, while both id sets are still stored, empty.
		String selectFields = "oprentryentity.id entryid,id,material.number materialnumber";
		
		try(DataSet ds = QueryServiceHelper.queryDataSet("mmc-MftSfcBizOperationOpenApiService-getSfcMap",
				"sfc_manftech", selectFields,
				new QFilter[] { qFilters },"");){
			for(Row row : ds) {
				Long entryid = row.getLong("entryid");
				Long id = row.getLong("id");
				
				sfcIdSet.add(id);
				sfcEntryIdSet.add(entryid);
				sfcMap.put("materialnumber",row.getString("materialnumber"));
			}
		}
		
		sfcMap.put("sfcIdSet",sfcIdSet);
		sfcMap.put("sfcEntryIdSet",sfcEntryIdSet);
		
		return sfcMap;
	}
}
