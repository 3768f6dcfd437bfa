/*
 * Struts action that finds accounts whose name starts with the srchValue parameter. It passes the
 * matches to the success view as a name-to-id map in the acResult attribute.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AutoCompleteFetchAction extends Action{
	private static Logger logger = Logger.getLogger(AutoCompleteFetchAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		String target = "";
		try
		{
			// case-insensitive prefix match on the account name
			Criteria cr = new Criteria(new Column("CrmAccount", "ACCOUNTNAME"), request.getParameter("srchValue")+"*", 2, false);
			DataObject doo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new String[]{"CrmAccount"}), cr);
			Iterator rows = doo.getRows("CrmAccount");
			HashMap map=new HashMap();
			while(rows.hasNext())
			{
				Row row = (Row)rows.next();
				// The map is keyed by name, so accounts that share a name keep only the last id
				// read, and the HashMap gives no order.
				map.put(row.get("ACCOUNTNAME"),row.get("ACCOUNTID"));
			}
			request.setAttribute("acResult", map);
			target = "success";
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			// Any query failure shows the failure view with no acResult set.
			target = "failure";
		}
		return mapping.findForward(target);
	}
}
