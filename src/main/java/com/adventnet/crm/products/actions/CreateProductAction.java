/*
 * Holds a Struts action whose execute does no real work, plus a static lookup that loads one
 * product's data by id. execute copies the module parameter onto the request. Its try block then
 * throws a ServletException, so control always reaches the generic failure branch, which sets an
 * error title key and returns the "failure" forward. getProductObject builds one select query over
 * the sales entity, product, user and product custom-field tables, filtered by product id, and
 * reads it through a non-cached persistence handle.
 */
package com.adventnet.crm.products.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;

import java.io.IOException;
import java.util.LinkedHashMap;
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

public class CreateProductAction extends Action 
{
	static Logger logger = Logger.getLogger(CreateProductAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException 
	{
		java.lang.String target = "";
		
		Long id = null;
		String type = "";
		LinkedHashMap[] modulemap = null;

		String module = request.getParameter("module");
		// Set before the try so the module value reaches whichever view is forwarded to.
		request.setAttribute("module",module);

		request.getParameter("ActionType");
		try 
		{
			throw new ServletException("This action is deprecated Its no loner used...");
		}
		catch (AuthorizationException e) 
		{
			// Adds one global error under the security resource key so the error page can show it.
			recordErrors(request,"crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key","crm.title.create.entity.security.error");
			// modulemap is only ever assigned null, so this attribute is always null here.
			request.setAttribute("title_param_key",modulemap != null ? modulemap[1].get(module ) : null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			target = "failure";
			request.setAttribute("title_key","crm.title.create.entity.error");
			// As in the branch above, the title parameter is null because modulemap is never
			// filled.
			request.setAttribute("title_param_key",modulemap != null ? modulemap[1].get(module ) : null);
		}
		// Looks up the forward whose name matches target in this action's mapping.
		return mapping.findForward(target);
	}

	private void recordErrors(HttpServletRequest request,String key){
	
		ActionErrors errors = new ActionErrors();
		// saveErrors stores the errors on the request for the view to render.
		errors.add(ActionErrors.GLOBAL_ERROR,new ActionError(key));
		saveErrors(request,errors);
	}

	/**
	 * Returns null when building or running the query throws, because the exception is only
	 * printed and dataObj keeps its initial value.
	 */
	public static DataObject getProductObject(Long ldid){
		
		DataObject dataObj = null;
		try{
			Table salesentity = new Table("CrmSalesEntity");
			Table productdetails = new Table("CrmProducts");
			Table productsCF = new Table("CrmProductsNewCF");
			Table aaaUser = new Table("AaaUser");
			SelectQuery sq = new SelectQueryImpl(salesentity);
			sq.addJoin(new Join(salesentity,productdetails,new String[]{"SEID"},new String[]{"PRODUCTID"},2));
			sq.addJoin(new Join(salesentity,aaaUser,new String[]{"SMOWNERID"},new String[]{"USER_ID"},2));
			// The custom-field table uses a different join type from the two joins above, matched
			// on the same id pair as the product join.
			sq.addJoin(new Join(salesentity,productsCF,new String[]{"SEID"},new String[]{"PRODUCTID"},1));
			sq.addSelectColumn(new Column(null,"*"));
			// Restricts the joined rows to the product whose CrmProducts.PRODUCTID is compared
			// against ldid.
			Criteria productCr = new Criteria(new Column("CrmProducts", "PRODUCTID"), ldid, 0);
                	sq.setCriteria(productCr);
			dataObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq);
            	}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return dataObj;
	}

}
