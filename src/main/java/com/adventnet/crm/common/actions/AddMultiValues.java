/*
 * Struts action that links one record of the from-module to a list of to-module records through a
 * relationship table, or in edit mode rewrites the attribute value stored on existing links.
 * CommonDBService supplies the relationship metadata and each module's base table and primary-key
 * column. Ids and values arrive as parallel delimited lists. Every path except a security error
 * ends in a redirect back to the source record's page at the given anchor.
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

public class AddMultiValues extends Action {

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String target = "";
		Principal user = request.getUserPrincipal();
		// An authenticated principal is required; a null one throws here, before any error
		// handling.
		String userName = user.getName();
		PersistenceCacheUtil.getUserId(userName);
		Long moduleid = null; 
		Hashtable userProp = null;
		LinkedHashMap[] modulemap = null;
		request.getParameter("type");
		String edit = request.getParameter("Edit");
		String toModule = request.getParameter("tomodule");
		String fromModule = request.getParameter("frommodule");
		String returnAnchor = request.getParameter("returnAnchor");
		String relAttr = null;

		try{
			// A missing or non-numeric moduleid is ignored and stays null, and that null then goes
			// into new rows and the redirect URL.
			moduleid = new Long(request.getParameter("moduleid"));
		}catch(Exception exp){}

		try {
			DataObject info = CommonDBService.getInfo(fromModule, toModule);
			DataObject moduleInfo = CommonDBService.getModuleInfo();
			// A non-null relAttr means the relationship carries an extra value column, so prices
			// are read and written only in that case.
			relAttr = ShowMultiValuesForAdd.getRelationAttributes(fromModule, toModule);
			modulemap = CommonDBService.getModuleHashMap();

			String list_of_ids = request.getParameter("idlist");
			String listPrices = request.getParameter("pricelist");
			
			DataObject editObject = null;
			if(edit != null && edit.equals("true"))
			{
				// In edit mode with no relation attribute, nothing is written, yet the result is
				// still Success.
				if(relAttr != null)
					editObject = getUpdatedDataObject(listPrices, list_of_ids, moduleid, fromModule, toModule, info, moduleInfo);
			}
			else
			{
				DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().constructDataObject();
				// Both lists are split on semicolons and spaces and paired by position: idlist
				// "5;7" and pricelist "10;12.5" give rows (moduleid, 5, 10.0) and (moduleid, 7,
				// 12.5). Both parameters must be present even when no prices are used, because a
				// null string fails in the tokenizer constructor.
				StringTokenizer tokenizer = new StringTokenizer(list_of_ids, "; ");
				StringTokenizer tokenizer1 = new StringTokenizer(listPrices, "; ");
				while(tokenizer.hasMoreTokens())
				{
					String relTable = (String)info.getFirstValue("CrmMultiRelAttribute","RELATIONSHIPTABLE");
					Row row = new Row(relTable);
					Long id = new Long(tokenizer.nextToken());
					if(relAttr != null)
						fillRelAttr(info, row, tokenizer1.nextToken());
					// Each link row stores the two ids under the primary-key column names of the
					// two modules' base tables.
					row.set(CommonDBService.getPKColumn(CommonDBService.getBaseTable(moduleInfo, fromModule)), moduleid);
					row.set(CommonDBService.getPKColumn(CommonDBService.getBaseTable(moduleInfo, toModule)), id);
					doo.addRow(row);
				}
				PersistenceCacheUtil.getPersistenceLiteHandle().add(doo);
			}
			target = "Success";
		} catch (AuthorizationException e) {
			e.printStackTrace();
			recordErrors(request,"crm.security.error");
			target = "SecurityError";
			request.setAttribute("title_key", "crm.title.show.entity.security.error");
			request.setAttribute("title_param_key",modulemap != null ? modulemap[1].get(toModule) : null);
			return  mapping.findForward(target);
		}
		catch (Exception e) {
			e.printStackTrace();
			// A security failure wrapped inside another exception is handled the same as a direct
			// one.
			if(e.getCause() instanceof AuthorizationException){
				recordErrors(request,"crm.security.error");
				target = "SecurityError";
				request.setAttribute("title_key", "crm.title.show.entity.security.error");
				request.setAttribute("title_param_key",modulemap != null ? modulemap[1].get(toModule) : null);
				return  mapping.findForward(target);
			}
			target = "failure";
			request.setAttribute("title_key", "crm.title.show.entity.error");
			request.setAttribute("title_param_key",modulemap != null ? modulemap[1].get(toModule) : null);
		}
		// This runs after success and after a non-security failure, so it replaces the error title
		// set in the catch block.
		request.setAttribute("title_key", "crm.title.show.entity");

		request.setAttribute("title_param_key", modulemap != null ? modulemap[1].get(toModule) : null);
		request.setAttribute("module", toModule);

		// The action redirects rather than forwards: path /p.do, moduleid 42, frommodule Accounts
		// and anchor items give /p.do?id=42&module=Accounts#items.
		return new ActionForward(mapping.findForward(target).getPath()
				+ "?id=" + moduleid+"&module="+fromModule+ "#" + returnAnchor, true);

	}

	private void recordErrors(HttpServletRequest request,String key){
	}

	/**
	 * Finds existing link rows whose to-module key is in the id list and whose from-module key
	 * matches productID. It sets each row's attribute from the value paired with its id and saves
	 * them all in one update. Ids with no existing link get no new row, and a repeated id keeps
	 * its last value.
	 */
	public DataObject getUpdatedDataObject(String listPrices, String list_of_ids, Long productID, String fromModule, String toModule, DataObject info, DataObject moduleInfo) throws Exception {

		String relTable = (String)info.getFirstValue("CrmMultiRelAttribute","RELATIONSHIPTABLE");

		String fromPK = CommonDBService.getPKColumn(CommonDBService.getBaseTable(moduleInfo, fromModule));
		String toPK = CommonDBService.getPKColumn(CommonDBService.getBaseTable(moduleInfo, toModule));

		StringTokenizer tokenizer = new StringTokenizer(list_of_ids, "; ");
		StringTokenizer tokenizer1 = new StringTokenizer(listPrices, "; ");

		HashMap idVsListPrice = new HashMap();

		SelectQuery sq = new SelectQueryImpl(new Table(relTable));
		sq.addSelectColumn(new Column(null, "*"));

		Long[] ids = new Long[tokenizer.countTokens()];

		int i = 0;
		while(tokenizer.hasMoreTokens())
		{
			Long id = new Long(tokenizer.nextToken());
			ids[i] = id;
			i++;

			Object listPrice = tokenizer1.nextToken();

			idVsListPrice.put(id, listPrice);
		}

		// 8 is the IN comparator
		Criteria cr = new Criteria(new Column(relTable, toPK),ids, 8);
		cr = cr.and(new Criteria(new Column(relTable, fromPK), productID, 0));
		sq.setCriteria(cr);

		DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get(sq);

		Iterator rows = doo.getRows(relTable);
		while(rows.hasNext()){
			Row row = (Row)rows.next();

			Long pricebookID = (Long) row.get(toPK);
			Object listPrice = idVsListPrice.get(pricebookID);
			fillRelAttr(info, row, listPrice);

			doo.updateRow(row);
		}	
		PersistenceCacheUtil.getPersistenceLiteHandle().update(doo);

		return doo;
	}

	/**
	 * Writes the value only when the metadata has a CrmAttributes row, into the column named by
	 * the first such row, parsed as a Double. For example, "12.5" stores 12.5, and a non-numeric
	 * value throws NumberFormatException.
	 */
	void fillRelAttr(DataObject info,Row row,Object value) throws Exception{
		if(info.containsTable("CrmAttributes"))
		{
			Row attr = info.getFirstRow("CrmAttributes");
			String columnName = (String)attr.get("COLUMNNAME");
			row.set(columnName, new Double(value.toString()));
		}	
	}	
}
