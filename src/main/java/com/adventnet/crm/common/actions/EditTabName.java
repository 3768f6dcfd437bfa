package com.adventnet.crm.common.actions;

import java.io.IOException;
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
 * Description: ALlows the user to edit Tab Name of a Module.
 */
public class EditTabName extends Action {
	static Logger logger = Logger.getLogger(EditTabName.class.getName());
    public EditTabName() {
    }
	
	/**
	 * Processing method for this action.
	 * @param mapping ActionMapping
	 * @param form ActionForm
   	 * @param request HttpServletRequest
   	 * @param response HttpServletResponse
	 * @return ActionForward
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String target = "";	   	   
		// tabid is parsed outside the try, so a missing or non-numeric value propagates
		// NumberFormatException.
		Long tabId=new Long(request.getParameter("tabid"));

		// Only the title is set here, and there is no role check. The failure branch is reached
		// only if setAttribute throws.
		try{
			target = "success";
			request.setAttribute("title_key","crm.title.tabname.edit");
    	}catch(Exception e){
	        target = "failure";
	        request.setAttribute("title_key","crm.title.tabname.edit.error");
		   	logger.log(Level.WARNING, e.toString(), e);
    	}

    	return mapping.findForward(target);
	}
}
