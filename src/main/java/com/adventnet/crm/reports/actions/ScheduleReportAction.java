/*
 * Struts action that reads the "step" request parameter and, through SchedulerUtil, lists, views,
 * edits, updates, deletes, starts or creates report schedules, putting the results in request
 * attributes for the view it forwards to. The edit, update, delete, new and create steps first
 * check the Crm_Implied_Schedule_Reports role and throw AuthorizationException, which the catch
 * turns into a SecurityError forward. Any other exception leaves the target at "failure" and
 * records an unexpected-error message. The update and create steps take the submitted form as
 * AlertDetails and add recipients parsed from the "sellist" parameter. The chosen forward is
 * returned, rebuilt as a redirect when its mapping asks for one.
 */
package com.adventnet.crm.reports.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.reports.util.ReportFolderUtil;
import com.adventnet.crm.security.util.SecurityUtil;
import com.adventnet.crm.workflow.util.AlertDetails;
import com.adventnet.crm.workflow.util.SchedulerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ScheduleReportAction extends Action {
    private static Logger log = Logger.getLogger(CustomizeReportAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws Exception {
       
        // Runs on every request before the step dispatch and outside the try block, so an
        // exception here reaches Struts instead of becoming an error forward.
        SchedulerUtil.setScheduleProperties();
          
        request.setAttribute("module", "Reports");
       
        String loginName = request.getUserPrincipal().getName();
        // The company id is resolved up front, but only the edit and new-schedule steps use it, to
        // list that company's users.
        Long orgId = PersistenceCacheUtil.getCompanyId(loginName);
      
        String step = request.getParameter("step");
        // Stays "failure" when step matches no branch, or when an exception other than
        // AuthorizationException is thrown before a branch sets its own target.
        String target = "failure";
        LinkedHashMap[] modulemap = null;
        try {
        	
        modulemap = CommonDBService.getModuleHashMap();
        if (step.equals("showAllSchedules")) {
        	
        	List schdules = SchedulerUtil.getAllReportSchedules();
        	request.setAttribute("scheduledReports",schdules);
            target = "showAllSchedules";
        }
        else if(step.equals("viewRepSchedule")){
            
        	// Long.valueOf throws NumberFormatException for a missing or non-numeric instanceId,
        	// which the generic catch turns into the "failure" forward.
        	Long id = Long.valueOf(request.getParameter("instanceId"));
        	AlertDetails alertDetails = SchedulerUtil.getScheduleDetails(id);
        	request.setAttribute("alertDetails",alertDetails);

        	target = "viewRepSchedule";
        }
        else if(step.equals("editRepSchedule")){
        	// The role check comes before any lookup, so an unauthorised request loads nothing and
        	// ends on the SecurityError forward.
        	if(!request.isUserInRole("Crm_Implied_Schedule_Reports")){
        		throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        	}
           
        	Long id = Long.valueOf(request.getParameter("instanceId"));
        	AlertDetails alertDetails = SchedulerUtil.getScheduleDetails(id);
        	request.setAttribute("alertDetails",alertDetails);

        	HashMap reportList = ReportFolderUtil.getAllReports();
        	request.setAttribute("reportList",reportList);

        	//populate roles and users if the account is not a personal account
        	if(!SecurityUtil.isPersonalAccount()){
        		List rolesList = SecurityUtil.getAllRoles();
        		request.setAttribute("rolesList",rolesList);
        		List usersList = SecurityUtil.getAllUsers(orgId);
        		request.setAttribute("usersList",usersList);
        	}
            
        	target = "editRepSchedule";
        }
        else if(step.equals("updateSchedule")){
        	if(!request.isUserInRole("Crm_Implied_Schedule_Reports")){
        		throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        	}
        	
        	Long id = Long.valueOf(request.getParameter("instanceId"));
        	// The action mapping for this step must bind an AlertDetails form bean, or this cast
        	// throws ClassCastException and the request ends on "failure".
        	AlertDetails details = (AlertDetails)form;
        	// The id comes from the instanceId parameter rather than the form, so it decides which
        	// schedule is updated.
        	details.setAlertId(id);

        	String selList = request.getParameter("sellist");
        	List recpts = parseString(selList, ";");

        	for(int i=0 ;i<recpts.size();i++){
        		String name = (String)recpts.get(i);
        		// For example, "user:42" is cut after the five characters of "user:" to give 42,
        		// added as a user recipient. "role:7" gives role 7. Tokens with neither prefix are
        		// skipped.
        		if(name.startsWith("user")){
        			Long userId = Long.valueOf(name.substring("user:".length()));
        			details.addRecptUser(userId);
        		}else if(name.startsWith("role")){
        			Long roleId = Long.valueOf(name.substring("role:".length()));
        			details.addRecptRole(roleId);
        		}
        	}

        	request.setAttribute("alertDetails",details);
        	// The schedule list is reloaded after the update so the showAllSchedules view shows
        	// the change.
        	SchedulerUtil.updateReportSchedule(details);

        	List schdules = SchedulerUtil.getAllReportSchedules();
        	request.setAttribute("scheduledReports",schdules);
        	target = "showAllSchedules";
        }
        else if(step.equals("delRepSchedule")){
        	if(!request.isUserInRole("Crm_Implied_Schedule_Reports")){
        		throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        	}
        	Long id = Long.valueOf(request.getParameter("instanceId"));
        	// After the delete, the list is read again so the removed schedule no longer shows.
        	SchedulerUtil.deleteReportSchedule(id);

        	List schdules = SchedulerUtil.getAllReportSchedules();
        	request.setAttribute("scheduledReports",schdules);

        	target = "showAllSchedules";
        }
        else if (step.equals("newReportSchedule")) {
        	if(!request.isUserInRole("Crm_Implied_Schedule_Reports")){
        		throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        	}
            
        	HashMap reportList = ReportFolderUtil.getAllReports();
        	request.setAttribute("reportList",reportList);

        	//populate roles and users if the account is not a personal account
        	if(!SecurityUtil.isPersonalAccount()){
        		List rolesList = SecurityUtil.getAllRoles();
        		request.setAttribute("rolesList",rolesList);
        		List usersList = SecurityUtil.getAllUsers(orgId);
        		request.setAttribute("usersList",usersList);
        	}

        	target = "newReportSchedule";
        }
        else if (step.equals("createSchedule")) {
        	if(!request.isUserInRole("Crm_Implied_Schedule_Reports")){
        		throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
        	}

        	AlertDetails details = (AlertDetails)form;

        	String selList = request.getParameter("sellist");
        	List recpts = parseString(selList, ";");

        	for(int i=0 ;i<recpts.size();i++){
        		String name = (String)recpts.get(i);
        		if(name.startsWith("user")){
        			Long userId = Long.valueOf(name.substring("user:".length()));
        			details.addRecptUser(userId);
        		}else if(name.startsWith("role")){
        			Long roleId = Long.valueOf(name.substring("role:".length()));
        			details.addRecptRole(roleId);
        		}
        	}
        	SchedulerUtil.createReportSchedule(details);
            
        	List schdules = SchedulerUtil.getAllReportSchedules();
        	request.setAttribute("scheduledReports",schdules);

        	// Create forwards to its own "createSchedule" mapping, though it also loads the
        	// schedule list the way update and delete do.
        	target = "createSchedule";
        }
        }catch(AuthorizationException e) {
	    	recordErrors(request, "crm.security.error");
	    	request.setAttribute("title_key", "crm.title.report.schedule.security.error");
            // The security title key and the "crm.security.error" message are set only on this
            // path.
            target = "SecurityError";
	    }catch(Exception e){
	    	// The target is assigned last in every branch, so a failure inside a branch always
	    	// leaves it at "failure".
	    	e.printStackTrace();
	    	recordErrors(request,"error.unexpected");
	    }
    	ActionForward frwrd = mapping.findForward(target);
    	boolean redirect = frwrd.getRedirect();
    	if(redirect){
    		// The new forward keeps the configured path and always sets the redirect flag, so the
    		// browser makes a new request and the request attributes set above do not carry over.
    		return (new ActionForward(mapping.findForward(target).getPath(),true));
    	}else{
    		return mapping.findForward(target);
    	} 	
    }
    
    /**
     * Splits on any character in sep and drops empty pieces, so "user:1;;role:2" gives ["user:1",
     * "role:2"], and an empty string gives an empty list.
     */
    private List parseString(String text, String sep){
        
        StringTokenizer tokenizer = new StringTokenizer(text, sep);
        List tokens = new ArrayList();
        
        while (tokenizer.hasMoreTokens()){
            String token = tokenizer.nextToken();
            tokens.add(token);
        }
        
        return tokens;
    }
    
    /**
     * Wraps the message key in a single global ActionError and saves it on the request through
     * Action.saveErrors, so the forwarded view can show it.
     */
    private void recordErrors(HttpServletRequest request, String key) {
        ActionErrors error = new ActionErrors();
        error.add("org.apache.struts.action.GLOBAL_ERROR", new ActionError(key));
        saveErrors(request, error);
    }
}
