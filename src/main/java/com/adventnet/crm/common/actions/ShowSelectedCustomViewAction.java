/*
 * Shows one custom view of a CRM module as a paged table for the signed-in user. It reads the
 * module, view id, search, sort and paging inputs from request parameters or attributes, builds
 * the view's SelectQuery through CustomViewUtil and drops every column the current role is denied.
 * The table model is shown over a computed index range, and a separate unfiltered copy of the
 * query feeds the A-Z index. The chosen page size is saved back to the user's CrmDefaultCV row,
 * and the results go to the JSP as request attributes.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.reports.util.ReportUtil;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowSelectedCustomViewAction extends Action
{
	static Logger logger=Logger.getLogger(ShowSelectedCustomViewAction.class.getName());
	/**
	 * Any exception inside the try, including a null principal, module or cvid, ends in the
	 * "failure" forward with an error title.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException
    {
		String target = null;
		// FROM_INDEX starts at 1; TO_INDEX is replaced below by the module's default range before
		// it is used.
		long FROM_INDEX =1 ;
		long TO_INDEX = 10;
		HttpSession session = request.getSession();
		try 
		{

			Principal pr = request.getUserPrincipal();
			String loginName = pr.getName();	

			Long userid = PersistenceCacheUtil.getUserId(loginName);
			String module = request.getParameter("module");			
			if (module == null)
				module = (String) request.getAttribute("module");

			// Only the text before the first '#' is kept, so "Leads#x" becomes "Leads"; the
			// tokenizer skips leading delimiters, so "#x" becomes "x".
			StringTokenizer tokens= new StringTokenizer(module,"#");
			if (tokens.hasMoreTokens())
				module = tokens.nextToken();

            long defaultRange = Long.parseLong(CommonDBService.getDefaultRangeValue(module,userid).toString());
            TO_INDEX = defaultRange;

			// Getting Display name of the custom view
			String display_cust_view_name = request.getParameter("display_cust_view_name");
			if (display_cust_view_name == null)
				display_cust_view_name = (String)request.getAttribute("display_cust_view_name");

			// The literal text "null" counts as missing, and the module's default view name is
			// used instead.
			if(display_cust_view_name == null || display_cust_view_name.equals("null"))
				display_cust_view_name = CommonDBService.getDefaultCVName(module,userid);


			Long cvid = null;
			if (request.getParameter("cvid") != null)
				cvid = new Long(request.getParameter("cvid"));
			else if (request.getAttribute("cvid") != null)
				cvid = (Long) request.getAttribute("cvid");

			// The two module maps are loaded only when an earlier action has not already placed
			// them in the request.
			if (request.getAttribute("modulemap") == null)
			{
				LinkedHashMap[] modulemap  = CommonDBService.getModuleHashMap();
				request.setAttribute("modulemap",modulemap[0]);
				request.setAttribute("singular_modmap",modulemap[1]);
			}

			String hidden_customviewname = CustomViewUtil.getHiddenCVName(cvid);

			// A view with no hidden name sends control to the "cvdeleteerror" forward before any
			// display attribute is set.
			if (hidden_customviewname ==  null ) 
			{
				target = "cvdeleteerror";
				return mapping.findForward(target);
			}

			String message = (String) request.getAttribute("message");


			LinkedHashMap customviewlist = CustomViewUtil.getCustomViewList(request);
			String loginname = PersistenceCacheUtil.getLoginName(request);
			String searchStr = request.getParameter("searchString");
			String sortColumnString = request.getParameter("sortColumnString");

			String sortOrderString = request.getParameter("sortOrderString");
			boolean asc = true;
			// Only the exact value "sort_desc" gives a descending sort; any other value or none
			// sorts ascending.
			if(sortOrderString!=null && sortOrderString.equals("sort_desc"))
			{
				asc=false;
			}
			String searchletter = request.getParameter("searchletter");

			StringBuffer searchSb = new StringBuffer();
			String search =null;
			// searchString wins over searchletter: "acme" becomes "*acme*", while a letter "A"
			// alone becomes "A*".
			if(searchStr!=null && searchStr.length()!=0)
			{
				searchSb.append("*");
				searchSb.append(searchStr);
				searchSb.append("*");
				search =searchSb.toString();
			}
			else if (searchletter !=null && searchletter.length() !=0)
			{
				search =searchletter+"*";

			}

			Object[] required = CustomViewUtil.getRequiredColumns(cvid);
			String system_cv_name = (String) required[0];
			int category = ((Integer) required[1]).intValue();
			DataObject customViewConfigurationDO = CustomViewUtil.getCVConfigurationDO(hidden_customviewname);
			Hashtable selectQueryDetails = CustomViewUtil.getSelectQueryDetails(customViewConfigurationDO,module);
			// The raw searchStr goes here; the wildcard pattern is applied separately by
			// appendCriteria below.
			Object[] obj = CustomViewUtil.getRelatedObject(selectQueryDetails,category,module, loginname,searchStr,sortColumnString,asc);
			SelectQuery sq = (SelectQuery) obj[0];

			boolean age_template = ((Boolean) obj[1]).booleanValue();
			int age_in_days = ((Integer) obj[2]).intValue();

			SQTemplateValuesServiceConfiguration serviceconfiguration = CustomViewUtil.getTemplate(age_template,category,system_cv_name,age_in_days,loginname);
			// The copy is taken before the search criteria, the range and the column removal are
			// applied, so the A-Z hash is computed over the whole view.
			SelectQuery unaltered_sq = (SelectQuery)sq.clone();

			if(search!=null)
			{
				CustomViewUtil.appendCriteria(sq,search,module);
			}

			/* for setting the range */

			String range_value = request.getParameter("range_value");
			// A non-empty range_value limits the query to that many rows starting at offset 0.
			if(range_value!=null && !range_value.equals(""))
				sq.setRange(new Range(0, Integer.parseInt(range_value)));

			// remove the columns the current role may not view
			Long roleID=CommonDBService.getCurrentRoleId();
			Long modid=null;		

			/*get modid for the corresponding module from CrmTab*/
			SelectQuery tabsq = new SelectQueryImpl(new Table("CrmTab"));
			tabsq.addSelectColumn(new Column(null,"*"));
			Criteria crt = new Criteria(new Column("CrmTab","NAME"),module,0); 
			tabsq.setCriteria(crt);
			DataObject dotab= PersistenceCacheUtil.getPersistenceLiteHandle().get(tabsq);
			Row rw = dotab.getFirstRow("CrmTab");
			// TABID of the CrmTab row whose NAME matches the module; it keys the role and field
			// lookups below.
			modid =(Long) rw.get("TABID");
			/* get the CrmRoleFieldRel rows for the modid and ROLEID */
			SelectQuery sqrolefieldrel = new SelectQueryImpl(new Table("CrmRoleFieldRel"));
			sqrolefieldrel.addSelectColumn(new Column(null,"*"));

			crt = new Criteria(new Column("CrmRoleFieldRel","TABID"),modid,0);
			crt = crt.and(new Criteria(new Column("CrmRoleFieldRel","ROLEID"),roleID,0));

			sqrolefieldrel.setCriteria(crt);

			DataObject dorfrel = PersistenceCacheUtil.getPersistenceLiteHandle().get(sqrolefieldrel);

			Iterator moduleRows = dorfrel.getRows("CrmRoleFieldRel");
			/* get DataObject for select query on the CrmField with crt TABID */
			SelectQuery sqfield = new SelectQueryImpl(new Table("CrmField"));
			sqfield.addSelectColumn(new Column(null,"*"));
			crt = new Criteria(new Column("CrmField","TABID"),modid,0);
			sqfield.setCriteria(crt);
			DataObject dofield= PersistenceCacheUtil.getPersistenceLiteHandle().get(sqfield);
			int chkIndex;
			chkIndex =-1;
			// Each CrmRoleFieldRel row with ACCESS false names a field; its table and column are
			// looked up in CrmField, and the matching select column, if the query has it, is
			// removed.
			while(moduleRows.hasNext())
			{
				Row moduleRow =(Row) moduleRows.next();
				boolean bool=((Boolean)moduleRow.get("ACCESS")).booleanValue();
				if(!bool) // If the user does not have View Access
				{
					Long fieldID=(Long)moduleRow.get("FIELDID");
					Criteria crit = new Criteria(new Column("CrmField","FIELDID"),fieldID,0);
					Row rws =dofield.getRow("CrmField",crit);
					String table=(String)rws.get("TABLENAME");
					String colName=(String)rws.get("COLUMNNAME");
					Column col = new Column(table,colName);
					int index = ReportUtil.contains(sq.getSelectColumns(),col);
					if(index != -1)
					{
						col =(Column)sq.getSelectColumns().get(index);
						sq.removeSelectColumn(index);
					}

				}
			}
			//end of restricted field

			TableNavigatorModel tablenavigmodel = CustomViewUtil.getTableNavigatorModel(sq, serviceconfiguration);

			/* Find the A-Z hash */
			SelectQuery templatized_sq = CustomViewUtil.getTemplateReplacedQuery(unaltered_sq, serviceconfiguration);
			String table = CommonDBService.getEntityTableName(module);
			String[] column = CommonDBService.getSelectColumnsFor(module);
			LinkedHashMap alphaHash = CommonDBService.getAlphabeticalHash(templatized_sq, table, column);

			// Index attributes set by another action are Strings and override both the defaults
			// and the default range.
			if (request.getAttribute("FROM_INDEX") != null)
				FROM_INDEX = Long.parseLong((String)request.getAttribute("FROM_INDEX"));
			if (request.getAttribute("TO_INDEX") != null)
				TO_INDEX = Long.parseLong((String)request.getAttribute("TO_INDEX"));

			/* An inverted range: (1,0) falls back to the default range,
			 * otherwise FROM_INDEX steps back by the default range.
			 */
			if ((TO_INDEX-FROM_INDEX) < 0)
			{
				// With a default range of 10, FROM 21 and TO 20 become 11..20, while 1 and 0
				// become 1..10.
				if (TO_INDEX == 0 && FROM_INDEX == 1)
				{
					FROM_INDEX = 1;
					TO_INDEX = defaultRange;
				}
				else
					FROM_INDEX -= defaultRange;
			}

            tablenavigmodel.showRange(FROM_INDEX, TO_INDEX);

            String range = (String) request.getAttribute("RANGE_VALUE");

            /* Without a rangeValue parameter the current TO_INDEX is stored;
             * a rangeValue of 0 stores the size of the shown range.
             */
            String rangeValue = request.getParameter("rangeValue");
            
            // For a shown range of 11..20, a missing rangeValue stores "20" and a rangeValue of
            // "0" stores "10".
            if (rangeValue==null)
            {
                rangeValue = Long.toString(TO_INDEX);
            }
            else if (rangeValue.equals("0")) 
            {
                rangeValue = Long.toString(TO_INDEX-FROM_INDEX+1);
            }
            
            /*Update the DO with this current range value    */	
            SelectQuery rangeSq = new SelectQueryImpl(new Table("CrmDefaultCV"));

            rangeSq.addSelectColumn(new Column(null,"*"));	

            Criteria cr = new Criteria(new Column("CrmDefaultCV","MODULE"),module,0,false);	
            cr = cr.and(new Criteria(new Column("CrmDefaultCV","USERID"),userid,0));

            rangeSq.setCriteria(cr);	
            // The page size is written only when a CrmDefaultCV row already exists for this module
            // and user; no row is created otherwise.
            DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(rangeSq);
            if(!dobject.isEmpty())
            {
            	Row rangeRow = dobject.getFirstRow("CrmDefaultCV");
            	rangeRow.set("RANGE_VALUE",Integer.valueOf(rangeValue));
            	dobject.updateRow(rangeRow);
                PersistenceCacheUtil.getNonCachePersistenceHandle().update(dobject);
            }
            
			// Remove the user list kept in the session for this view
			String removeattribute = module+"_"+cvid+"_userList" ;
			session.removeValue(removeattribute);

			// The table model is keyed by module and view id, so module "Leads" with cvid 5 uses
			// "Leads_5", and the session key removed above is "Leads_5_userList".
			request.setAttribute(module+"_"+cvid,tablenavigmodel);
			request.setAttribute("customviewlist",customviewlist);
			request.setAttribute("display_cust_view_name",display_cust_view_name);
			request.setAttribute("module",module);
			request.setAttribute("cvid",cvid);
			request.setAttribute("category",new Integer(category));
			request.setAttribute("system_cv_name",system_cv_name);
			request.setAttribute("message",message);
			request.setAttribute("previous_sort_column",sortColumnString);
			request.setAttribute("previous_sort_order",sortOrderString);
			request.setAttribute("title_key", "crm.title.customview.show");
			request.setAttribute("alphaHash", alphaHash);
			request.setAttribute("quickcreate", new Boolean(true));
			target = "success";
			// The mere presence of an ajax parameter, whatever its value, selects the "ajax"
			// forward.
			if (request.getParameter("ajax") != null)
			{
				target = "ajax";
			}
		} 
		catch (Exception e) 
		{
			target = "failure";
			request.setAttribute("title_key", "crm.title.customview.error");
			logger.log(Level.WARNING,e.toString(),e);		
		}

		return mapping.findForward(target);
	}
}
