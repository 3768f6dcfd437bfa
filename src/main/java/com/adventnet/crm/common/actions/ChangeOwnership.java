/*
 * Reassigns one or more records of a module to another salesperson, after checking that the caller
 * holds the change-owner role. For every handled module it updates the owner of the selected
 * records, then their tasks and events, passing along the old owner's id. Accounts also carry over
 * their contacts and potentials and those records' tasks and events. When notify is "true" it
 * mails the new owner from the acting user's address, using display names from the two maps that
 * CommonDBService.getModuleHashMap returns. A redirect forward is rebuilt with the module and
 * custom-view parameters.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.ChangeOwnerDBService;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.common.util.SendMail;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;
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
 * The action class responsible to change the owner of the entity.
 */
public class ChangeOwnership extends Action
{
    /**
     *  The logger
     */
    static Logger logger = Logger.getLogger(ChangeOwnership.class.getName());

    /**
	 * Logo file.
	 */
	public static final String LOGO_FILE = "images/loginlogo.gif";

    /**
     * Changes the owner of the selected entities and of their related records,
     * optionally notifying the new owner by mail.
     */
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException
    {
        String target = "";
        // The real path of the logo is stored as the JVM-wide system property "logo.file", so it
        // is shared by every request and thread, and each request sets it again before doing
        // anything else.
        String logofile = request.getSession().getServletContext().getRealPath(LOGO_FILE);
        System.setProperty("logo.file", logofile);

        String id = null;
        String module = request.getParameter("module");
        // A missing, empty or literal "null" range_value becomes an empty string; any other value
        // becomes a query fragment, e.g. "20" becomes "&range_value=20".
        String setRangeString = request.getParameter("range_value");
        if (setRangeString!= null && !setRangeString.equals("null") && setRangeString.length()!=0)
        {
            setRangeString  = "&range_value="+setRangeString;
        }
        else
        {
            setRangeString ="";
        }
        // These attributes let a forwarded page read the module and custom view, but they do not
        // survive a redirect, which is why the same values are appended to the redirect URL at the
        // end.
        request.setAttribute("module", module);
        request.setAttribute("cvid"  , request.getParameter("cvid"));
        request.setAttribute("display_cust_view_name"  , request.getParameter("display_cust_view_name"));
        LinkedHashMap[] modulemap= null;
        //For which module is the particular entity chosen is known

        if (request.getParameter("id") != null)
        {
            // id and target are read only when an id is sent; otherwise target stays "", so the
            // "viewentity" check below never turns it into "success".
            id = request.getParameter("id");
            target = request.getParameter("target");
        }
        String notify = request.getParameter("notify");
        try
        {
            // The maps are loaded before the role check so that the AuthorizationException handler
            // can use modulemap[1] for its title parameter; index 1 keyed by module gives the name
            // used in mail text.
            modulemap  = CommonDBService.getModuleHashMap();
            String mod = (String)modulemap[1].get(module);
            String reqdRole = "Crm_Implied_Change_Owner";
            // Without the implied change-owner role nothing is updated and control jumps to the
            // SecurityError forward.
            if(!request.isUserInRole(reqdRole))
            {
                throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
            }
            // The login name is used only to look up the acting user's id, which supplies the
            // sender's mail address and name.
            Principal pr = request.getUserPrincipal();
            String loginName = pr.getName();


            // A missing module parameter makes this equals call throw NullPointerException, which
            // the generic handler turns into the "failure" forward.
            if(module.equals("Accounts"))
            {
                // A missing or non-numeric SalesManId throws NumberFormatException here before any
                // update, ending in "failure".
                Long salesManId = new Long (request.getParameter("SalesManId"));

                //Changing the owner of the entity selected.
                Long [] ids = CommonDBService.convertStringToLongArray(id);
                // updateEntityOwner runs before every other step because it returns the previous
                // owner's id, which each following lookup receives together with the ids.
                DataObject accObj = ChangeOwnerDBService.getEntityObject(ids);
                Long old_smid     = ChangeOwnerDBService.updateEntityOwner(accObj,salesManId,request);

                //Changing the owner of the task and events related to the entity.
                   DataObject taskDO     = ChangeOwnerDBService.getTaskEventObject(ids,old_smid);
                   // The selected accounts' own tasks and events are reassigned first, using the
                   // same old owner id.
                   ChangeOwnerDBService.updateTaskEventOwner(taskDO,salesManId,request);

                //Changing the owner of the contacts related to the selected Account.

                DataObject accContObj    = ChangeOwnerDBService.getAcctContObject(ids,old_smid);
                                           // After the related contacts are reassigned, their SEID
                                           // values are gathered from the CrmSalesEntity rows so
                                           // that their tasks and events can be reassigned too.
                                           ChangeOwnerDBService.updateAcctContOwner(accContObj,salesManId,request);
                Iterator it1 = accContObj.getRows("CrmSalesEntity");
                Vector idsVec1 = new Vector();
                while (it1.hasNext())
                 {
                    Row row1 = (Row) it1.next();
		    // The cast requires the SEID column to hold a Long; any other type throws
		    // ClassCastException and the request ends in "failure".
		    idsVec1.add((Long)row1.get("SEID"));
		 }
                // The array is sized to the vector, so copyInto fills it exactly; with no related
                // contacts an empty array is passed on.
                Long[] ids1 = new Long[idsVec1.size()];
                idsVec1.copyInto(ids1);
                DataObject conttaskDO = ChangeOwnerDBService.getTaskEventObject(ids1,old_smid);
                ChangeOwnerDBService.updateTaskEventOwner(conttaskDO,salesManId,request);

                //Changing the owner of the potentials related to the entity selected.

                   DataObject accOppObj = ChangeOwnerDBService.getAcctOppObject(ids,old_smid);
                                          // Potentials are updated through the same
                                          // updateAcctContOwner call used for contacts, and their
                                          // SEIDs are collected the same way.
                                          ChangeOwnerDBService.updateAcctContOwner(accOppObj,salesManId,request);
                    Iterator it = accOppObj.getRows("CrmSalesEntity");
                    Vector idsVec = new Vector();
                    while (it.hasNext())
                     {
                        Row row = (Row) it.next();
		        idsVec.add((Long)row.get("SEID"));
		     }
                    Long[] idlist = new Long[idsVec.size()];
                    idsVec.copyInto(idlist);
                    DataObject opptaskDO = ChangeOwnerDBService.getTaskEventObject(idlist,old_smid);
                    ChangeOwnerDBService.updateTaskEventOwner(opptaskDO,salesManId,request);

                // The comparison is case-sensitive, so only the exact string "true" sends mail;
                // the ownership changes above happen either way.
                if (notify!= null && notify.equals("true"))
                {
                    // The entity name comes straight from the request and is used only in the
                    // subject and body text.
                    String name = request.getParameter("name");
                    //Salesman to whom the Entity is assigned.
                    String salesManEmail = CommonDBService.getSalesManEmail(salesManId);
                    //salesman who has assigned the Entity to the former.
                    Long currentSmid     = PersistenceCacheUtil.getUserId(loginName);
                    // The sender address is the acting user's mail address, looked up by the id
                    // resolved from the login name.
                    String fromAdd       = CommonDBService.getSalesManEmail(currentSmid);
                    //To get the owner name of the Entity.
                    String owner         = CommonDBService.getSalesManName(salesManId);
                    //salesman who has assigned the Entity to the former
                    String fromName      =  CommonDBService.getSalesManName(currentSmid);
                    // With mod "Account" and name "North Branch" this gives "You have been
                    // assigned the Ownership for the Account North Branch.".
                    String mesg = "You have been assigned the Ownership for the "+mod+" "+name+".";

                    // Each display name is read from modulemap and lower-cased; if a key were
                    // missing, toLowerCase would throw NullPointerException after the owner
                    // updates have already run, and the request would end in "failure".
                    String others = " You will also own the following 1) open "+ ((String)modulemap[0].get("Activities")).toLowerCase()+" (tasks "+
                                     "and events) for this " +((String)modulemap[1].get("Accounts")).toLowerCase()+" that were under the "+
                                     "Previous Owner " ;
                          // The second clause covers the related contacts and their open
                          // activities, matching the contact updates made above.
                          others += " 2) The "+(String)modulemap[0].get("Contacts")+" related to this "+((String)modulemap[1].get("Accounts")).toLowerCase()+" "+
                                    "and the open "+
                                    ""+((String)modulemap[0].get("Activities")).toLowerCase()+" (tasks and events) for these "+
                                     ((String)modulemap[0].get("Contacts")).toLowerCase()+" that were under the Previous Owner";
                          // The third clause covers the related potentials and their activities,
                          // matching the potential updates made above.
                          others +=" and 3)The Open " +(String)modulemap[0].get("Potentials")+" related to this "+((String)modulemap[1].get("Accounts")).toLowerCase()+" "+
                                   "and the open "+ ((String)modulemap[0].get("Activities")).toLowerCase()+" (tasks and events) for these "+
                                   ((String)modulemap[0].get("Potentials")).toLowerCase()+" that were under the Previous Owner.";


                    // The HTML body is built from a fixed title, the new owner's name, the
                    // combined text and the sender's name, then sent from the acting user to the
                    // new owner.
                    String htmlMesg =CommonDBService.getHtmlMesg("Ownership Assignment",owner,mesg+others, fromName);
                    SendMail.sendMail(fromAdd,salesManEmail,"The "+mod+" "+name+" is Assigned to You",htmlMesg);
                }
            }

            else if (module.equals("Leads"))
            {
                // Leads change only the selected records and their own tasks and events; no
                // related records are carried over.
                Long salesManId = new Long (request.getParameter("SalesManId"));
                Long [] ids = CommonDBService.convertStringToLongArray(id);
                DataObject leadObj = ChangeOwnerDBService.getEntityObject(ids);
                Long old_smid      = ChangeOwnerDBService.updateEntityOwner(leadObj,salesManId,request);
                DataObject taskDO = ChangeOwnerDBService.getTaskEventObject(ids,old_smid);
                ChangeOwnerDBService.updateTaskEventOwner(taskDO,salesManId,request);

                if (notify!= null && notify.equals("true"))
                {
                    // Leads and contacts are named in the mail by first and last name rather than
                    // by a single name parameter.
                    String firstname = request.getParameter("firstname");
                    String lastname = request.getParameter("lastname");
                    //Salesman to whom the Entity is assigned.
                    String salesManEmail = CommonDBService.getSalesManEmail(salesManId);
                    //salesman who has assigned the Entity to the former.
                    Long currentSmid     = PersistenceCacheUtil.getUserId(loginName);
                    String fromAdd       = CommonDBService.getSalesManEmail(currentSmid);
                    //To get the owner name of the Entity.
                    String owner         = CommonDBService.getSalesManName(salesManId);
                    //salesman who has assigned the Entity to the former
                    String fromName      =  CommonDBService.getSalesManName(currentSmid);
                    // The message names the module through modulemap[1].get("Leads") rather than
                    // through mod.
                    String mesg = "You have been assigned the Ownership for the "+mod+" "+firstname+" "+lastname+"."+
                                  " The open "+ ((String)modulemap[0].get("Activities")).toLowerCase() +
                                  " (tasks and events) for this "+ ((String)modulemap[1].get("Leads")).toLowerCase() +
                                  " that were under the Previous Owner will now be owned by you.";

                    String htmlMesg =CommonDBService.getHtmlMesg("Ownership Assignment",owner,mesg, fromName);
                    SendMail.sendMail(fromAdd,salesManEmail,"The "+mod+" "+firstname+" "+lastname+" is Assigned to You",htmlMesg);
                }
            }

            else if(module.equals("Contacts"))
            {

                // Contacts chosen directly follow the lead path: the records and their own tasks
                // and events change, without the account-level cascade.
                Long salesManId = new Long (request.getParameter("SalesManId"));
                Long [] ids = CommonDBService.convertStringToLongArray(id);
                DataObject contObj = ChangeOwnerDBService.getEntityObject(ids);
                Long old_smid      = ChangeOwnerDBService.updateEntityOwner(contObj,salesManId,request);
                DataObject taskDO = ChangeOwnerDBService.getTaskEventObject(ids,old_smid);
                ChangeOwnerDBService.updateTaskEventOwner(taskDO,salesManId,request);
                if (notify!= null && notify.equals("true"))
                {
                    String firstname = request.getParameter("firstname");
                    String lastname = request.getParameter("lastname");
                    //Salesman to whom the Entity is assigned.
                    String salesManEmail = CommonDBService.getSalesManEmail(salesManId);
                    //salesman who has assigned the Entity to the former.
                    Long currentSmid     = PersistenceCacheUtil.getUserId(loginName);
                    String fromAdd       = CommonDBService.getSalesManEmail(currentSmid);
                    //To get the owner name of the Entity.
                    String owner         = CommonDBService.getSalesManName(salesManId);
                    //salesman who has assigned the Entity to the former
                    String fromName      =  CommonDBService.getSalesManName(currentSmid);
                    // The module is named through modulemap[1].get("Contacts").
                    String mesg = "You have been assigned the Ownership for the "+mod+" "+firstname+" "+lastname+"." +
                                   " The open "+ ((String)modulemap[0].get("Activities")).toLowerCase() +
                                   " (tasks and events) for this "+ ((String)modulemap[1].get("Contacts")).toLowerCase() +
                                   " that were under the Previous Owner will now be owned by you.";

                    String htmlMesg =CommonDBService.getHtmlMesg("Ownership Assignment",owner,mesg,  fromName);
                    SendMail.sendMail(fromAdd,salesManEmail,"The "+mod+" "+firstname+" "+lastname+" is Assigned to You",htmlMesg);
                }
            }

            else if (module.equals("Potentials")||module.equals("Campaigns")||module.equals("Products")||module.equals("PriceBooks")||module.equals("Vendors")||module.equals("Cases")||module.equals("Solutions")||module.equals("Activities")||module.equals("Quotes")||module.equals("PurchaseOrders")||module.equals("SalesOrders")||module.equals("Invoices"))
            {
                // Each listed module takes this generic path; a module value that matches no
                // branch updates nothing and keeps the target read from the request.
                Long salesManId = new Long (request.getParameter("SalesManId"));
                Long [] ids = CommonDBService.convertStringToLongArray(id);
                DataObject oppObj = ChangeOwnerDBService.getEntityObject(ids);
                Long old_smid     = ChangeOwnerDBService.updateEntityOwner(oppObj,salesManId,request);

                //changing owner for task and events
                DataObject taskDO = ChangeOwnerDBService.getTaskEventObject(ids,old_smid);
                ChangeOwnerDBService.updateTaskEventOwner(taskDO,salesManId,request);

                if (notify!= null && notify.equals("true"))
                {
                    String name = request.getParameter("name");
                    //Salesman to whom the Entity is assigned.
                    String salesManEmail = CommonDBService.getSalesManEmail(salesManId);
                    //salesman who has assigned the Entity to the former.
                    Long currentSmid     = PersistenceCacheUtil.getUserId(loginName);
                    String fromAdd       = CommonDBService.getSalesManEmail(currentSmid);

                    //To get the owner name of the Entity.
                    String owner         = CommonDBService.getSalesManName(salesManId);
                    //salesman who has assigned the Entity to the former
                    String fromName      =  CommonDBService.getSalesManName(currentSmid);
                    // The generic message reuses mod in lower case for the record type, e.g. mod
                    // "Quote" gives "for this quote".
                    String mesg = "You have been assigned the Ownership for the "+mod+" "+name+"." +
                                  " The open "+ ((String)modulemap[0].get("Activities")).toLowerCase() +
                                  " (tasks and events) for this "+mod.toLowerCase() +
                                  " that were under the Previous Owner will now be owned by you.";
                    String htmlMesg =CommonDBService.getHtmlMesg("Ownership Assignment",owner, mesg, fromName);
                    SendMail.sendMail(fromAdd,salesManEmail,"The "+mod+" "+name+" is Assigned to You",htmlMesg);
                }
            }

            // Only "viewentity" is renamed to "success"; any other target value is used as the
            // forward name as given.
            if(target.equals("viewentity"))
            {
                target = "success";
            }
        }

        catch(AuthorizationException e)
        {
            // The security path returns at once, so the redirect URL is not rebuilt for
            // SecurityError.
            recordErrors(request, "crm.security.error");
            target = "SecurityError";
            request.setAttribute("title_key", "crm.title.change.owner.security.error");
            request.setAttribute("title_param_key", modulemap[1].get(module));
            return mapping.findForward(target);
        }


        catch(Exception e)
        {
           // Any other error gives "failure"; updates that ran before the error are not undone
           // here.
           target = "failure";
           e.printStackTrace();
        }

        // For a redirect forward, module, cvid and display_cust_view_name are appended to the
        // path, e.g. "/list.do?module=Leads&cvid=5&display_cust_view_name=All", because request
        // attributes are lost across a redirect.
        ActionForward fwd = mapping.findForward(target);
         boolean redirect = fwd.getRedirect( );
		 if ( redirect == true )
		{
		   return new ActionForward(fwd.getPath()+"?module="+module+"&cvid="+request.getParameter("cvid")+"&display_cust_view_name="+request.getParameter("display_cust_view_name"), true); //NO I18N
		}
		else
		return mapping.findForward(target);
    }
    private void recordErrors(HttpServletRequest request, String key)
    {
           // A single global error is built from the message key and stored on the request with
           // Action.saveErrors, so the error page can show it.
           ActionErrors errors = new  ActionErrors();

           errors.add(ActionErrors.GLOBAL_ERROR ,
           new ActionError(key));

           saveErrors(request, errors);
    }
}
