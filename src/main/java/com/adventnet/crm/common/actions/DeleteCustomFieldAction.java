/*
 * Removes a user-defined field from a module, but only for users in the Crm_Implied_CustomizeRole
 * role. It reads the field's CrmField row and rejects any field whose GENERATEDTYPE is not 2. It
 * then closes the gap in the section's field order and deletes picklist values when UITYPE is 2.
 * Next it deletes the field row, marks its column unassigned in CrmCFPool for the module, and
 * nulls that column in the field's data table. Each step is a separate call on the non-cached
 * persistence handle. An authorization failure forwards to SecurityError, and every other
 * exception is rethrown wrapped in a ServletException.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceException;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Iterator;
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

public class DeleteCustomFieldAction extends Action
{
  public static Logger logger = Logger.getLogger(DeleteCustomFieldAction.class.getName());
  
  public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException
  {
    Integer uitype = null;
    String tableName = null;
    String columnName = null;
    Long sectionId=null;
    Long tabId=null;
    // These keep their initial values when no CrmField row matches the id, and the later steps
    // still run with them.
    long sequenceNumber=1;
    
    String module  = request.getParameter("module");
    request.setAttribute("module",module);
    
    String fieldid = request.getParameter("id");
    // Long.valueOf throws NumberFormatException here, before the try, when the id parameter is
    // missing or not numeric.
    Long fieldId = Long.valueOf(fieldid);
    // Check the Access Rights
    try
    {
     if(request.isUserInRole("Crm_Implied_CustomizeRole"))
     {
      // Get Table Name, ColumnName, UiType from Database
      SelectQuery sq = new SelectQueryImpl(new Table("CrmField"));
      Criteria deleteCrmField = new Criteria(new Column("CrmField","FIELDID"),fieldid,0);
      sq.addSelectColumn(new Column(null,"*"));
      sq.setCriteria(deleteCrmField);
      DataObject fieldObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
      if(fieldObj.containsTable("CrmField"))
      {
        Row CrmFieldRow = fieldObj.getFirstRow("CrmField");
        int generatedType = ((Integer)CrmFieldRow.get("GENERATEDTYPE")).intValue();
        // The rejection is a plain Exception, so it falls through to the last catch and surfaces
        // as a ServletException.
        if(generatedType != 2)
        {
          throw new Exception("Only CustomField can be deleted");
        }
        tableName = (String)CrmFieldRow.get("TABLENAME");
        columnName = (String)CrmFieldRow.get("COLUMNNAME");
        uitype = (Integer)CrmFieldRow.get("UITYPE");
        sectionId=(Long)CrmFieldRow.get("SECTIONID");
        tabId=(Long)CrmFieldRow.get("TABID");
        sequenceNumber=((Long)CrmFieldRow.get("FIELDSEQUENCE")).longValue();
       
      }

      // Renumber the fields that follow the deleted one in the same section
      SelectQuery custFieldQuery = new SelectQueryImpl(new Table("CrmField"));
      Criteria cf1 = new Criteria(new Column("CrmField","SECTIONID"),sectionId,0);
      cf1=cf1.and(new Criteria(new Column("CrmField","TABID"),tabId,0));
      cf1=cf1.and(new Criteria(new Column("CrmField","FIELDSEQUENCE"),(new Long(sequenceNumber)),5));

      custFieldQuery.addSortColumn(new SortColumn(new Column("CrmField","FIELDSEQUENCE"), true));
      custFieldQuery.addSelectColumn(new Column(null,"*"));
      custFieldQuery.setCriteria(cf1);
      DataObject ct_mt_object = PersistenceCacheUtil.getNonCachePersistenceHandle().get(custFieldQuery);
      Iterator iterator= ct_mt_object.getRows("CrmField");
      
      long counter = 0;
      // The matched rows, sorted by ascending FIELDSEQUENCE, are renumbered consecutively starting
      // at the deleted field's sequence. For example, if the deleted field is at 4 and the matched
      // rows sit at 5 and 7, counter goes 1 then 2 and the rows become 4 and 5.
      sequenceNumber = sequenceNumber-1;
      while ( iterator.hasNext())
      { 
        Row ctmtRow = (Row) iterator.next();   
        counter++;
        ctmtRow.set("FIELDSEQUENCE",new Long(sequenceNumber+counter));
        ct_mt_object.updateRow(ctmtRow);
      }
      // All renumbered rows are written back in one update, before any row is deleted.
      PersistenceCacheUtil.getNonCachePersistenceHandle().update(ct_mt_object);

      // Delete Picklist values from DB
      if(uitype != null && uitype.intValue() == 2)
      {
        Criteria cr = new Criteria(new Column("CrmPickListValues","FIELDID"),fieldId,0);
        PersistenceCacheUtil.getNonCachePersistenceHandle().delete(cr);
      }

      // Delete Field
      PersistenceCacheUtil.getNonCachePersistenceHandle().delete(deleteCrmField);

      // Update Pool table
      UpdateQuery qry = new UpdateQueryImpl("CrmCFPool");
      qry.setUpdateColumn("ASSIGNED",Boolean.FALSE);
      Criteria cr = new Criteria(new Column("CrmCFPool","COLUMNNAME"),columnName,0);
      // SETYPE is matched against the module request parameter, so only the pool entry of the
      // module named in the request is released.
      cr = cr.and(new Criteria(new Column("CrmCFPool","SETYPE"),module,0));
      qry.setCriteria(cr);
      PersistenceCacheUtil.getNonCachePersistenceHandle().update(qry);

      // Update CRM table
      qry = new UpdateQueryImpl(tableName);
      // No criteria is set on this query, so the column is nulled in every row of the table, not
      // in selected rows.
      qry.setUpdateColumn(columnName,null);
      PersistenceCacheUtil.getNonCachePersistenceHandle().update(qry);
       } 
     else
     {
         // The first catch turns this into the SecurityError forward with a crm.security.error
         // message.
         throw new AuthorizationException("Insufficient Previlleges to perform this operation.");
     }
      
    }
    catch (AuthorizationException e)
    {
        recordErrors(request,"crm.security.error");
        return mapping.findForward("SecurityError");
    }
    catch(SQLException sqe)
    {
      throw new ServletException(sqe);
    }
    catch (MetaDataException mde)
    {
      throw new ServletException(mde);
    }
    catch (PersistenceException pe)
    {
      throw new ServletException(pe);
    }
    catch (DataAccessException dae)
    {
      throw new ServletException(dae);
    }
    catch (RemoteException re)
    {
      throw new ServletException(re);
    }
    catch (QueryConstructionException qce)
    {
      throw new ServletException(qce);
    }
    catch(Exception exp)
    {
        throw new ServletException(exp);
    }


    // A redirect drops request attributes such as module, so a redirecting success forward is
    // rebuilt with module in the query string. A plain forward is used unchanged.
    ActionForward fwd = mapping.findForward("success") ;
    boolean redirect=fwd.getRedirect();
    if(redirect)
        return new ActionForward(fwd.getPath()+"?module="+module , true);
    return mapping.findForward("success");
  }
  
  /**
   * Saves a single global error under the given message key for the view to display.
   */
  private void recordErrors(HttpServletRequest request, String key)
  {
    ActionErrors errors = new ActionErrors();
    errors.add(ActionErrors.GLOBAL_ERROR, new ActionError(key));
    saveErrors(request, errors);
  }
}
