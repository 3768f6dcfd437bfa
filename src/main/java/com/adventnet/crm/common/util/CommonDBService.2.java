package com.adventnet.crm.common.util;

import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;

// Static helpers that run queries for tabs, custom and module fields, attachments, audit trail entries,
// column access and data types, and the viewed time of sales entities.
public class CommonDBService
{

	// get the tab id for a specified module
	public static Long getpcId(String module)
	{
		// Every query helper in this class prints any exception and returns whatever it holds at
		// that point, usually null, so callers must check the result. Here, a module with no
		// CrmTab row or a failed query gives null.
		Long pcId=null;
		DataObject dataObj = null;
		Row tab;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr =  new Criteria(new Column("CrmTab","NAME"), module, 0);
			sq.setCriteria(cr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
			tab = dataObj.getFirstRow("CrmTab");
			pcId = (Long)tab.get("TABID");
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return pcId;
	}
	
	// get the tab details as table navigator model
	public static TableNavigatorModel getTabList()
	{
		// A failed query or view lookup leaves this null.
		TableNavigatorModel tablenavigmodel=null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
			sq.addJoin(new Join("CrmTab", "AaaUser", new String[]{"MODIFIEDBY"}, new String[]{"USER_ID"}, 1));
			sq.addSelectColumn(new Column("CrmTab", "TABID"));
			sq.addSelectColumn(new Column("CrmTab", "NAME"));
			sq.addSelectColumn(new Column("CrmTab", "TABLABEL"));
			sq.addSelectColumn(new Column("CrmTab", "CUSTOMIZED"));
			sq.addSelectColumn(new Column("CrmTab", "MODIFIEDBY"));
			sq.addSelectColumn(new Column("CrmTab", "MODIFIEDTIME"));
			sq.addSelectColumn(new Column("AaaUser", "FIRST_NAME"));
			sq.addSelectColumn(new Column("AaaUser", "LAST_NAME"));
			Criteria cr = new Criteria(new Column("CrmTab","NAME"), "Home", 1);
			cr = cr.and(new Criteria(new Column("CrmTab","PRESENCE"), new Long(-1), 1));
			sq.setCriteria(cr);
			sq.setRange(new Range(0,-1));
			CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
			custviewrequest.setSelectQuery(sq);
			ViewData viewtablist = (ViewData)PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewtablist.getModel();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return tablenavigmodel;
	}
	
	// get the tab details as data object
	public static DataObject getTabObject()
	{
		// null is returned only when the query fails.
		DataObject dataObj=null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria crt = new Criteria(new Column("CrmTab","PRESENCE"), new Long(-1),1);
			sq.setCriteria(crt);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	// get the present tabs as data object, ordered by tab sequence
	public static DataObject getSelTabObject()
	{
		DataObject dataObj=null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr = new Criteria(new Column("CrmTab", "PRESENCE"), new Long(1), 0);
			sq.setCriteria(cr);
			SortColumn sc = new SortColumn(new Column("CrmTab", "TABSEQUENCE"), true);
			sq.addSortColumn(sc);
			dataObj=PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;

	}

	// get the tab object specified by the tab id
	public static DataObject getSpecifiedTabObject(Long tabid)
	{
		DataObject dataObj =null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmTab"));
			sq.addSelectColumn(new Column(null, "*"));
			Criteria cr = new Criteria(new Column("CrmTab", "TABID"), tabid, 0);
			sq.setCriteria(cr);
			dataObj =PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	// get the tab ids and tab labels as linked hash map object, it keeps the order of the rows
	public static LinkedHashMap getLinkedHashTabMap(DataObject TabObj)
	{
		LinkedHashMap tabMap = new LinkedHashMap();
		try
		{
			// A null TabObj raises an exception inside the try, so an empty map is returned
			// instead.
			Iterator it = TabObj.getRows("CrmTab");
			Row tab = null;
			Long tabid = null;
			String tabname = null;
			while((it!=null) && it.hasNext())
			{
				tab = (Row)it.next();
				tabid = (Long)tab.get("TABID");
				tabname = (String)tab.get("TABLABEL");
				// A repeated TABID replaces the label but keeps the position where that TABID was
				// first put.
				tabMap.put(tabid , tabname);
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return tabMap;
	}
	
	//update the tab sequence numbers in tab object 
	public static void updateTabSequence(DataObject tabObj, Row row, int sequence)
	{
		try
		{
			// Only the given DataObject is changed; nothing here writes it to the database, so the
			// caller must persist tabObj. A tab marked present always gets a sequence number.
			row.set("PRESENCE", new Long(1));
			row.set("TABSEQUENCE", new Integer(sequence));
			tabObj.updateRow(row);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	//update the tab presence in the data object
	public static void updateTabPresence(DataObject tabdataObj, Row rowtab)
	{
		try
		{
			// This is the reverse of updateTabSequence: a tab marked not present has its sequence
			// cleared to null, so only present tabs carry a sequence number. As with
			// updateTabSequence, the caller must persist tabdataObj.
			rowtab.set("PRESENCE", new Long(0));
			rowtab.set("TABSEQUENCE", null);
			tabdataObj.updateRow(rowtab);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Get the custom fields details and fields details as table navigator model
	public static TableNavigatorModel getCustomFields(String module)
	{
		TableNavigatorModel tablenavigmodel =null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addJoin(new Join("CrmField", "CrmTab", new String[]{"TABID"}, new String[]{"TABID"}, 2));
			sq.addSelectColumn(new Column("CrmField", "TABID"));
			sq.addSelectColumn(new Column("CrmField", "SECTIONID"));
			sq.addSelectColumn(new Column("CrmField", "FIELDID"));
			sq.addSelectColumn(new Column("CrmField", "FIELDLABEL"));
			sq.addSelectColumn(new Column("CrmField", "UITYPE"));
			Criteria  cr = new Criteria(new Column("CrmTab", "NAME"), module, 0);
			Criteria  cr1 = new Criteria(new Column("CrmField", "GENERATEDTYPE"), "2", 0);
			cr = cr.and(cr1);
			sq.setCriteria(cr);
			sq.setRange(new Range(1,0));
			CustomViewRequest custviewrequest = new CustomViewRequest(sq);
			ViewData viewcustlist = (ViewData)PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewcustlist.getModel();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return tablenavigmodel;
	}

	// Get the module Fields details from database as table navigator model
	public static TableNavigatorModel getModuleFields(String module)
	{
		TableNavigatorModel tablenavigmodel =null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addJoin(new Join("CrmField", "CrmTab", new String[]{"TABID"}, new String[]{"TABID"}, 2));
			sq.addSelectColumn(new Column("CrmField", "TABID"));
			sq.addSelectColumn(new Column("CrmField", "SECTIONID"));
			sq.addSelectColumn(new Column("CrmField", "FIELDID"));
			sq.addSelectColumn(new Column("CrmField", "COLUMNNAME"));
			sq.addSelectColumn(new Column("CrmField", "FIELDLABEL"));
			sq.addSelectColumn(new Column("CrmField", "UITYPE"));
			sq.addSelectColumn(new Column("CrmField", "GENERATEDTYPE"));
			sq.addSelectColumn(new Column("CrmField", "TABLENAME"));
			sq.addSelectColumn(new Column("CrmField", "MAXIMUMLEN"));
			sq.addSortColumn(new SortColumn(new Column("CrmField", "FIELDLABEL"), true));
			Criteria cr = new Criteria(new Column("CrmTab", "NAME"), module, 0);
			sq.setCriteria(cr);
			sq.setRange(new Range(1,0));
			CustomViewRequest custviewrequest = new CustomViewRequest(sq);
			ViewData viewcustlist = (ViewData)PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewcustlist.getModel();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return tablenavigmodel;
	}

	// check the field name whether exist in the table or not
	public static DataObject checkNameField(String name)
	{
	    DataObject dataObj=null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addSelectColumn(new Column(null, "*"));
			// Searches COLUMNNAME across all modules, unlike checkLabelField, which is limited to
			// one module's tab.
			Criteria cr = new Criteria(new Column("CrmField", "COLUMNNAME"), name, 0);
			sq.setCriteria(cr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	// check the field label whether exist in the table or not
	public static DataObject checkLabelField(String label , String module)
	{
	    DataObject dataObj=null;
		try
		{
			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
			sq.addSelectColumn(new Column(null, "*"));
			sq.addJoin(new Join("CrmField", "CrmTab", new String[]{"TABID"}, new String[]{"TABID"}, 2));
			// null is returned only when the query fails. When no field in module has this label,
			// a DataObject is still returned.
			Criteria cr = new Criteria(new Column("CrmField", "FIELDLABEL"), label, 0,false);
			cr = cr.and(new Criteria(new Column("CrmTab", "NAME"), module, 0));
			sq.setCriteria(cr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}
	
	/**
	 * Lists the attachments linked to the sales entity whose SEID equals accountid, through the
	 * relation table, with their id, name and size.
	 */
	public static TableNavigatorModel getAttachmentTableModel(Long accountid)
	{
		TableNavigatorModel tablenavigmodel=null;
		SelectQuery showattachment =new SelectQueryImpl(new Table("CrmAttachments"));
		showattachment.addJoin(new Join(new Table("CrmAttachments"),new Table("CrmSeAttachmentsRel"),new String[]{"ATTACHMENTSID"},new String[]{"ATTACHMENTSID"},2));
		Criteria criteria=new Criteria(new Column("CrmSeAttachmentsRel","SEID"),accountid,0);
		showattachment.setCriteria(criteria);
		showattachment.addSelectColumn(new Column("CrmAttachments","ATTACHMENTSID"));
		showattachment.addSelectColumn(new Column("CrmAttachments","NAME"));
		showattachment.addSelectColumn(new Column("CrmAttachments","ATTACHMENTSIZE"));
		try
		{
			PersistenceCacheUtil.getNonCachePersistenceHandle().get(showattachment);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// The view is built in its own try block. It is still attempted after a failure in the
		// query above, and null is returned if it fails.
		try
		{
			CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
			custviewrequest.setSelectQuery(showattachment);
			ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel=(TableNavigatorModel)viewaccountdata.getModel();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return tablenavigmodel;
	}
	
	
	 /**
	  * Lists audit trail entries with their user and sales entity description. sortColumnString
	  * only takes effect when it equals one of the display names given to the columns below.
	  */
	 public static TableNavigatorModel getAuditList(String sortColumnString,boolean sortColumnOrder)
     {
             TableNavigatorModel tablenavigmodel=null;
             try
             {
                     SelectQuery sq = new SelectQueryImpl(new Table("CrmApiAuditTrail"));
                     sq.addJoin(new Join("CrmApiAuditTrail","AaaUser", new String []{"USER_ID"}, new String []{"USER_ID"}, 2));
                     sq.addJoin(new Join("CrmApiAuditTrail","CrmSalesEntity", new String[] {"SEID"}, new String[] {"SEID"}, 2));
                     sq.addSelectColumn(new Column("CrmApiAuditTrail", "AUDITID"));
                     sq.addSelectColumn(new Column("CrmApiAuditTrail", "AUDITDATE","Audit Date"));
                     sq.addSelectColumn(new Column("AaaUser","FIRST_NAME", "User"));
                     sq.addSelectColumn(new Column("AaaUser","LAST_NAME"));
                     sq.addSelectColumn(new Column("CrmApiAuditTrail", "AUDITACTION", "Action"));

                     sq.addSelectColumn(new Column("CrmSalesEntity", "DESCRIPTION","Description"));

                     // A null or empty sort key adds no sort column, and so does any key other
                     // than the column display names "User", "Description", "Action" and "Audit
                     // Date".
                     if(sortColumnString!=null && sortColumnString.length()!=0)
                     {

                             if(sortColumnString.equals("User"))
                             {

                                     // "User" sorts on FIRST_NAME only. LAST_NAME is selected but
                                     // not sorted on.
                                     sq.addSortColumn(new SortColumn(new Column("AaaUser", "FIRST_NAME"), sortColumnOrder));

                             }
                             else if(sortColumnString.equals("Description"))
                             {
                                     sq.addSortColumn(new SortColumn(new Column("CrmSalesEntity", "DESCRIPTION"), sortColumnOrder));
                             }
                             else if(sortColumnString.equals("Action"))
                             {
                                     sq.addSortColumn(new SortColumn(new Column("CrmApiAuditTrail", "AUDITACTION"), sortColumnOrder));
                             }
                             else if(sortColumnString.equals("Audit Date"))
                             {
                                     sq.addSortColumn(new SortColumn(new Column("CrmApiAuditTrail","AUDITDATE"), sortColumnOrder));
                             }

                     }
                    

                     CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
                     custviewrequest.setSelectQuery(sq);
                     ViewData viewtablist = (ViewData)PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
                     tablenavigmodel = (TableNavigatorModel)viewtablist.getModel();
             }catch(Exception e)
             {
                     e.printStackTrace();
             }
             return tablenavigmodel;
     }
	
	/**
	 * Returns every column of the fields in module that the current role may access. The role
	 * relation is joined on both TABID and FIELDID, and only rows with ACCESS true are kept.
	 */
	public static DataObject getColumnObject(String module)
	{
		DataObject dataObj=null;
		try
		{
			Long roleId=getCurrentRoleId();
			SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
	    	sq.addJoin(new Join("CrmField", "CrmTab", new String[]{"TABID"}, new String[]{"TABID"}, 2));
	    	sq.addJoin(new Join("CrmField", "CrmRoleFieldRel", new String[]{"TABID","FIELDID"}, new String[]{"TABID","FIELDID"}, 2));
	    	sq.addSelectColumn(new Column(null, "*"));
	    	Criteria cr = new Criteria(new Column("CrmTab", "NAME"), module, 0);
	    	cr = cr.and(new Criteria(new Column("CrmRoleFieldRel", "ROLEID"), roleId, 0));
	    	cr = cr.and(new Criteria(new Column("CrmRoleFieldRel", "ACCESS"), new Boolean(true), 0));
	    	sq.setCriteria(cr);
	    	dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return dataObj;
	}

	
   // maps the column's database type to the application's own data type code
   public static int getDataType(String tableName, String columnName) throws Exception
   {
      TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(tableName);
      ColumnDefinition cdef = tdef.getColumnDefinitionByName(columnName);
      // A column missing from the table definition is reported as a RuntimeException that names
      // both the table and the column.
      if(cdef == null) {
         throw new RuntimeException("ColumnDefinition is null for table "+tableName + " and column---> "+columnName);
      }
      String dataType = cdef.getDataType();
      if(dataType.equals("INTEGER")){
         return 100;
      }else if(dataType.equals("BOOLEAN")){
         return 101;
      }else if(dataType.equals("DATE")){
         return 102;
      }else if(dataType.equals("BIGINT")){
         return 103;
      }else if(dataType.equals("FLOAT")){
         return 105;
      }else if(dataType.equals("DOUBLE")){
         return 106;
      }else if(dataType.equals("DATETIME")){
         return 107;
      }
      // Any type string not listed above falls back to 104. No branch returns 104 directly.
      return 104;
   }
   
   // maps a custom field's UI type to the same data type codes as getDataType
   public static int getDataTypeForCustomField(final int uiType) throws Exception
   {
      if((uiType ==32)){
         return 100;
      }else if((uiType == 34)||(uiType ==36)){
         return 106;
      }else if((uiType ==23)||(uiType ==24)){
         return 102;
      }else if((uiType ==30)){
         return 107;
      }
      // Unlisted UI types fall back to 104, the same default as getDataType. This method never
      // returns 101, 103 or 105; for example, uiType 34 and uiType 36 both give 106.
      return 104;
   }
   
   	/**
   	 * Sets the viewed time on the sales entity whose SEID is id and whose SETYPE equals module. If
   	 * no row matches both, nothing is written. Unlike the query helpers in this class, failures
   	 * here are not caught; they are thrown to the caller.
   	 */
   	public static void updateViewedTime(Long userId, Long id, String module) throws Exception{
		SelectQuery qry = new SelectQueryImpl(new Table("CrmSalesEntity"));
		qry.addSelectColumn(new Column("CrmSalesEntity", "*"));
		Criteria crt = new Criteria(new Column("CrmSalesEntity", "SEID"), id, 0);
		crt = crt.and(new Criteria(new Column("CrmSalesEntity", "SETYPE"), module, 0));
		qry.setCriteria(crt);
		DataObject checkDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		if(!checkDo.isEmpty()){
			Row updateRow = checkDo.getFirstRow("CrmSalesEntity");
			updateRow.set("VIEWEDTIME", new Timestamp(System.currentTimeMillis()));
			
			String status = (String)updateRow.get("STATUS");
			// STATUS must not be null, or this method throws. Any status containing "modified"
			// becomes "created_modified_viewed" and every other one becomes "created_viewed". For
			// example, "created_modified" gives "created_modified_viewed" and "created" gives
			// "created_viewed".
			if(status.indexOf("modified")>=0){
				updateRow.set("STATUS", "created_modified_viewed");
			}else{
				updateRow.set("STATUS", "created_viewed");
			}
			// Both calls are needed. updateRow records the changed row in checkDo, and update then
			// writes checkDo through the persistence handle.
			checkDo.updateRow(updateRow);
			PersistenceCacheUtil.getNonCachePersistenceHandle().update(checkDo);
		} 
	}  
   
}
