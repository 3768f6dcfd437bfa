/*
 * Adds a user-defined field to one CRM module through a Struts form post. It checks the customize
 * role and rejects a label the module already uses. It then finds the module's tab and first
 * section and works out where the new field sits in that section's order. Inside one transaction
 * it renumbers other fields of the section, claims a free column from the custom-field pool and
 * stores the field row with its picklist values and per-role access rows. The transaction is begun
 * only after the read-only checks, so the early exits before that point do not roll back.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.FormatUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class CreateCustomFieldAction extends Action {
	public static Logger logger = Logger.getLogger(CreateCustomFieldAction.class.getName());

	/**
	 * The target starts null and is set only on the success and security paths; every other path
	 * returns its own forward from inside the try or catch blocks.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, Exception {
		String target=null;
		String module = null; String dataTypeInDB=null;
		TransactionManager transactionManager = null;
		try{
			// The role check comes first, so a user without it never reaches the database work and
			// ends on the SecurityError forward.
			if(!request.isUserInRole("Crm_Implied_CustomizeRole"))
	        	throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			transactionManager = PersistenceCacheUtil.getTransactionManager();
			String SaveAndNew = request.getParameter("SaveAndNew");
			DynaActionForm customFieldForm=(DynaActionForm)form;
			String datatype=(String)customFieldForm.get("fldType");
			String label=(String)customFieldForm.get("fldLabel");
	                label = label.trim();
			int fldLength = 0;
			// A blank or missing length or decimal count stays 0; non-numeric text makes parseInt
			// throw, which reaches the generic catch before any transaction is begun, so no
			// rollback is attempted there.
			if(customFieldForm.get("fldLength")!=null && !customFieldForm.get("fldLength").equals("")){
                                         String fld = (String)customFieldForm.get("fldLength");
                                          fldLength = Integer.parseInt(fld.trim());	 
                        }	
			int decimalPlaces = 0;
			if(customFieldForm.get("fldDecimal")!=null && !customFieldForm.get("fldDecimal").equals("")){
                                        String decimal = (String)customFieldForm.get("fldDecimal");
                                          decimalPlaces = Integer.parseInt(decimal.trim());
                        }
	                String options=(String)customFieldForm.get("fldPickList");
			module = (String)customFieldForm.get("module");
	                // A result holding CrmField rows means the label is taken in this module; this
	                // return happens before begin(), so there is nothing to roll back.
	                DataObject labelObj = CommonDBService.checkLabelField(label,module);
			String labelAlreadyExists = null;
                        if(labelObj.containsTable("CrmField")){
                                 ActionErrors errors = new ActionErrors();
                                 errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.duplicate.label"));
                                 saveErrors(request, errors);
				 labelAlreadyExists = "LabelAlreadyExists";
 				return mapping.findForward(labelAlreadyExists);
			}
			int uitype =1;
			// The field's TABLENAME is built from the module name, e.g. module Leads gives
			// CrmLeadsNewCF.
			String tableName = "Crm"+module+"NewCF";
			SelectQuery selectQ = new SelectQueryImpl(new Table("CrmTab"));
                  	Criteria crit1 = new Criteria(new Column("CrmTab","NAME"),module,0);
  			 selectQ.setCriteria(crit1);  
  			selectQ.addSelectColumn(new Column(null,"*"));
 			DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectQ);
			Row row = dataObj.getFirstRow("CrmTab");
			Long tabid = (Long) row.get("TABID");
			// The section is the first by ascending SECTIONID among the tab's sections with
			// PRESENCE 1 whose SYSTEMNAME is compared against the related-list section name with
			// code 1; this lookup goes through the cache handle, unlike the other reads.
			SelectQuery section_query= new SelectQueryImpl(new Table("CrmSection"));
			Criteria c1 = new Criteria(new Column("CrmSection","TABID"),tabid,0);
			c1 = c1.and(new Criteria(new Column("CrmSection","PRESENCE"),new Long(1),0));
			c1 = c1.and(new Criteria(new Column("CrmSection", "SYSTEMNAME"),"Related List Section",1));
			section_query.setCriteria(c1);
			section_query.addSelectColumn(new Column(null,"*"));
			section_query.addSortColumn(new SortColumn(new Column("CrmSection","SECTIONID"),true));
			DataObject dobj = PersistenceCacheUtil.getCachePersistenceHandle().get(section_query);
			Row section_row = dobj.getFirstRow("CrmSection");
			Long sectionid = (Long)section_row.get("SECTIONID");
			SelectQuery selectQ1 = new SelectQueryImpl(new Table("CrmField"));
			Criteria crit11 = new Criteria(new Column("CrmField","SECTIONID"),sectionid,0);
			Criteria crit2 = new Criteria(new Column("CrmField","TABID"),tabid,0);
			Criteria crit3 = new Criteria(new Column("CrmField","PRESENCE"),new Long(0),5);
			Criteria crit4 = new Criteria(new Column ("CrmField","UITYPE"),FormatUtil.TYPE_DATETIME,1);
			selectQ1.addSelectColumn(new Column(null,"*"));
			selectQ1.addSortColumn(new SortColumn(new Column("CrmField","FIELDSEQUENCE"),true));
			crit11 = crit11.and(crit2);
			crit11 = crit11.and(crit3); crit11 = crit11.and(crit4);
			crit11 = crit11.and(new Criteria(new Column("CrmField","SHOWTYPE"),new Integer(0),1));
			selectQ1.setCriteria(crit11);
			// The new field goes right after the last visible field of the section
			long sequencenumber=1;
			// Rows come back sorted by FIELDSEQUENCE, so the loop ends holding the largest
			// non-null value; for sequences 3, 5 and 7 it keeps 7 and the new field gets 8. Rows
			// with a null sequence are skipped. If no CrmField rows match at all, the increment is
			// skipped and the number stays 1.
			DataObject field_sequence_object = PersistenceCacheUtil.getNonCachePersistenceHandle().get(selectQ1);
			Iterator row_iterator = null;
			if(field_sequence_object.containsTable("CrmField")) {
				row_iterator = field_sequence_object.getRows("CrmField");
				while (row_iterator.hasNext()) {
					Row crm_field_row = (Row)row_iterator.next();
					if(crm_field_row.get("FIELDSEQUENCE") != null) {
						sequencenumber = ((Long)crm_field_row.get("FIELDSEQUENCE")).longValue();	
					}
				}
				sequencenumber++;
			}
			// The transaction covers the renumbering, the column claim and the inserts, and is
			// committed only after all of them succeed.
			transactionManager.begin();
			// Shift the hidden fields of the section behind the new field
			SelectQuery custFieldQuery = new SelectQueryImpl(new Table("CrmField"));
			Criteria cf1 = new Criteria(new Column("CrmField","SECTIONID"),sectionid,0);
                        Criteria cf2  = new Criteria(new Column("CrmField","TABID"),tabid,0);
                        cf2 = cf1.and(cf2);
			// The UITYPE and SHOWTYPE tests here use code 0 where the sequence query used code 1,
			// and both section and tab must match.
			Criteria cf3  = new Criteria(new Column("CrmField","UITYPE"),FormatUtil.TYPE_DATETIME,0);
                        cf3 = cf3.or(new Criteria(new Column("CrmField","SHOWTYPE"),new Integer(0),0));
                        cf3 = cf2.and(cf3);
                        custFieldQuery.addSelectColumn(new Column(null,"*"));
                        custFieldQuery.setCriteria(cf3);
			DataObject ct_mt_object = PersistenceCacheUtil.getNonCachePersistenceHandle().get(custFieldQuery);
			Iterator iterator = ct_mt_object.getRows("CrmField");
			// With the new field at 8, the matched rows become 9, 10, 11 and so on; no sort column
			// is set, so the new numbers follow the order in which the rows are returned.
			long counter=0;
			while(iterator.hasNext()) {
                     		Row ctmtRow = (Row)iterator.next();
				counter++;
		     		ctmtRow.set("FIELDSEQUENCE", new Long(sequencenumber+counter));
                                ct_mt_object.updateRow(ctmtRow);
	        	}
                	PersistenceCacheUtil.getNonCachePersistenceHandle().update(ct_mt_object);
			// Each supported form type maps to a UI type code and a storage type used to pick a
			// pool column; an unrecognised type leaves uitype at 1 and dataTypeInDB null.
			if (datatype.equals("Text")) {
				uitype = 1;
				dataTypeInDB = "Text";
			}else if(datatype.equals("Date")){
				uitype = 24;
				dataTypeInDB = "Date";
			}else if(datatype.equals("Date/Time")){
				uitype = 30;
				dataTypeInDB = "DateTime";
			}else if(datatype.equals("Number") || datatype.equals("Currency") || datatype.equals("Percent")){
				if(datatype.equals("Number")){
					uitype = 32;
					dataTypeInDB = "Integer";
				}else if(datatype.equals("Percent")){
					uitype = 34;
					dataTypeInDB = "Double";
				}else if(datatype.equals("Currency")){
					uitype = 36;
					dataTypeInDB = "Double";
				}
			}else if(datatype.equals("Picklist") || datatype.equals("Email") || datatype.equals("Phone") || datatype.equals("Textarea") || datatype.equals("Website")){
				if(datatype.equals("Picklist")){
					uitype = 2;
					dataTypeInDB = "Text";
				}else if(datatype.equals("Email")){
					uitype = 25;
					dataTypeInDB = "Text";
				}else if(datatype.equals("Phone")){
					uitype = 33;
					dataTypeInDB = "Text";
				}else if(datatype.equals("Textarea")){
					uitype = 3;
					dataTypeInDB = "Text";
				}else if(datatype.equals("Website")){
					uitype = 21;
					dataTypeInDB = "Text";
				}
			}
			// A null result means no unassigned pool column exists for this module and storage
			// type; the error key is built from the storage type, e.g.
			// error.cf.out.of.limit.Double for Currency.
			String name = findNextFreeCFColumn(module, dataTypeInDB);
			if(name == null) {
				ActionErrors errors = new ActionErrors();
				String errorLabel = "error.cf.out.of.limit."+dataTypeInDB;
				errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(errorLabel));
				saveErrors(request, errors);
				labelAlreadyExists = "LabelAlreadyExists";
				// Rollback is needed here because the renumbering above has already run inside the
				// transaction.
				transactionManager.rollback();
				return mapping.findForward(labelAlreadyExists);
			}
			request.getParameter("module");
                	DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			Row fieldrow = new Row("CrmField");
			fieldrow.set("TABID",tabid);
			fieldrow.set("SECTIONID",sectionid);
			fieldrow.set("COLUMNNAME",name);
			fieldrow.set("TABLENAME",tableName);
			// The sequence number computed earlier places the field in its section, and
			// READONLYTYPE and SELECTED start false.
			fieldrow.set("GENERATEDTYPE", new Integer(2));
			fieldrow.set("UITYPE",new Integer(uitype));
			fieldrow.set("FIELDLABEL",label);
			fieldrow.set("PRESENCE",new Long(1));
			fieldrow.set("FIELDSEQUENCE",new Long(sequencenumber));
			fieldrow.set("READONLYTYPE",new Boolean(false));
			Long elen = new Long("100");
			// Maximum lengths are fixed per type (Date 20, Email 100, Textarea 1000, Website 100,
			// Percent 5); every other type uses the form length, e.g. Text with length 50 gets 50
			// and a blank length gets 0.
			if(datatype.equals("Date"))	fieldrow.set("MAXIMUMLEN", new Long(20));
			else if(datatype.equals("Email"))	fieldrow.set("MAXIMUMLEN", elen);
			else if(datatype.equals("Textarea"))	fieldrow.set("MAXIMUMLEN", new Long("1000"));
			else if(datatype.equals("Website"))	fieldrow.set("MAXIMUMLEN", new Long("100"));
			else if(datatype.equals("Percent"))	fieldrow.set("MAXIMUMLEN", new Long("5"));
			else fieldrow.set("MAXIMUMLEN", new Long(fldLength));
			fieldrow.set("SELECTED",new Boolean(false));
			// Only the Leads module gets a lead-convert mapping row, keyed by the FIELDID value
			// read from the new field row.
			if(module.equals("Leads")) {
				Row leadCustMapping = new Row("CrmLeadConvertMap");
				leadCustMapping.set("LEADCUSTOMFIELDID",fieldrow.get("FIELDID"));
				dobject.addRow(leadCustMapping);
			}
			// The field, mapping, picklist and role rows all go into one DataObject and are stored
			// by the single add call further down.
			dobject.addRow(fieldrow);
			// Entries are split on newlines and trimmed, blank lines are dropped and -None- is
			// always sort order 1; the options text Red, a blank line and Blue gives -None- 1, Red
			// 2, Blue 3. LinkedHashMap keeps that insertion order. Null options would make the
			// StringTokenizer throw, which ends in the generic catch.
			if(datatype.equals("Picklist")){
				StringTokenizer str=new StringTokenizer(options,"\n");
				LinkedHashMap strMap=new LinkedHashMap();
				int sortid = 1;
				strMap.put(new Long(sortid),"-None-");
				sortid++;
				while(str.hasMoreTokens()){
					String token=str.nextToken();
					if(token.trim().length() != 0){
						strMap.put(new Long(sortid),token.trim());
						sortid++;
					}
				}
				Iterator it=strMap.keySet().iterator();
				while(it.hasNext()){
					Long keyVal=(Long)it.next();
					Row pickValuesRow = new Row("CrmPickListValues");
					pickValuesRow.set("VALUE",(String)strMap.get(keyVal));
					pickValuesRow.set("SORTORDERID",keyVal);
					pickValuesRow.set("FIELDID",fieldrow.get("FIELDID"));
					dobject.addRow(pickValuesRow);
				}
			}
			// One access row per role is added, walking the list from its last entry to its first;
			// element 1 of each entry is taken as the role id, and access starts true.
			List roles = SecurityUtil.getAllRoles();
			int rolesize = roles.size();
			while(rolesize > 0){
				Object[] roleDetails = (Object[])roles.get(rolesize-1);
				Row roleFieldRelRow = new Row("CrmRoleFieldRel");
				roleFieldRelRow.set("ROLEID",(Long)roleDetails[1]);
				roleFieldRelRow.set("FIELDID",fieldrow.get("FIELDID"));
				roleFieldRelRow.set("TABID",tabid);
				roleFieldRelRow.set("ACCESS",Boolean.TRUE);
				dobject.addRow(roleFieldRelRow);
				rolesize--;
			}
			PersistenceCacheUtil.getNonCachePersistenceHandle().add(dobject);
			// Only the exact parameter value true selects the saveAndnew forward; anything else,
			// including a missing parameter, gives success.
			if(SaveAndNew!=null&&SaveAndNew.equals("true"))	target="saveAndnew";
			else target="success";
			transactionManager.commit();
		}catch(AuthorizationException e){
                	recordErrors(request,"crm.security.error");
			target = "SecurityError";
		}catch(DataAccessException e){
			// Any DataAccessException in the try block, not only one about length, is reported
			// under the max-length error and forward.
			transactionManager.rollback();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.maxlength.problem"));
			saveErrors(request, errors);
			return mapping.findForward("MaxLengthError");
		}catch(Exception e){
 			e.printStackTrace();
			// Failures can occur before begin(), so rollback runs only when a transaction is
			// actually active.
			if(transactionManager.getStatus() != Status.STATUS_NO_TRANSACTION) transactionManager.rollback();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError("error.database.problem"));
			saveErrors(request, errors);
			return mapping.findForward("Failure");
		}
		ActionForward frwrd = mapping.findForward(target);
	        boolean redirect =frwrd.getRedirect();

		// For redirecting forwards the module is appended as a query parameter, e.g. a path
		// /list.do becomes /list.do?module=Leads, so the next page knows which module to show.
		if(redirect) {
			String append=mapping.findForward(target).getPath();
			append+="?module="+module;
			return new ActionForward(append,true);
		} 
		return frwrd;
	}


        /**
         * Claims an unassigned pool column for the module and storage type, retrying up to five
         * times. A return of null means none is left or the claim failed with an exception; if all
         * five claims are lost, an Exception is thrown, which execute reports as a database
         * failure.
         */
        private static String findNextFreeCFColumn(String module, String datatype) throws Exception {
		int attempts = 0;
                while(attempts<5){
                        SelectQuery qry = new SelectQueryImpl(new Table("CrmCFPool"));
                        qry.addSelectColumn(new Column("CrmCFPool", "*"));
                        Criteria crt = new Criteria(new Column("CrmCFPool", "ASSIGNED"), Boolean.FALSE, 0);
                        crt = crt.and(new Criteria(new Column("CrmCFPool", "SETYPE"), module, 0));
                        crt = crt.and(new Criteria(new Column("CrmCFPool", "DATATYPE"), datatype , 0));
                        qry.setCriteria(crt);
                        qry.setRange(new Range(0, 0));
                        // The lookup runs with the criteria directly; when no row matches,
                        // getFirstRow throws DataAccessException, which the outer catch turns into
                        // null.
                        DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmCFPool", crt);
                        try {
                                Row row = dObj.getFirstRow("CrmCFPool");
                                Long id = (Long) row.get("CFID");
                                String cfCol = (String) row.get("COLUMNNAME");
                                // Claim the column only if nobody else has assigned it meanwhile
                                String updateQry = "update `CrmCFPool` set `ASSIGNED`=TRUE where `CFID`=" + id + " and `ASSIGNED`=FALSE";
                                // The SQL is passed through the PostgreSQL conversion helper
                                // before it is run on a connection taken from RelationalAPI.
                                updateQry = CommonDBService.convertSQLToPostGresSpecific(updateQry);
                                Connection con=null;
                                Statement stmt =null;
                                try{
					con = RelationalAPI.getInstance().getConnection();
                               		stmt = con.createStatement();
                        		int status = stmt.executeUpdate(updateQry);
					if(status == 1) return cfCol;
                                }catch(Exception e){
                                        return null;
                                }finally{
					// The attempt is counted in finally, so a successful claim, an exception and a
					// lost race all use one attempt, and the statement and connection are closed
					// each time.
					attempts++;
                                        if(stmt != null) stmt.close();
                                        if(con != null) con.close();
                                }
                        }catch(DataAccessException e) {
                                return null;
                        }
                }
		throw new Exception("Couldn't get a free custom field column.");
        }


	/**
	 * Stores a single global error under the given key for the next page; execute uses it for the
	 * security-error path.
	 */
	private void recordErrors(HttpServletRequest request,String key) {
        	ActionErrors errors = new ActionErrors();
        	errors.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(key));
        	saveErrors(request,errors);
	}

}
