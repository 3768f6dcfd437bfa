/*
 * Fills the competitor edit form from the stored record. The competitor is loaded by the
 * competitorid parameter and its first CrmCompetitor row is copied into the DynaActionForm. The
 * request then forwards to Show with an edit title, or to failure with an error title if loading
 * or copying throws.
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

public class EditCompetitor extends Action
{
  static Logger logger = Logger.getLogger(EditCompetitor.class.getName());

  public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
  {
      String target = "";
      try
      {
          Long competitorid = new Long(request.getParameter("competitorid"));
          DynaActionForm editcompetitor = (DynaActionForm) form;           
          DataObject compInfo = PotentialDBService.getCompetitorObject(competitorid);

          // The row's columns are copied into form properties whose names differ, for example
          // STRENGTH into strenghts and WEAKNESS into weaknesses, which are the names
          // CreateCompetitor reads back; competitorid is set too, so that the save can find the
          // record.
          Row comp = compInfo.getFirstRow("CrmCompetitor");

          ((DynaActionForm)form).set("competitorname",comp.get("COMPETITORNAME"));
          ((DynaActionForm)form).set("website",comp.get("WEBSITE"));
          ((DynaActionForm)form).set("strenghts",comp.get("STRENGTH"));
          ((DynaActionForm)form).set("weaknesses",comp.get("WEAKNESS"));
          ((DynaActionForm)form).set("competitorid",competitorid);
          request.setAttribute("title_key","crm.title.edit.competitor");
          target = "Show";
      }
      catch(Exception e)
      {
        logger.log(Level.WARNING,e.toString(),e);
        request.setAttribute("title_key","crm.title.edit.competitor.error");
        target = "failure";
      }
      return mapping.findForward(target);
  }
}
