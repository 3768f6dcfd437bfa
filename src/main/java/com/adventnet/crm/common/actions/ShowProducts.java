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
 * Controller for showing all the Products.
 * 
 */
public class ShowProducts extends Action
{
    
        
    /**
     * Forwards to the products view.
     *
     * @param mapping the ActionMapping
     * @param form the ActionForm.
     * @param request the HttpServletRequest.
     * @param response the HttpServletResponse.
     *
     * @return the ActionForward.
     *
     * @throws ServletException on Servlet Error.
     * @throws IOException on IO Error.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        
		// Always forwards to success unless reading the request throws.
		String target = null;
		
        try {
            request.getParameter("module");
            target = "success";
        }
        catch (Exception e) {
            logger.log(Level.WARNING, e.toString(), e);
            target = "failure";
            request.setAttribute("title_key", "crm.title.show.entity.list.error");
        }
        
        return mapping.findForward(target);
    }
    
    /**
     * Shared class logger used for warnings when the request fails.
     */
    static Logger logger = Logger.getLogger(ShowProducts.class.getName());
}
