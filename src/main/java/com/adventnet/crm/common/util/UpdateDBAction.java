/*
 * Replaces the picklist values of one field with the lines posted from a text area and records
 * whether that field sorts alphabetically, all inside one transaction. The field's old values are
 * deleted first. A fixed "-None-" entry then takes sort order 1, and each nonblank trimmed line
 * follows in the order it was posted. On any failure the transaction is rolled back and the
 * failure forward is chosen.
 */
package com.adventnet.crm.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateDBAction  extends Action
{

	static Logger logger = Logger.getLogger(UpdateDBAction.class.getName());

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)throws IOException, ServletException
    {
        // Parsed before the try block, so a missing or non-numeric fieldId throws here and never
        // reaches the rollback handler.
        Long fieldId = Long.valueOf( request.getParameter("fieldId"));
        String module = request.getParameter("module");
        String textareadata = request.getParameter("listarea");
		String isDefaultValue = request.getParameter("isDefaultValue");
		String isAlphabetical = request.getParameter("p4");
        String target = "success";

        Principal pr = request.getUserPrincipal();
        pr.getName();
        try
        {
            PersistenceCacheUtil.getTransactionManager().begin();
            Criteria deleteCriteria = new Criteria(new Column ("CrmPickListValues", "FIELDID"), fieldId, QueryConstants.EQUAL);
            // Old rows are deleted before the new ones are added in the same transaction, so a
            // later failure rolls back to the previous values.
            PersistenceCacheUtil.getNonCachePersistenceHandle().delete(deleteCriteria);
            // Empty tokens are dropped and the trim below strips a trailing "\r". For example,
            // "Red\r\n\r\nBlue" becomes {1:-None-, 2:Red, 3:Blue}.
            StringTokenizer tokenizer = new StringTokenizer(textareadata,"\n");
			// Insertion order is kept, so the loop below writes rows in increasing sort order.
			LinkedHashMap strMap = new LinkedHashMap();
            DataObject dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
            int sortid = 1;
			strMap.put(new Long(sortid),"-None-");
			sortid++;
            while(tokenizer.hasMoreTokens())
            {
                String token = tokenizer.nextToken();
                if(token.trim().length()!=0)
				{
					strMap.put(new Long(sortid),token.trim());
					sortid++;
				}
            }

			Iterator it = strMap.keySet().iterator();
            while(it.hasNext())
            {
				Long keyVal = (Long)it.next();
                Row row = new Row("CrmPickListValues");
                row.set("FIELDID", fieldId);
                row.set("SORTORDERID", keyVal);
                row.set("VALUE", (String)strMap.get(keyVal));
				// Key 2 is the first posted line after "-None-", so only that value can be marked
				// default.
				if(keyVal.intValue()==2 && isDefaultValue!=null && isDefaultValue.equals("1"))
					row.set("ISDEFAULT",Boolean.TRUE);
                dataObj.addRow(row);
            }
			DataObject fieldDataObj = null;
			Criteria fieldCriteria = new Criteria(new Column ("CrmField", "FIELDID"), fieldId, QueryConstants.EQUAL);
			fieldDataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmField",fieldCriteria);
			Row sortRow = fieldDataObj.getFirstRow("CrmField");
			// Only "1" turns alphabetical sorting on; any other value, or none at all, turns it
			// off.
			if( isAlphabetical != null && isAlphabetical.equals("1")){
				sortRow.set("ISALPHABETICAL",new Boolean(true));
			}
			else{
				sortRow.set("ISALPHABETICAL",new Boolean(false));
			}
			fieldDataObj.updateRow(sortRow);
			PersistenceCacheUtil.getNonCachePersistenceHandle().update(fieldDataObj);
            PersistenceCacheUtil.getNonCachePersistenceHandle().add(dataObj);
            // Nothing is committed until both the field update and the new picklist rows have
            // succeeded.
            PersistenceCacheUtil.getTransactionManager().commit();
            request.setAttribute("actType",module);
            target = "success";
        }
        catch (Exception e)
        {
            try
            {
                PersistenceCacheUtil.getTransactionManager().rollback();
            }
            catch (Exception re)
            {
                re.printStackTrace();
            }
            e.printStackTrace();
            request.setAttribute("title_key","crm.title.update.picklist.error");
            target =  "failure";
        }
        return mapping.findForward(target);
    }
}
