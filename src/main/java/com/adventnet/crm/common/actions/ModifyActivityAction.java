/*
 * Saves edits to an existing task or event from CreateActivityForm and redirects to where the user
 * came from. execute checks the edit role that matches activType, then calls updateActivity, which
 * loads the activity and calls TaskDBService or EventDBService. It then picks a forward from
 * saveType, statChange, viewTransfer and selectedcvid. updateActivity hands the related entity id,
 * activity id and actModule back through request attributes, and execute reads them after the
 * update to build the redirect URL. An activType other than Task or Event updates nothing but
 * still goes through forward selection.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.activities.events.util.EventDBService;
import com.adventnet.crm.activities.tasks.util.TaskDBService;
import com.adventnet.crm.common.util.ActivityDBService;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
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

public class ModifyActivityAction extends Action  {
	  
	static Logger logger = Logger.getLogger(ModifyActivityAction.class.getName());
	Long id	= null;
	Long actId = null;
	String actModule = null;
    public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    
        // Stays "failure" when saveType is neither a save-new value nor "save", and that forward
        // name is still used for the final redirect.
        String target = "failure";
        String activType = request.getParameter("activType");
        String statChange = request.getParameter("statChange");
        String viewTransfer = request.getParameter("viewTransfer");
        String saveType = request.getParameter("saveType");
		String selectedcvid = request.getParameter("selectedcvid");
		// Exposed as cvid so the next page can restore the selected custom view.
		request.setAttribute("cvid",selectedcvid);
		try{
        
        	if( activType != null && activType.equals("Task")){
        		if(!request.isUserInRole("Crm_Implied_Edit_Tasks")) throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        		// 1 selects the task update and 2 the event update inside updateActivity.
        		updateActivity(1,request,form);
        	}
        	else if( activType != null && activType.equals("Event")){
				if(!request.isUserInRole("Crm_Implied_Edit_Events")) throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
		        updateActivity(2,request,form);
        	}
        	
        	// save-new goes to success. save with statChange Completed goes to Activities when a
        	// custom view was selected; otherwise to TasksList or Home as given by viewTransfer,
        	// AllModules for any other viewTransfer, or success when there is none. Any other save
        	// goes to success.
        	if(saveType != null && (saveType.equals("saveNewTask") || saveType.equals("saveNewEvent"))){
        		target = "success";
        	}
        	else if( saveType != null && saveType.equals("save")){
				if(statChange != null && statChange.equals("Completed")){
					if(selectedcvid!= null) {
						target = "Activities";						
					}
					else if( viewTransfer != null ){
						if( viewTransfer.equals("TasksList") || viewTransfer.equals("Home") )
							target = viewTransfer;
						else
							target = "AllModules";					
					}		
					else
						target = "success";
				}
				else
					target = "success";
		    }        
			
		}
		catch(AuthorizationException e){
			recordErrors( request,"crm.security.error");
			target = "SecurityError";
			return mapping.findForward(target);
		}
		catch(Exception e){
    		e.printStackTrace();
			target = "failure";
			return mapping.findForward(target);
    	}	
		
	
		String returnAnchor = request.getParameter("returnAnchor");
		// Set by updateActivity; null when no update ran, and id is also null when preEntityId was
		// absent.
		Long id = (Long) request.getAttribute("ModifyActivityAction.id");
		Long actId = (Long) request.getAttribute("ModifyActivityAction.actId");
		String actModule = (String) request.getAttribute("ModifyActivityAction.actModule");
		
		ActionForward frwrd = mapping.findForward(target);
        // Redirect forwards are returned unchanged; only non-redirect forwards are rebuilt below
        // into redirects carrying query parameters.
        boolean redirect = frwrd.getRedirect();
		if(redirect)
			return frwrd;

        if( saveType != null && (saveType.equals("saveNewEvent") || saveType.equals("saveNewTask")) ){
			// With a related entity, "&id=...&module=..." is appended directly to the configured
			// path with '&'.
			if( id != null )
            	return(new ActionForward(mapping.findForward(target).getPath()+"&id="+id+ "&module="+actModule,true));   
			else
				return(new ActionForward(mapping.findForward(target).getPath(),true)); 	
		}           
         
		else if( saveType != null && saveType.equals("save") && statChange != null && statChange.equals("Completed") ){		
			// When the task is completed and an entity id is known, the user goes back to the
			// entity page at returnAnchor, or to the plain TasksList path. Otherwise the
			// Activities view reopens; for example selectedcvid "12" gives path +
			// "?cvid=12&module=Activities".
			if( id != null && target != null && !target.equals("Activities") ) {
				if(viewTransfer != null && viewTransfer.equals("TasksList")) 
            		return(new ActionForward(mapping.findForward(target).getPath(),true));   
				else	
            		return(new ActionForward(mapping.findForward(target).getPath()+"?id="+id+ "&module="+actModule+"#"+returnAnchor,true));   
            }else
			{
         		return(new ActionForward(mapping.findForward(target).getPath()+"?cvid="+selectedcvid +"&module=Activities",true)); 
			}	   
        }                 
		else{
			// A returnAnchor switches to the AllModules forward so the user lands on the entity
			// section; without one, the activity itself is reopened by activityId.
			if(returnAnchor != null){
				target = "AllModules";
				return(new ActionForward(mapping.findForward(target).getPath()+"?id="+id+ "&module="+actModule+"#"+returnAnchor,true)); 
			}
			return(new ActionForward(mapping.findForward(target).getPath()+"?activityId="+actId,true)); 
		}
		
	}
  
	/**
	 * Saves a single global error message under the given key for the error page.
	 */
	private void recordErrors(HttpServletRequest request,String key){
  		ActionErrors errors = new ActionErrors();
	    errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
	    this.saveErrors( request,errors );

	}

	private void updateActivity(int activTyp,HttpServletRequest request,ActionForm form){
		
		 if ( activTyp==1 || activTyp==2 ) {
       	     String preEntityId = request.getParameter("property(preEntityId)");
       	     // Empty values and the literal "null" are ignored, so the id attribute is set only
       	     // for a real entity id.
       	     if( (preEntityId != null) && !(preEntityId.length()==0) && !(preEntityId.equals("null")) ) {
 				 request.setAttribute("ModifyActivityAction.id", new Long(preEntityId));
            }
        	 Long actId = null;
        	 // Taken from the form property when present, else from a request attribute; a
        	 // non-numeric value throws up to execute and ends in failure.
        	 if(request.getParameter("property(activityId)")!= null )
        	 	actId = new Long(request.getParameter("property(activityId)"));
			else
				actId = (Long)request.getAttribute("activityId");
				
			// The form must be a CreateActivityForm; any other form throws ClassCastException,
			// which execute turns into failure.
			CreateActivityForm createActForm = (CreateActivityForm)form;	
			String actModule = (String) createActForm.getProperty("actModule");
			// Published before the database work so execute can build the redirect from them.
			request.setAttribute("ModifyActivityAction.actId", actId);
			request.setAttribute("ModifyActivityAction.actModule", actModule);
		    // Loads the full activity object once and passes it, the form and the request to the
		    // task or event service to apply the changes.
		    DataObject actObj = ActivityDBService.getActivityObject(actId);
		    if ( activTyp==1)
		        TaskDBService.updateTask(createActForm,actObj,actId, request);
		    else
		        EventDBService.updateEvent(createActForm,actObj,actId, request);
            
		}	
	}
	
}
