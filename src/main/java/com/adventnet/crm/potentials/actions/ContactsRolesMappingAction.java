/*
 * Prepares the contact-role mapping screen for one potential. It parses the potential id from the
 * request and runs one joined query. The query links the potential to the contacts of its account
 * and to their potential relations, roles and sales-entity records. Each contact is copied into
 * numbered properties of ContactsRolesMappingForm. A contact that already has a relation row for
 * this potential also gets its role id and a checked checkbox, and the final count tells the view
 * how many numbered slots there are.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ContactsRolesMappingAction extends Action
{
  static Logger logger = Logger.getLogger(ContactsRolesMappingAction.class.getName());

  public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
    // A missing or non-numeric id makes the new Long calls below throw, and the catch turns that
    // into the failure forward.
    String entityId = request.getParameter("id");
    ContactsRolesMappingForm contRoleMapForm = (ContactsRolesMappingForm) form;

    try
    {
      SelectQuery query = new SelectQueryImpl(new Table("CrmPotential"));
      query.addSelectColumn(new Column(null,"*"));

      // The chain starts at the potential and reaches contacts through the shared ACCOUNTID; the
      // later joins attach relation, role and sales-entity rows to each contact.
      Join join = new Join(new Table("CrmPotential"),new Table("CrmContactDetails") , new String[]{"ACCOUNTID"}, new String[]{"ACCOUNTID"},2);
      query.addJoin(join);
      join = new Join(new Table("CrmContactDetails"),new Table("CrmContPotentialRel") , new String[]{"CONTACTID"}, new String[]{"CONTACTID"},1);
      query.addJoin(join);
      join = new Join(new Table("CrmContPotentialRel"),new Table("CrmContactRole") , new String[]{"CNTROLEID"}, new String[]{"CNTROLEID"},1);
      query.addJoin(join);
      join = new Join(new Table("CrmContactDetails"),new Table("CrmSalesEntity") , new String[]{"CONTACTID"}, new String[]{"SEID"},1);
      query.addJoin(join);

      // Both conditions must hold: the potential must match the requested id and the sales-entity
      // PRESENCE flag must be true.
      Criteria crt = new Criteria(new Column("CrmPotential","POTENTIALID"),(new Long(entityId)),0);
      crt = crt.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),new Boolean(true),0));
      query.setCriteria(crt);

      DataObject dobj = (PersistenceCacheUtil.getNonCachePersistenceHandle()).get(query);

      int count = 0;
      contRoleMapForm.setPotentialId(new Long(entityId));
      // Slots are numbered from 1 in iteration order, so two contacts give CID1, CNTNAME1, CID2,
      // CNTNAME2 and a count of 2; the null check leaves count at 0 when no rows come back.
      Iterator iter = dobj.getRows("CrmContactDetails");
      while(iter != null && iter.hasNext())
      {
       count++;
       Row contactRow = (Row)iter.next();
       Long contactId = (Long)contactRow.get("CONTACTID");
       String fullName = (String)contactRow.get("FULLNAME");
       contRoleMapForm.setProperty("CID"+count,contactId);
       contRoleMapForm.setProperty("CNTNAME"+count,fullName);

      // The relation row is looked up in the DataObject already fetched, not by a new query, and
      // it must match both this contact and this potential.
      Criteria relCrt = new Criteria(new Column("CrmContPotentialRel","CONTACTID"),contactId,0);
      relCrt = relCrt.and(new Criteria(new Column("CrmContPotentialRel","POTENTIALID"),new Long(entityId),0));
      Row cntPotRow = dobj.getRow("CrmContPotentialRel",relCrt);
       // Without a relation row, the role and checkbox slots for this number stay unset.
       if(cntPotRow != null)
       {  
           Long cntRoleId = (Long)cntPotRow.get("CNTROLEID");
           contRoleMapForm.setProperty("CNTROLEID"+count,cntRoleId);
           contRoleMapForm.setProperty("CHECKBOX"+count,"on");
       }
      } 

      contRoleMapForm.setCount(count);
      // The count is also placed on the request, autoboxed to an Integer.
      request.setAttribute("count",count);
      return mapping.findForward("success");
    }
    catch(Exception e)
    {
        e.printStackTrace(); 
        return mapping.findForward("failure");
    }
  }
}
