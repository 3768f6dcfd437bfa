/*
 * Saves a new event from a CreateActivityForm and redirects according to where the request came
 * from. It first checks the Crm_Implied_Create_Events role, then converts the form date from the
 * user's own pattern to yyyy-MM-dd. Next it chooses an EventDBService.insertEvent overload: an
 * unlinked insert for Home, or an insert linked to an entity id for Leads/Contacts (from
 * leContModId) or the other listed modules (from modid). The target comes from createType,
 * actModule and type. The returned forward then carries calendar or record parameters on its path.
 * An authorization failure goes to SecurityError, and any other exception is logged and sent to
 * failure.
 */
package com.adventnet.crm.activities.events.actions;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.activities.events.util.EventDBService;
import com.adventnet.crm.common.actions.CreateActivityForm;
import com.adventnet.crm.common.util.DateTimeUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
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

/**
 * This is CreateEvent Action Class which adds a new event.
 */

public class CreateEventAction  extends Action
{
    static Logger logger = Logger.getLogger(CreateEventAction.class.getName());
    /**
     * The path is relative to the web application root. It is resolved to a file system path on
     * each request.
     */
    public static final String LOGO_FILE = "images/loginlogo.gif";
    /**
     * Adds a new event. 
     * @param Actionmapping, ActionForm, HttpServletRequest, HttpServletResponse
     * @return ActionForward this forward to given paths based on result 
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response) 
            throws IOException, ServletException {

        String target = "";
        String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
        // A system property is JVM-wide, so every request overwrites the same value for all
        // threads.
        System.setProperty("logo.file",logofile);
        Long id = null;
        Long entId = null;
        Long eventId = null;
        String actModule = null;
        String type = null;
        String obtaineddate = null;
        
        try
         {
             // The role check runs before any input is read. The AuthorizationException is caught
             // below and turned into the SecurityError forward.
             if(!(request.isUserInRole("Crm_Implied_Create_Events")))
             {
                 throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
             }
            type = request.getParameter("type");
            obtaineddate = request.getParameter("obtaineddate");
            Long userID = AuthUtil.getUserCredential().getUserId(); 
            // The form date is in the user's own date pattern. Reformatting it to yyyy-MM-dd makes
            // it comparable with obtaineddate, which the calendar uses. A date that does not parse
            // falls into the generic catch and ends at failure.
            String datePatternStr = DateTimeUtils.getUserDatePattern(userID);
            CreateActivityForm createevent = (CreateActivityForm)form;
            actModule = (String)createevent.getProperty("actModule");
            String actualDate = (String)createevent.getProperty("date");
            actualDate = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat(datePatternStr).parse(actualDate));
            //if date is changed, use the new date as the obtaineddate
            if(obtaineddate!=null)
            {
                if(!obtaineddate.equals(actualDate))
                {
                    obtaineddate = (String)createevent.getProperty("date");
                    obtaineddate = actualDate;
                }
            }
            String module = (String)createevent.getProperty("module");
            // An empty module, the literal "null" or "Home" all mean no related record, so the
            // event is inserted unlinked.
            if((module == null)|| (module.length() == 0) || (module.equals("null") || (module.equals("Home"))))
            {
                request.setAttribute("module","Home");
                eventId = EventDBService.insertEvent(createevent,request);
            }
            else
            {
                request.setAttribute("module",module);
                String actIdStr = request.getParameter("property(actId)");
                // When present, the activity id is used at the end to redirect back to that
                // record's page. A non-numeric value makes new Long throw, which ends at failure.
                if((actIdStr != null) && (actIdStr.length() != 0) && !(actIdStr.equals("null")))
                {
                    id = new Long(actIdStr);        
                }
                String leContIdStr = request.getParameter("property(leContModId)");
                String modIdStr = request.getParameter("property(modid)");
                if((module.equals("Leads")) || (module.equals("Contacts")))
                {
                    // A missing, empty or "0" lead/contact id means none was chosen. The insert
                    // then falls back to unlinked and the module attribute is reset to Home.
                    if ((leContIdStr == null) || (leContIdStr.length() == 0) || (leContIdStr.equals("0"))) 
                    {
                        request.setAttribute("module","Home");
                        eventId = EventDBService.insertEvent(createevent,request);
                    } 
                    else 
                    {
                        entId = new Long(leContIdStr);
                        eventId = EventDBService.insertEvent(createevent,entId,request);
                    }
                }
                else if((module.equals("Accounts"))||(module.equals("Potentials")) || (module.equals("Campaigns"))||
                        (module.equals("Cases"))||(module.equals("Products"))||(module.equals("Vendors")) ||
                        (module.equals("Quotes"))||(module.equals("SalesOrders"))||(module.equals("PurchaseOrders"))||
                        (module.equals("Invoices")))
                {
                    if ((modIdStr == null) || (modIdStr.length() == 0) || (modIdStr.equals("0"))) 
                    {
                        request.setAttribute("module","Home");
                        eventId = EventDBService.insertEvent(createevent,request);
                    } 
                    else 
                    {
                        entId = new Long(modIdStr);
                        eventId = EventDBService.insertEvent(createevent,entId,request);
                    }
                }
            }
            request.setAttribute("activityId",eventId);
            String createType = request.getParameter("createType");
            // The target is chosen in order of precedence: save-and-new gives success; otherwise
            // an empty or Home actModule gives Home; otherwise ModulesEvent. A non-null type then
            // overrides all of these with ShowCalendar.
            if((createType != null) && (createType.equals("saveNewEvent") || createType.equals("saveNewTask")))
                target = "success";
            else if((actModule == null) || (actModule.length() == 0) || (actModule.equals("null")) || (actModule.equals("Home")))
                target = "Home";
            else
                target = "ModulesEvent";
            if (type != null)
                target = "ShowCalendar";                
        }
        catch(AuthorizationException e)
		{
        	recordErrors(request, "crm.security.error");
        	target = "SecurityError";
			return mapping.findForward(target);
		}
        catch(Exception e)
        {
            logger.log(Level.WARNING,e.toString(),e);
            target = "failure";
            return mapping.findForward(target);
        }
        ActionForward frwrd = mapping.findForward(target);
        // For a redirecting forward that came from the calendar, type and date are appended so the
        // same view reopens. For example, type=weekview gives
        // path?type=weekview&obtaineddate=<date>.
        boolean redirect = frwrd.getRedirect();
        if(redirect)
        {
            if((type!=null) && (obtaineddate!=null))
                return new ActionForward(mapping.findForward(target).getPath()+"?type="+type+"&obtaineddate="+obtaineddate,true);
            else
                return frwrd;
        }
        // Here too the result is a new redirect. When an activity id is known, the forward path
        // must already contain a query string, because the parameters are appended starting with
        // '&'. The anchor scrolls to the activities section.
        if(id!=null)
        {
            String returnAnchor = request.getParameter("returnAnchor");
            return new ActionForward(mapping.findForward(target).getPath()+"&id="+id+"&module="+actModule+"&returnAnchor=activitypersonality#activitypersonality",true);
        }
        else
            return new ActionForward(mapping.findForward(target).getPath(),true);
    }
    /**
     * Stores one global Struts error under the given message key, for the error page to show.
     */
    private void recordErrors(HttpServletRequest request, String key) {
        ActionErrors errors = new ActionErrors();
        ActionError msg = new ActionError(key);
        errors.add(ActionErrors.GLOBAL_ERROR, msg);
        saveErrors(request, errors);
    }
}
