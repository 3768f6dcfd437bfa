/*
 * Saves a user-defined list view for a CRM module from a submitted form. It reads numbered search
 * rows and column choices from request parameters, builds a Criteria from them, and puts it on a
 * SelectQuery rooted at CrmSalesEntity. That query is then persisted together with the view's
 * configuration rows. When a cvid parameter is present, the existing view gets a new query, the
 * old query is deleted, and its name, default flag and access list are updated; otherwise new
 * configuration, config and view rows are added in one data object. getQueryConstants and
 * getColumnInfo translate the comparator labels and colon-separated field strings used while
 * building the query. The request ends at the CustomViewDetails forward, with view name, module
 * and cvid appended when it redirects, or at failure when any step inside the try throws.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.security.util.AccessibilityUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;

import java.io.IOException;
import java.security.Principal;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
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

public class CreateCustomViewAction extends Action {
	
	static Logger logger = Logger.getLogger(CreateCustomViewAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String target = null;
		String module = request.getParameter("module");
		boolean defaultcv = false;
		// Category 1 stores the owner and display name on a new view and category 0 stores the
		// system name; the value is parsed before the try block, so it is not routed to the
		// failure forward.
		Integer category = new Integer(request.getParameter("category"));
		int intCategory = category.intValue();
		Persistence persistence = null;
		String system_cv_name = "";
		
		String dummy = null;
		// When no table is passed, the module's base table is looked up; a lookup failure is only
		// printed and leaves the table name null.
		String tablename = request.getParameter("tablename"); //For lead conversion
		if(tablename==null){
			try {
				DataObject moduleInfo = CommonDBService.getModuleInfo();
				tablename = CommonDBService.getBaseTable(moduleInfo, module);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		String condition = null;
		String custom_view_name = request.getParameter("customviewname");
		String previous_cv_name = request.getParameter("hidden_customviewname");
		// The stored internal name joins the view name and module, e.g. "Hot Leads" in "Leads"
		// gives "Hot Leads_Leads"; on edit it is compared with the previous name to decide whether
		// to rename.
		String hidden_cv_name = custom_view_name+"_"+module ;
		Long userid = null;
		
		Long old_cv_id = null;
		Long cvid=null;
		long FROM_INDEX = 1;
		long TO_INDEX = 10;
		HttpSession session = request.getSession();
		
		try {
			
			Principal pr = request.getUserPrincipal();
			String loginName = pr.getName();
			Enumeration eenum = request.getParameterNames();
			defaultcv = (request.getParameter("defaultcv") != null);
			if(request.getParameter("cvid")!=null) {
				old_cv_id = new Long(request.getParameter("cvid"));
			}
			
			boolean previous_default = false;
			
			
			userid = PersistenceCacheUtil.getUserId(loginName);
			
			Vector searchtext = new Vector();
			Vector booleanoperator = new Vector();
			Vector searchfield = new Vector();
			Hashtable columnorder = new Hashtable();
			Vector arithmeticoperator = new Vector();
			Vector datecondition = new Vector();
			Vector actualconditionvector = new Vector();
			
			
			
			
			// Every parameter is classified by a substring of its name, and the vectors fill in
			// enumeration order, so row i of searchfield, searchtext, actualconditionvector,
			// arithmeticoperator and booleanoperator are matched later purely by position.
			while(eenum.hasMoreElements() ){
				dummy = (String)eenum.nextElement();
				
				
				// The searchfieldtype names are excluded here because they also contain
				// "searchfield" and are handled by the next branch.
				if(dummy.indexOf("searchfield") >= 0 && dummy.indexOf("searchfieldtype") < 0)
				{	
					searchfield.add(request.getParameter(dummy));
				}
				
				//collects the value, the condition and its operator constant for each search row
				
				
				else if(dummy.indexOf("searchfieldtype") >= 0)
				{
					
					String text = request.getParameter(dummy);
					// The row suffix follows "type", e.g. "searchfieldtype3" gives "3", which
					// selects searchtext3 and textcondition3 for a text row.
					String number = dummy.substring(dummy.indexOf("type")+4);
					String actualdata = null;
					String actualcondition = null;
					Integer constant = null;
					
					if(text.equals("T"))
					{
						actualdata = request.getParameter( "searchtext"+number);
						actualdata = actualdata.trim();
						actualcondition = request.getParameter( "textcondition"+number);
						
					}
					
					else if(text.equals("N"))
					{
						actualdata = request.getParameter( "searchnum"+number);
						actualdata = actualdata.trim();
						actualcondition = request.getParameter( "numcondition"+number);
					}
					
					else if(text.equals("D"))
					{
						actualdata = request.getParameter( "searchdate"+number);
						actualdata = actualdata.trim();
						actualcondition = request.getParameter( "datecondition"+number);
					}
					
					// These labels are stored as placeholders, e.g. Start Date becomes "${Start
					// Date}", rather than as literal search text.
					if(actualdata.equals("Start Date") || actualdata.equals("End Date") || actualdata.equals("First Name") || actualdata.equals("Last Name")) {
						actualdata = actualdata.trim();
						actualdata = "${"+actualdata+"}";
					}
					
					searchtext.add(actualdata);
					actualconditionvector.add(actualcondition);
					constant = getQueryConstants(actualcondition);					
					arithmeticoperator.add(constant);
					
				}
				
				
				else if(dummy.indexOf("match") >= 0)
				{
					
					booleanoperator.add(request.getParameter(dummy));
				}
				
				else if(dummy.indexOf("col") >= 0)
				{
					columnorder.put(dummy,request.getParameter(dummy));
				}
			}
			Criteria custom_view_criteria = null;
			SelectQuery custview_select_query = null;
				
			int searchsize = searchfield.size()-1;
			boolean noneflag = false;
			String tablenamealone = null;
			String columnname = null;
			String conditionvalue = null;
			String obtainedvalue = null;
			String pseudo_name = "";
			
			// Rows are walked from last to first: the first usable row starts the criteria and
			// each earlier row joins it with its own match operator, e.g. rows 0..2 give ((c2 op1
			// c1) op0 c0).
			for(int i = searchsize ; i >= 0;i--){
				pseudo_name = (String)searchfield.elementAt(i);
				// Age rows filter on creation time with a placeholder value, e.g. 30 becomes
				// "${AGE30}".
				if (pseudo_name.equals("AGEINDAYS")) {
					tablenamealone = "CrmSalesEntity";
					columnname = "CREATEDTIME";
					obtainedvalue = "${AGE"+(String)searchtext.elementAt(i)+"}";
				}
				else {
					String[] columninfo = getColumnInfo((String)searchfield.elementAt(i));
					tablenamealone = columninfo[0];
					columnname = columninfo[1];
					obtainedvalue = (String)searchtext.elementAt(i);
				}
				conditionvalue = (String)actualconditionvector.elementAt(i);
				// A row whose field or condition is None, or whose value is empty, adds nothing to
				// the criteria.
				if(columnname.equals("None") || conditionvalue.equals("None") || obtainedvalue.length()==0){
					continue;
				}
				// Wildcards carry the position that the shared operator constant 2 does not:
				// "starts with" gives abc*, "ends with" gives *abc, and "contains" gives *abc*;
				// "doesn't contain" also contains "contain", so it is wrapped as *abc* too.
				if(((String)actualconditionvector.elementAt(i)).indexOf("starts") >= 0){
					obtainedvalue = obtainedvalue + "*";
					searchtext.set(i,obtainedvalue);
				}else if(((String)actualconditionvector.elementAt(i)).indexOf("ends") >= 0){
					obtainedvalue = "*" + obtainedvalue;
					searchtext.set(i,obtainedvalue);
				}else if(((String)actualconditionvector.elementAt(i)).indexOf("contain") >= 0){
					obtainedvalue = "*" + obtainedvalue +"*";
					searchtext.set(i,obtainedvalue);
				}
				// A row whose match value contains neither "and" nor "or" is dropped.
				if(i!=searchsize && custom_view_criteria != null){
					if(((String)booleanoperator.elementAt(i)).indexOf("and") >= 0){
						custom_view_criteria = custom_view_criteria.and(new Criteria(new Column(tablenamealone,columnname),obtainedvalue ,((Integer)arithmeticoperator.elementAt(i)).intValue(),false));
					}else if(((String)booleanoperator.elementAt(i)).indexOf("or") >= 0){
						custom_view_criteria = custom_view_criteria.or(new Criteria(new Column(tablenamealone,columnname),obtainedvalue ,((Integer)arithmeticoperator.elementAt(i)).intValue(),false));
					}
				}else{
					custom_view_criteria = new Criteria(new Column(tablenamealone,columnname),obtainedvalue ,((Integer)arithmeticoperator.elementAt(i)).intValue(),false);
				}
			}
			
			// Lead views always exclude converted leads by ANDing CONVERTED equals false, where
			// operator 0 is the one getQueryConstants gives for "is" and "=".
			if(tablename.equals("CrmLeadDetails")){  //add lead not converted check here.
				if(custom_view_criteria == null){
					custom_view_criteria = new Criteria(new Column(tablename,"CONVERTED"),new Boolean(false),0);
				}
				else{
					custom_view_criteria = custom_view_criteria.and(new Criteria(new Column(tablename,"CONVERTED"),new Boolean(false),0));
				}
			}
			
			List tablelist = CustomViewUtil.getTableList(module); 
			Iterator table = tablelist.iterator();
				
				
			// On edit, the stored system view name decides the sort column below; a null or
			// literal "null" value counts as no system name.
			if(old_cv_id != null){
				SelectQuery cvquery = new SelectQueryImpl(new Table("CrmCustomView"));
				cvquery.addSelectColumn(new Column(null,"*"));
				cvquery.setCriteria(new Criteria(new Column("CrmCustomView","CVID"),old_cv_id,0));
				DataObject cvdo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(cvquery);
				if(cvdo.containsTable("CrmCustomView")){
					system_cv_name = (String)cvdo.getFirstRow("CrmCustomView").get("SYSTEMCVNAME");
					if(system_cv_name == null || system_cv_name.equals("null")){
						system_cv_name = "";
					}
				}
			}
			custview_select_query  = new SelectQueryImpl(new Table("CrmSalesEntity"));
			custview_select_query.addSelectColumn(new Column("CrmSalesEntity","SEID"));
			// RECENTLYMODIFIED sorts on MODIFIEDTIME, RECENTLYVIEWED on VIEWEDTIME, and all other
			// views on CREATEDTIME.
			if(system_cv_name.equals("RECENTLYMODIFIED")){
				custview_select_query.addSortColumn(new SortColumn("CrmSalesEntity","MODIFIEDTIME",false));
			}else if(system_cv_name.equals("RECENTLYVIEWED")){
				custview_select_query.addSortColumn(new SortColumn("CrmSalesEntity","VIEWEDTIME",false));
			}else{
				custview_select_query.addSortColumn(new SortColumn("CrmSalesEntity","CREATEDTIME",false));
			}
			
			// Columns are added in the order col1..colN, and each needs a three-part
			// "table:column:alias" value; a gap in the numbering yields a null name and ends in
			// the failure forward.
			for(int i=1;i<=columnorder.size();i++){
				String[] columninfo = getColumnInfo((String)columnorder.get("col"+i));
				custview_select_query.addSelectColumn(new Column(columninfo[0],columninfo[1],columninfo[2]));
			}
			
			if(custom_view_criteria != null){
				custview_select_query.setCriteria(custom_view_criteria);
			}
			
			//add JOINS here
			List personalityJoins = CustomViewUtil.getPersonalityJoins(module);
			Iterator joinsIterator = personalityJoins.iterator();
			Join join = null;
			List columnnames = null;
			String refTableName = null;
			// Each referenced table's primary-key columns are selected along with its join, so the
			// joined rows carry their keys.
			while(joinsIterator.hasNext()){
				join = (Join) joinsIterator.next();
				refTableName = join.getReferencedTableName();
				columnnames = MetaDataUtil.getTableDefinitionByName(refTableName).getPrimaryKey().getColumnList();
				for(int i=0;i<columnnames.size();i++){
					custview_select_query.addSelectColumn(new Column(refTableName,(String)columnnames.get(i)));
				}
				custview_select_query.addJoin(join);
			}
			persistence = PersistenceCacheUtil.getNonCachePersistenceHandle();
			DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
			
			
			DataObject cvobject = null;
			DataObject dobject = null;
			Long old_sq_id = null;
			Long cv_id = null;
			if(old_cv_id != null) {
				cvobject = CustomViewUtil.getCVConfigurationDO(previous_cv_name);
				
			// The old query id is kept so that the superseded SelectQuery can be deleted after the
			// update.
			if(!cvobject.isEmpty()) {	
			 Row sq_row = cvobject.getRow("SelectQuery");
			 old_sq_id = (Long)sq_row.get("QUERYID");
			}
				// The new query's rows go into the same data object, and the configuration row is
				// repointed at the new QUERYID before the update.
				Row row = QueryUtil.addSelectQueryIntoDO(custview_select_query, cvobject);
				Object select_query_id = row.get("QUERYID");
				Row custom_view_row = cvobject.getFirstRow("CustomViewConfiguration");
				custom_view_row.set("CVNAME",hidden_cv_name);
				custom_view_row.set("QUERYID",select_query_id);
				cv_id = (Long)custom_view_row.get("CVID");
				cvobject.updateRow(custom_view_row);
				if(defaultcv){
					cvobject.addRow(getDefaultCVRow(userid,module,old_cv_id));
				}
				dobject = persistence.update(cvobject);
				// The old query is removed only after the update has repointed the configuration
				// to the new one.
				PersistenceCacheUtil.getNonCachePersistenceHandle().delete(new Criteria(new Column("SelectQuery","QUERYID"),old_sq_id,0));
				Criteria cr = new Criteria(new Column("CrmCustomView","CVID"),old_cv_id,0);
				SelectQuery squery = new SelectQueryImpl (new Table ("CrmCustomView"));
				squery.addJoin(new Join(new Table("CrmCustomView"),
					                            new Table("CrmDefaultCV"),
					                            new String[]{"CVID"},
					                            new String[]{"CVID"},1));
				Join aJoin = new Join("CrmCustomView","CrmConfig",new String[]{"CVCONFIGID"},new String[]{"CONFIGID"},2);
				squery.addJoin(aJoin);
				aJoin = new Join("CrmConfig","CrmAccessibility",new String[]{"CONFIGID"},new String[]{"CONFIGID"},2);
				squery.addJoin(aJoin);
				squery.addSelectColumn(new Column(null,"*"));
				squery.setCriteria(cr);
				DataObject qobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(squery);
				// When the view was this user's default and the box is now unchecked,
				// previous_default triggers the reset of the module default below.
				if(qobject.containsTable("CrmDefaultCV") && !defaultcv){
					previous_default = true;
				}
				if(qobject.containsTable("CrmCustomView")){
					Row getCategory = qobject.getFirstRow("CrmCustomView");
					// Category and system name are reloaded from the stored view, so the request's
					// category does not change an existing view.
					intCategory = (Integer)getCategory.get("CATEGORY");
					system_cv_name = (String)getCategory.get("SYSTEMCVNAME");
					if(system_cv_name == null || system_cv_name.equals("null")){
						system_cv_name = "";
					}
					// The display name is rewritten only when the internal name changed.
					if(!previous_cv_name.equals(hidden_cv_name)) {  // Modify only the cvname alone.
						getCategory.set("DISPLAYNAME",custom_view_name);
						qobject.updateRow(getCategory);
					}
				}
				Row configRow = qobject.getFirstRow("CrmConfig");
				String allowedUsers = AccessibilityUtil.collectAccessibilityDetails(request);
				AccessibilityUtil.updateAllowedUserDetails(qobject,allowedUsers,configRow);
				PersistenceCacheUtil.getNonCachePersistenceHandle().update(qobject);
			}
			else {
				// New-view path: query, configuration, config and view rows all go into one data
				// object and are stored by a single add.
				Row row = QueryUtil.addSelectQueryIntoDO(custview_select_query, dataobject);
				Object select_query_id = row.get("QUERYID");
				Row custom_view_row = new Row("CustomViewConfiguration");
				custom_view_row.set("CVNAME",hidden_cv_name);
				custom_view_row.set("QUERYID",select_query_id);
				dataobject.addRow(custom_view_row);
				Row configRow = new Row("CrmConfig");
				configRow.set("CONFIGTYPE","CV");
				configRow.set("CREATEDBY", AuthUtil.getUserCredential().getUserId());
				configRow.set("CREATEDON",new Timestamp(System.currentTimeMillis()));
				dataobject.addRow(configRow);
				Row newcustomview = new Row("CrmCustomView");
				newcustomview.set("CVCONFIGID",configRow.get("CONFIGID"));
				newcustomview.set("CVID",custom_view_row.get("CVID"));
				// Only user views (category 1) record an owner and display name; system views
				// (category 0) record the system name.
				if (intCategory == 1) {
					newcustomview.set("USERID",userid);
				}
				newcustomview.set("CVMODULE",module);
				newcustomview.set("CATEGORY",category);
				if (intCategory == 1)
					newcustomview.set("DISPLAYNAME",custom_view_name);
				if (intCategory == 0)
					newcustomview.set("SYSTEMCVNAME",system_cv_name);
				
				if(defaultcv){
					dataobject.addRow(getDefaultCVRow(userid,module,custom_view_row.get("CVID")));
				}
				String allowedUsers = AccessibilityUtil.collectAccessibilityDetails(request);
				AccessibilityUtil.updateAllowedUserDetails(dataobject,allowedUsers,configRow);
				dataobject.addRow(newcustomview);
				dobject = persistence.add(dataobject);
				Do2XmlConverter.transform(dobject,"cv.xml");
			}
			// A new view's id is read back from the stored configuration row; an edited view keeps
			// the id it came with.
			if(old_cv_id == null && dobject.containsTable("CustomViewConfiguration")){
				Row cvconfig = dobject.getFirstRow("CustomViewConfiguration");
				cvid = (Long)cvconfig.get("CVID");
			}else {
				cvid = old_cv_id;
			}
			// Replaces the default entry for this module and user after the edited view stopped
			// being the default.
			if(previous_default){
				CommonDBService.deleteDefaultCVName(module,userid);
				CommonDBService.setDefaultCVName(module,userid);
			}
			// Removes the session entry for this view's user list, e.g. "Leads_42_userList"; for a
			// new view the key contains "null".
			String removeattribute = module+"_"+old_cv_id+"_userList";
			session.removeValue(removeattribute);
			request.setAttribute("title_key","crm.title.customview.show");
			target = "CustomViewDetails";
		}
		
		catch(Exception e) {
			target = "failure";
			request.setAttribute("title_key","crm.title.customview.error");
			logger.log(Level.WARNING,e.toString(),e);
			e.printStackTrace();
		}
		
		ActionForward frwrd = mapping.findForward(target);
		boolean redirect = frwrd.getRedirect();
		
		// The redirect path carries the view name, module and id as query parameters so that the
		// details page can find the view.
		if(redirect) {
			String append = (mapping.findForward(target)).getPath();
			append = append + "?display_cust_view_name="+custom_view_name+"&module="+module+"&cvid="+cvid;
			return(new ActionForward(append,true));
		}
		else{
			return(frwrd);
		}
	}
	
	
	//Maps a comparator label to its query operator constant
	
	public Integer getQueryConstants(String comparator){
		// An unmatched label, including "None", returns null; rows with a None condition are
		// skipped before the constant is unboxed.
		Integer constant=null;
		
		if(comparator.equals("is")||(comparator.equals("="))){
			constant = new Integer(0);
		}
		else if((comparator.equals("isn't"))||(comparator.equals("<>"))){
			constant = new Integer(1);
		}
		else if((comparator.equals("contains")) || (comparator.equals("starts with") || (comparator.equals("ends with")))){
			constant = new Integer(2);
		}
		else if(comparator.equals("doesn't contain")){
			constant  = new Integer(3);
		}
		else if(comparator.equals("<")){
			constant = new Integer(7);
		}
		else if(comparator.equals(">") ){
			constant = new Integer(5);
		}
		else if( (comparator.equals("<="))|| (comparator.equals("is before"))){
			constant = new Integer(6);
		}
		else if((comparator.equals(">="))|| (comparator.equals("is after"))){
			constant  = new Integer(4);
		}
		return(constant);
	}
	public String[] getColumnInfo(String name){
		// Fields are "table:column" or "table:column:alias", e.g. "CrmLeadDetails:FIRSTNAME:First
		// Name" gives three entries; criteria use the first two and the select list needs all
		// three.
		String[] columninfo = null;
		if(name.equals("None")){
			columninfo = new String[]{"None","None"};
		} else{
			// StringTokenizer drops empty tokens, so "a::b" yields two entries, not three.
			StringTokenizer stk = new StringTokenizer(name,":");
			columninfo = new String[stk.countTokens()];
			int i=0;
			while(stk.hasMoreTokens()){
				columninfo[i] = stk.nextToken();
				i++;
			}
		}
		return columninfo;
	}
	
	public Hashtable truncateLabel(Hashtable columnorder){
		Hashtable newHash = new Hashtable();
		if(columnorder != null){
			Enumeration en = columnorder.keys();
			String key = "";
			String value = "";
			while(en.hasMoreElements()){
				key = (String)en.nextElement();
				value = (String)columnorder.get(key);
				// Keeps only the text before the first colon, e.g. "CrmLeadDetails:EMAIL" becomes
				// "CrmLeadDetails"; a value starting with a colon is kept whole.
				if(value.indexOf(":") > 0){
					value = value.substring(0,value.indexOf(":"));
				}
				newHash.put(key,value);
			}
		}
		return(newHash);
	}
	public Row getDefaultCVRow(Long userid, String module, Object cvid) throws Exception{
		// The old default is deleted at once through CommonDBService, before the returned row is
		// persisted with the caller's data object.
		CommonDBService.deleteDefaultCVName(module,userid);
		Row defaultCVRow = new Row("CrmDefaultCV");
		defaultCVRow.set("USERID",userid);
		defaultCVRow.set("MODULE",module);
		defaultCVRow.set("CVID",cvid);
		return defaultCVRow;
	}
}
