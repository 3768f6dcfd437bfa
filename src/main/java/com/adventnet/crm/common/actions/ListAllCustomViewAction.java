/*
 * Builds a table model of custom views with CustomViewUtil from the current request. It stores
 * that model and the "module" parameter as request attributes and forwards to showallcv. If
 * building the model fails, the exception is logged and target stays null.
 */
package com.adventnet.crm.common.actions;

import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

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

public class ListAllCustomViewAction extends Action
{
	static Logger logger = Logger.getLogger(ListAllCustomViewAction.class.getName());
	
	public ActionForward perform(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		String target = null;
		String module = null;
		try
		{
			TableNavigatorModel tablenavig = CustomViewUtil.getCVListTableModel(request);
			module = request.getParameter("module");
			request.setAttribute("list_all_custom_views",tablenavig);
			request.setAttribute("module",module);
			target = "showallcv";
		}
		catch(Exception e)
		{
			logger.log(Level.WARNING,e.toString(),e);
		}
		return mapping.findForward(target);
	}
}
