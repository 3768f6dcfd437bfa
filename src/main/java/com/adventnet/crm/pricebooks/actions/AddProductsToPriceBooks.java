/*
 * Saves list prices that link one product to several price books, or one price book to several
 * products, as rows of CrmPrdPriceBkRel. execute reads the fixed-side id from moduleid, the
 * other-side ids from idlist and their prices from pricelist, and pairs them by position. With
 * Edit=true it hands them to getUpdatedDataObject to change the prices of existing rows. Otherwise
 * it builds new rows, naming each one through getProductName and getBookName. Finally it redirects
 * to the forward for the outcome, with the id and the opposite module in the query string.
 */
package com.adventnet.crm.pricebooks.actions;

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
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddProductsToPriceBooks extends Action{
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
		String module=null;
		module = (String)request.getAttribute("module");
		if(module==null)
		{	
		module = request.getParameter("module");
		}
		Hashtable userProp = null;
		LinkedHashMap[] modulemap = null;
		request.getParameter("type");
		String edit = request.getParameter("Edit");
		String toModule = "";
		
		// A missing or non-numeric moduleid leaves moduleid null instead of stopping the request,
		// and that null reaches the rows and the redirect.
		try{
			moduleid = new Long(request.getParameter("moduleid"));
		}
		catch(Exception ee)
		{}
		try{
			modulemap = CommonDBService.getModuleHashMap();
			String list_of_ids = request.getParameter("idlist");
			String listPrices = request.getParameter("pricelist");
			// toModule is the other side of the link and is named in the redirect; any other
			// module value leaves it empty.
			if(module.equals("PriceBooks"))
			{
				toModule ="Products";
			}
			else if(module.equals("Products"))
			{
				toModule= "PriceBooks";
			}
			DataObject editObject = null;
			if(edit!=null && edit.equals("true"))
			{
				editObject = getUpdatedDataObject(listPrices,list_of_ids,moduleid,module);
			}
			else
			{
			DataObject doo = 	PersistenceCacheUtil.getPersistenceLiteHandle().constructDataObject();
			// Semicolons and spaces both split tokens, so "3;7" and "3 7" give the same ids. The
			// i-th id pairs with the i-th price. If the price list is shorter, nextToken throws
			// and the generic catch below picks the failure target.
			StringTokenizer tokenizer = new StringTokenizer(list_of_ids,"; ");
			StringTokenizer priceTokenizer = new StringTokenizer(listPrices,"; ");
		
			String productID = null;
			String pricebookID = null;
			String listPrice = null;
			while(tokenizer.hasMoreTokens())
			{
				// With module PriceBooks the listed ids are price books and moduleid is the
				// product; the Products branch swaps the two roles.
				if(module.equals("PriceBooks"))
				{
					pricebookID = tokenizer.nextToken();
					
					listPrice = priceTokenizer.nextToken();
				
				
				Row row = new Row("CrmPrdPriceBkRel");
				row.set("PRODUCTID",moduleid);
				row.set("BOOKID",new Long(pricebookID));
				row.set("LISTPRICE",new Double(listPrice));
				// Joins the two names with a colon, so product "Router" and book "Retail" give
				// "Router:Retail"; each row costs two lookups.
				row.set("PRODUCTBOOKNAME",getProductName(moduleid)+":"+ getBookName(new Long(pricebookID)));
				doo.addRow(row);
				}
				else if(module.equals("Products"))
				{
					productID = tokenizer.nextToken();
					listPrice = priceTokenizer.nextToken();
					Row row = new Row("CrmPrdPriceBkRel");
					row.set("BOOKID",moduleid);
					row.set("PRODUCTID",new Long(productID));
					row.set("LISTPRICE",new Double(listPrice));
					row.set("PRODUCTBOOKNAME",getProductName(new Long(productID))+":"+ getBookName(moduleid));
					doo.addRow(row);
				}
			}
				// New rows are stored in one add call after the loop, so a bad token throws before
				// anything is written.
				PersistenceCacheUtil.getPersistenceLiteHandle().add(doo);
			}
			target = "Success";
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
			// Authorization failures wrapped in another exception get the same security forward as
			// direct ones.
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
		request.setAttribute("module",toModule);
		// For example, module Products with moduleid 12 redirects to the forward's path plus
		// "?id=12&module=PriceBooks"; the true argument makes this a client redirect.
		return new ActionForward(mapping.findForward(target).getPath()+"?id=" + moduleid+"&module="+toModule,true);
	}
	private void recordErrors(HttpServletRequest request,String key)
	{
	}
	/**
	 * Looks up one product by PRODUCTID and returns its PRODUCTNAME, or null when no row matches;
	 * getBookName does the same for CrmPriceBooks and BOOKNAME.
	 */
	public String getProductName(Long productID) throws Exception
	{
		DataObject doo =PersistenceCacheUtil.getPersistenceLiteHandle().get("CrmProducts",new Criteria(new Column("CrmProducts","PRODUCTID"),productID,0));
		
		if(doo.containsTable("CrmProducts"))
		{	
			return (String)doo.getFirstValue("CrmProducts","PRODUCTNAME");
		}
		return null;
	}
	public String getBookName(Long pricebookID) throws Exception
	{
		DataObject doo =PersistenceCacheUtil.getPersistenceLiteHandle().get("CrmPriceBooks",new Criteria(new Column("CrmPriceBooks","BOOKID"),pricebookID,0));
		if(doo.containsTable("CrmPriceBooks"))
		{	
			return (String)doo.getFirstValue("CrmPriceBooks","BOOKNAME");
		}
		return null;
	}
	/**
	 * Changes LISTPRICE only on relation rows that already exist and returns the updated
	 * DataObject. productID holds moduleid, which is a book id when module is Products. Ids with
	 * no row are ignored, and a repeated id keeps its last price. An unknown module returns null
	 * without writing.
	 */
	public DataObject getUpdatedDataObject(String listPrices,String list_of_ids,Long productID,String module) throws Exception
	{
		StringTokenizer tokenizer = new StringTokenizer(list_of_ids,"; ");
		StringTokenizer priceTokenizer = new StringTokenizer(listPrices,"; ");
		HashMap idVsListPrice = new HashMap();
		SelectQuery sq = new SelectQueryImpl(new Table("CrmPrdPriceBkRel"));
		sq.addSelectColumn(new Column(null,"*"));
		// countTokens is read before the loop consumes the tokenizer, so the array holds every id.
		Long[] ids = new Long[tokenizer.countTokens()];
		int i=0;
		while(tokenizer.hasMoreTokens())
		{
			Long id = new Long(tokenizer.nextToken());
			Double listPrice = new Double(priceTokenizer.nextToken());
			ids[i++] =id;
			idVsListPrice.put(id,listPrice);
		}
		if(module.equals("PriceBooks"))
		{
		// Matches the relation rows for this one product whose BOOKID is among the submitted ids,
		// then sets each row's new price by looking up its BOOKID.
		Criteria bookCriteria = new Criteria(new Column("CrmPrdPriceBkRel","BOOKID"),ids,8);
		bookCriteria = bookCriteria.and(new Criteria(new Column("CrmPrdPriceBkRel","PRODUCTID"),productID,0));
		sq.setCriteria(bookCriteria);
		DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get(sq);
		Iterator rows = doo.getRows("CrmPrdPriceBkRel");
		while(rows.hasNext())
		{
			Row row =(Row) rows.next();
			Long pricebookID =(Long) row.get("BOOKID");
			Double listPrice = (Double) idVsListPrice.get(pricebookID);
			row.set("LISTPRICE",listPrice);
			doo.updateRow(row);
		}
		PersistenceCacheUtil.getPersistenceLiteHandle().update(doo);
		return doo;
		}
		else if(module.equals("Products"))
		{
			// Mirrors the PriceBooks branch, with PRODUCTID as the listed column and BOOKID as the
			// fixed one.
			Criteria productCriteria = new Criteria(new Column("CrmPrdPriceBkRel","PRODUCTID"),ids,8);
			productCriteria = productCriteria.and(new Criteria(new Column("CrmPrdPriceBkRel","BOOKID"),productID,0));
			sq.setCriteria(productCriteria);
			DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get(sq);
			Iterator rows = doo.getRows("CrmPrdPriceBkRel");
			while(rows.hasNext())
			{
				Row row =(Row) rows.next();
				Long id =(Long) row.get("PRODUCTID");
				Double listPrice = (Double) idVsListPrice.get(id);
				row.set("LISTPRICE",listPrice);
				doo.updateRow(row);
			}
			PersistenceCacheUtil.getPersistenceLiteHandle().update(doo);
			return doo;
		}
		else
		return null;
	}
}
