/*
 * Holds the activity form's fields in a map keyed by property name, filled by the create action
 * through setProperty and read back through getProperty or the map itself. validate adds checks on
 * those values for tasks and events on top of the rules run by the Struts validator.
 */
package com.adventnet.crm.common.actions;

import java.util.HashMap;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.validator.ValidatorForm;

public class CreateActivityForm extends ValidatorForm 
{
    static Logger logger = Logger.getLogger(CreateActivityForm.class.getName());
    /**
     * getHashMap hands out this same map instance, so changes made through it are visible to
     * getProperty.
     */
    protected HashMap properties = new HashMap();
		
    public void setProperty(String key, Object value)
	{
	    properties.put(key, value);
	}
	
    public Object getProperty(String key)
	{
	    return properties.get(key);
	}
	
    public HashMap getHashMap()
	{
	    return properties;
	}

    // Tasks need a subject; events need a subject, date and time
    public ActionErrors validate(ActionMapping mapping,HttpServletRequest request)
    {	
        // Starts from the errors of the configured validator rules and adds to them.
        ActionErrors errors = super.validate(mapping,request);
        String actType = "";
        // activType narrows the Event checks: they run only when it is absent or equal to "Event",
        // so actType "Event" with any other activType passes without a subject, date or time.
        String activType= request.getParameter("activType");
        if(request.getParameter("actType")!=null)
	  actType= request.getParameter("actType");	
        // Property values are cast to String, so a subject stored as another type throws
        // ClassCastException instead of failing validation.
        if (actType.equals("Task") && ((((String)getProperty("subject")) == null) || (((String)getProperty("subject")).trim().length() == 0)))
            errors.add("subject", new ActionError("errors.tasks.subject"));  
        if (actType.equals("Event")) {    
            if(activType == null || activType.equals("Event"))  {
                if (((String)getProperty("subject") == null) || (((String)getProperty("subject")).trim().length() == 0))  
                    errors.add("subject", new ActionError("errors.events.subject"));                            
                if (((String)getProperty("date") == null) || (((String)getProperty("date")).trim().length() == 0))
                    errors.add("date", new ActionError("errors.events.date"));            
                if (((String)getProperty("time") == null) || (((String)getProperty("time")).trim().length() == 0))
                    errors.add("time", new ActionError("errors.events.time"));                       
            }    
        }         
        return errors;
    }
}
