package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.util.Hashtable;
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
 * This action class handled to show all the Big Deal Entry created by users
 */

public class ShowBigDealInfo extends Action {
	/**
	 * It is Logger
	 */
    static Logger logger = Logger.getLogger(ShowBigDealInfo.class.getName());
	
	/**
	 * This method performs the action to show all the Big Deal Entry created by users
	 * @param ActionMapping The ActionMapping used to select this instance.
	 * @param ActionForm The Form bean for this request.
	 * @param HttpServletRequest The request.
	 * @param HttpServletResponse The response.
	 */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws
    ServletException,IOException{
		
		// Stays null only if the assignments below are skipped; every path sets "Show" or
		// "failure".
		String target = null;
		try{
			// retrieving the Big Deal information and its properties
			DataObject bigDealInfo = PotentialDBService.getBigDealObject();
			// Property table built from the loaded big deal data and exposed to the page as
			// BigDealProperty.
			Hashtable userProp = PotentialDBService.getBigDealProperty(bigDealInfo);
			request.setAttribute("BigDealProperty", userProp);
			target = "Show";
        }
		catch (Exception e) {  
			// Any failure while loading goes to "failure" and sets no BigDealProperty.
			logger.log(Level.WARNING,e.toString(),e);
			target = "failure";
        }   
		return mapping.findForward(target);
	}
}
