/*
 * Builds the page for choosing which price books to link to a product, or which products to link
 * to a price book, and for editing the list prices of existing links. execute picks one of three
 * modes: add when neither flag is set, Edit=true for the single pair named by othermoduleid, or
 * EditAll=true for every existing link of moduleid. In add mode it first runs getEditQuery to
 * gather the ids already linked and passes them to getModuleQuery. In every mode, getModuleQuery's
 * query becomes a TableNavigatorModel stored as "<module>ForAdd". The fixed side's name and the
 * label keys from getOperationName and getButtonName are stored with it.
 */
package com.adventnet.crm.pricebooks.actions;

import com.adventnet.authorization.AuthorizationException;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CustomViewUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowPriceBooksForAdd extends Action{
	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws ServletException,IOException{
		String target = "" ;
		Principal user = request.getUserPrincipal();
		String userName = user.getName();
		PersistenceCacheUtil.getUserId(userName);
		Long moduleid = null;
		Long othermoduleid = null;
		String module=null;
		request.setAttribute("module",module);
		module = request.getParameter("module");
		Hashtable userProp = null;
		LinkedHashMap[] modulemap = null;
		request.getParameter("type");
		// moduleid, and othermoduleid below, are parsed before the try, so a missing or
		// non-numeric value throws out of execute and never reaches the failure forward.
		moduleid = new Long(request.getParameter("moduleid"));
		boolean edit = false;
		boolean editAll=false;
		// When both flags are true, edit wins every later choice, because each method tests edit
		// before editAll; the add-mode lookup is then skipped.
		if(request.getParameter("Edit")!=null && request.getParameter("Edit").equals("true"))
		{	
			edit=true;
			othermoduleid = new Long(request.getParameter("othermoduleid"));
		}
		if(request.getParameter("EditAll")!=null && request.getParameter("EditAll").equals("true"))
		{
			editAll = true;
		}
		
		try{
			
			modulemap = CommonDBService.getModuleHashMap();
			Long[] othermoduleids=null;
			if(!editAll && !edit)
			{
				// collect the entries already linked, so they are left out of the add list
				SelectQuery inverse = getEditQuery(module,moduleid);
				DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get(inverse);
				// The id column is read from the query's first table, CrmPriceBooks or
				// CrmProducts, so each row yields the id of one already linked entry. With no
				// links the array is empty.
				String baseTable = ((Table)inverse.getTableList().get(0)).getTableName();
				Iterator rows = doo.getRows(baseTable);
				List othermodulelist = new ArrayList();
				while(rows.hasNext())
				{
					Row row = (Row)rows.next();
					Long lothermoduleid = (Long)row.get(CommonDBService.getPKColumn(baseTable));
					othermodulelist.add(lothermoduleid);
				}
				 othermoduleids = new Long[othermodulelist.size()];
				 othermoduleids = (Long[])othermodulelist.toArray(othermoduleids);
			}
			SelectQuery sq = getModuleQuery(module,edit,editAll,moduleid,othermoduleid,othermoduleids);
			TableNavigatorModel tableModel = CustomViewUtil.getTableNavigatorModel(sq,null);
			// For module PriceBooks this removes session key "PriceBooksForAdd_userList" and
			// stores the model as request attribute "PriceBooksForAdd". No value from an earlier
			// request stays in the session under that key.
			String removeattribute = module + "ForAdd" + "_userList";
			HttpSession session = request.getSession();
			session.removeValue(removeattribute);		
			request.setAttribute(module+"ForAdd",tableModel);	
			// entity_name names the fixed side. For module PriceBooks, moduleid is a product, so
			// its name and UNITPRICE are set; for Products it is a price book's name.
			if(module.equals("PriceBooks"))
			{
				request.setAttribute("entity_name",getProductName(moduleid));
				request.setAttribute("unit_price",getUnitPrice(moduleid));
			}
			else if(module.equals("Products"))
			{
				request.setAttribute("entity_name",getPriceBookName(moduleid));	
				request.setAttribute("unit_price",new Double(420));
			}
			
			// Edit and EditAll set identical attributes; only add mode uses a different
			// actionType.
			if(edit)
			{	
				request.setAttribute("operation_names",getOperationName(module,edit,editAll));
				request.setAttribute("buttonName",getButtonName(module,edit,editAll));
				request.setAttribute("actionType","Edit");
			}
			else if(editAll)
			{
				request.setAttribute("operation_names",getOperationName(module,edit,editAll));
				request.setAttribute("buttonName",getButtonName(module,edit,editAll));
				request.setAttribute("actionType","Edit");
			}
			else
			{	
				request.setAttribute("operation_names",getOperationName(module,edit,editAll));
				request.setAttribute("buttonName",getButtonName(module,edit,editAll));
				request.setAttribute("actionType","massdelete");
			}
			
			target = "success";
	
		}
		catch(AuthorizationException e)
		{
			e.printStackTrace();
			recordErrors(request,"crm.security.error");
			target = "SecurityError";
				
			request.setAttribute("title_key","crm.title.show.entity.security.error");
			request.setAttribute("title_param_key",modulemap[1].get(module));
			return mapping.findForward(target);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(e.getCause() instanceof AuthorizationException){
				recordErrors(request,"crm.security.error");
				target = "SecurityError";
					
				request.setAttribute("title_key","crm.title.show.entity.security.error");
				request.setAttribute("title_param_key",modulemap[1].get(module));
				return mapping.findForward(target);
			}
			target = "failure";
			request.setAttribute("title_key","crm.title.show.entity.error");
			request.setAttribute("title_param_key",modulemap[1].get(module));
		}
		request.setAttribute("title_key","crm.title.show.entity");
		request.setAttribute("title_param_key",modulemap[1].get(module));
		return mapping.findForward(target);
	}
	private void recordErrors(HttpServletRequest request,String key)
	{

	}
	public String getProductName(Long productID) throws Exception
	{
		DataObject doo =PersistenceCacheUtil.getPersistenceLiteHandle().get("CrmProducts",new Criteria(new Column("CrmProducts","PRODUCTID"),productID,0));
		if(doo.containsTable("CrmProducts"))
		{	
			return (String)doo.getFirstValue("CrmProducts","PRODUCTNAME");
		}
		return null;
	}
	public String getPriceBookName(Long bookid) throws Exception
	{
		DataObject doo =PersistenceCacheUtil.getPersistenceLiteHandle().get("CrmPriceBooks",new Criteria(new Column("CrmPriceBooks","BOOKID"),bookid,0));
		if(doo.containsTable("CrmPriceBooks"))
		{	
			return (String)doo.getFirstValue("CrmPriceBooks","BOOKNAME");
		}
		return null;
	}
	/**
	 * Returns the product's UNITPRICE, or null when no product row matches.
	 */
	public Double getUnitPrice(Long productID) throws Exception
	{
		DataObject doo =PersistenceCacheUtil.getPersistenceLiteHandle().get("CrmProducts",new Criteria(new Column("CrmProducts","PRODUCTID"),productID,0));
		if(doo.containsTable("CrmProducts"))
		{	
			Double price =(Double)doo.getFirstValue("CrmProducts","UNITPRICE");
			return price;
		}
		return null;
	}
	/**
	 * Returns a query for the entries already linked to moduleid. For PriceBooks it selects every
	 * column of CrmPriceBooks joined to CrmPrdPriceBkRel on BOOKID, limited to relation rows for
	 * that product. For Products it does the same with CrmProducts, PRODUCTID and the book. Any
	 * other module throws.
	 */
	SelectQuery getEditQuery(String module, Long moduleid) throws Exception{
		if(module.equals("PriceBooks"))
		{
			Table CRMPRICEBOOKS = new Table("CrmPriceBooks");
		    Table CRMPRDPRICEBKREL = new Table("CrmPrdPriceBkRel");
		    String[] columns = {"BOOKID"};
		    SelectQuery inverse = new SelectQueryImpl(CRMPRICEBOOKS);
		    inverse.addSelectColumn(new Column (null,"*"));
		    inverse.addJoin(new Join(CRMPRICEBOOKS,CRMPRDPRICEBKREL,columns,columns,2));
		    inverse.setCriteria(new Criteria (new Column("CrmPrdPriceBkRel","PRODUCTID"), moduleid, 0));
		    return inverse;
		}
		else if(module.equals("Products"))
		{
			Table CRMPRODUCTS = new Table("CrmProducts");
		    Table CRMPRDPRICEBKREL = new Table("CrmPrdPriceBkRel");
		    String[] columns = {"PRODUCTID"};
		    SelectQuery inverse = new SelectQueryImpl(CRMPRODUCTS);
		    inverse.addSelectColumn(new Column (null,"*"));
		    inverse.addJoin(new Join(CRMPRODUCTS,CRMPRDPRICEBKREL,columns,columns,2));
		    inverse.setCriteria(new Criteria (new Column("CrmPrdPriceBkRel","BOOKID"), moduleid, 0));
		    return inverse;	
		}
		else
		{
			throw new Exception("Cannot handle this module-->"+ module);
		}
	}
	/**
	 * Lists candidates from CrmSalesEntity joined to the module's table, matching SEID to BOOKID
	 * or PRODUCTID. The relation table is joined only in the edit modes, because only they filter
	 * on it and select its LISTPRICE as OLD_LIST_PRICE. Edit narrows the list to the pair
	 * othermoduleid and moduleid, and EditAll to every link of moduleid. Add mode applies
	 * othermoduleids as its id criterion. Other modules throw.
	 */
	SelectQuery getModuleQuery(String module,boolean edit,boolean editAll,Long moduleid,Long othermoduleid,Long[] othermoduleids)throws Exception{
		if(module.equals("PriceBooks"))
		{	
			Criteria cr = null;
			SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
			sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmPriceBooks"),new String[]{"SEID"},new String[]{"BOOKID"},2));
			if(edit || editAll)
			sq.addJoin(new Join(new Table("CrmPriceBooks"),new Table("CrmPrdPriceBkRel"),new String[]{"BOOKID"},new String[]{"BOOKID"},1));
			if(edit)
			{	
				cr = new Criteria(new Column("CrmPriceBooks","BOOKID"),othermoduleid,0);
				cr=	cr.and(new Criteria(new Column("CrmPrdPriceBkRel","PRODUCTID"),moduleid,0));
			}	
			else if(editAll)
			{	
				cr = new Criteria(new Column("CrmPrdPriceBkRel","PRODUCTID"),moduleid,0);
				
			}
			else
			{
				cr = new Criteria(new Column("CrmPriceBooks","BOOKID"),othermoduleids,9);
			}
			sq.setCriteria(cr);
			sq.addSelectColumn(new Column("CrmPriceBooks","BOOKID"));
			// The third Column argument is the alias the column is returned under, here "Price
			// Book:".
			sq.addSelectColumn(new Column("CrmPriceBooks","BOOKNAME","Price Book:"));
			if(editAll || edit)
			sq.addSelectColumn(new Column("CrmPrdPriceBkRel","LISTPRICE","OLD_LIST_PRICE"));
			return sq;
		}
		else if(module.equals("Products"))
		{
			Criteria cr = null;
			SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
			sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table("CrmProducts"),new String[]{"SEID"},new String[]{"PRODUCTID"},2));
			if(edit || editAll)
			sq.addJoin(new Join(new Table("CrmProducts"),new Table("CrmPrdPriceBkRel"),new String[]{"PRODUCTID"},new String[]{"PRODUCTID"},1));
			if(edit)
			{	
				cr = new Criteria(new Column("CrmProducts","PRODUCTID"),othermoduleid,0);
				cr=	cr.and(new Criteria(new Column("CrmPrdPriceBkRel","BOOKID"),moduleid,0));
			}
			else if(editAll)
			{	
				cr=	new Criteria(new Column("CrmPrdPriceBkRel","BOOKID"),moduleid,0);
			}
			else
			{
				cr = new Criteria(new Column("CrmProducts","PRODUCTID"), othermoduleids, 9);
			}
			sq.setCriteria(cr);
			sq.addSelectColumn(new Column("CrmProducts","PRODUCTID"));
			sq.addSelectColumn(new Column("CrmProducts","PRODUCTNAME","Product Name:"));
			// Products also select UNITPRICE, so the base price comes back beside OLD_LIST_PRICE
			// in the edit modes.
			sq.addSelectColumn(new Column("CrmProducts","UNITPRICE", "Unit Price"));
			if(editAll || edit)
			sq.addSelectColumn(new Column("CrmPrdPriceBkRel","LISTPRICE","OLD_LIST_PRICE"));
			return sq;	
		}
		else
		{
			throw new Exception("This module not handled :"+module);
		}
	}
	/**
	 * Returns a message key followed by two labels, chosen by module and mode. For example, module
	 * Products in add mode gives "crm.add.products.to.pricebook", "Products", "PriceBook". Unknown
	 * modules yield null.
	 */
	String[] getOperationName(String module,boolean edit,boolean editAll)
	{
		if(module.equals("PriceBooks"))
		{
			if(edit)
			 return new String[]{"crm.edit.list.price", "Product", "PriceBook"};
			else if(editAll)
			 return new String[]{"crm.edit.list.prices", "Product", "priceBook"};
			else
			return new String[]{"crm.add.product.to.pricebooks", "Product", "PriceBooks"};
		}
		else if(module.equals("Products"))
		{
			if(edit)
			return new String[]{"crm.edit.list.price", "PriceBook", "Product"};
			else if(editAll)
			return new String[]{"crm.edit.list.prices", "PriceBook", "Product"};
			else
			return new String[]{"crm.add.products.to.pricebook", "Products","PriceBook"};
		}
		return null;
	}
	/**
	 * Returns the button's message key. Both modules share the edit keys and differ only in add
	 * mode, where Products gets the singular "crm.add.to.pricebook". Unknown modules yield null.
	 */
	String getButtonName(String module,boolean edit,boolean editAll)
	{
		if(module.equals("PriceBooks"))
		{	
			if(edit)
			return "crm.save.list.price";
			else if(editAll)
			return "crm.save.list.prices";
			else
			return "crm.add.to.pricebooks";
		}
		else if(module.equals("Products"))
		{
			if(edit)
			return "crm.save.list.price";
			else if(editAll)
			return "crm.save.list.prices";
			else
			return "crm.add.to.pricebook";
		}
		return null;
	}
}
