/*
 * Fills the competitor view form. The competitor id is read from the request, then the
 * CrmCompetitor row and the name and id of its potential are loaded through PotentialDBService and
 * copied into the DynaActionForm. On success the action forwards to "Show"; any exception inside
 * the try forwards to "failure" with an error title key.
 */
package com.adventnet.crm.potentials.actions;

import com.adventnet.crm.potentials.util.PotentialDBService;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class ViewCompetitorInfo extends Action {

    static Logger logger = Logger.getLogger(ViewCompetitorInfo.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String target = null;
        Long competitorid = null;
        // "id" takes precedence when both parameters are sent. If neither is present, new
        // Long(null) throws NumberFormatException before the try, so it leaves execute instead of
        // reaching the failure forward.
        if(request.getParameter("id") != null) {
            competitorid = new Long(request.getParameter("id"));
        }
        else {
            competitorid = new Long(request.getParameter("competitorid"));
        }
        // Set before the try, so both the Show and failure pages receive the module.
        request.setAttribute("module", "Potentials");

        try {
            DataObject compInfo = PotentialDBService.getCompetitorObject(competitorid);
            // Only the first competitor row is used. If there is none, comp is null and the
            // comp.get calls below throw, ending in the failure forward.
            Row comp = compInfo.getFirstRow("CrmCompetitor");
            // The potential id is looked up separately from the competitor object, and its name is
            // then resolved from that id.
            Long potID = PotentialDBService.getCompetitorPotential(competitorid);
            String potName = PotentialDBService.getPotentialName(potID);
            
            ((DynaActionForm) form).set("competitorname", comp.get("COMPETITORNAME"));
            ((DynaActionForm) form).set("website", comp.get("WEBSITE"));
            ((DynaActionForm) form).set("strenghts", comp.get("STRENGTH"));
            ((DynaActionForm) form).set("weaknesses", comp.get("WEAKNESS"));
            ((DynaActionForm) form).set("potentialName",potName);
            ((DynaActionForm) form).set("potentialid", potID);            
            request.setAttribute("title_key", "crm.title.view.competitor");
            target = "Show";
        }
         catch (Exception e) {
            logger.log(Level.WARNING,e.toString(),e);
            request.setAttribute("title_key", "crm.title.view.competitor.error");
            target = "failure";
         }
        return mapping.findForward(target);
      }
}
