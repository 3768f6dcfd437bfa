package com.adventnet.crm.leads.util;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Class to maintain the custom field mapping lists for Leads.
 */
public class CustomFieldMappingDBService {
	/**
	 * For holding the mapping metadata for custom fields as a map.
	 */
	public static Hashtable maptable = new Hashtable();
	
	/**
	 * Get the <code>DataObject</code> for custom fields of the given module. 
	 * @param module The custom fields associated to this modulle (<code>String</code>) are queried.
	 * @return The <code>DataObject</code> to the query results.
	 */
	public static DataObject getCustomFields(String module)
	{
		DataObject dataObj = null;
		try {
			final Table CrmField=new Table("CrmField");
			SelectQuery sq=new SelectQueryImpl(CrmField);
			// Type 2 joins keep only fields whose tab matches, so the module name filter on CrmTab
			// applies.
			sq.addJoin(new Join("CrmField","CrmTab",new String[]{"TABID"},new String[]{"TABID"},2));
			sq.addSelectColumn(new Column(null,"*"));
			Criteria cr = new Criteria(new Column("CrmTab","NAME"),module,0);
			// GENERATEDTYPE "2" selects custom fields; getStandardFields uses "1".
			Criteria cr1 = new Criteria(new Column("CrmField","GENERATEDTYPE"),"2",0);
			cr =cr.and(cr1);
			sq.setCriteria(cr);
			// Sorted by label so the maps built from this result keep alphabetical order.
			sq.addSortColumn(new SortColumn("CrmField","FIELDLABEL",true));
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Get the <code>DataObject</code> for standard fields of the given module. 
	 * @param module The standart fields associated to this modulle (<code>String</code>) are queried.
	 * @return The <code>DataObject</code> to the query results.
	 */
	public static DataObject getStandardFields(String module)
	{
		DataObject dataObj = null;
		try {
			final Table CrmField=new Table("CrmField");
			SelectQuery sq=new SelectQueryImpl(CrmField);
			sq.addJoin(new Join("CrmField","CrmTab",new String[]{"TABID"},new String[]{"TABID"},2));
			// For Leads, only standard fields with a lead-convert mapping entry are returned.
			if(module.equals("Leads"))
			{
				sq.addJoin(new Join("CrmField","CrmLeadConvertMap",new String[]{"FIELDID"},new String[]{"LEADCUSTOMFIELDID"},2));
			}
			sq.addSelectColumn(new Column(null,"*"));
			Criteria cr = new Criteria(new Column("CrmTab","NAME"),module,0);
			Criteria cr1 = new Criteria(new Column("CrmField","GENERATEDTYPE"),"1",0);
			cr =cr.and(cr1);
			sq.setCriteria(cr);
			sq.addSortColumn(new SortColumn("CrmField","FIELDLABEL",true));
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Stores the mapping meta data of custom fields to a Map.
	 * @param custFieldObj The <code>DataObject</code> to the query results on custom fields.
	 * @param module The module name (<code>String</code>).
	 */
	public static void updateCustomFieldsMap(DataObject custFieldObj, String module)
	{
		try {
			Row custFldRow=null; 
			Long fieldID = null;
			String fldName = null;
			Integer dataType = null;
			String tableName = null;
			String colName = null;
			LinkedHashMap fidFNameMap = new LinkedHashMap();
			LinkedHashMap typeMap = new LinkedHashMap();	
			LinkedHashMap uiTypeMap = new  LinkedHashMap();	
			// Modules other than Leads get a leading "-None-" choice with id 0 and type 99, placed
			// first because LinkedHashMap keeps insertion order.
			if(!module.equals("Leads"))
			{
				Long flId = new Long("0");
				String name = "-None-";
				fidFNameMap.put(flId,name);
				int ty = 99;
				typeMap.put(flId, new Integer(ty));
			}
			Iterator it = custFieldObj.getRows("CrmField");
			while(it!=null && it.hasNext())
			{
				custFldRow= (Row)it.next();
				fieldID = (Long)custFldRow.get("FIELDID");
				fldName = (String)custFldRow.get("FIELDLABEL");
				fidFNameMap.put(fieldID,fldName);
				tableName = (String)custFldRow.get("TABLENAME");
				colName = (String)custFldRow.get("COLUMNNAME");
				// The data type is looked up from the field's table and column, not from the
				// CrmField row.
				int type = CommonDBService.getDataType(tableName, colName);
				dataType = new Integer(type);
				typeMap.put(fieldID,dataType);
				Integer uitype = new Integer("0");
				uitype = (Integer)custFldRow.get("UITYPE");
				uiTypeMap.put(fieldID,uitype);
			}
			
			// Keys are the module name plus a suffix, e.g. "LeadsFldName", "LeadsFldDataType" and
			// "LeadsuiType". Each call replaces that module's earlier maps in the shared static
			// table.
			String hashtabKey1 = module + "FldName";
			String hashtabKey2 = module +"FldDataType";
			String hashtabKey3 = module +"uiType";
			maptable.put(hashtabKey1,fidFNameMap);
			maptable.put(hashtabKey2,typeMap);
			maptable.put(hashtabKey3,uiTypeMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
