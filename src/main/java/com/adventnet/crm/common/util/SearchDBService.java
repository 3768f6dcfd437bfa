/*
 * Builds searchable, sortable result lists. Each public method assembles a SelectQuery over one
 * CRM table and its joins, adds an optional search text wrapped as "*text*", picks a sort column,
 * and runs the query through the custom-view manager as a "TEMPORARY" view request to get a
 * TableNavigatorModel. The static methods share no state and can be called in any order.
 * getEntityObject instead derives its query from the module's saved "ALLVIEWS" custom view through
 * CustomViewUtil. Every method catches any exception, prints its stack trace and returns null, so
 * callers must handle a null model.
 */
package com.adventnet.crm.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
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

import java.util.Hashtable;
import java.util.logging.Logger;

public class SearchDBService {

	static Logger logger = Logger.getLogger(SearchDBService.class.getName());

	/**
	 * Lists the pick-list values defined for the Subject field of CrmActivity; the sort always
	 * uses VALUE in the asc direction, whatever sortColumnString holds.
	 */
	public static TableNavigatorModel getSubjectNameObject (String searchstring, String sortColumnString, boolean asc)
	{ 
		TableNavigatorModel tablenavigmodel =null;
		try{
			// Two-step lookup: pick-list values are keyed by the field's FIELDID, so the CrmField
			// row for CrmActivity.SUBJECT is read first to get that id.
			Criteria crt = new Criteria(new Column("CrmField","TABLENAME"),"CrmActivity",0);
			crt = crt.and(new Criteria(new Column("CrmField","COLUMNNAME"),"SUBJECT",0));
			DataObject fieldDo =  PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField",crt);
			// If no such field row exists, getting FIELDID cannot succeed, so the method reaches
			// the catch and returns null.
			Row field = fieldDo.getFirstRow("CrmField");
			Object fieldId = field.get("FIELDID");

			SelectQuery sq=new SelectQueryImpl(new Table("CrmPickListValues"));
			sq.addSelectColumn(new Column("CrmPickListValues","UNIQUEID"));
			sq.addSelectColumn(new Column("CrmPickListValues","VALUE","Subject"));
			sq.addSortColumn(new SortColumn(new Column("CrmPickListValues","VALUE"),asc));
			crt=new Criteria(new Column("CrmPickListValues","FIELDID"),fieldId,0);
			Criteria cr1=null;
			// A null searchstring lists every value of the field; otherwise the text is wrapped in
			// asterisks, so "call" is passed as "*call*".
			if(searchstring!=null){
				crt=crt.and(new Criteria(new Column("CrmPickListValues","VALUE"),"*"+searchstring+"*",2,false));

			}
			sq.setCriteria(crt);
			CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
			custviewrequest.setSelectQuery(sq);

			// The query runs as an ad hoc view named "TEMPORARY", and the returned model is cast
			// to TableNavigatorModel; any other model type lands in the catch.
			ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewaccountdata.getModel();
		}catch(Exception e){
			e.printStackTrace();
		}
		return tablenavigmodel;
	}

	/**
	 * Lists users of the CRM service with name, login name and contact details, kept to those
	 * whose status matches "ACTIVE".
	 */
	public static TableNavigatorModel getOwnerNameObject(String searchstring,String sortColumnString, boolean asc){
		TableNavigatorModel tablenavigmodel  =null;
		try{

			SelectQuery sq=new SelectQueryImpl(new Table("AaaUser"));
			// The contact-info tables are joined with one join type and the org, login, account
			// and status tables with the other; the login-to-account chain is what the service
			// filter below reads.
			sq.addJoin(new Join(new Table("AaaUser"),new Table("AaaOrgUser"),new String[]{"USER_ID"},new String[]{"USER_ID"},2));
			sq.addJoin(new Join(new Table("AaaUser"),new Table("AaaUserContactInfo"),new String[]{"USER_ID"},new String[]{"USER_ID"},1));
			sq.addJoin(new Join(new Table("AaaUserContactInfo"),new Table("AaaContactInfo"),new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},1));
			sq.addJoin(new Join(new Table("AaaUser"),new Table("AaaLogin"),new String[]{"USER_ID"},new String[]{"USER_ID"},2));
			sq.addJoin(new Join(new Table("AaaLogin"),new Table("AaaAccount"),new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},2));
			sq.addJoin(new Join(new Table("AaaUser"),new Table("AaaUserStatus"),new String[]{"USER_ID"},new String[]{"USER_ID"},2));
			sq.addSelectColumn(new Column("AaaUser","FIRST_NAME"));
			sq.addSelectColumn(new Column("AaaUser","LAST_NAME"));
			sq.addSelectColumn(new Column("AaaUser","USER_ID"));
			sq.addSelectColumn(new Column("AaaLogin","NAME","ZohoId"));
			sq.addSelectColumn(new Column("AaaContactInfo","EMAILID","Email"));
			sq.addSelectColumn(new Column("AaaContactInfo","LANDLINE","Lan Line"));
			sq.addSelectColumn(new Column("AaaContactInfo","RES_PHONE","Res Phone"));
			// sortColumnString must be non-null because equals is called on it, and a null ends in
			// the catch with a null result. Values other than the four listed, such as "LAST_NAME"
			// or "Email", add no sort column.
			if(sortColumnString.equals("FIRST_NAME")){
				sq.addSortColumn(new SortColumn(new Column("AaaUser","FIRST_NAME"),asc));
			}else if(sortColumnString.equals("ZohoId")){
				sq.addSortColumn(new SortColumn(new Column("AaaLogin","NAME"),asc));
			}else if(sortColumnString.equals("Lan Line")){
				sq.addSortColumn(new SortColumn(new Column("AaaContactInfo","LANDLINE"),asc));
			}else if(sortColumnString.equals("Res Phone")){
				sq.addSortColumn(new SortColumn(new Column("AaaContactInfo","RES_PHONE"),asc));
			}

