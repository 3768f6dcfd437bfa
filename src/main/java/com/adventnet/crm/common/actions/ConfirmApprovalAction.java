/*
 * Approves web leads chosen in the request's semicolon-separated "idlist" parameter. The ids are
 * parsed into Longs. If the user holds the approve role, every matching CrmLeadDetails row is
 * loaded, flagged ISAPPROVED and written back in one update, and then each id is recorded as a
 * recently accessed lead for the user. A missing role ends in the "SecurityError" forward and any
 * other exception in "failure"; the result is forwarded or redirected as the mapping specifies.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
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

/*
 * Marks the selected web leads as approved
 */ 

public class ConfirmApprovalAction extends Action  
{
    private static Logger logger = Logger.getLogger(ConfirmApprovalAction.class.getName());
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response
                                 )
        throws IOException,ServletException
    {
        String target = "";
        String                      selList      = request.getParameter("idlist");
        List					   	leadIds		 = new ArrayList();
		Principal            	    pr			 = request.getUserPrincipal();
        // Runs outside the try block, so a request with no user principal throws out of execute
        // rather than reaching the "failure" forward.
        String               	    loginName    = pr.getName(); 
        Long				     	userID       = PersistenceCacheUtil.getUserId(loginName);  
        
        // Fetched before the try so that the security-error path can read the singular module
        // names at index 1.
        LinkedHashMap[]             modulemap    =  CommonDBService.getModuleHashMap();
		
		//Convert the id's as  list.
        if(selList != null && !selList.equals(""))
        {
            // Tokens are parsed here, before any role check; a token that is not a number makes
            // Long.valueOf throw a NumberFormatException that none of the handlers below catches.
            List recpts = parseString(selList, ";");
            for(int i=0; i<recpts.size(); i++)
            {
                Long leadId = Long.valueOf((String)recpts.get(i));
                leadIds.add(leadId);
            }
		}
								
		Long[] leadArray = new Long[leadIds.size()];
		// The filled array becomes the value of the LEADID criteria, so only the listed leads are
		// fetched, matched using the comparator code 8 of the query API.
		leadArray = (Long[])leadIds.toArray(leadArray);
        
        try
        {
            // Without this role the AuthorizationException thrown in the else branch is caught by
            // the first handler below.
            if(request.isUserInRole("Crm_Implied_Approve_Web_Leads"))  {
            	        DataObject leadDo = null;
						SelectQuery sq =  new SelectQueryImpl(new Table("CrmLeadDetails"));
						sq.addSelectColumn(new Column(null, "*"));
						Criteria crt =new Criteria(new Column("CrmLeadDetails","LEADID"),leadArray,8);
						sq.setCriteria(crt);
						leadDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
	
					    Iterator leadRows=leadDo.getRows("CrmLeadDetails");
	
						while(leadRows != null && leadRows.hasNext()){
							Row leadRow =(Row) leadRows.next();
						    // updateRow only records the change in the DataObject; nothing reaches
						    // the database until the update call after the loop, which writes all
						    // rows at once. Ids with no matching row never appear in leadDo and
						    // are skipped.
						    leadRow.set("ISAPPROVED", new Boolean(true));
							leadDo.updateRow(leadRow);
						}
						
						PersistenceCacheUtil.getNonCachePersistenceHandle().update(leadDo);
						
			            //Insert into the last recently accessed entity
						if(selList != null && !selList.equals(""))
						{
						    // The id list is parsed again here, so each token, duplicates
						    // included, gives one recent-entity insert under "Leads", in the order
						    // given.
						    List recpts = parseString(selList, ";");
						    for(int i=0; i<recpts.size(); i++)
						    {
						        Long leadId = Long.valueOf((String)recpts.get(i));
						        CommonDBService.insertRecentEntity(userID, leadId, "Leads");
						    }
						}

	                    request.removeAttribute("range_value");
            	        target = "success";
          }  else  {
            throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
          }   
        }
          catch(com.adventnet.authorization.AuthorizationException e)
		  {
	           // Returns right away, so the module map attributes and the default title set
	           // further down are not applied on this path.
	           recordErrors(request, "crm.security.error");
	           target = "SecurityError";
		       request.setAttribute("title_key",  "crm.title.web.lead.approval.security.error");
	           request.setAttribute("title_param_key",modulemap[1].get("Leads") );                
		       return mapping.findForward(target);
		  }
		
        catch(Exception e) {
            e.printStackTrace();
            target = "failure";
			 request.setAttribute("title_key",  "crm.title.web.lead.approval.error");
        }
		
        //Map to their Modules
        
        request.setAttribute("modulemap",modulemap[0]);
        
        // Map to their Singular Module Names
        request.setAttribute("singular_modmap", modulemap[1]);
          
        request.setAttribute("title_key",  "crm.title.web.lead.approval");
        request.setAttribute("title_param_key",modulemap[1].get("Leads") );
                
        ActionForward fwd = mapping.findForward(target);
        // A redirect forward is rebuilt from its path so the browser issues a new request;
        // attributes set on this request are not carried over in that case.
        boolean redirect = fwd.getRedirect();
        if(redirect)
        {
            return new ActionForward(fwd.getPath(),true);
        }
       
        return mapping.findForward(target);
    }
 		
	private void recordErrors(HttpServletRequest request, String key)
	{
	    // Stores one global error message key on the request through the Struts saveErrors call,
	    // for the error page to show.
	    ActionErrors errors = new ActionErrors();
	    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
	    saveErrors(request, errors);
	}
 
    
    /**
     * StringTokenizer drops empty tokens, so "5;;7;" with separator ";" yields ["5", "7"] and an
     * empty string yields an empty list.
     */
    private List parseString(String str, String sep)
    {
        StringTokenizer tokenizer = new StringTokenizer(str, sep);
        List tokens = new ArrayList();
        while(tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            tokens.add(token);
        }
        return tokens;
    } 
}
