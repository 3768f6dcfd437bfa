/*
 * Saves the skin the user picked by writing the skintype parameter into the CSSNAME column of the
 * user's CrmUserSkin rows, then forwards to "skinchanged", or to "failure" after logging any
 * exception.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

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

public class ShowSelectedSkinAction extends Action
{
	static Logger logger=Logger.getLogger(ShowSelectedSkinAction.class.getName());
	public ActionForward execute(ActionMapping mapping, ActionForm form , HttpServletRequest request, HttpServletResponse response)
	throws  IOException,ServletException
	{
		String target = "";
		try
		{
		String loginName = PersistenceCacheUtil.getLoginName(request);	
		Long userId = PersistenceCacheUtil.getUserId(loginName);	
		String skintype = request.getParameter("skintype");
		// This is an update only, so a user with no CrmUserSkin row gets no row and the skin is
		// not stored.
		UpdateQuery uquery = new UpdateQueryImpl("CrmUserSkin");
		Criteria criteria =  new Criteria(new Column("CrmUserSkin","USERID"), userId, 0);
		uquery.setUpdateColumn("CSSNAME",skintype);		
		uquery.setCriteria(criteria);
		PersistenceCacheUtil.getNonCachePersistenceHandle().update(uquery);
		target = "skinchanged";	
		}
		catch(Exception e)
		{
			  logger.log(Level.WARNING,e.toString(),e);		
			  target = "failure";
		}
		return mapping.findForward(target);
	}
			
}
