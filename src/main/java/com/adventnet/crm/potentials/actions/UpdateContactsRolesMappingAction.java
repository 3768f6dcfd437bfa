/*
 * Saves which contacts are linked to one potential, and with what role, from a posted form of
 * numbered rows. Every CrmContPotentialRel row for the potential is loaded once into a DataObject.
 * Rows 1..count are then walked: a checked row adds a link or changes its role inside that
 * DataObject, while an unchecked row is deleted straight away through PotentialDBService. The
 * DataObject is written back only after the loop, and the browser is then redirected to the
 * success path with the potential id appended.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateContactsRolesMappingAction extends Action {
   
    static Logger logger = Logger.getLogger(UpdateContactsRolesMappingAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        
    ContactsRolesMappingForm contRoleMapForm = (ContactsRolesMappingForm)form;
    try {
        int count = contRoleMapForm.getCount();
        Long potentialId = contRoleMapForm.getPotentialId();
        // Selects all columns of the links for this potential. The loop below searches these
        // loaded rows instead of querying once per contact.
        SelectQuery query = new SelectQueryImpl(new Table("CrmContPotentialRel") );
        query.addSelectColumn(new Column(null,"*"));
        Criteria potential_crt = new Criteria(new Column("CrmContPotentialRel","POTENTIALID"),potentialId,0);
        query.setCriteria(potential_crt);
        DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(query);
        
        // Form rows are numbered from 1 to count inclusive and read as CID<i>, CNTROLEID<i> and
        // CHECKBOX<i>. A count of 0 changes nothing but still saves and redirects.
        for(int i = 1; i <= count; i++) {
            // A missing or non-numeric id throws here, so the final update is skipped and the
            // failure forward is returned.
            Long contactId = new Long((String)contRoleMapForm.getProperty("CID"+i));
            Long cntRoleId = new Long((String)contRoleMapForm.getProperty("CNTROLEID"+i));
            // An unchecked checkbox is not posted at all, so only a non-null value counts as
            // checked.
            boolean checkStatus = contRoleMapForm.getProperty("CHECKBOX"+i) != null;
            if(checkStatus) {
                
                Criteria contact_crt = new Criteria(new Column("CrmContPotentialRel","CONTACTID"),contactId,0);
                // Matches on contact alone, so an existing link is found whatever role it
                // currently has.
                Row cntPotRow = dobj.getRow("CrmContPotentialRel",contact_crt);
                if(cntPotRow == null) {
                    cntPotRow = new Row("CrmContPotentialRel");
                    cntPotRow.set("POTENTIALID",potentialId);
                    cntPotRow.set("CONTACTID",contactId);
                    cntPotRow.set("CNTROLEID",cntRoleId);
                    dobj.addRow(cntPotRow);
                }
                else {
                    // Rewrites the role only when the stored role differs. For example, contact 5
                    // stored with role 2 and posted with role 2 matches and is left alone; posted
                    // with role 3 it does not match, and its role becomes 3.
                    Criteria role_crt = new Criteria(new Column("CrmContPotentialRel","CNTROLEID"),cntRoleId,0);
                    Criteria cont_role_cr = contact_crt.and(role_crt);
                    Row cntRoleRow = dobj.getRow("CrmContPotentialRel",cont_role_cr);
                    if(cntRoleRow == null) {
                        cntPotRow.set("CNTROLEID",cntRoleId);
                        dobj.updateRow(cntPotRow);
                    }
                }
            }
            else {
                // Deletes through the service by potential, contact and role, outside the loaded
                // DataObject.
                PotentialDBService.deleteContPotRel(potentialId,contactId,cntRoleId);
            }
        }
        PersistenceCacheUtil.getNonCachePersistenceHandle().update(dobj);
        String append = mapping.findForward("success").getPath();
        // A success path P becomes "P?module=Potentials&id=42" for potential 42. The true flag
        // makes Struts send a redirect instead of forwarding.
        append = append + "?module=Potentials&id="+potentialId.longValue();
        return new ActionForward(append,true);
    }
    catch(Exception e) {
        // Failures are printed to standard error rather than to the logger.
        e.printStackTrace();
        return mapping.findForward("failure");
    }
    
  }
}
