/*
 * Creates or edits a forecast for the logged-in user. The user id is resolved from the login name
 * of the request principal. Forecast categories are then updated for the potentials listed in
 * fcPotIdList and fcCatIdList, and only after that is the forecast itself updated (actionType
 * Edit) or inserted. Both branches redirect to the success path with a forecastId query parameter,
 * and any exception forwards to failure without one.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class CreateForecastAction extends Action
{
  static Logger logger = Logger.getLogger(CreateForecastAction.class.getName());

  public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
      String target = "";
      String returnAnchor = request.getParameter("returnAnchor");    
      Long id = null;
      Long forecastId = null;

      try
      {
          DynaActionForm ForecastForm = (DynaActionForm) form;
          String forecastName = (String)ForecastForm.get("forecastName");
          Integer forecastYear  = (Integer)ForecastForm.get("forecastYear");
          Integer forecastQuarter = (Integer)ForecastForm.get("forecastQuarter");
	  request.setAttribute("module","Forecasts");
        
	  String actionType = request.getParameter("actionType");
          
	  String fcPotIdList=request.getParameter("fcPotIdList");
	  String fcCatIdList=request.getParameter("fcCatIdList");
	  
	  // getUserPrincipal returns null for an unauthenticated request, and the getName call then
	  // throws into the failure branch.
	  Principal pr = request.getUserPrincipal();
	  String  loginName = pr.getName();
          Long userId  = PersistenceCacheUtil.getUserId(loginName);
           
	  // This call runs before the create-or-edit branch, so it happens in both cases.
	  PotentialDBService.updateFcCategyForPotentials(fcPotIdList,fcCatIdList,userId);

          if(actionType != null && actionType.equals("Edit"))
          {
          // In edit mode, forecastId must be a numeric parameter; the existing record is loaded
          // and updated, and this branch returns its redirect right here.
          forecastId = new Long(request.getParameter("forecastId"));
          DataObject forecastInfo = PotentialDBService.getForecastInfoObject(forecastId);
          PotentialDBService.updateForecast(forecastInfo,ForecastForm,forecastId,userId);  
          target = "success";
	  return new ActionForward(mapping.findForward(target).getPath()+ "?forecastId=" + forecastId,true);

	  }
          else
	  {
          	
		// On create, the id comes back from the insert and is used in the redirect after the try
		// block.
		forecastId = PotentialDBService.insertForecast(ForecastForm,userId);
           target = "success";
          }



       }
       catch(Exception e)
       {
           e.printStackTrace();
           target = "failure";
	   return mapping.findForward(target);
       }
        return new ActionForward(mapping.findForward(target).getPath()+ "?forecastId=" + forecastId,true);
  }
}
