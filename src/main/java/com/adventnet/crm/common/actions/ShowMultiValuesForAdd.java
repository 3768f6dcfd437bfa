/*
 * Builds the listing for a Struts action that relates records of one module (tomodule) to a record
 * of another (frommodule). It supports three modes: adding or mass deletion, editing one
 * relationship value, and editing all of them. execute reads the request parameters and picks the
 * mode. In add/delete mode it first runs getEditQuery to collect the keys already related to the
 * record. It then builds the listing query with getModuleQuery and addSelectColumns, and wraps the
 * query in a table navigator model. The model is published as request attributes together with
 * labels and keys from getDisplayName, getRelationAttributes, getPsuedoColumns, getOperationName
 * and getButtonName. All helpers depend on CommonDBService metadata: the relationship table, base
 * tables, primary key columns and display columns.
 */
package com.adventnet.crm.common.actions;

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
import java.util.Arrays;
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

/**
 * Action for showing the values of any module to be added or deleted or edited.
 *
 */
public class ShowMultiValuesForAdd extends Action
{
        /**
         * Chooses the mode from the request: Edit=true edits the single relation to othermoduleid,
         * EditAll=true edits every relation of moduleid, and neither gives the add/delete listing.
         * It forwards to "success", "failure" or "SecurityError".
         */
        public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		    String target="";
			Principal user = request.getUserPrincipal();
			String userName = user.getName();
			PersistenceCacheUtil.getUserId(userName);
            Long moduleid = null;
            Long othermoduleid = null;
            String fromModule =  request.getParameter("frommodule");
            String toModule =  request.getParameter("tomodule");
            Hashtable userProp = null;
            LinkedHashMap[] modulemap = null;
			request.getParameter("type");
			// Parsed before the try block, so a missing or non-numeric moduleid throws out of
			// execute rather than reaching the failure forwards below.
			moduleid = new Long(request.getParameter("moduleid"));
            boolean edit = false;
            boolean editAll = false;
            if(request.getParameter("Edit") != null && request.getParameter("Edit").equals("true"))
            {
				edit = true;
                // othermoduleid is read only in single-edit mode, because only that mode filters
                // on one specific related record.
                othermoduleid = new Long(request.getParameter("othermoduleid"));
            }
            if(request.getParameter("EditAll") != null && request.getParameter("EditAll").equals("true"))
            {
				editAll = true;
            }
            try{				
					String searchString = request.getParameter("searchString");
                    modulemap = CommonDBService.getModuleHashMap();
					Long[] othermoduleids = null;
                    // Add/delete mode only: first collect the primary keys of toModule records
                    // already related to moduleid (narrowed by searchString when given), to be fed
                    // into getModuleQuery.
                    if(!editAll && !edit)
                    {
						SelectQuery inverse = getEditQuery(fromModule,toModule,moduleid,searchString);
						DataObject doo=PersistenceCacheUtil.getPersistenceLiteHandle().get(inverse);                       				
						// The first table of the inverse query is the toModule base table that
						// getEditQuery made the query root, so its rows carry the related keys.
						String baseTable = ((Table)inverse.getTableList().get(0)).getTableName();

                        Iterator rows = doo.getRows(baseTable);
						List othermodulelist = new ArrayList();
                        while (rows.hasNext()) {
							Row row = (Row)rows.next();
                            Long lothermoduleid = (Long)row.get(CommonDBService.getPKColumn(baseTable));
                            othermodulelist.add(lothermoduleid);
                        }

						// Sizing the array lets toArray fill it and return a Long[]; when nothing
						// is related the array is empty, not null.
						othermoduleids = new Long[othermodulelist.size()];
						othermoduleids = (Long[])othermodulelist.toArray(othermoduleids);
                    }

                    SelectQuery sq = getModuleQuery(fromModule,toModule,edit,editAll,moduleid,othermoduleid,othermoduleids,searchString);
                    TableNavigatorModel tableModel = CustomViewUtil.getTableNavigatorModel(sq,null);
					// Clears a cached per-module selection from the session, e.g.
					// "ProductsForAdd_userList" when tomodule is "Products".
					String removeattribute = toModule + "ForAdd_userList";
                    HttpSession session = request.getSession();
                    session.removeValue(removeattribute);

					if(tableModel != null)
					{
						// Applies the FROM_INDEX/TO_INDEX window and also stores the model under
						// the bare module name.
						setModelRange(tableModel,toModule,request);
					}
 					
                    // The JSP reads the listing under tomodule plus "ForAdd", e.g.
                    // "ProductsForAdd"; this keeps the unranged-to-null replacement made inside
                    // setModelRange out of this attribute.
                    request.setAttribute(toModule+"ForAdd",tableModel);
					request.setAttribute("entity_name",getDisplayName(moduleid,fromModule,toModule));
					String relAttr = getRelationAttributes(fromModule,toModule);
					if(relAttr != null)
					{
						request.setAttribute("relAttr",relAttr);
					}

					// For additional details request.
					request.setAttribute("psuedoColumns",getPsuedoColumns(moduleid,fromModule,toModule));
                    request.setAttribute("operation_names",getOperationName(fromModule,toModule,edit,editAll));
					request.setAttribute("buttonName",getButtonName(fromModule,toModule,edit,editAll));
					// Both edit modes share the "Edit" action type; only the add/delete listing is
					// marked "massdelete".
					if(editAll || edit)
					{
						request.setAttribute("actionType","Edit");
					}
					else
					{
                        request.setAttribute("actionType","massdelete");
					}

					target = "success";
                
            }
			catch(AuthorizationException e) {
				e.printStackTrace();
				this.recordErrors(request, "crm.security.error");
				target = "SecurityError";
				request.setAttribute("title_key","crm.title.show.entity.security.error");
				// The title parameter is the module's entry in the second map from
				// getModuleHashMap.
				request.setAttribute("title_param_key",modulemap[1].get(toModule));
				return mapping.findForward(target);
			}
			catch(Exception e) {
				e.printStackTrace();
				// An AuthorizationException wrapped as the cause of another exception takes the
				// same security-error path as a direct one.
				if(e.getCause() instanceof com.adventnet.authorization.AuthorizationException) {
					this.recordErrors(request, "crm.security.error");
					target = "SecurityError";
                	request.setAttribute("title_key","crm.title.show.entity.security.error");				
					request.setAttribute("title_param_key",modulemap[1].get(toModule));
					return mapping.findForward(target);
				}
				target = "failure";
                request.setAttribute("title_key","crm.title.show.entity.error");
				request.setAttribute("title_param_key",modulemap[1].get(toModule));
            }
            // Reached on success and on the generic failure path; both security paths have already
            // returned.
            request.setAttribute("title_key","crm.title.show.entity");			
            request.setAttribute("title_param_key",modulemap[1].get(toModule));
            return mapping.findForward(target);
      
        }
	private void recordErrors(HttpServletRequest request, String key) { 
	}

	/**
	 * Fetches the CrmProducts row whose PRODUCTID matches and returns its PRODUCTNAME, or null
	 * when no row is found.
	 */
	public String getProductName(Long productID)throws Exception{
		DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get("CrmProducts",new Criteria(new Column("CrmProducts","PRODUCTID"),productID,0));
		if(doo.containsTable("CrmProducts")){
			return (String)doo.getFirstValue("CrmProducts","PRODUCTNAME");
		}
		return null;
	}

	// code to set model range
	private void setModelRange(TableNavigatorModel model,String ent, HttpServletRequest request)
	{
		// Range bounds come from request attributes, not parameters, and default to records 1
		// through 10.
		String frm = "FROM_INDEX";
		String toIdx = "TO_INDEX";
		long frmIndex = 1 , toIndex=10 ;

		if( ent != null)
		{
			if( request.getAttribute(frm) != null )
			{
				String number = (String)request.getAttribute(frm);
				// The attribute must be a String holding a decimal number; any other type or text
				// throws.
				frmIndex = Long.parseLong (number);
			}
			if( request.getAttribute(toIdx) != null )
			{
				String number = (String)request.getAttribute(toIdx);
				toIndex = Long.parseLong (number);
			}

			model.showRange(frmIndex, toIndex);
		}
		else
		{
			long pageLength = 10;
			if( model != null )
			{
				model.setPageLength(pageLength);
			}
		}

		// An empty result is published as null so the view can treat "no records" as an absent
		// attribute.
		if(model.getTotalRecordsCount() == 0)
		{
			model=null;
		}

		// Stored under the module name itself, e.g. "Products", alongside the "ForAdd" attribute
		// set by execute.
		request.setAttribute(ent, model);
	}
	/**
	 * Same lookup pattern as getProductName, on CrmPriceBooks keyed by BOOKID, returning BOOKNAME
	 * or null.
	 */
	public String getPriceBookName(Long bookid)throws Exception{
		DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get("CrmPriceBooks",new Criteria(new Column("CrmPriceBooks","BOOKID"),bookid,0));
		if(doo.containsTable("CrmPriceBooks")){
			return (String)doo.getFirstValue("CrmPriceBooks","BOOKNAME");
		}
		return null;
	}
	/**
	 * Returns UNITPRICE of the matching CrmProducts row, or null when the product is not found.
	 */
	public Double getUnitPrice(Long productID)throws Exception{
		DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get("CrmProducts",new Criteria(new Column("CrmProducts","PRODUCTID"),productID,0));
		if(doo.containsTable("CrmProducts")){
			Double price = (Double)doo.getFirstValue("CrmProducts","UNITPRICE");
			return price;
		}
		return null;
	}

	// Query for the records already related to the given module record.
	SelectQuery getEditQuery(String fromModule,String toModule,Long moduleid,String searchString)
		throws Exception
	{
		// The relationship table name comes from the CrmMultiRelAttribute row of the
		// frommodule/tomodule pair.
		DataObject info = CommonDBService.getInfo(fromModule,toModule);
		DataObject moduleInfo = CommonDBService.getModuleInfo();
		String baseTable = CommonDBService.getBaseTable(moduleInfo,toModule);
		String relTable = (String)info.getFirstValue("CrmMultiRelAttribute","RELATIONSHIPTABLE");

		Table BASETABLE = new Table(baseTable);
		Table RELTABLE = new Table(relTable);
		// The join uses the same primary key column name on both sides, so the relationship table
		// must contain the toModule key column under that name.
		String[] columns = {CommonDBService.getPKColumn(baseTable)};

		SelectQuery inverse = new SelectQueryImpl(BASETABLE);
		inverse.addSelectColumn(new Column(null,"*"));
		inverse.addJoin(new Join(BASETABLE,RELTABLE,columns,columns,2));
		// The relationship table is filtered on the column named after the fromModule base table's
		// primary key, matched against moduleid.
		inverse.setCriteria(new Criteria(new Column(relTable,CommonDBService.getPKColumn(CommonDBService.getBaseTable(moduleInfo,fromModule))),moduleid,0));
		if(searchString !=null)
		{
			String displayColumn = CommonDBService.getDisplayName(moduleInfo,baseTable);
			if(displayColumn != null)
			{
				// The search term is wrapped in wildcards, e.g. "ab" becomes "*ab*", and ANDed
				// with the existing relation criteria. It is skipped when the module defines no
				// display column.
				Criteria cr2 = new Criteria(new Column(baseTable,displayColumn),"*"+searchString+"*",2,false);
				cr2 = cr2.and(inverse.getCriteria());
				inverse.setCriteria(cr2);
			}
		}

		return inverse;

	}
	/**
	 * Roots the listing at CrmSalesEntity joined to the toModule base table, keeping only rows
	 * with PRESENCE true. Single edit matches one related record of moduleid, edit-all matches all
	 * records related to moduleid, and add/delete applies comparator 9 to the keys collected by
	 * getEditQuery.
	 */
	SelectQuery getModuleQuery(String fromModule,String toModule,boolean edit,boolean editAll,Long moduleid,Long othermoduleid,Long[] othermoduleids,String searchString)
		throws Exception
	{
		DataObject info = CommonDBService.getInfo(fromModule,toModule);
		DataObject moduleInfo = CommonDBService.getModuleInfo();
		String baseTable = CommonDBService.getBaseTable(moduleInfo,toModule);
		String baseTableColumn = CommonDBService.getPKColumn(baseTable); 
		String[] baseTableColumnArr = {baseTableColumn};
		String relTable = (String)info.getFirstValue("CrmMultiRelAttribute","RELATIONSHIPTABLE");
		Table RELTABLE = new Table(relTable);
		String fromTable = CommonDBService.getBaseTable(moduleInfo,fromModule);
		String fromTableColumn = CommonDBService.getPKColumn(fromTable);
		Criteria cr=null;
		
		SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));
		// CrmSalesEntity.SEID is joined to the base table's primary key, so each listed record
		// needs a CrmSalesEntity row with the same key.
		sq.addJoin(new Join(new Table("CrmSalesEntity"),new Table(baseTable),new String[] {"SEID"},baseTableColumnArr,2));
		
		if(edit || editAll)
		{
			// The relationship table is joined only in the edit modes, where its criteria and the
			// OLD_VALUE column refer to it.
			sq.addJoin(new Join(new Table(baseTable),RELTABLE,baseTableColumnArr,baseTableColumnArr,1));
		}
		if(edit)
		{
			cr = new Criteria(new Column(baseTable,baseTableColumn),othermoduleid,0);
            cr = cr.and(new Criteria(new Column(relTable,fromTableColumn),moduleid,0));
		}
		else if(editAll)
		{
            cr = new Criteria(new Column(relTable,fromTableColumn),moduleid,0);
		}
		else
		{
            cr = new Criteria(new Column(baseTable,baseTableColumn),othermoduleids,9);
		}
        // Applied in every mode, after the mode-specific criteria.
        cr = cr.and(new Criteria(new Column("CrmSalesEntity","PRESENCE"),Boolean.TRUE,0));

		sq.setCriteria(cr);
		addSelectColumns(sq,baseTable);
		if(editAll || edit)
		{
			// Only the first CrmAttributes row is used; its relationship column is selected as
			// OLD_VALUE so the current value can be shown for editing.
			Iterator relAttributes = info.getRows("CrmAttributes");
			if(relAttributes.hasNext())
			{
				Row row = (Row)relAttributes.next();
				String columnName = (String)row.get("COLUMNNAME");
				sq.addSelectColumn(new Column(relTable,columnName,"OLD_VALUE"));
			}
		}
		if(searchString !=null)
		{
			String displayColumn = CommonDBService.getDisplayName(moduleInfo,baseTable);
			if(displayColumn != null)
			{
				// Same wildcard filter as in getEditQuery, applied on top of the mode criteria.
				Criteria cr2 = new Criteria(new Column(baseTable,displayColumn),"*"+searchString+"*",2,false);
				cr2 = cr2.and(sq.getCriteria());
				sq.setCriteria(cr2);
			}
		}

		return sq;
	}
	/**
	 * Returns a message key followed by two arguments for it, or null for any toModule other than
	 * Products or PriceBooks. For example, Products with frommodule "Contacts" gives the arguments
	 * "Products" and "Contact".
	 */
	String[] getOperationName(String fromModule,String toModule,boolean edit,boolean editAll)
	{
		List fromModules = Arrays.asList(new String[] { "Contacts",
												"Leads",
												"Potentials",
												"Accounts" });
		
		// The four listed source modules take priority over the price-book cases below for
		// Products.
		if(toModule.equals("Products") && fromModules.contains(fromModule))
		{
			return new String[] {"crm.add.products.to.pricebook","Products",getSingularWord(fromModule)};
		}
		if(toModule.equals("PriceBooks"))
		{
			if(edit)
				return new String[] {"crm.edit.list.price","Product","PriceBook"};
			else if( editAll )
				return new String[] {"crm.edit.list.prices","Product","priceBook"};
			else
				return new String[] {"crm.add.product.to.pricebooks","Product","PriceBooks"};
		}
		if(toModule.equals("Products"))
		{
			if(edit)
				return new String[] {"crm.edit.list.price","PriceBook","Product"};
			else if( editAll )
				return new String[] {"crm.edit.list.prices","PriceBook","Product"};
			else
				return new String[] {"crm.add.products.to.pricebook","Products","PriceBook"};		
		}
		return null;
	}
	/**
	 * For Products added from one of the four listed modules, this returns literal text built from
	 * the module's display name. If the map gave "Accounts", the result would be "Add to Account".
	 * All other cases return message keys, or null for unknown modules.
	 */
	String getButtonName(String fromModule,String toModule,boolean edit,boolean editAll)
	{
		List fromModules = Arrays.asList(new String[] { "Contacts",
												"Leads",
												"Potentials",
												"Accounts" });
		
		if(toModule.equals("Products") && fromModules.contains(fromModule))
        {
		 	LinkedHashMap[] map = CommonDBService.getModuleHashMap();
			return "Add to "+getSingularWord((String)map[1].get(fromModule));	
        }
        if(toModule.equals("PriceBooks"))
        {
			if(edit)
				return "crm.save.list.price";
            else if( editAll )
				return "crm.save.list.prices";
            else
				return  "crm.add.to.pricebooks";
        }
        if(toModule.equals("Products"))
        {
            if(edit)
				return "crm.save.list.price";
            else if( editAll )
				return "crm.save.list.prices";
            else
				return "crm.add.to.pricebook";
        }
		return null;
	}

	/**
	 * Reads fromModule's base table and display column from CrmModules, then returns the display
	 * value of the row whose primary key equals moduleid, or null when no row is found.
	 */
	static String getDisplayName(Long moduleid,String fromModule,String toModule)
		throws Exception
	{
		DataObject moduleInfo = CommonDBService.getModuleInfo(fromModule);
		String baseTable = (String)moduleInfo.getFirstValue("CrmModules","BASETABLE");
		String displayColumn = (String)moduleInfo.getFirstValue("CrmModules","DISPLAYCOLUMN");
		DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get(baseTable,new Criteria(new Column(baseTable,CommonDBService.getPKColumn(baseTable)),moduleid,0));
		if(doo.containsTable(baseTable)){
			return (String)doo.getFirstValue(baseTable,displayColumn);
		}
		return null;
	}
	/**
	 * Returns the DISPLAYNAME of the first CrmAttributes row of the pair, or null when the pair
	 * has none; execute sets relAttr only when this is non-null.
	 */
	public static String getRelationAttributes(String fromModule,String toModule)
		throws Exception
	{
		DataObject info = CommonDBService.getInfo(fromModule,toModule);
		if(info.containsTable("CrmAttributes"))
		{
			Row attr = info.getFirstRow("CrmAttributes");
			return (String)attr.get("DISPLAYNAME");
		}
		return null;
	}
	/**
	 * Adds one column per quick-create CrmField of baseTable, aliased by its FIELDLABEL. A
	 * VENDORID field labelled "Vendor Name" is replaced by a join from CrmProducts to CrmVendors
	 * that selects the vendor id and name. The primary key is always appended last so each listed
	 * row can be identified.
	 */
	public static void addSelectColumns(SelectQuery sq,String baseTable)
		throws Exception
	{
		SelectQuery fields = new SelectQueryImpl(new Table("CrmField"));
		fields.addSelectColumn(new Column(null,"*"));
		Criteria cr = new Criteria(new Column("CrmField","TABLENAME"),baseTable,0);
		cr = cr.and(new Criteria(new Column("CrmField","ISQUICKCREATE"),Boolean.TRUE,0));
		fields.setCriteria(cr);
		DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get(fields);
		for (Iterator rows = doo.getRows("CrmField") ; rows.hasNext();) {
			Row row = (Row)rows.next(); 
			if (row.get("COLUMNNAME").equals("VENDORID") && row.get("FIELDLABEL").equals("Vendor Name")) {
				sq.addJoin(new Join(new Table("CrmProducts"),new Table("CrmVendors"),new String[]{"VENDORID"},new String[]{"VENDORID"},
				1));
				sq.addSelectColumn(new Column("CrmVendors","VENDORID"));
				sq.addSelectColumn(new Column("CrmVendors","VENDORNAME","Vendor Name"));
			} else
				sq.addSelectColumn(new Column(baseTable,(String)row.get("COLUMNNAME"),(String) row.get("FIELDLABEL")));
		}
		String pkColumn = CommonDBService.getPKColumn(baseTable);
		sq.addSelectColumn(new Column(baseTable,pkColumn));
	}

	/**
	 * For each CrmPsuedoColumns row whose MODULE equals fromModule, this loads the row of
	 * TABLENAME keyed by moduleid and maps LABEL to that row's COLUMNNAME value. The LinkedHashMap
	 * keeps configuration order, and a repeated label overwrites the value but keeps its first
	 * position.
	 */
	LinkedHashMap getPsuedoColumns(Long moduleid,String fromModule,String toModule)
		throws Exception
	{
		DataObject info = CommonDBService.getInfo(fromModule,toModule);
		DataObject moduleInfo  = CommonDBService.getModuleInfo();
		CommonDBService.getBaseTable(moduleInfo,fromModule);
		LinkedHashMap psuedoColumns = new LinkedHashMap();
		Iterator rows = info.getRows("CrmPsuedoColumns");
		while(rows.hasNext())
		{
			Row row = (Row)rows.next();
			String module = (String)row.get("MODULE");
			if(module.equals(fromModule))
			{
				String tableName = (String)row.get("TABLENAME");
				String columnName = (String)row.get("COLUMNNAME");
				String label = (String)row.get("LABEL");
				Row cr = new Row(tableName);
				cr.set(CommonDBService.getPKColumn(tableName),moduleid);
				// The Row acts as a lookup template holding only the primary key, so at most the
				// record for moduleid is fetched.
				DataObject doo = PersistenceCacheUtil.getPersistenceLiteHandle().get(tableName,cr);
				psuedoColumns.put(label,doo.getFirstValue(tableName,columnName)); 
			}
		}
		return psuedoColumns;
	}

	/**
	 * Traces: "Categories" ends in lower-case "ies" and becomes "Category"; "PROPERTIES" becomes
	 * "PROPERTY"; "Contacts" loses its final S and becomes "Contact". Words of three letters or
	 * fewer never take the "ies" branch, and a single letter is returned unchanged.
	 */
	public static String getSingularWord(String word)
    {
		String singular_word = word;
        // The upper-cased test matches any casing of the suffix, but only all-upper or all-lower
        // "ies" is rewritten; a mixed-case ending such as "Ies" falls through and the word is
        // returned unchanged.
        if(word.length()>3 && word.substring(word.length()-3).toUpperCase().equals("IES"))
		{
            if(word.substring(word.length()-3).equals("IES"))
			{
				singular_word  = word.substring(0,word.length()-3)+"Y";
			}
			else if (word.substring(word.length()-3).toLowerCase().equals("ies"))
			{
				singular_word  = word.substring(0,word.length()-3)+"y";
			}
        }
		else if(word.length()>1 && word.substring(word.length()-1).toUpperCase().equals("S"))
		{
			singular_word = word.substring(0,word.length()-1);
		}
        else
        {
			singular_word = word;
        }
		return singular_word;
	}
}
