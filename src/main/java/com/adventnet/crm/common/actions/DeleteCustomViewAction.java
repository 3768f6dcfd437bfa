/*
 * Struts action that deletes one custom view, given by the "cvid" request parameter, but only when
 * the logged-in user owns it. Before the delete, every CrmDefaultCV row that names the view gets a
 * replacement row with the same USERID and MODULE but the module's default view ID. The request
 * then goes to the "success" or "Problem" forward, with the module appended unless that forward
 * already redirects.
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
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteCustomViewAction extends Action
{
  static Logger logger =Logger.getLogger(DeleteCustomViewAction.class.getName());
  
  public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException
  {
    String target = null;
    String hidden_customviewname = null;
    Long cvid =null;
    String module =null;
    String display_cust_view_name=null;
    String message = null;
    boolean previous_default = false;
    try
    {
      Principal pr = request.getUserPrincipal();                
      String loginName = pr.getName();
      // The numeric user ID from the login name is what CrmCustomView.USERID is matched against in
      // the ownership check below.
      Long userid = PersistenceCacheUtil.getUserId(loginName);
      // A missing or non-numeric cvid makes this constructor throw, so the request ends in the
      // "Problem" forward.
      cvid = new Long(request.getParameter("cvid"));
      if(request.getParameter("module")!=null)
             module = request.getParameter("module");
      if(cvid != null){
          // only the user who made the view deletes it
          SelectQuery cvquery = new SelectQueryImpl(new Table("CrmCustomView"));
          // Both the view ID and the current user ID must match, so another user's view returns no
          // rows.
          cvquery.setCriteria(new Criteria(new Column("CrmCustomView","CVID"),cvid,0).and(new Criteria(new Column("CrmCustomView","USERID"),userid,0)));
          cvquery.addSelectColumn(new Column(null,"*"));
          // No rows means the view is missing or belongs to someone else; the exception is caught
          // below and the target becomes "Problem".
          if(PersistenceCacheUtil.getNonCachePersistenceHandle().get(cvquery).isEmpty())
              throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
          Criteria cr = new Criteria(new Column("CrmDefaultCV","CVID"),cvid,0);
          SelectQuery squery = new SelectQueryImpl(new Table("CrmDefaultCV"));
          squery.setCriteria(cr);
          squery.addSelectColumn(new Column(null,"*"));
          // Fetched without the cache, this holds every CrmDefaultCV row whose CVID is the view
          // being deleted.
          DataObject qobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(squery);
          DataObject newObject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
          Long cv_userid = null;
          String cv_module = null;
          if(qobject.containsTable("CrmDefaultCV"))
          {
              // Users who had this view as default fall back to the module's default view
              Long default_cv_id = CommonDBService.getDefaultCVID(module);

                Iterator iter = qobject.getRows("CrmDefaultCV");
                    while(iter.hasNext())
                    {
                        Row row_to_update = (Row)iter.next();
                        Row newRow = new Row("CrmDefaultCV");
                        newRow.set("CVID", default_cv_id);
                        newRow.set("USERID", row_to_update.get("USERID"));
                        newRow.set("MODULE", row_to_update.get("MODULE"));
                        newObject.addRow(newRow);
                    }
          }
          // The replacement rows are added before the view is deleted. When no user had the view
          // as default, newObject is empty.
          PersistenceCacheUtil.getNonCachePersistenceHandle().add(newObject);
          Criteria cr1 = new Criteria(new Column("CrmCustomView","CVID"),cvid,0);
          PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr1);
      }

      target = "success";
    }
    catch(Exception e)
    {
      target = "Problem";
      // Every failure, including failed authorization, is logged at WARNING and turned into the
      // "Problem" target.
      e.printStackTrace(); logger.log(Level.WARNING,e.toString(),e);
    }

    ActionForward frwrd = mapping.findForward(target);
    boolean redirect=frwrd.getRedirect();
    if(redirect)
        return frwrd;

    // For a path "/cv.do" and module "Leads", this gives a redirect to "/cv.do?module=Leads". A
    // null module gives "?module=null".
    return new ActionForward(mapping.findForward(target).getPath()+"?module="+module, true);

  }
}
