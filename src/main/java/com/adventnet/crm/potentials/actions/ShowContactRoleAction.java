package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action class will show the List of Contact Roles
 */
public class ShowContactRoleAction extends Action{
	/**
     * It is Logger
     */
    static Logger logger = Logger.getLogger(ShowContactRoleAction.class.getName());
	
    /**
     * This method performs show the Contact Roles
     * @param ActionMapping The ActionMapping used to select this instance.
     * @param ActionForm The Form bean for this request.
     * @param HttpServletRequest The request.
     * @param HttpServletResponse The response.
     */
    public ActionForward execute( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
    throws IOException,ServletException
    {
	// retrieve the ContactRoles list from DB and display them.
	String target = "";
	// Every contact role row is copied into numbered form fields for editing.
	DataObject contRoleObj = null;
	Row contactRoleRow = null;
	LinkedHashMap [] modulemap = null;
	try {
		modulemap = CommonDBService.getModuleHashMap();
		
		SelectQuery sq = new SelectQueryImpl(new Table("CrmContactRole"));
		sq.addSelectColumn(new Column(null,"*"));
		// Reads through the non-cache handle, so the list reflects the current table contents.
		contRoleObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
		
		ContactRoleForm contactRoleForm = (ContactRoleForm) form;
		int i=0;
		String cntRoleName=null;
		Long cntRoleId=null;
		
		for(Iterator it =contRoleObj.getRows("CrmContactRole");it!=null && it.hasNext();)
		{
			// Incremented before use, so fields are numbered from 1, matching the names
			// UpdateContactRoleAction reads back.
			i++;
			contactRoleRow =(Row)it.next();
			cntRoleId=(Long)contactRoleRow.get("CNTROLEID");
			cntRoleName=(String)contactRoleRow.get("ROLENAME");
			contactRoleForm.setProperty("cntRoleId"+i,cntRoleId);
			contactRoleForm.setProperty("cntRoleName"+i,cntRoleName);
        }
		// The page uses noOfRows to know how many numbered cntRoleId and cntRoleName pairs to
		// render.
		request.setAttribute("noOfRows",new Integer(i));
		
		request.setAttribute("title_key","crm.title.edit.contact.roles");
		// Title parameter comes from the Contacts entry of the module map.
		request.setAttribute("title_param_key",modulemap[1].get("Contacts"));
		target = "success";
        
	} 
	catch (Exception e) {  
		logger.log(Level.WARNING,e.toString(),e);
		// Any failure, including a form of another type, sends the user to "failure".
		target = "failure";
	}
	return (mapping.findForward(target));
    } 
}
