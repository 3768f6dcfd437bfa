/*
 * Runs a global search by building one select query per module from that module's search and
 * display columns. Each query goes through the custom view manager, and the resulting table model
 * is stored as a request attribute named after the module. The search covers either every tab with
 * PRESENCE 1 that has a module entry, or only the module given as the category. execute builds
 * every query first, then for each module clears its session user list and calls getCVModel, which
 * hands the model to setModelRange for paging before storing it. An exception while reading the
 * parameters or building a query leads to the failure forward.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GSearchAction extends Action
{
	private static Logger logger = Logger.getLogger(GSearchAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		// Maps each module name to its query; because this is a HashMap, the order of the later
		// loop, and so of otherModules, need not follow tab order.
		HashMap otherModulesSQ = new HashMap();
		String target = "";
		try
		{
			String searchWord = request.getParameter("searchword");
			// A missing searchword parameter makes trim throw, and the catch below turns that into
			// the failure forward.
			searchWord        = searchWord.trim();
			String searchCategory = request.getParameter("searchCategory");
			if(searchCategory.equals("AllEntities")){//all entities
				DataObject moduleInfo = CommonDBService.getModuleInfo();
				Criteria cr = new Criteria(new Column("CrmTab","PRESENCE"),new Long(1),0);
				Iterator moduleRows = moduleInfo.getRows("CrmTab",cr);
				while(moduleRows.hasNext()){
				    Row tabRow   = (Row)moduleRows.next();
				    String moduleName =  (String)tabRow.get("NAME");
				    // only the tabs of a module (a CrmModules row names its search columns) are searched
				    if(moduleInfo.getRow("CrmModules",new Criteria(new Column("CrmModules","TABID"),tabRow.get("TABID"),0)) == null) continue;
				    // If any one module's query fails to build, the exception leaves this loop and
				    // the whole search fails, not only that module.
				    SelectQuery sq = getSearchQuery(moduleName,searchWord);
				    otherModulesSQ.put(moduleName,sq);
				}
			}else{
			    otherModulesSQ.put(searchCategory,getSearchQuery(searchCategory,searchWord));
			}
			HttpSession session = request.getSession();
			Iterator modules = otherModulesSQ.keySet().iterator();
			List otherModules = new ArrayList();
			while(modules.hasNext()){
				String moduleName = (String)modules.next();
				SelectQuery sq = (SelectQuery) otherModulesSQ.get(moduleName);
				otherModules.add(moduleName);
				session.removeValue(moduleName + "_userList");
				// The model ends up as a request attribute keyed by the module name, or null when
				// nothing matched, so the page reads one attribute per entry of otherModules.
				getCVModel(sq, moduleName, request);
			}
			request.setAttribute("otherModules",otherModules);
			if(request.getParameter("ajaxSearch")!=null && request.getParameter("ajaxSearch").equals("true")){
				target = "ajaxSearch";		
			}else{
				target = "success";
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			target = "failure";
			request.setAttribute("title_key", "crm.title.gsearch.error");
		}		
		LinkedHashMap[] modulemap = CommonDBService.getModuleHashMap();
		request.setAttribute("modulemap",modulemap[0]);
		request.setAttribute("singular_modmap",modulemap[1]);
		request.setAttribute("title_key", "crm.title.gsearch.results");		
		return mapping.findForward(target);
	}

	/**
	 * Expands the query's columns and limits it to present sales entities in its first ten rows. A
	 * temporary wildcard column lets RelationalAPI.getSelectColumns work out the concrete columns,
	 * which are added before the wildcard is removed. The PRESENCE true condition is ANDed onto
	 * any existing criteria, or becomes the criteria when there is none. A null query is left
	 * alone; an exception is printed and leaves the query changed only as far as it got.
	 */
	private void addSelectColumnsForSQ(SelectQuery sqry){
		if(sqry!=null){
			Column c = new Column(null,"*");
			sqry.addSelectColumn(c);
			try{
				List selCols = RelationalAPI.getSelectColumns(sqry);
				sqry.addSelectColumns(selCols);
				Criteria oldCriteria = sqry.getCriteria(); 
				if(oldCriteria==null){
					sqry.setCriteria(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0));
				}else{
					oldCriteria=oldCriteria.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0));
					sqry.setCriteria(oldCriteria);
				}
				sqry.removeSelectColumn(c);
				sqry.setRange(new Range(1, 10));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the query's data through the table custom view manager and passes the
	 * TableNavigatorModel to setModelRange, which stores it. Exceptions are printed and swallowed,
	 * so a failed fetch leaves only this module's attribute unset while the other modules still
	 * load; a null query or model does the same.
	 */
	private void getCVModel(SelectQuery sqry,String ent,HttpServletRequest request)throws Exception{
		TableNavigatorModel CVModel = null;
		if(sqry!=null){
		      CustomViewRequest cvReq = new CustomViewRequest(sqry);
		      try{
		   	ViewData viewCVData = PersistenceCacheUtil.getCVManagerForTable().getData(cvReq);
		   	CVModel = (TableNavigatorModel)viewCVData.getModel();
		   	if(CVModel!=null){
		   	    setModelRange(CVModel, ent, request);
		   	}
		      }catch(Exception e){
		   	e.printStackTrace();
		      }
		}
	}
	
	/**
	 * Chooses which rows of the model are shown and stores it under the module name. When a
	 * mod_<module> parameter is present, the bounds come from the FROM_INDEX and TO_INDEX request
	 * attributes, which must be strings, defaulting to 1 and 10; with "11" and "20" rows 11 to 20
	 * are shown. Other modules get a page length of 10. A model with no records is stored as null.
	 */
	private void setModelRange(TableNavigatorModel model,String ent,HttpServletRequest request){
	     String frm = "FROM_INDEX";
	     String toIdx = "TO_INDEX";
	     long frmIndex = 1;
	     long toIndex = 10;
	     if(request.getParameter("mod_"+ent) != null){
	       if(request.getAttribute(frm) != null){
		  frmIndex = Long.parseLong((String)request.getAttribute(frm));
	       }
	       if(request.getAttribute(toIdx) != null){
		  toIndex = Long.parseLong((String)request.getAttribute(toIdx));
	       }
	       model.showRange(frmIndex, toIndex);
	     }else{
	       long pageLength = 10;
	       if(model != null){
		  model.setPageLength(pageLength);
	       }
	     }
	     if(model.getTotalRecordsCount()==0){
		model = null;
	     }
	     request.setAttribute(ent,model);		
	 }
	
    /**
     * Starts from the module's personality query and replaces its select columns with the primary
     * key plus the display columns; each column entry is a row of table, column and alias. The
     * criteria ORs one condition per usable search column and then ANDs the presence checks, and
     * for Leads also the converted and approved checks.
     */
    private static SelectQuery getSearchQuery(String module,String searchWord) throws Exception
    {
    	String[][] searchColumns = getSearchColumns(module);
    	String[][] dispCols = getDisplayColumns(module);
    	SelectQuery searchQry = QueryConstructor.getForPersonality(module.toUpperCase()+"PERSONALITY", (Criteria)null);
    	List selCols = searchQry.getSelectColumns();
    	for(int i=0 ; i < selCols.size() ; i++)
    	{
    		searchQry.removeSelectColumn((Column)selCols.get(i));
	    }
    	searchQry.addSelectColumn(new Column(CommonDBService.getEntityTableName(module),CommonDBService.getPrimaryKeyFor(module)));
    	for(int i=0 ; i < dispCols.length ; i++)                           
    	{
            Column dispCol = new Column(dispCols[i][0],dispCols[i][1],dispCols[i][2]);
            searchQry.addSelectColumn(dispCol);   
        }
    	if(module.equals("Leads"))
    	{
    		searchQry.addSelectColumn(new Column("CrmLeadAddress","PHONE","Phone"));
    	}
    	Criteria searchCrt = null;        
	    for(int i=0 ; i < searchColumns.length ; i++)
	    {
	    	String table_name = searchColumns[i][0];
	    	String column_name = searchColumns[i][1];
	    	// The metadata data type decides how the word is matched; columns of types other than
	    	// CHAR, DOUBLE and BIGINT add no condition.
	    	TableDefinition tdef = MetaDataUtil.getTableDefinitionByName(table_name);
	    	ColumnDefinition cdef = tdef.getColumnDefinitionByName(column_name);
	    	String column_type = cdef.getDataType();
            Column searchCol = new Column(searchColumns[i][0], searchColumns[i][1],searchColumns[i][2]);
            // The first usable column starts the OR chain and later ones extend it; a column that
            // yields no condition leaves searchCrt null, so the next column starts the chain
            // instead.
            if(searchCrt == null)
            {
            	if(column_type.equals("CHAR"))
                {                               
            		// Text columns match the word anywhere in the value through a pattern with *
            		// on both sides, so the word acme gives *acme*.
            		searchCrt = new Criteria(searchCol,"*"+searchWord+"*",2,false);                            			     		
                }
            	else if((column_type.equals("DOUBLE")) || (column_type.equals("BIGINT")))
            	{
            		// Numeric columns take part only if the whole word parses as a long: 42 gives
            		// an equality test on 42, while acme or 4.2 throws, the exception is ignored
            		// and the column is skipped.
            		try
            		{
            			Long id = new Long(searchWord);
            			searchCrt = new Criteria(searchCol,id,0,false);
            		}catch(Exception e){}
            	}               	                
            }
            else
            {  
            	if(column_type.equals("CHAR"))
                {
            		searchCrt = searchCrt.or(new Criteria(searchCol,"*"+searchWord+"*",2,false));		     		
                }
            	else if((column_type.equals("DOUBLE")) || (column_type.equals("BIGINT")))
                {                        
            		try
            		{
            			Long id = new Long(searchWord);
            			searchCrt = searchCrt.or(new Criteria(searchCol,id,0,false));
            		}catch(Exception e){}
            	}		     		
            }                        		     		
        }
        // Being ANDed onto the whole OR group, the presence check applies to matches from every
        // column.
        searchCrt = searchCrt.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),Boolean.TRUE,0));
        if(module.equals("Leads"))
        {
        	searchCrt = searchCrt.and(new Criteria(new Column("CrmLeadDetails", "CONVERTED"), Boolean.FALSE, 0));            	                                                          
            searchCrt = searchCrt.and(new Criteria(new Column("CrmLeadDetails","ISAPPROVED"),Boolean.TRUE,0));                        
        }        
        searchQry.setCriteria(searchCrt);
        return searchQry;
    }
    
    /**
     * Returns null after printing any exception, and getSearchQuery then throws when it reads the
     * array's length.
     */
    private static String[][] getSearchColumns(String module)
    {
    	try
    	{
    		return CommonDBService.getSearchColumns(module);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return (String[][])null;        
    }

    /**
     * Like getSearchColumns, a null return here makes the display column loop in getSearchQuery
     * throw.
     */
    private static String[][] getDisplayColumns(String module)
    {
    	try
    	{
    		return CommonDBService.getDisplayColumns(module);
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	return (String[][])null;        
    }
}