			// The service filter is always applied, and the name search is ANDed onto it as first
			// name OR last name, so "ann" passed as "*ann*" is checked against both columns.
			Criteria cr1=new Criteria(new Column("AaaAccount","SERVICE_ID"),AuthUtil.getServiceId("AdventNetCRMSFA"),0);
			if(searchstring!=null){
				Criteria cr2=new Criteria(new Column("AaaUser","FIRST_NAME"),"*"+searchstring+"*",2,false);
				cr2=cr2.or(new Criteria(new Column("AaaUser","LAST_NAME"),"*"+searchstring+"*",2,false)) ;
				cr1=cr1.and(cr2);
			} 
			Criteria cr3=new Criteria(new Column("AaaUserStatus","STATUS"),"ACTIVE",2,true);
			cr1=cr1.and(cr3);
			sq.setCriteria(cr1);
			CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
			sq.setRange(new Range(1,0));
			custviewrequest.setSelectQuery(sq);  
			ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewaccountdata.getModel();
		}catch(Exception e){
			e.printStackTrace();
		}
		return tablenavigmodel;
	}


	/**
	 * Lists workflow tasks with subject, status, priority and entity type.
	 */
	public static TableNavigatorModel getWorkFlowTaskObject(String searchstring,String sortColumnString, boolean asc){
		TableNavigatorModel tablenavigmodel  =null;
		try{

			SelectQuery sq=new SelectQueryImpl(new Table("CrmWorkFlowTask"));
			sq.addSelectColumn(new Column("CrmWorkFlowTask","SUBJECT","Subject"));
			sq.addSelectColumn(new Column("CrmWorkFlowTask","WFTASKID"));
			sq.addSelectColumn(new Column("CrmWorkFlowTask","STATUS","Status"));
			sq.addSelectColumn(new Column("CrmWorkFlowTask","PRIORITY","Priority"));
			sq.addSelectColumn(new Column("CrmWorkFlowTask","ENTITYTYPE","Entity Type"));
			// A null or empty sort name falls back to Subject, and a name that matches none of the
			// four adds no sort column.
			if(sortColumnString==null||sortColumnString.length()==0||sortColumnString.equals("Subject")){
				sq.addSortColumn(new SortColumn(new Column("CrmWorkFlowTask","SUBJECT"),asc));
			}else if(sortColumnString.equals("Status")){
				sq.addSortColumn(new SortColumn(new Column("CrmWorkFlowTask","STATUS"),asc));
			}else if(sortColumnString.equals("Priority")){
				sq.addSortColumn(new SortColumn(new Column("CrmWorkFlowTask","PRIORITY"),asc));
			}else if(sortColumnString.equals("Entity Type")){
				sq.addSortColumn(new SortColumn(new Column("CrmWorkFlowTask","ENTITYTYPE"),asc));
			}

			Criteria cr1=null;
			// Criteria are set only when searchstring is non-null, and the ENTITYTYPE "Leads"
			// check comes with it; with no search text the query has no criteria, so tasks of
			// every entity type are listed.
			if(searchstring!=null){
				cr1=new Criteria(new Column("CrmWorkFlowTask","SUBJECT"),"*"+searchstring+"*",2,false);
				cr1=cr1.and(new Criteria(new Column("CrmWorkFlowTask","ENTITYTYPE"),"Leads",0,false));
				sq.setCriteria(cr1);
			}
			CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
			custviewrequest.setSelectQuery(sq);   
			ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewaccountdata.getModel();
		}catch(Exception e){
			e.printStackTrace();
		}
		return tablenavigmodel;
	}

	/**
	 * Lists products with code, stock and price, always restricted by the CrmSalesEntity PRESENCE
	 * check and optionally by name and vendor.
	 */
	public static TableNavigatorModel getProductNameObject(String searchstring,String sortColumnString, boolean asc,Long vendorId){
		TableNavigatorModel tablenavigmodel  =null;
		try{
			SelectQuery sq=new SelectQueryImpl(new Table("CrmProducts"));
			// PRODUCTID is joined to CrmSalesEntity.SEID, and that joined row is what the PRESENCE
			// check below reads.
			sq.addJoin(new Join(new Table("CrmProducts"),new Table("CrmSalesEntity"),new String[]{"PRODUCTID"},new String[]{"SEID"},2));
			sq.addJoin(new Join(new Table("CrmProducts"),new Table("CrmVendors"),new String[]{"VENDORID"},new String[]{"VENDORID"},1));
			sq.addSelectColumn(new Column("CrmProducts","PRODUCTNAME","Product Name"));
			sq.addSelectColumn(new Column("CrmProducts","PRODUCTID"));
			sq.addSelectColumn(new Column("CrmProducts","PRODUCTCODE","Product Code"));
			sq.addSelectColumn(new Column("CrmProducts","QUANTITY_IN_STOCK","Qty.in Stock"));
			sq.addSelectColumn(new Column("CrmProducts","UNITPRICE","Unit Price"));

			if(sortColumnString==null||sortColumnString.length()==0||sortColumnString.equals("Product Name")){
				sq.addSortColumn(new SortColumn(new Column("CrmProducts","PRODUCTNAME"),asc));
			}else if(sortColumnString.equals("Product Code")){
				sq.addSortColumn(new SortColumn(new Column("CrmProducts","PRODUCTCODE"),asc));
			}else if(sortColumnString.equals("Unit Price")){
				sq.addSortColumn(new SortColumn(new Column("CrmProducts","UNITPRICE"),asc));
			}
			Criteria cr1=null;
			// vendorId takes effect only together with a search string; when searchstring is null,
			// the vendor filter is dropped even if vendorId is given.
			if(searchstring!=null){
				cr1=new Criteria(new Column("CrmProducts","PRODUCTNAME"),"*"+searchstring+"*",2,false);
				if(vendorId!=null){
					cr1=cr1.and(new Criteria(new Column("CrmProducts","VENDORID"),vendorId,0));
				}
			}
			Criteria cr3=new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Integer(1),0);
			// The PRESENCE check with value 1 becomes the whole criteria when no search was added;
			// otherwise it is ANDed onto the search.
			cr1=(cr1==null)?cr3:cr1.and(cr3);
			sq.setCriteria(cr1);
			CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
			custviewrequest.setSelectQuery(sq);  
			ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewaccountdata.getModel();
		}catch(Exception e){
			e.printStackTrace();
		}
		return tablenavigmodel;
	}

	/**
	 * Lists price books with their active flag and the list price from CrmPrdPriceBkRel, under the
	 * same PRESENCE check as products.
	 */
	public static TableNavigatorModel getPriceBookNameObject(String searchstring,String sortColumnString, boolean asc,Long productid){
		TableNavigatorModel tablenavigmodel  =null;
		try{
			SelectQuery sq=new SelectQueryImpl(new Table("CrmPriceBooks"));
			sq.addJoin(new Join(new Table("CrmPriceBooks"),new Table("CrmSalesEntity"),new String[]{"BOOKID"},new String[]{"SEID"},2));
			sq.addJoin(new Join(new Table("CrmPriceBooks"),new Table("CrmPrdPriceBkRel"),new String[]{"BOOKID"},new String[]{"BOOKID"},1));
			sq.addSelectColumn(new Column("CrmPriceBooks","BOOKNAME","Price Book Name"));
			sq.addSelectColumn(new Column("CrmPriceBooks","BOOKID"));
			sq.addSelectColumn(new Column("CrmPriceBooks","ACTIVE","Active"));
			sq.addSelectColumn(new Column("CrmPrdPriceBkRel","LISTPRICE","List Price"));
			if(sortColumnString==null||sortColumnString.length()==0||sortColumnString.equals("Price Book Name")){
				sq.addSortColumn(new SortColumn(new Column("CrmPriceBooks","BOOKNAME"),asc));
			}else if(sortColumnString.equals("Active")){
				sq.addSortColumn(new SortColumn(new Column("CrmPriceBooks","ACTIVE"),asc));
			}else if(sortColumnString.equals("List Price")){
				sq.addSortColumn(new SortColumn(new Column("CrmPrdPriceBkRel","LISTPRICE"),asc));
			}
			Criteria cr1=null;
			if(searchstring!=null){
				cr1=new Criteria(new Column("CrmPriceBooks","BOOKNAME"),"*"+searchstring+"*",2,false);
				// As with vendorId above, productid narrows the list only when searchstring is
				// non-null.
				if(productid!=null){
					cr1=cr1.and(new Criteria(new Column("CrmPrdPriceBkRel","PRODUCTID"),productid,0));
				}
			}
			Criteria cr3=new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Integer(1),0);
			cr1=(cr1==null)?cr3:cr1.and(cr3);
			sq.setCriteria(cr1);
			CustomViewRequest custviewrequest = new CustomViewRequest("TEMPORARY");
			custviewrequest.setSelectQuery(sq); 
			ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel)viewaccountdata.getModel();
		}catch(Exception e){
			e.printStackTrace();
		}
		return tablenavigmodel;
	}

	/**
	 * Builds the list for any module from its saved "ALLVIEWS" custom view instead of a
	 * hand-written query.
	 */
	public static TableNavigatorModel getEntityObject(String searchmodule,String value,String sortColumnString,String loginName,boolean flag)
	{
		TableNavigatorModel tablenavigatormodel=null;
		try
		{
			Long cvid=null;
			String hidden_cv_name=null;
			StringBuffer stringbuffer=new StringBuffer();
			String searchString=null;
			// Only a non-empty value becomes a search pattern: "acme" turns into "*acme*", while
			// null or "" leaves searchString null and no search criteria is appended.
			if (value!=null && value.length()!=0)
			{
				stringbuffer.append("*");
				stringbuffer.append(value);
				stringbuffer.append("*");
				searchString=stringbuffer.toString();
			}
			// If the module has no "ALLVIEWS" view, cvid and hidden_cv_name stay null and are
			// still passed on to CustomViewUtil.
			Criteria criteria = new Criteria(new Column("CrmCustomView","CVMODULE"),searchmodule,0,false);
			criteria=criteria.and(new Criteria(new Column("CrmCustomView","SYSTEMCVNAME"),"ALLVIEWS",0,false));
			DataObject dataobject=PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmCustomView",criteria);
			if(!dataobject.isEmpty())
			{
				Row row=dataobject.getFirstRow("CrmCustomView");
				cvid=(Long)row.get("CVID");
			}
			if(cvid!=null)
			{
				hidden_cv_name=CustomViewUtil.getHiddenCVName(cvid);
			}
			// requiredDetails holds the system view name at index 0 and the category at index 1; a
			// null category is treated as 0.
			Object[] requiredDetails=CustomViewUtil.getRequiredColumns(cvid);
			String system_cv_name=(String)requiredDetails[0];
			Integer req_category=(Integer)requiredDetails[1];
			int category = req_category==null ? 0 : req_category.intValue();
			DataObject customViewObject=CustomViewUtil.getCVConfigurationDO(hidden_cv_name);
			Hashtable custom_view_hash=CustomViewUtil.getSelectQueryDetails(customViewObject,searchmodule);
			// reqObject carries the base SelectQuery, an age-template flag and an age in days;
			// these two values, the category and the system view name choose the template
			// configuration.
			Object [] reqObject=CustomViewUtil.getRelatedObject(custom_view_hash,category,searchmodule,loginName,value,sortColumnString,flag);
			SelectQuery selectquery=(SelectQuery)reqObject[0];
			boolean age_template=((Boolean)reqObject[1]).booleanValue();
			int age_in_days=((Integer)reqObject[2]).intValue();
			SQTemplateValuesServiceConfiguration sqtemplatevaluesserviceconfiguration=CustomViewUtil.getTemplate(age_template,category,system_cv_name,age_in_days,loginName);
			SelectQuery selectquery1=(SelectQuery)selectquery.clone();
			if(searchString!=null)
			{
				// appendCriteria is called on selectquery itself, which is then handed to
				// getTableNavigatorModel together with the template configuration.
				CustomViewUtil.appendCriteria(selectquery,searchString,searchmodule);
			}
			tablenavigatormodel=CustomViewUtil.getTableNavigatorModel(selectquery,sqtemplatevaluesserviceconfiguration);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
		return tablenavigatormodel;
	}



}
