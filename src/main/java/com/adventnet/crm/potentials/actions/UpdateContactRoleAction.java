/*
 * Saves the submitted list of contact roles: roles that carry an id are renamed, roles without one
 * are added, and rows are deleted by a criteria built from the kept ids. cricnt gives the number
 * of indexed cntRoleId and cntRoleName form properties, the same naming ShowContactRoleAction
 * fills. All current CrmContactRole rows are loaded first and changed in memory. The delete and
 * then the update are issued in that order.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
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
 * This action class will update the List of Contact Roles
 */
public class UpdateContactRoleAction extends Action{
	/**
     * It is Logger
     */
    static Logger logger = Logger.getLogger(UpdateContactRoleAction.class.getName());
	
    /**
     * This method performs update the Contact Roles
     * @param ActionMapping The ActionMapping used to select this instance.
     * @param ActionForm The Form bean for this request.
     * @param HttpServletRequest The request.
     * @param HttpServletResponse The response.
     */
    public ActionForward execute( ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)
    throws IOException,ServletException
    {
	// Get the user login name.
	String target = "";
	Principal pr = request.getUserPrincipal();
	pr.getName();
	
	try {
		ContactRoleForm contactRoleForm= (ContactRoleForm)form;
		String count = request.getParameter("cricnt");
		// A missing or non-numeric cricnt throws and leads to failure before any change is made.
		int rowcount = Integer.parseInt(count);
		DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmContactRole", (Criteria)null);
		String roleId = null;
		String roleName = null;
		HashMap roles_to_delete = new HashMap();
		Criteria delete_cr = null;
		
		for(int i=1;i<=rowcount;i++){
			roleId = (String)contactRoleForm.getProperty("cntRoleId"+i);
			roles_to_delete.remove(roleId);
			roleName = (String)contactRoleForm.getProperty("cntRoleName"+i);
			
			// An id that is null, the text null, empty or a single space marks a new role to add.
			if(roleId != null && !(roleId).equals("null") && 
			   !(roleId).equals("") && !(roleId).equals(" ")){
				Criteria cr = new Criteria(new Column("CrmContactRole", "CNTROLEID"), roleId, 0);
				// Each kept id adds one clause, joined with AND, to the criteria passed to delete
				// after the loop.
				if(delete_cr == null) delete_cr = new Criteria(new Column("CrmContactRole", "CNTROLEID"), roleId, 1);
				else delete_cr = delete_cr.and(new Criteria(new Column("CrmContactRole", "CNTROLEID"), roleId, 1));
				// If no loaded row has this id, firstRow is null, the set call throws, and nothing
				// is deleted or written.
				Row firstRow = dataObj.getRow("CrmContactRole", cr);
				firstRow.set("ROLENAME", roleName);
				dataObj.updateRow(firstRow);
			}
			else {
				Row row = new Row("CrmContactRole");
				row.set("ROLENAME", roleName);
				dataObj.addRow(row);
			}		
			
		}
		
		// Both calls come after the loop, so a failure while reading the form leaves the table
		// unchanged.
		PersistenceCacheUtil.getNonCachePersistenceHandle().delete(delete_cr);
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(dataObj);

		request.setAttribute("noOfRows",new Integer(rowcount));
		
		target = "success";	
	}
	catch(Exception e){
		logger.log(Level.WARNING,e.toString(),e);
		e.printStackTrace();
		target = "failure";
	}
	return (mapping.findForward(target));
    }
}
