/*
 * Shows the leads a user ticked side by side so they can be merged. execute copies each checked
 * lead id into request attributes and checks the lead-management role. It then calls
 * constructSingleDOQuery, which reuses the joins and criteria of the lead personality query and
 * adds one select column per active lead field from CrmField. The query runs through the custom
 * view manager, and the resulting table model is published as request attributes along with
 * per-lead names, created times, salutations and a label-to-UI-type map. A role failure forwards
 * to SecurityError with a saved error; any other exception becomes a ServletException.
 */
package com.adventnet.crm.leads.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MergeAction extends Action
	{
		static Logger logger = Logger.getLogger(MergeAction.class.getName());

	public ActionForward execute (ActionMapping mapping, ActionForm form,HttpServletRequest request,
						 HttpServletResponse response)  throws ServletException, IOException
	
	{

		String target = "success";
		
		// Each "chk" value is a lead SEID; the array is null when no box was ticked, which ends on
		// the failure forward.
		String[] test = request.getParameterValues("chk");
		if(test == null)
		{
			return mapping.findForward("failure");
		}

    	for(int i=0; i<test.length;i++)
    	{
    		// Attributes are numbered in request order, so two ticked ids give Ld0 and Ld1.
    		request.setAttribute("Ld" + i , test[i]);
    	}

		try
		{
			String reqdRole = "Crm_Implied_Manage_Leads";
			// The role is checked before any query runs, so a user without it only reaches the
			// SecurityError forward.
			if(!request.isUserInRole(reqdRole))
			{
				throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
			}

			constructSingleDOQuery(test , request);
		}
		catch(AuthorizationException e)
		{
			recordErrors(request, "crm.security.error");
			target = "SecurityError";
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
			throw new ServletException("Unable to build the merge view", ee);
		}
					
    	return mapping.findForward(target);
	  }

	  /**
	   * Every id in test must parse as a long; otherwise the NumberFormatException reaches execute
	   * and is rethrown as a ServletException.
	   */
	  private void constructSingleDOQuery(String[] test, HttpServletRequest request) throws Exception
	  {
			int length = test.length;
			 ArrayList rowList = new ArrayList();
			 for(int i =0; i< length; i++)
			 {
				 // One CrmSalesEntity row per id, keyed by SEID, is handed to
				 // QueryConstructor.formCriteria to build the criteria for the personality query.
				 Row row = new Row("CrmSalesEntity");
				 row.set("SEID", new Long(test[i]));
				 rowList.add(row);
			 }

			 Criteria cr = QueryConstructor.formCriteria(rowList);
			 SelectQuery sq = QueryConstructor.getForPersonality("LEADSPERSONALITY", cr);

		  // A fresh query rooted at CrmSalesEntity takes only the personality query's joins and
		  // criteria, so the select list is built entirely below.
		  SelectQuery modSq = new SelectQueryImpl(new Table("CrmSalesEntity"));
		List joins = sq.getJoins();
		Iterator joinIterator = joins.iterator();
		while(joinIterator.hasNext())
		{
		  modSq.addJoin((Join) joinIterator.next());
		}
		modSq.setCriteria(sq.getCriteria());


		  // Reads field definitions for the four lead tables, filtered on PRESENCE against 0, and
		  // sorted by section then sequence; this order fixes the column order of the merge view.
		  SelectQuery fldDB = new SelectQueryImpl(new Table("CrmField"));
		fldDB.addSelectColumn(new Column(null, "*"));

		Criteria criteria = new Criteria(new Column("CrmField" , "TABLENAME"),new String[]{"CrmLeadDetails" , "CrmLeadSubscriptionDetails", "CrmLeadAddress","CrmLeadsNewCF"} , 8);
		Criteria criteria2 = new Criteria(new Column("CrmField" , "PRESENCE") , new Long(0) , 5);

		criteria = criteria.and(criteria2);
		fldDB.setCriteria(criteria);
		fldDB.addSortColumn(new SortColumn("CrmField", "SECTIONID", true));
		fldDB.addSortColumn(new SortColumn("CrmField", "FIELDSEQUENCE", true));

		DataObject checkedOutDO =  PersistenceCacheUtil.getNonCachePersistenceHandle().get(fldDB);

		// These hold positions in the select list; they line up because the CrmField columns are
		// the first ones added to modSq.
		int firstname_index =-1;
		int lastname_index =-1;
		int salutation_index =-1;
		int createdtime_index =-1;

		int index =0;

		HashMap fieldsMap = new HashMap();

		Iterator iterator = checkedOutDO.getRows("CrmField");
		while(iterator.hasNext())
		{
			Row tempRow = (Row) iterator.next();
			String label = (String) tempRow.get("FIELDLABEL");
			// A label with any non-blank token gets its spaces turned into underscores, and any
			// slashes too, so "Lead Source" becomes "Lead_Source" and "Phone/Mobile" becomes
			// "Phone_Mobile".
			StringTokenizer tokenizer = new StringTokenizer(label);
			if(tokenizer.hasMoreTokens())
			{
				label = label.replace(' ', '_');
			}
			if(label.indexOf("/") != -1)
			{
				label = label.replace('/','_');
			}

				// The map is keyed by the original label, not the underscored alias; a repeated
				// label keeps the UITYPE of the last row.
				fieldsMap.put(tempRow.get("FIELDLABEL") , tempRow.get("UITYPE"));

			  // The underscored label is the column alias.
			  Column column = new Column((String)tempRow.get("TABLENAME"), (String) tempRow.get("COLUMNNAME"), label);
			modSq.addSelectColumn( column );
			String colName = "";
			if(column.getColumnName().equals("FIRSTNAME"))
			{
				firstname_index =index ;
			}
			else
			if(column.getColumnName().equals("LASTNAME"))
			{
				lastname_index =index ;
			}

			// index advances for every field row, so it matches the column's position in modSq.
			index++;
		}

		// These columns are appended after the field columns, so the name indexes are not shifted;
		// CREATEDTIME and SALUTATION are located later by indexOf.
		modSq.addSelectColumn(new Column("CrmLeadDetails","LEADID"));
		modSq.addSelectColumn(new Column("CrmSalesEntity","CREATEDTIME"));
		modSq.addSelectColumn(new Column("CrmLeadDetails","SALUTATION"));
		modSq.addSelectColumn(new Column("CrmLeadsNewCF","*"));


		TableNavigatorModel tablenavigatorModel = constructTableNavigatorModel(modSq);
		Vector rowHolder = new Vector();
		Vector timeHolder = new Vector();
		Vector salutationHolder = new Vector();
		
		int rowCount = tablenavigatorModel.getRowCount();
		for(int i=0;i<rowCount;i++)
		{

		  // The name joins first and last name with "_", so "Ann" and "Lee" give "Ann_Lee"; with a
		  // null first name it is just "Lee".
		  String name = tablenavigatorModel.getValueAt(i , firstname_index) + "_" + tablenavigatorModel.getValueAt(i , lastname_index);
         if(tablenavigatorModel.getValueAt(i , firstname_index) == null)
           name = (String) tablenavigatorModel.getValueAt(i , lastname_index);

		  rowHolder.addElement(name);
		  // The position is found through Column equality on the select list and is the same for
		  // every row.
		  int timeIndex = modSq.getSelectColumns().indexOf(new Column("CrmSalesEntity","CREATEDTIME"));
		  Timestamp time = (Timestamp)tablenavigatorModel.getValueAt(i , timeIndex);
		  timeHolder.addElement(time);

		  int salIndex = modSq.getSelectColumns().indexOf(new Column("CrmLeadDetails","SALUTATION"));
		  Object value = tablenavigatorModel.getValueAt(i , salIndex);
		  salutationHolder.addElement(value);
		}

		 // The three vectors are parallel: element i describes row i of the table model.
		 request.setAttribute("DISPLAY_HEADER" , rowHolder);
		 request.setAttribute("TIME_HEADER" , timeHolder);
		 request.setAttribute("SALUTATION_HEADER" , salutationHolder);

		request.setAttribute("FIELDS_MAP" , fieldsMap);

		  request.setAttribute("DATA_OBJECT" ,tablenavigatorModel);
		  
}

  /**
   * Scans the CrmField rows for a matching table and column and returns that label with spaces
   * replaced by underscores. Slashes are left as they are. When nothing matches, the column name
   * is returned.
   */
  private String getLabelName(String tableName , String colName ,DataObject dobject ) throws Exception
  {
	  Iterator doIterator = dobject.getRows("CrmField");
	 while(doIterator.hasNext())
	 {
      Row doRow = (Row) doIterator.next();
      String doTableName = (String) doRow.get("TABLENAME");
	  String doColumnName = (String) doRow.get("COLUMNNAME");

	  if(doTableName.equals(tableName) && doColumnName.equals(colName))
	  {
		  String label = (String) doRow.get("FIELDLABEL");
			StringTokenizer tokenizer = new StringTokenizer(label);
			if(tokenizer.hasMoreTokens())
			{
				label = label.replace(' ', '_');
			}
		return label;
	  }
  }
	  return colName;
  }

		private TableNavigatorModel constructTableNavigatorModel(SelectQuery sq) throws Exception
		{
		  // The query is wrapped in a CustomViewRequest for the table custom view manager, and the
		  // returned model is cast to TableNavigatorModel.
		  CustomViewRequest custviewrequest = new CustomViewRequest(sq);
		  ViewData viewdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
		  TableNavigatorModel tablenavigmodel = (TableNavigatorModel)viewdata.getModel();

		 return tablenavigmodel;
		}

  private void recordErrors(HttpServletRequest request, String key)
{
    // A single global error under key is saved with Struts saveErrors, so the forwarded page can
    // display it.
    ActionErrors errors = new ActionErrors();
    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
    saveErrors(request, errors);
}
}
