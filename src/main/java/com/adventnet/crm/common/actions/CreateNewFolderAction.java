/*
 * Inserts one row into the FOLDERS table, with FOLDERNAME taken from the "foldername" request
 * parameter. It then forwards to "success", or to "failure" if building or storing the row throws.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class CreateNewFolderAction extends Action {
    public static Logger logger = Logger.getLogger(CreateNewFolderAction.class.getName());  
    public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response)throws Exception
    {
        String target = "success";
        try
        {
            String foldername = request.getParameter("foldername");
            // The row is built in a data object from the non-cached persistence handle and saved
            // with a second call on that handle.
            DataObject dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
            Row newRow = new Row("FOLDERS");
            newRow.set("FOLDERNAME",foldername);
            dataobject.addRow(newRow);
            PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataobject);
        }
        catch(Exception e)
        {
            // Every exception maps to the same forward and is not logged.
            target = "failure";
        }
        return mapping.findForward(target);
    }
}
