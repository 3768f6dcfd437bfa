/*
 * Builds and decodes CRM custom views: it lists the views a user may open for a module, turns a
 * stored view's select query into index-aligned vectors of columns, sort order and criteria
 * (getSelectQueryDetails and getCriteriaContents), and rebuilds a runnable query over the module's
 * tables from those vectors (getRelatedObject). Placeholders left in that query, such as ${AGE} or
 * the start and end dates of system views, are filled by getTemplate and getTemplateReplacedQuery,
 * and getTableNavigatorModel then fetches the rows. The outer class's methods are all static, so
 * state passes between them only through the Hashtable of vectors and the three-element array that
 * getRelatedObject returns. Smaller helpers map modules to tables or personalities, labels to
 * columns, and comparator codes to display words. Many methods log or print an exception and
 * return null or partial results rather than throw.
 */
package com.adventnet.crm.common.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.reports.util.StandardFiltersUtil;
import com.adventnet.crm.security.util.AccessibilityUtil;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.security.Principal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no per-instance state; every outer method is static and the only field is the shared
 * logger, so calls from many requests do not interfere through this class.
 */
public class CustomViewUtil {

	/**
	 * Shared by the methods that catch an exception, log it at WARNING and carry on with a null or
	 * partial result instead of rethrowing.
	 */
	static Logger logger = Logger.getLogger(CustomViewUtil.class.getName());

	/**
	 * Returns the custom views of the requested module that the logged-in user can access, grouped
	 * into display groups: each group label maps to a LinkedHashMap from display name to CVID.
	 * Groups with no views are absent. Returns null if anything fails before the group map is
	 * created, for example when there is no principal or no module parameter.
	 */
	public static LinkedHashMap getCustomViewList(HttpServletRequest request) {
		LinkedHashMap custom_view_category = null;
		try {
			Principal pr = request.getUserPrincipal();
			String loginName = pr.getName();
			PersistenceCacheUtil.getUserId(loginName);
			String module = request.getParameter("module");
			// Only the part before the first '#' is kept, so "Leads#3" becomes "Leads"; a value
			// without '#' passes through unchanged.
			StringTokenizer tokens = new StringTokenizer(module, "#");
			if (tokens.hasMoreTokens()) {
				module = tokens.nextToken();
			}

			// Selecting every column over the whole join chain loads the config, custom view,
			// accessibility, role, account and login rows into one DataObject, which
			// AccessibilityUtil.isAccessible then checks per config row.
			SelectQuery showdetails = new SelectQueryImpl(new Table("CrmConfig"));
			showdetails.addSelectColumn(new Column(null, "*"));
			Join join = new Join("CrmConfig", "CrmCustomView", new String[] { "CONFIGID" }, new String[] { "CVCONFIGID" }, 2);
			showdetails.addJoin(join);
			join = new Join("CrmConfig", "CrmAccessibility", new String[] { "CONFIGID" }, new String[] { "CONFIGID" }, 2);
			showdetails.addJoin(join);
			join = new Join("CrmAccessibility", "AaaAuthorizedRole", new String[] { "ACCESSIBILEBY" }, new String[] { "ROLE_ID" }, 1);
			showdetails.addJoin(join);
			join = new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1);
			showdetails.addJoin(join);
			join = new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1);
			showdetails.addJoin(join);
			join = new Join(new Table("CrmCustomView"), new Table("CustomViewConfiguration"), new String[] { "CVID" }, new String[] { "CVID" }, 2);
			showdetails.addJoin(join);

			Criteria cr = new Criteria(new Column("CrmCustomView", "CVMODULE"), module, 0);
			showdetails.setCriteria(cr);

			try {
				DataObject cvObject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(showdetails);

				Iterator confRows = cvObject.getRows("CrmConfig");

				String display_cust_view_name = null;
				// These labels become the keys of the returned map; the index chosen below decides
				// which group a view lands in.
				String[] optgroup = { "Predefined Views", "Recent Views", "User Created Views", "Tasks", "Events" };
				String systemcvname = null;
				Long cvid = null;
				LinkedHashMap custom_view_system = new LinkedHashMap();
				LinkedHashMap custom_view_recently = new LinkedHashMap();
				LinkedHashMap custom_view_user = new LinkedHashMap();
				LinkedHashMap custom_view_tasks = new LinkedHashMap();
				LinkedHashMap custom_view_events = new LinkedHashMap();
				// The group map is created before the rows are read, so an exception inside the
				// loop is caught by the inner handler and the groups filled so far are still
				// returned.
				custom_view_category = new LinkedHashMap();

				while ((confRows != null) && (confRows.hasNext())) {
					final Row confRow = (Row) confRows.next();
					if (AccessibilityUtil.isAccessible(cvObject, confRow)) {
						// The custom view row linked to this config row supplies the display name,
						// system name and CVID used for grouping.
						final Row cvRow = cvObject.getFirstRow("CrmCustomView", confRow); // custom view row of the accessible config row
						display_cust_view_name = (String) cvRow.get("DISPLAYNAME");
						systemcvname = (String) cvRow.get("SYSTEMCVNAME");
						cvid = (Long) cvRow.get("CVID");

						// A view without a system name counts as user-created and goes to "User
						// Created Views" whatever its display name says, so the Tasks and Events
						// checks below only see system views.
						if (systemcvname == null) {
							custom_view_user.put(display_cust_view_name, cvid);
							// Putting the same bucket under the same key again does not move it in
							// a LinkedHashMap, so the group order follows the first view seen in
							// each group.
							custom_view_category.put(optgroup[2], custom_view_user);
							continue;
						}
						// The test ignores case, so "My Open Tasks" lands in the Tasks group;
						// Tasks is tested first, so a name containing both words goes to Tasks.
						if (display_cust_view_name.toUpperCase().indexOf("TASKS") >= 0) {
							custom_view_tasks.put(display_cust_view_name, cvid);
							custom_view_category.put(optgroup[3], custom_view_tasks);
							continue;
						}
						if (display_cust_view_name.toUpperCase().indexOf("EVENTS") >= 0) {
							custom_view_events.put(display_cust_view_name, cvid);
							custom_view_category.put(optgroup[4], custom_view_events);
							continue;
						}
						// System names without "RECENTLY" go into the bucket stored under
						// optgroup[0] ("Predefined Views"); names containing it fall through to
						// the bucket stored under optgroup[1] ("Recent Views").
						if (systemcvname.indexOf("RECENTLY") < 0) {
							custom_view_recently.put(display_cust_view_name, cvid);
							custom_view_category.put(optgroup[0], custom_view_recently);
							continue;
						}

						custom_view_system.put(display_cust_view_name, cvid);
						custom_view_category.put(optgroup[1], custom_view_system);
					}
				}
			} catch (Exception e) {
                e.printStackTrace();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return custom_view_category;
	}

	/**
	 * Looks up the first and last name of the user in the current AuthUtil credential and returns
	 * them as a two-element array in that order; getTemplate uses it to fill the MYVIEWS
	 * placeholders.
	 */
	public static String[] getUserDetails(String loginName) throws Exception {
		String[] names = new String[2];
		Long userID = AuthUtil.getUserCredential().getUserId();
		DateTimeUtils.getUserDatePattern(userID);
		List tables = new ArrayList();
		tables.add("AaaUser");
		Criteria cr = new Criteria(new Column("AaaUser", "USER_ID"), userID, 0);
		DataObject dobj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(tables, cr);
		Row userRow = dobj.getFirstRow("AaaUser");
		names[0] = (String) userRow.get("FIRST_NAME");
		names[1] = (String) userRow.get("LAST_NAME");
		return names;
	}

	/**
	 * Loads the custom views the current user owns for the requested module and category into a
	 * TableNavigatorModel for a list page. Returns null after logging if any step fails.
	 */
	public static TableNavigatorModel getCVListTableModel(HttpServletRequest request) {
		TableNavigatorModel tablenavigmodel = null;
		try {
			Principal pr = request.getUserPrincipal();
			String loginName = pr.getName();
			Long userid = PersistenceCacheUtil.getUserId(loginName);
			String module = request.getParameter("module");
			String category = request.getParameter("category");
			// The category comes from the request parameter first, then from a request attribute,
			// and defaults to "0" when neither is set.
			if (category == null) {
				category = (String) request.getAttribute("category");
			}
			if (category == null) {
				category = "0";
			}
			SelectQuery cvlist = new SelectQueryImpl(new Table("CrmCustomView"));
			cvlist.addSelectColumn(new Column("CrmCustomView", "CVID"));
			cvlist.addSelectColumn(new Column("CrmCustomView", "USERID"));
			cvlist.addSelectColumn(new Column("CrmCustomView", "CVMODULE"));
			cvlist.addSelectColumn(new Column("CrmCustomView", "DISPLAYNAME"));
			cvlist.addSelectColumn(new Column("CrmCustomView", "CATEGORY"));
			Criteria cr = new Criteria(new Column("CrmCustomView", "CVMODULE"), module, 0);
			cr = cr.and(new Criteria(new Column("CrmCustomView", "USERID"), userid, 0));
			// A category that is not numeric throws NumberFormatException here; it is logged by
			// the catch below and the method returns null.
			cr = cr.and(new Criteria(new Column("CrmCustomView", "CATEGORY"), new Integer(category), 0));
			cvlist.setCriteria(cr);
			// The query is handed to the table custom view manager, which runs it and wraps the
			// rows in the navigator model.
			CustomViewRequest custviewrequest = new CustomViewRequest(cvlist);
			ViewData viewaccountdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
			tablenavigmodel = (TableNavigatorModel) viewaccountdata.getModel();
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return tablenavigmodel;
	}

	/**
	 * Returns {SYSTEMCVNAME, CATEGORY, CVMODULE} of the given view. All three stay null when no
	 * CrmCustomView row matches the CVID.
	 */
	public static Object[] getRequiredColumns(Long cvid) throws Exception {
		Object required[] = new Object[3];
		SelectQuery system_query = new SelectQueryImpl(new Table("CrmCustomView"));
		Criteria system_cr = new Criteria(new Column("CrmCustomView", "CVID"), cvid, 0);
		system_query.setCriteria(system_cr);
		system_query.addSelectColumn(new Column(null, "*"));
		DataObject qobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(system_query);
		if (qobject.containsTable("CrmCustomView")) {
			Row row = qobject.getFirstRow("CrmCustomView");
			required[0] = (String) row.get("SYSTEMCVNAME");
			required[1] = (Integer) row.get("CATEGORY");
			required[2] = (String) row.get("CVMODULE");
		}
		return required;
	}

	/**
	 * Rebuilds a runnable query from the vectors that getSelectQueryDetails produced and returns
	 * {SelectQuery, Boolean age-template flag, Integer age in days}; the last two feed
	 * getTemplate. The selected and sorted column vectors are read without null checks, so they
	 * must be present; the criteria vectors may be absent, which means no view filter.
	 */
	public static Object[] getRelatedObject(Hashtable customViewDetails, int category, String module, String loginname, String searchString, String sortColumnString, boolean sortColumnOrder) throws Exception {
		Object obj[] = new Object[3];
		Vector Criteria_Table_Name_Vector = (Vector) customViewDetails.get("table_name");
		Vector Criteria_Column_Name_Vector = (Vector) customViewDetails.get("exact_column_name");
		Vector Criteria_Column_Value_Vector = (Vector) customViewDetails.get("exact_column_value");
		Vector Criteria_Numeric_Comparator_Value = (Vector) customViewDetails.get("numeric_comparator");
		Vector Criteria_Logical_Operator_Vector = (Vector) customViewDetails.get("logical_operator");
		int logical_operator_count = 0;
		// The operator count limits which operator indexes are read in the criteria loop; when the
		// key is absent it stays 0.
		if (customViewDetails.get("logical_operator_count") != null) {
			logical_operator_count = ((Integer) customViewDetails.get("logical_operator_count")).intValue();
		}

		Vector Selected_Column_Table_Vector = (Vector) customViewDetails.get("selected_columns_table_vector");
		Vector Selected_Column_Vector = (Vector) customViewDetails.get("selected_columns_vector");
		Vector Selected_Column_Alias_Vector = (Vector) customViewDetails.get("selected_columns_alias_vector");

		Vector Sorted_Selected_Column_Table_Vector = (Vector) customViewDetails.get("sorted_selected_columns_table_vector");
		Vector Sorted_Selected_Column_Vector = (Vector) customViewDetails.get("sorted_selected_columns_vector");
		Vector Sorted_Selected_Asc_Order_Vector = (Vector) customViewDetails.get("sorted_selected_asc_columns_vector");

		String column_name = null;
		String table_name = null;
		String sorted_table_name = null;
		boolean sorted_column_order = false;

		int comparator = 0;
		String column_value = null;
		String logical_operator = null;

		String selected_column = null;
		String selected_column_alias = null;
		String sorted_selected_column = null;

		// The module's personality query supplies the joins between its constituent tables; each
		// join is copied and the primary key columns of its referenced table are selected so the
		// result rows keep their record identifiers.
		SelectQuery complete_squery = getPersonality(module);
		SelectQuery sq = new SelectQueryImpl(new Table("CrmSalesEntity"));

		List joins = complete_squery.getJoins();
		Iterator iterator = joins.iterator();
		String refTableName = null;
		List columnnames = null;
		while (iterator.hasNext()) {
			Join join = (Join) iterator.next();
			refTableName = join.getReferencedTableName();
			columnnames = MetaDataUtil.getTableDefinitionByName(refTableName).getPrimaryKey().getColumnList();
			sq.addJoin(join);
			for (int i = 0; i < columnnames.size(); i++) {
				sq.addSelectColumn(new Column(refTableName, (String) columnnames.get(i)));
			}
		}

		// Three aliases of AaaUser let creator, owner and modifier be filtered and shown by name;
		// the alias text must stay "AaaUser_" plus the column name because the criteria and select
		// code below build the alias that way.
		sq.addJoin(new Join(new Table("CrmSalesEntity"), new Table("AaaUser", "AaaUser_SMCREATORID"), new String[] { "SMCREATORID" }, new String[] { "USER_ID" }, 2));
		sq.addJoin(new Join(new Table("CrmSalesEntity"), new Table("AaaUser", "AaaUser_SMOWNERID"), new String[] { "SMOWNERID" }, new String[] { "USER_ID" }, 2));
		sq.addJoin(new Join(new Table("CrmSalesEntity"), new Table("AaaUser", "AaaUser_MODIFIEDBY"), new String[] { "MODIFIEDBY" }, new String[] { "USER_ID" }, 2));

		// Each module adds joins to the tables whose name columns later replace raw ID filters and
		// ID columns, for example Quotes joins CrmAccount, CrmPotential and CrmContactDetails;
		// Accounts joins CrmAccount to itself under the alias "parentaccount".
		if (module.equals("Contacts")) {
			sq.addJoin(new Join(new Table("CrmContactDetails"), new Table("CrmAccount"), new String[] { "ACCOUNTID" }, new String[] { "ACCOUNTID" }, 1));
		} else if (module.equals("Potentials")) {
			sq.addJoin(new Join(new Table("CrmPotential"), new Table("CrmAccount"), new String[] { "ACCOUNTID" }, new String[] { "ACCOUNTID" }, 2));
			sq.addJoin(new Join(new Table("CrmPotential"), new Table("CrmCampaign"), new String[] { "CAMPAIGNID" }, new String[] { "CAMPAIGNID" }, 1));
		} else if (module.equals("Accounts")) {
			sq.addJoin(new Join("CrmAccount", "CrmAccount", new String[] { "PARENTACCOUNTID" }, new String[] { "ACCOUNTID" }, "CrmAccount", "parentaccount", 1));
		} else if (module.equals("Leads")) {
			sq.addJoin(new Join(new Table("CrmLeadDetails"), new Table("CrmCampaign"), new String[] { "CAMPAIGNID" }, new String[] { "CAMPAIGNID" }, 1));
		} else if (module.equals("Cases")) {
			sq.addJoin(new Join(new Table("CrmCase"), new Table("CrmProducts"), new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, 1));
			sq.addJoin(new Join(new Table("CrmCase"), new Table("CrmContactDetails"), new String[] { "WHOID" }, new String[] { "CONTACTID" }, 1));
		} else if (module.equals("Solutions")) {
			sq.addJoin(new Join(new Table("CrmSolution"), new Table("CrmProducts"), new String[] { "PRODUCTID" }, new String[] { "PRODUCTID" }, 1));
		} else if (module.equals("Products")) {
			sq.addJoin(new Join(new Table("CrmProducts"), new Table("CrmVendors"), new String[] { "VENDORID" }, new String[] { "VENDORID" }, 1));
		} else if (module.equals("Quotes")) {
			sq.addJoin(new Join(new Table("CrmQuote"), new Table("CrmAccount"), new String[] { "ACCOUNTID" }, new String[] { "ACCOUNTID" }, 1));
			sq.addJoin(new Join(new Table("CrmQuote"), new Table("CrmPotential"), new String[] { "POTENTIALID" }, new String[] { "POTENTIALID" }, 1));
			sq.addJoin(new Join(new Table("CrmQuote"), new Table("CrmContactDetails"), new String[] { "CONTACTID" }, new String[] { "CONTACTID" }, 1));
		} else if (module.equals("SalesOrders")) {
			sq.addJoin(new Join(new Table("CrmSalesOrder"), new Table("CrmAccount"), new String[] { "ACCOUNTID" }, new String[] { "ACCOUNTID" }, 1));
			sq.addJoin(new Join(new Table("CrmSalesOrder"), new Table("CrmPotential"), new String[] { "POTENTIALID" }, new String[] { "POTENTIALID" }, 1));
			sq.addJoin(new Join(new Table("CrmSalesOrder"), new Table("CrmContactDetails"), new String[] { "CONTACTID" }, new String[] { "CONTACTID" }, 1));
			sq.addJoin(new Join(new Table("CrmSalesOrder"), new Table("CrmQuote"), new String[] { "QUOTEID" }, new String[] { "QUOTEID" }, 1));
		} else if (module.equals("PurchaseOrders")) {
			sq.addJoin(new Join(new Table("CrmPurchaseOrder"), new Table("CrmVendors"), new String[] { "VENDORID" }, new String[] { "VENDORID" }, 1));
			sq.addJoin(new Join(new Table("CrmPurchaseOrder"), new Table("CrmContactDetails"), new String[] { "CONTACTID" }, new String[] { "CONTACTID" }, 1));
		} else if (module.equals("Invoices")) {
			sq.addJoin(new Join(new Table("CrmInvoice"), new Table("CrmAccount"), new String[] { "ACCOUNTID" }, new String[] { "ACCOUNTID" }, 1));
			sq.addJoin(new Join(new Table("CrmInvoice"), new Table("CrmSalesOrder"), new String[] { "SALESORDERID" }, new String[] { "SALESORDERID" }, 1));
		}

		Criteria cr = null;
		Criteria modifiedcr = null;
		boolean modified = false;
		int cnt = 0;
		int age_in_days = 0;
		boolean age_template = false;
		Long userID = AuthUtil.getUserCredential().getUserId();
		DateTimeUtils.getUserDatePattern(userID);

		if (Criteria_Column_Value_Vector != null) {
			for (int i = 0; i < Criteria_Column_Value_Vector.size(); i++) {
				column_name = (String) Criteria_Column_Name_Vector.elementAt(i);
				table_name = (String) Criteria_Table_Name_Vector.elementAt(i);

				comparator = ((Integer) Criteria_Numeric_Comparator_Value.elementAt(i)).intValue();
				column_value = (String) Criteria_Column_Value_Vector.elementAt(i);

				// An age criterion such as "${AGE30}" yields 30 (the text between the end of
				// "${AGE" and the first "}") and becomes the bare placeholder "${AGE}", which
				// getTemplate later fills with a cutoff timestamp. If several criteria use age,
				// the last one's days win.
				boolean age_criterion = column_value.indexOf("${AGE") >= 0;
				if (age_criterion) {
					int start_index = column_value.indexOf("${AGE") + 5;
					int end_index = column_value.indexOf("}");
					age_in_days = Integer.parseInt(column_value.substring(start_index, end_index));
					column_value = "${AGE}";
					age_template = true;
				}

				// The operator joining criterion i to the ones before it sits at index i-1; with
				// criteria A, B, C and operators [AND, OR] the loop adds B with AND and then C
				// with OR. Past the stored count the previous operator is reused.
				if (i <= logical_operator_count && i != 0) {
					logical_operator = ((String) Criteria_Logical_Operator_Vector.elementAt(i - 1)).trim();
				}

				// Creator, owner and modifier filters match when the value matches the first,
				// middle or last name of the aliased user, with the same comparator on all three
				// names.
				if (column_name.equals("SMCREATORID") || column_name.equals("MODIFIEDBY") || column_name.equals("SMOWNERID")) {
					modifiedcr = new Criteria(new Column("AaaUser_" + column_name, "FIRST_NAME"), column_value, comparator, false);
					modifiedcr = modifiedcr.or(new Criteria(new Column("AaaUser_" + column_name, "MIDDLE_NAME"), column_value, comparator, false));
					modifiedcr = modifiedcr.or(new Criteria(new Column("AaaUser_" + column_name, "LAST_NAME"), column_value, comparator, false));
					modified = true;
				} else if ((column_name.equals("ACCOUNTID") && (table_name.equals("CrmPotential") || table_name.equals("CrmContactDetails"))) || (column_name.equals("ACCOUNTID") && table_name.equals("CrmQuote")) || (column_name.equals("ACCOUNTID") && table_name.equals("CrmSalesOrder")) || (column_name.equals("ACCOUNTID") && table_name.equals("CrmInvoice"))) {
					modifiedcr = new Criteria(new Column("CrmAccount", "ACCOUNTNAME"), column_value, comparator);
					modified = true;
				} else if ((column_name.equals("PARENTACCOUNTID") && table_name.equals("CrmAccount"))) {
					modifiedcr = new Criteria(new Column("parentaccount", "ACCOUNTNAME"), column_value, comparator);
					modified = true;
				} else if ((column_name.equals("CAMPAIGNID") && table_name.equals("CrmLeadDetails")) || (column_name.equals("CAMPAIGNID") && table_name.equals("CrmPotential"))) {
					modifiedcr = new Criteria(new Column("CrmCampaign", "CAMPAIGNNAME"), column_value, comparator);
					modified = true;
				} else if ((column_name.equals("PRODUCTID") && table_name.equals("CrmCase")) || (column_name.equals("PRODUCTID") && table_name.equals("CrmSolution"))) {
					modifiedcr = new Criteria(new Column("CrmProducts", "PRODUCTNAME"), column_value, comparator);
					modified = true;
				} else if ((column_name.equals("WHOID") && table_name.equals("CrmCase")) || (column_name.equals("CONTACTID") && table_name.equals("CrmQuote")) || (column_name.equals("CONTACTID") && table_name.equals("CrmSalesOrder")) || (column_name.equals("CONTACTID") && table_name.equals("CrmPurchaseOrder"))) {
					modifiedcr = new Criteria(new Column("CrmContactDetails", "LASTNAME"), column_value, comparator);
					modified = true;
				} else if ((column_name.equals("VENDORID") && table_name.equals("CrmProducts")) || (column_name.equals("VENDORID") && table_name.equals("CrmPurchaseOrder"))) {
					modifiedcr = new Criteria(new Column("CrmVendors", "VENDORNAME"), column_value, comparator);
					modified = true;
				} else if ((column_name.equals("POTENTIALID") && table_name.equals("CrmQuote")) || (column_name.equals("POTENTIALID") && table_name.equals("CrmSalesOrder"))) {
					modifiedcr = new Criteria(new Column("CrmPotential", "POTENTIALNAME"), column_value, comparator);
					modified = true;
				} else if ((column_name.equals("QUOTEID") && table_name.equals("CrmSalesOrder"))) {
					modifiedcr = new Criteria(new Column("CrmQuote", "QUOTESUBJECT"), column_value, comparator);
					modified = true;
				} else if ((column_name.equals("SALESORDERID") && table_name.equals("CrmInvoice"))) {
					modifiedcr = new Criteria(new Column("CrmSalesOrder", "SALESORDERSUBJECT"), column_value, comparator);
					modified = true;
				}

				// The first criterion starts the chain and later ones are attached to the
				// accumulated criteria with and or or in order; a criterion whose operator is
				// neither "AND" nor "OR" is not added. The modified flag is cleared once its
				// criteria are used.
				if (i == 0) {
					if (modified) {
						cr = modifiedcr;
						modified = false;
					} else if (column_name.equals("CREATEDTIME") || column_name.equals("MODIFIEDTIME")) {
						cr = getDateCriteria(table_name, column_name, column_value, comparator, age_criterion);
					} else {
						cr = new Criteria(new Column(table_name, column_name), column_value, comparator, false);
					}
				} else if (logical_operator.equals("AND")) {
					if (modified) {
						cr = cr.and(modifiedcr);
						modified = false;
					} else if (column_name.equals("CREATEDTIME") || column_name.equals("MODIFIEDTIME")) {
						cr = cr.and(getDateCriteria(table_name, column_name, column_value, comparator, age_criterion));
					} else {
						cr = cr.and(new Criteria(new Column(table_name, column_name), column_value, comparator, false));
					}
				} else if (logical_operator.equals("OR")) {
					if (modified) {
						cr = cr.or(modifiedcr);
						modified = false;
					} else if (column_name.equals("CREATEDTIME") || column_name.equals("MODIFIEDTIME")) {
						cr = cr.or(getDateCriteria(table_name, column_name, column_value, comparator, age_criterion));
					} else {
						cr = cr.or(new Criteria(new Column(table_name, column_name), column_value, comparator, false));
					}
				}
			}
		}
		// Every query is limited to records with PRESENCE true, added to the view's own filter or
		// standing alone when the view has none; Leads are further limited to approved rows.
		if (cr != null) {
			cr = cr.and(new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0));
		} else {
			cr = new Criteria(new Column("CrmSalesEntity", "PRESENCE"), new Boolean(true), 0);
		}
		if (module.equals("Leads")) {
			cr = cr.and(new Criteria(new Column("CrmLeadDetails", "ISAPPROVED"), new Boolean(true), 0));
		}
		sq.setCriteria(cr);

		String sortTable = null;
		String sortColumn = null;
		// The three selected-column vectors are index-aligned: entry j of each describes the same
		// column.
		for (int j = 0; j < Selected_Column_Vector.size(); j++) {
			selected_column = (String) Selected_Column_Vector.elementAt(j);
			table_name = (String) Selected_Column_Table_Vector.elementAt(j);
			selected_column_alias = (String) Selected_Column_Alias_Vector.elementAt(j);
			// User columns select the aliased user's first and last name under aliases such as
			// SMOWNERID_FIRSTNAME, plus the raw ID under SMOWNERID_ID.
			if (selected_column.equals("SMCREATORID") || selected_column.equals("MODIFIEDBY") || selected_column.equals("SMOWNERID")) {
				sq.addSelectColumn(new Column("AaaUser_" + selected_column, "FIRST_NAME", selected_column + "_FIRSTNAME"));
				sq.addSelectColumn(new Column("AaaUser_" + selected_column, "LAST_NAME", selected_column + "_LASTNAME"));

				sq.addSelectColumn(new Column(table_name, selected_column, selected_column + "_ID"));
			} else if (selected_column.equals("PARENTACCOUNTID") && table_name.equals("CrmAccount")) {
				// The parent account column shows only the joined parent's name under the alias
				// "Parent Account", not the raw parent ID.
				sq.addSelectColumn(new Column("parentaccount", "ACCOUNTNAME", "Parent Account"));
			} else if (selected_column.equals("CAMPAIGNID") && (table_name.equals("CrmLeadDetails") || table_name.equals("CrmPotential"))) {
				// The other lookup columns select the raw ID plus a display column under a fixed
				// alias such as "Campaign Source"; only the account branch reuses the view's own
				// alias for the name.
				sq.addSelectColumn(new Column(table_name, selected_column));
				sq.addSelectColumn(new Column("CrmCampaign", "CAMPAIGNNAME", "Campaign Source"));
			} else if (selected_column.equals("ACCOUNTID") && (table_name.equals("CrmPotential") || (table_name.equals("CrmContactDetails")) || (table_name.equals("CrmQuote")) || (table_name.equals("CrmSalesOrder")) || (table_name.equals("CrmInvoice")))) {
				sq.addSelectColumn(new Column(table_name, selected_column));
				sq.addSelectColumn(new Column("CrmAccount", "ACCOUNTNAME", selected_column_alias));
			} else if ((selected_column.equals("WHOID") && table_name.equals("CrmCase")) || (selected_column.equals("CONTACTID") && (table_name.equals("CrmQuote") || (table_name.equals("CrmSalesOrder") || (table_name.equals("CrmPurchaseOrder")))))) {
				sq.addSelectColumn(new Column(table_name, selected_column));
				sq.addSelectColumn(new Column("CrmContactDetails", "FIRSTNAME", "First Name"));
				sq.addSelectColumn(new Column("CrmContactDetails", "LASTNAME", "Last Name"));
			} else if (selected_column.equals("PRODUCTID") && (table_name.equals("CrmCase") || table_name.equals("CrmSolution"))) {
				sq.addSelectColumn(new Column(table_name, selected_column));
				sq.addSelectColumn(new Column("CrmProducts", "PRODUCTNAME", "Product Name"));
			} else if (selected_column.equals("VENDORID") && (table_name.equals("CrmProducts") || table_name.equals("CrmPurchaseOrder"))) {
				sq.addSelectColumn(new Column(table_name, selected_column));
				sq.addSelectColumn(new Column("CrmVendors", "VENDORNAME", "Vendor Name"));
			} else if (selected_column.equals("POTENTIALID") && (table_name.equals("CrmQuote") || table_name.equals("CrmSalesOrder"))) {
				sq.addSelectColumn(new Column(table_name, selected_column));
				sq.addSelectColumn(new Column("CrmPotential", "POTENTIALNAME", "Potential Name"));
			} else if ((selected_column.equals("QUOTEID") && (table_name.equals("CrmSalesOrder")))) {
				sq.addSelectColumn(new Column(table_name, selected_column));
				sq.addSelectColumn(new Column("CrmQuote", "QUOTESUBJECT", "Quote Name"));
			} else if ((selected_column.equals("SALESORDERID") && (table_name.equals("CrmInvoice")))) {
				sq.addSelectColumn(new Column(table_name, selected_column));
				sq.addSelectColumn(new Column("CrmSalesOrder", "SALESORDERSUBJECT", "Sales Order"));
			} else {
				sq.addSelectColumn(new Column(table_name, selected_column, selected_column_alias));
			}

			// The requested sort label is matched against each selected column's alias; if several
			// match, the last one sets the sort table and column.
			if (sortColumnString != null && sortColumnString.equals(selected_column_alias)) {
				sortTable = table_name;
				sortColumn = selected_column;
			}
		}

		// A sort on the parent account ID is turned into a sort on the joined parent's name, the
		// value that column actually shows.
		if ((sortTable != null) && (sortColumn != null)  && sortTable.equals("CrmAccount") && sortColumn.equals("PARENTACCOUNTID")) {
			sortTable = "parentaccount";
			sortColumn = "ACCOUNTNAME";			
		}

		// An explicit sort label wins: a matched alias is sorted directly, otherwise the label is
		// resolved as a field label through getSortTableAndColumn. With no sort label, the view's
		// saved sort columns apply in their stored order.
		if (sortColumnString != null && sortColumnString.length() != 0) {
			if (sortTable != null && sortColumn != null) {
				sq.addSortColumn(new SortColumn(new Column(sortTable, sortColumn), sortColumnOrder));
			} else {
				String s[] = getSortTableAndColumn(sortColumnString, module);
				sq.addSortColumn(new SortColumn(new Column(s[0], s[1]), sortColumnOrder));
			}
		} else {
			for (int k = 0; k < Sorted_Selected_Column_Vector.size(); k++) {
				sorted_selected_column = (String) Sorted_Selected_Column_Vector.elementAt(k);
				sorted_table_name = (String) Sorted_Selected_Column_Table_Vector.elementAt(k);
				sorted_column_order = ((Boolean)Sorted_Selected_Asc_Order_Vector.elementAt(k)).booleanValue();
				sq.addSortColumn(new SortColumn(new Column(sorted_table_name, sorted_selected_column), sorted_column_order));
			} 
		}
		
		// Slot 0 is the query, slot 1 tells getTemplate whether an AGE value is needed, slot 2
		// holds the days for that value.
		obj[0] = sq;
		obj[1] = new Boolean(age_template);
		obj[2] = new Integer(age_in_days);
		return obj;
	}

	/**
	 * Runs the query through the table custom view manager and returns its navigator model; the
	 * template configuration, when given, travels with the request so the manager can fill
	 * placeholders.
	 */
	public static TableNavigatorModel getTableNavigatorModel(SelectQuery sq, SQTemplateValuesServiceConfiguration serviceConfiguration) throws Exception {
		TableNavigatorModel tablenavigmodel = null;
		CustomViewRequest custviewrequest = new CustomViewRequest(sq);
		if (serviceConfiguration != null) {
			custviewrequest.putServiceConfiguration(serviceConfiguration);
		}
		ViewData viewdata = PersistenceCacheUtil.getCVManagerForTable().getData(custviewrequest);
		tablenavigmodel = (TableNavigatorModel) viewdata.getModel();
		return tablenavigmodel;
	}

	/**
	 * Builds the placeholder values for a view: an AGE cutoff when the rebuilt query has an age
	 * criterion, and for category 0 system views the user name or a start and end date. Returns
	 * null when neither case applies; when both apply, the second configuration replaces the
	 * first.
	 */
	public static SQTemplateValuesServiceConfiguration getTemplate(boolean age_template, int category, String system_cv_name, int age_in_days, String loginname) throws Exception {
		SQTemplateValuesServiceConfiguration serviceConfiguration = null;
		HashMap values = null;
		Long userID = AuthUtil.getUserCredential().getUserId();
        DateTimeUtils.getUserDatePattern(userID);
		
		if (age_template) {
			values = new HashMap(1);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Formatting today as a SQL date string and parsing it back gives local midnight, so
			// the cutoff falls on a day boundary.
			Date date = sdf.parse(new java.sql.Date(System.currentTimeMillis()).toString());
			// The cutoff lies (days − 1) whole days before today's midnight: for 3 days that is 2
			// × 86,400,000 ms back, for 1 day it is today's midnight. The 24L keeps the product in
			// long arithmetic.
			values.put("AGE", "" + new Timestamp(date.getTime() - (age_in_days - 1) * 24L * 3600 * 1000));
			serviceConfiguration = new SQTemplateValuesServiceConfiguration(values);
		}

		// ALLVIEWS, CONVERTEDVIEWS and names containing "RECENTLY" get no values; other category 0
		// system views get either name or date placeholders.
		if (category == 0 && !system_cv_name.equals("ALLVIEWS") && system_cv_name.indexOf("RECENTLY") < 0 && !system_cv_name.equals("CONVERTEDVIEWS")) {
			values = new HashMap(1);
			// MYVIEWS gets the user's first and last name; "thismonth" and "nextmonth" get
			// java.sql.Date values; any other name gets timestamp strings from getDateString,
			// whose end is pushed one day later.
			if (system_cv_name.equals("MYVIEWS")) {
				String names[] = getUserDetails(loginname);
				values.put("First Name", names[0]);
				values.put("Last Name", names[1]);
			} else if (system_cv_name.equals("thismonth")){
				java.sql.Date date_string[] = getDateLiteral(system_cv_name);
				values.put("Start Date", date_string[0]);
				values.put("End Date", date_string[1]);
			}else if (system_cv_name.equals("nextmonth")){
				java.sql.Date date_string[] = getDateLiteral(system_cv_name);
				values.put("Start Date", date_string[0]);
				values.put("End Date", date_string[1]);
			}else {	
				String date_string[] = getDateString(system_cv_name);
				values.put("Start Date", date_string[0]);
				values.put("End Date", date_string[1]);
			}
			serviceConfiguration = new SQTemplateValuesServiceConfiguration(values);
		}
		return serviceConfiguration;
	}
	
	/**
	 * Replaces placeholders in the query's criteria with the configuration's values, using its
	 * HashMap when present and its DataObject values otherwise. It changes the given query in
	 * place and returns that same instance; a null configuration leaves the query untouched.
	 */
	public static SelectQuery getTemplateReplacedQuery(SelectQuery sq, SQTemplateValuesServiceConfiguration serviceConfiguration) throws Exception {
			Criteria replacedCriteria = null;
			if (serviceConfiguration != null) {
				HashMap hashMap = serviceConfiguration.getValuesFromHashMap();
				Criteria sqCriteria = sq.getCriteria();
				if ( hashMap != null ) {
					if (sqCriteria != null) {
			            replacedCriteria = QueryUtil.getTemplateReplacedCriteria(sqCriteria, hashMap);
					}
				} else {
					if (sqCriteria != null) {
			            replacedCriteria = QueryUtil.getTemplateReplacedCriteria(sqCriteria, serviceConfiguration.getValuesFromDO());
					} 
	          	}
				sq.setCriteria(replacedCriteria);
			} 
	        return sq; 
	}

	/**
	 * Loads the CustomViewConfiguration and SelectQuery personality rows of the view whose
	 * configuration name CustomViewRequest derives from the given name. Returns null after logging
	 * on failure.
	 */
	public static DataObject getCVConfigurationDO(String hidden_customviewname) {
		DataObject customviewConfigurationDO = null;
		try {
			CustomViewRequest custviewrequest = new CustomViewRequest(hidden_customviewname);
			List peerslist = new ArrayList();
			peerslist.add("CustomViewConfiguration");
			peerslist.add("SelectQuery");
			Criteria cvCondition = new Criteria(new Column("CustomViewConfiguration", "CVNAME"), custviewrequest.getCustomViewConfigurationName(), 0);
			customviewConfigurationDO = PersistenceCacheUtil.getNonCachePersistenceHandle().getForPersonalities(peerslist, cvCondition);
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return customviewConfigurationDO;
	}

	/**
	 * Returns the CATEGORY of the given view, or null when no row matches or the lookup fails.
	 */
	public static Integer getCategory(Long cvid) {
		Integer category = null;
		try {
			Criteria cr = new Criteria(new Column("CrmCustomView", "CVID"), cvid, 0);
			SelectQuery squery = new SelectQueryImpl(new Table("CrmCustomView"));
			squery.addSelectColumn(new Column("CrmCustomView", "CVID"));
			squery.addSelectColumn(new Column("CrmCustomView", "CATEGORY"));
			squery.setCriteria(cr);

			DataObject qobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(squery);
			if (qobject.containsTable("CrmCustomView")) {
				Row getCategoryRow = qobject.getFirstRow("CrmCustomView");
				category = (Integer) getCategoryRow.get("CATEGORY");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return category;
	}

	/**
	 * Turns a stored custom view query back into a Hashtable of index-aligned vectors describing
	 * its selected columns, sort columns and criteria, the shape getRelatedObject reads. Columns
	 * and sort columns whose label cannot be found are dropped.
	 */
	public static Hashtable getSelectQueryDetails(DataObject dataobject, String module) throws Exception {
		Hashtable custom_view_hash = null;
		DataObject tabFieldData = null;
		Criteria cr = new Criteria(new Column("CrmTab", "NAME"), module, 0);
		// The module's tab, sections and fields are read once here, filtered on field PRESENCE
		// with comparator 4 against 1, and handed to getColumnName for each selected column.
		cr = cr.and(new Criteria(new Column("CrmField", "PRESENCE"), new Long((long) 1), 4));
		tabFieldData = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList(new String[] { "CrmTab", "CrmSection", "CrmField" }), cr);
		DataObject crm_field_object = FieldUtil.getCrmFieldDetails(module);

		// Only the first query built from the DataObject is decoded.
		SelectQuery selectquery[] = QueryUtil.getSelectQueryFromDO(dataobject);
		Criteria custom_view_criteria = selectquery[0].getCriteria();

		List custom_view_columns = selectquery[0].getSelectColumns();
		int custom_view_columns_size = custom_view_columns.size();
		Vector selected_columns_vector = new Vector();
		Vector selected_Exact_columns_vector = new Vector();
		Vector selected_columns_alias_vector = new Vector();
		Vector selected_columns_table_vector = new Vector();

		List sorted_custom_view_columns = selectquery[0].getSortColumns();
		int sorted_custom_view_columns_size = sorted_custom_view_columns.size();
		Vector sorted_selected_columns_vector = new Vector();
		Vector sorted_selected_asc_columns_vector = new Vector();
		Vector sorted_selected_Exact_columns_vector = new Vector();
		Vector sorted_selected_columns_table_vector = new Vector();

		String sorted_sel_col_name = null;
		int sorted_null_column_count = 0;
		SortColumn sorted_cust_view_column = null;
		String sorted_table_name = null;

		// Sort labels come from FieldUtil.getFieldLabel on the column name with any table prefix
		// removed; a sort column with no label is skipped and counted.
		for (int i = 0; i < sorted_custom_view_columns_size; i++) {
			sorted_cust_view_column = (SortColumn) sorted_custom_view_columns.get(i);
			sorted_table_name = sorted_cust_view_column.getColumn().getTableAlias();
			sorted_sel_col_name = FieldUtil.getFieldLabel(crm_field_object,CustomViewUtil.discardTableName(sorted_cust_view_column.getColumn()));
			if (sorted_sel_col_name != null) {
				sorted_selected_columns_table_vector.add(sorted_table_name);
				sorted_selected_columns_vector.add(sorted_sel_col_name);
				sorted_selected_Exact_columns_vector.add(sorted_cust_view_column.getColumnName());
				sorted_selected_asc_columns_vector.add(new Boolean(sorted_cust_view_column.isAscending()));
			} else {
				sorted_null_column_count++;
			}
		}
		// Because only labeled columns were added, subList(0, size − nulls) spans the whole label
		// vector; with 3 sort columns and 1 unlabeled, it is subList(0, 2). The result is a view
		// backed by that vector.
		sorted_custom_view_columns = sorted_selected_columns_vector.subList(0, sorted_custom_view_columns_size- sorted_null_column_count);

		String sel_col_name = null;
		int nullcolumncount = 0;
		Column cust_view_column = null;
		String table_name = null;
		// Select labels come from getColumnName against the fields loaded above; an unlabeled
		// column is skipped and counted.
		for (int i = 0; i < custom_view_columns_size; i++) {
			cust_view_column = (Column) custom_view_columns.get(i);
			table_name = cust_view_column.getTableAlias();
			sel_col_name = getColumnName(CustomViewUtil.discardTableName(cust_view_column), table_name, module,tabFieldData);
			if (sel_col_name != null) {
				selected_columns_table_vector.add(table_name);
				selected_columns_vector.add(sel_col_name);
				selected_Exact_columns_vector.add(cust_view_column.getColumnName());
				selected_columns_alias_vector.add(cust_view_column.getColumnAlias());
			} else {
				nullcolumncount++;
			}
		}
		custom_view_columns = selected_columns_vector.subList(0, custom_view_columns_size- nullcolumncount);

		custom_view_hash = new Hashtable();
		// Despite the key names, "selected_columns_vector" holds the exact database column names,
		// which getRelatedObject selects, while "selected_columns_list" holds the display labels.
		custom_view_hash.put("selected_columns_vector", selected_Exact_columns_vector);
		custom_view_hash.put("selected_columns_alias_vector", selected_columns_alias_vector);
		custom_view_hash.put("selected_columns_table_vector", selected_columns_table_vector);
		custom_view_hash.put("selected_columns_list", custom_view_columns);

		custom_view_hash.put("sorted_selected_columns_vector", sorted_selected_Exact_columns_vector);
		custom_view_hash.put("sorted_selected_asc_columns_vector", sorted_selected_asc_columns_vector);
		custom_view_hash.put("sorted_selected_columns_table_vector",sorted_selected_columns_table_vector);
		custom_view_hash.put("sorted_selected_columns_list", sorted_custom_view_columns);

		// The criteria vectors are seeded empty because getCriteriaContents appends into these
		// same objects. When the view has no criteria the keys stay absent, which getRelatedObject
		// treats as no filter.
		if (custom_view_criteria != null) {
			custom_view_hash.put("column_value", new Vector());
			custom_view_hash.put("exact_column_value", new Vector());
			custom_view_hash.put("column_comparator", new Vector());
			custom_view_hash.put("numeric_comparator", new Vector());
			custom_view_hash.put("column_name", new Vector());
			custom_view_hash.put("table_name", new Vector());
			custom_view_hash.put("exact_column_name", new Vector());
			custom_view_hash.put("logical_operator", new Vector());
			custom_view_hash = getCriteriaContents(custom_view_criteria,custom_view_hash, module, crm_field_object);
		}
		return custom_view_hash;
	}

	/**
	 * Walks the criteria tree left subtree first, then right, appending one entry per leaf to the
	 * vectors in the hashtable and one operator between neighbouring leaves. For A AND B: the left
	 * pass adds A, the root adds "AND" because there is one name and no operator, and the right
	 * pass adds B.
	 */
	public static Hashtable getCriteriaContents(Criteria custom_view_criteria,	Hashtable custom_view_hash, String module, DataObject crm_field_object) throws Exception {
		Criteria right_criteria = custom_view_criteria.getRightCriteria();
		Criteria left_criteria = custom_view_criteria.getLeftCriteria();
		int criteria_numeric_comparator;
		String nested_criteria_check = null;
		Column criteria_column_name = null;
		String criteria_column_name_string = null;
		String criteria_table_name_string = null;
		Object criteria_column_value = null;
		String criteria_column_value_string = null;
		String criteria_comparator_string = null;

		Vector criteria_column_name_vector = (Vector) custom_view_hash.get("column_name");
		Vector criteria_table_name_vector = (Vector) custom_view_hash.get("table_name");
		Vector criteria_Exact_column_name_vector = (Vector) custom_view_hash.get("exact_column_name");
		Vector criteria_column_value_vector = (Vector) custom_view_hash.get("column_value");
		Vector criteria_Exact_column_value_vector = (Vector) custom_view_hash.get("exact_column_value");
		Vector criteria_column_comparator_vector = (Vector) custom_view_hash.get("column_comparator");
		Vector criteria_numeric_comparator_vector = (Vector) custom_view_hash.get("numeric_comparator");
		Vector criteria_operator_vector = (Vector) custom_view_hash.get("logical_operator");

		if (left_criteria == null && right_criteria == null) {
			criteria_column_name = custom_view_criteria.getColumn();
			criteria_numeric_comparator = custom_view_criteria.getComparator();
			criteria_column_value = custom_view_criteria.getValue();
			criteria_table_name_string = criteria_column_name.getTableAlias();
			criteria_column_name_string = FieldUtil.getFieldLabel(crm_field_object,CustomViewUtil.discardTableName(criteria_column_name));
			String column_date_type = null;
			// The display value drops asterisks by keeping the last '*'-separated token, so
			// "*acme*" shows as "acme"; the raw value is kept for the exact vector and the
			// comparator word.
			criteria_column_value_string = getColumnValue((String)criteria_column_value);

			if (criteria_column_value_string.indexOf("${") >= 0) {
				// "${AGE30}" becomes the label "Age in Days" with value "30"; any other
				// placeholder keeps only its inner name, so "${Start Date}" becomes "Start Date".
				if (criteria_column_value_string.indexOf("${AGE") >= 0) {
					int start_index = criteria_column_value_string.indexOf("${AGE") + 5;
					int end_index = criteria_column_value_string.indexOf("}");
					criteria_column_name_string = "Age in Days";
					criteria_column_value_string = criteria_column_value_string.substring(start_index, end_index);
				} else {
					if (criteria_column_value_string.indexOf("${") >= 0) {
						criteria_column_value_string = criteria_column_value_string.substring(criteria_column_value_string.indexOf("${") + 2);
					}
					if (criteria_column_value_string.indexOf("}") >= 0) {
						criteria_column_value_string = criteria_column_value_string.substring(0, criteria_column_value_string.indexOf("}"));
					}
				}
			}

			if (criteria_column_name_string != null) {
				if (criteria_column_name_string.equals("Age in Days")) {
					column_date_type = "N";
				} else {
					try {
						column_date_type = FieldUtil.getFieldDataType(crm_field_object, criteria_column_name_string);
					} catch (Exception e) {
						logger.log(Level.WARNING, e.toString(), e);
					}
				}
				// The raw value with its asterisks is passed so getComparatorString can tell
				// contains, starts with and ends with apart.
				criteria_comparator_string = getComparatorString((String)criteria_column_value, criteria_numeric_comparator,column_date_type);
			}

			Long userID = AuthUtil.getUserCredential().getUserId();
	        String dtPtn = DateTimeUtils.getUserDatePattern(userID);

			// For date fields, a literal value written in the user's date pattern is reparsed and
			// stored in the exact vector as yyyy-MM-dd; the display value keeps the user's format,
			// and placeholders are left alone.
			if (column_date_type != null && column_date_type.equals("D")) {
				if (criteria_column_value != null && ((String)criteria_column_value).indexOf("${") < 0) {
					criteria_column_value = new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat(dtPtn).parse(criteria_column_value+""));	
				}
			}
				
			if (custom_view_hash == null) {
				custom_view_hash = new Hashtable();
			}
			// A CONVERTED criterion stays in the exact vectors, so the rebuilt query still applies
			// it, but is left out of the display name and value vectors, which can therefore be
			// shorter than the others.
			if (criteria_column_name_string != null) {
				if (!criteria_column_name_string.equals("CONVERTED")) {
					criteria_column_name_vector.add(criteria_column_name_string);
					criteria_column_value_vector.add(criteria_column_value_string);
				}
				criteria_table_name_vector.add(criteria_table_name_string);
				criteria_Exact_column_name_vector.add(criteria_column_name.getColumnName());
				criteria_column_comparator_vector.add(criteria_comparator_string);
				criteria_numeric_comparator_vector.add(new Integer(criteria_numeric_comparator));
				criteria_Exact_column_value_vector.add(criteria_column_value);
			} else if (criteria_operator_vector.size() > 0 && criteria_operator_vector.size() >= criteria_Exact_column_name_vector.size()) {
				criteria_operator_vector.remove(criteria_operator_vector.size() - 1);
			}
			custom_view_hash.put("column_value", criteria_column_value_vector);
			custom_view_hash.put("exact_column_value",criteria_Exact_column_value_vector);
			custom_view_hash.put("column_comparator",criteria_column_comparator_vector);
			custom_view_hash.put("numeric_comparator",criteria_numeric_comparator_vector);
			custom_view_hash.put("column_name", criteria_column_name_vector);
			custom_view_hash.put("table_name", criteria_table_name_vector);
			custom_view_hash.put("exact_column_name",criteria_Exact_column_name_vector);
		} else {
			if (left_criteria != null) {
				custom_view_hash = getCriteriaContents(left_criteria,custom_view_hash, module, crm_field_object);
			}
		}
		if (right_criteria != null) {
			nested_criteria_check = custom_view_criteria.getOperator();
			// The operator is added only while conditions outnumber operators, keeping the
			// operator count one below the condition count when leaves are kept.
			if (criteria_Exact_column_name_vector.size() > criteria_operator_vector.size()) {
				criteria_operator_vector.add(nested_criteria_check);
			}
			custom_view_hash = getCriteriaContents(right_criteria,custom_view_hash, module, crm_field_object);
		}
		custom_view_hash.put("logical_operator", criteria_operator_vector);
		// getRelatedObject reads this count to decide which operator indexes are valid.
		custom_view_hash.put("logical_operator_count", new Integer(criteria_operator_vector.size()));
		return custom_view_hash;
	}

	/**
	 * Returns the last '*'-separated token: "*abc*" gives "abc", "a*b" gives "b", and a value made
	 * only of asterisks gives an empty string.
	 */
	public static String getColumnValue(String value) {
		StringTokenizer stk = new StringTokenizer(value, "*");
		String temporary = "";
		while (stk.hasMoreTokens()) {
			temporary = stk.nextToken();
		}
		return temporary;
	}

	/**
	 * Maps a comparator code to the word shown for a field of type T, B, D or N; an unmatched type
	 * or code yields an empty string. For text, comparator 2 with "abc*" gives "starts with",
	 * "*abc" gives "ends with", and "*abc*" or "abc" gives "contains".
	 */
	public static String getComparatorString(String value, int comparator,	String datatype) {
		String comparatorString = "";
		if (datatype.equals("T") || (datatype.equals("B"))) {
			if (comparator == 0) {
				comparatorString = "is";
			} else if (comparator == 1) {
				comparatorString = "isn't";
			}
			if (comparator == 3) {
				comparatorString = "doesn't contain";
			}
			if (comparator == 2) {
				if (value.startsWith("*") && value.endsWith("*")) {
					comparatorString = "contains";
				} else if (value.endsWith("*")) {
					comparatorString = "starts with";
				} else if (value.startsWith("*")) {
					comparatorString = "ends with";
				} else {
					comparatorString = "contains";
				}
			}
		} else if (datatype.equals("D")) {
			if (comparator == 0) {
				comparatorString = "is";
			} else if (comparator == 1) {
				comparatorString = "isn't";
			} else if ((comparator == 4)|| (comparator == 5)) {
				comparatorString = "is after";
			} else if ((comparator == 6)|| (comparator == 7)) {
				comparatorString = "is before";
			}
		} else if (datatype.equals("N")) {
			if (comparator == 0) {
				comparatorString = "=";
			} else if (comparator == 1) {
				comparatorString = "<>";
			} else if (comparator == 4) {
				comparatorString = ">=";
			} else if (comparator == 5) {
				comparatorString = ">";
			} else if (comparator == 6) {
				comparatorString = "<=";
			} else if (comparator == 7) {
				comparatorString = "<";
			}
		}
		return comparatorString;
	}

	/**
	 * Returns the part after the first dot of the column name, so "CrmAccount.ACCOUNTNAME" gives
	 * "ACCOUNTNAME"; a name without a dot, or starting with one, is returned unchanged.
	 */
	public static String discardTableName(Column columnname) {
		String colname = columnname.getColumnName();
		if (colname.indexOf(".") > 0) {
			colname = colname.substring(colname.indexOf(".") + 1);
		}
		return colname;
	}

	/**
	 * Returns the part before the first dot, so "CrmAccount.ACCOUNTNAME" gives "CrmAccount";
	 * without a dot the whole column name is returned.
	 */
	public static String discardColumnName(Column columnname) {
		String tablename = columnname.getColumnName();
		if (tablename.indexOf(".") > 0) {
			tablename = tablename.substring(0, tablename.indexOf("."));
		}
		return tablename;
	}

	/**
	 * Finds the field label for a column and table among the preloaded CrmField rows without
	 * querying the database. Returns null when neither a row nor a fallback applies, which makes
	 * getSelectQueryDetails drop the column.
	 */
	public static String getColumnName(String column, String table, String module, DataObject tabFieldData) {
		String labelname = null;
		try {
			Row fieldRow = null;
			Iterator rows = tabFieldData.getRows("CrmField");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// Every row is scanned, so when several rows match, the last one supplies the
				// label.
				if (row.get("COLUMNNAME").equals(column) && (row.get("TABLENAME").equals(table))) {
					fieldRow = row;
				}
			}
			if (fieldRow != null) {
				labelname = (String) fieldRow.get("FIELDLABEL");
			} else {
				// Columns without a field row get a fallback: STATUS becomes "Status", VIEWEDTIME
				// and CONVERTED keep their raw name.
				if (column.equals("STATUS")) {
					labelname = Character.toUpperCase(column.charAt(0))+ column.substring(1).toLowerCase();
				} else if (column.equals("VIEWEDTIME") || column.equals("CONVERTED")) {
					labelname = column;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return labelname;
	}

	/**
	 * Same lookup as the DataObject overload but queries CrmField joined to CrmTab for the module;
	 * a null table skips the table filter, and the first matching row wins.
	 */
	public static String getColumnName(String column, String table,	String module) {
		SelectQuery squery = new SelectQueryImpl(new Table("CrmField"));
		DataObject dataobject = null;
		Criteria cr = null;
		String labelname = null;
		try {
			squery.addSelectColumn(new Column(null, "*"));
			cr = new Criteria(new Column("CrmField", "COLUMNNAME"), column,0);
			if (table != null) {
				cr = cr.and(new Criteria(new Column("CrmField", "TABLENAME"),table, 0));
			}
			cr = cr.and(new Criteria(new Column("CrmTab", "NAME"), module,0));
			squery.setCriteria(cr);
			squery.addJoin(new Join("CrmField", "CrmTab",new String[] { "TABID" }, new String[] { "TABID" },2));
			dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(squery);
			if (dataobject.containsTable("CrmField")) {
				Row row = dataobject.getFirstRow("CrmField");
				labelname = (String) row.get("FIELDLABEL");
			} else {
				if (column.equals("STATUS")) {
					labelname = Character.toUpperCase(column.charAt(0))+ column.substring(1).toLowerCase();
				} else if (column.equals("VIEWEDTIME") || column.equals("CONVERTED")) {
					labelname = column;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return labelname;
	}

	/**
	 * Resolves a field label of the module to {TABLENAME, COLUMNNAME} from the first matching
	 * CrmField row; both entries stay null when nothing matches or the query fails.
	 */
	public static String[] getSortTableAndColumn(String column, String module) {
		SelectQuery squery = new SelectQueryImpl(new Table("CrmField"));
		DataObject dataobject = null;
		Criteria cr = null;
		String[] col = new String[2];
		try {
			squery.addSelectColumn(new Column(null, "*"));
			cr = new Criteria(new Column("CrmField", "FIELDLABEL"), column,0);
			squery.addJoin(new Join(new Table("CrmField"),new Table("CrmTab"), new String[] { "TABID" },new String[] { "TABID" }, 2));
			cr = cr.and(new Criteria(new Column("CrmTab", "NAME"), module,0));
			squery.setCriteria(cr);
			dataobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(squery);
			if (dataobject.containsTable("CrmField")) {
				Row row = dataobject.getFirstRow("CrmField");
				col[0] = (String) row.get("TABLENAME");
				col[1] = (String) row.get("COLUMNNAME");
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return col;
	}

	/**
	 * Maps a numeric data type code to the one-letter type getComparatorString understands; codes
	 * outside the listed cases give "T".
	 */
	public static String getDataTypeFirstIndex(String columnname, int datatype) {
		String datachar = null;
		switch (datatype) {
		case 100:
			datachar = "N";
			break;
		case 101:
			datachar = "B";
			break;
		case 102:
			datachar = "D";
			break;
		// For this code the letter depends on the field label: user, owner and account name labels
		// are text, the two time labels are dates, anything else is numeric.
		case 103:
			if (columnname.equals("Modified By")
				|| columnname.equals("Created By")
				|| columnname.indexOf(" Owner") >= 0
				|| columnname.equals("Account Name")) {
				datachar = "T";
			} else if (columnname.equals("Created Time") || columnname.equals("Modified Time")) {
				datachar = "D";
			} else {
				datachar = "N";
			}
			break;
		case 104:
			datachar = "T";
			break;
		case 105:
			datachar = "N";
			break;
		case 106:
			datachar = "N";
			break;
		case 107:
			datachar = "D";
			break;
		default:
			datachar = "T";
			break;
		}
		return datachar;
	}

	/**
	 * Returns the base table of the five built-in modules from fixed names and asks
	 * CommonDBService for any other module.
	 */
	public static String getTableName(String module) {
		String tablename = null;
		if (module.equals("Leads")) {
			tablename = "CrmLeadDetails";
		} else if (module.equals("Contacts")) {
			tablename = "CrmContactDetails";
		} else if (module.equals("Potentials")) {
			tablename = "CrmPotential";
		} else if (module.equals("Accounts")) {
			tablename = "CrmAccount";
		} else if (module.equals("Campaigns")) {
			tablename = "CrmCampaign";
		} else {
			tablename = CommonDBService.getEntityTableName(module);
		}
		return tablename;
	}

	/**
	 * Returns the constituent tables of the module's personality, with fixed personality names for
	 * six modules and a CrmModules lookup for the rest. Returns null after logging if the lookup
	 * fails.
	 */
	public static List getTableList(String module) {
		List modulelist = null;
		try {
			if (module.equals("Leads")) {
				modulelist = PersonalityConfigurationUtil.getConstituentTables("LEADSPERSONALITY");
			} else if (module.equals("Contacts")) {
				modulelist = PersonalityConfigurationUtil.getConstituentTables("CONTACTSPERSONALITY");
			} else if (module.equals("Potentials")) {
				modulelist = PersonalityConfigurationUtil.getConstituentTables("POTENTIALSPERSONALITY");
			} else if (module.equals("Accounts")) {
				modulelist = PersonalityConfigurationUtil.getConstituentTables("ACCOUNTSPERSONALITY");
			} else if (module.equals("Campaigns")) {
				modulelist = PersonalityConfigurationUtil.getConstituentTables("CAMPAIGNSPERSONALITY");
			} else if (module.equals("Activities")) {
                modulelist = PersonalityConfigurationUtil.getConstituentTables("ACTIVITYPERSONALITY");
			} else {
                String personalityName = getPersonalityName(module);
                modulelist = PersonalityConfigurationUtil.getConstituentTables(personalityName);
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return modulelist;
	}

    /**
     * Reads the PERSONALITY column of the module's first CrmModules row; getTableList and
     * getPersonality use it for modules without a fixed name.
     */
    static String getPersonalityName(String module) throws Exception {
        DataObject moduleInfo = CommonDBService.getModuleInfo(module);
        Row moduleRow = moduleInfo.getFirstRow("CrmModules");
        String personalityName = (String)moduleRow.get("PERSONALITY");
        return personalityName; 
    }

    /**
     * Builds the personality query of the module, using the same module-to-personality rules as
     * getTableList, with no criteria. Returns null after logging if anything fails.
     */
    public static SelectQuery getPersonality(String module) {
		SelectQuery sq = null;
		Criteria cr = null;
		try {
			if (module.equals("Leads")) {
				sq = QueryConstructor.getForPersonality("LEADSPERSONALITY", cr);
			} else if (module.equals("Contacts")) {
				sq = QueryConstructor.getForPersonality("CONTACTSPERSONALITY", cr);
			} else if (module.equals("Potentials")) {
				sq = QueryConstructor.getForPersonality("POTENTIALSPERSONALITY", cr);
			} else if (module.equals("Accounts")) {
				sq = QueryConstructor.getForPersonality("ACCOUNTSPERSONALITY", cr);
			} else if (module.equals("Campaigns")) {
				sq = QueryConstructor.getForPersonality("CAMPAIGNSPERSONALITY", cr);
			} else if (module.equals("Activities")) {
                sq = QueryConstructor.getForPersonality("ACTIVITYPERSONALITY", cr);
			} else {
                String personalityName = getPersonalityName(module);
                sq = QueryConstructor.getForPersonality(personalityName,cr); 
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return sq;
	}

	/**
	 * Returns the joins of the module's personality query, or null when that query cannot be
	 * built.
	 */
	public static List getPersonalityJoins(String module) {
		List JoinsList = null;
		SelectQuery sq = null;
		try {
			sq = getPersonality(module);
			JoinsList = sq.getJoins();
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return JoinsList;
	}

	/**
	 * Orders ColumnDefinition objects by column name; if a comparison throws, it is logged and the
	 * two are treated as equal.
	 */
	private static class ColumnDefinitionComparator implements Comparator {
		public int compare(Object c1, Object c2) {
			try {
				return ((ColumnDefinition) c1).getColumnName().compareTo( ((ColumnDefinition) c2).getColumnName());
			} catch (Exception e) {
				logger.log(Level.WARNING, e.toString(), e);
				return 0;
			}
		}
		public boolean equals(Object obj) {
			return true;
		}
	}

	/**
	 * Builds the criterion for CREATEDTIME or MODIFIEDTIME from the view's comparator; a
	 * comparator outside 0, 1 and 4–7 gives null.
	 */
	public static Criteria getDateCriteria(String tablename, String columname,
			String columnvalue, int comparator, boolean age_template) {
		Criteria criteria = null;
		String aged_date = null;
		try {
			// Equality on a date becomes comparator 4 and inequality becomes comparator 7,
			// whatever the age flag.
			if (comparator == 0) {
				criteria = new Criteria(new Column(tablename, columname),columnvalue, 4);
			} else if (comparator == 1) {
				criteria = new Criteria(new Column(tablename, columname),columnvalue, 7);
			} else if (comparator == 5) {
				// Age criteria compare the column with a cutoff that moves further back as the age
				// grows (see getTemplate), so the direction flips: using the numeric labels of
				// getComparatorString, ">" (5) becomes "<" (7), "<" becomes ">", ">=" (4) becomes
				// "<=" (6) and back.
				if (age_template) {
					criteria = new Criteria(new Column(tablename, columname),columnvalue, 7);
				} else {
					criteria = new Criteria(new Column(tablename, columname),columnvalue, 5);
				}
			} else if (comparator == 7) {
				if (age_template) {
					criteria = new Criteria(new Column(tablename, columname),columnvalue, 5);
				} else {
					criteria = new Criteria(new Column(tablename, columname),columnvalue, 7);
				}
			} else if (comparator == 4) {
				if (age_template) {
					criteria = new Criteria(new Column(tablename, columname),columnvalue, 6);
				} else {
					criteria = new Criteria(new Column(tablename, columname),columnvalue, 4);
				}
			} else if (comparator == 6) {
				if (age_template) {
					criteria = new Criteria(new Column(tablename, columname),columnvalue, 4);
				} else {
					criteria = new Criteria(new Column(tablename, columname),columnvalue, 6);
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, e.toString(), e);
		}
		return criteria;
	}

	/**
	 * Returns the start and end of the named range from StandardFiltersUtil as timestamp strings,
	 * parsing the range in the user's date pattern. Both are null if parsing fails.
	 */
	public static String[] getDateString(String duration) {
		String start_date = null;
		String end_date = null;
		Long userID = AuthUtil.getUserCredential().getUserId();
        String dtPtn = DateTimeUtils.getUserDatePattern(userID);
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dtPtn);
			String[] str_date = StandardFiltersUtil.getDateRange(duration);
			start_date = ""+ new Timestamp((sdf.parse(str_date[0])).getTime());
			// Adding 86,400,000 ms moves the end to the start of the next day, so the whole last
			// day is inside the range; the product still fits in an int.
			end_date = ""+ new Timestamp((sdf.parse(str_date[1])).getTime()+ 24 * 3600 * 1000);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return new String[] { start_date, end_date };
	}
	/**
	 * Like getDateString but returns java.sql.Date values and does not push the end forward a day;
	 * used for "thismonth" and "nextmonth".
	 */
	public static java.sql.Date[] getDateLiteral(String duration) {
		java.sql.Date start_date = null;
		java.sql.Date end_date = null;
		Long userID = AuthUtil.getUserCredential().getUserId();
        String dtPtn = DateTimeUtils.getUserDatePattern(userID);
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(dtPtn);
			String[] str_date = StandardFiltersUtil.getDateRange(duration);
			start_date = new java.sql.Date((sdf.parse(str_date[0])).getTime());
			end_date = new java.sql.Date((sdf.parse(str_date[1])).getTime());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return new java.sql.Date[] { start_date, end_date };
	}
	/**
	 * Loads the same config, accessibility, role, account and login rows as getCustomViewList,
	 * limited to one CVID, and returns whatever AccessibilityUtil.getAccessibilityDetails builds
	 * from them.
	 */
	public static Object getCVAllowedUsers(Long cvid)throws Exception{
		SelectQuery qry = new SelectQueryImpl(new Table("CrmConfig"));
		qry.addSelectColumn(new Column(null, "*"));	
		Criteria crt = new Criteria(new Column("CrmCustomView","CVID"),cvid,0);
		qry.setCriteria(crt);

		Join join = new Join("CrmConfig", "CrmCustomView", new String[] { "CONFIGID" }, new String[] { "CVCONFIGID" }, 2);
		qry.addJoin(join);
		join = new Join("CrmConfig", "CrmAccessibility", new String[] { "CONFIGID" }, new String[] { "CONFIGID" }, 2);
		qry.addJoin(join);
		join = new Join("CrmAccessibility", "AaaAuthorizedRole", new String[] { "ACCESSIBILEBY" }, new String[] { "ROLE_ID" }, 1);
		qry.addJoin(join);
		join = new Join("AaaAuthorizedRole", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, 1);
		qry.addJoin(join);
		join = new Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, 1);
		qry.addJoin(join);
		DataObject dObj = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
		Object retVal = AccessibilityUtil.getAccessibilityDetails(dObj);
		return retVal;
	}
	/**
	 * Narrows the query with a quick search on the module's display column using comparator 2; an
	 * empty or null search leaves the query as it is. Built-in modules use fixed columns, others
	 * read BASETABLE and DISPLAYCOLUMN from CrmModules.
	 */
	public static void appendCriteria(SelectQuery sq,String search, String module){
		Criteria searchCr = null;
		Criteria parent_criteria = sq.getCriteria();
		if(search != null && search.length()!=0){
			if(module.equals("Leads")){
				searchCr = new Criteria(new Column("CrmLeadDetails","FULLNAME"),search,2,false);
			}else if(module.equals("Accounts")){
				searchCr = new Criteria(new Column("CrmAccount","ACCOUNTNAME"),search,2,false);
			}else if(module.equals("Contacts")){
				searchCr = new Criteria(new Column("CrmContactDetails","FULLNAME"),search,2,false);
			}else if(module.equals("Potentials")){
				searchCr = new Criteria(new Column("CrmPotential","POTENTIALNAME"),search,2,false);
			}else if(module.equals("Campaigns")){
				searchCr = new Criteria(new Column("CrmCampaign","CAMPAIGNNAME"),search,2,false);
			}else if(module.equals("Activities")){
                searchCr = new Criteria(new Column("CrmActivity","SUBJECT"),search,2,false);
			}else{
				try{
				DataObject moduleInfo = CommonDBService.getModuleInfo(module);
				Row moduleRow = moduleInfo.getFirstRow("CrmModules");
				String tableName = (String)moduleRow.get("BASETABLE");
				String columnName = (String)moduleRow.get("DISPLAYCOLUMN");
				searchCr = new Criteria(new Column(tableName,columnName),search,2,false);
				}catch(Exception e){e.printStackTrace();}
			}
			// If no search criterion could be built, for example because the module lookup failed,
			// the existing criteria are set back unchanged.
			parent_criteria = searchCr != null ? parent_criteria.and(searchCr): parent_criteria;
			sq.setCriteria(parent_criteria);
		}
	}
    /**
     * Returns the CVNAME stored for the view's CustomViewConfiguration row, or null when there is
     * none.
     */
    public static String getHiddenCVName(Long cvid) throws Exception{
        Criteria cr = new Criteria(new Column("CustomViewConfiguration", "CVID"), cvid, 0);
        DataObject dobject = PersistenceCacheUtil.getNonCachePersistenceHandle().get(Arrays.asList( new String[] { "CustomViewConfiguration" } ), cr);
        if(dobject.isEmpty()){
            return null;
        }
        else{
            Row row = dobject.getFirstRow("CustomViewConfiguration");
            return (String)row.get("CVNAME");
        }
    }
	/**
	 * Returns every display name of the module's custom views, each mapped to itself, in the order
	 * the rows come back. Returns null when there are no views or the query fails.
	 */
	public static LinkedHashMap getAllCVNames(String module)
	{
		LinkedHashMap CVNameMap = null;
		try
		{
			Criteria cr = new Criteria(new Column("CrmCustomView","CVMODULE"),module,0);
			DataObject dObj  = PersistenceCacheUtil.getNonCachePersistenceHandle().get("CrmCustomView",cr);
			if(!dObj.isEmpty() && dObj.containsTable("CrmCustomView"))
			{
				CVNameMap = new LinkedHashMap();
				Iterator it = dObj.getRows("CrmCustomView");
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					String cvName = (String)row.get("DISPLAYNAME");
					// Views that share a display name collapse into a single entry.
					CVNameMap.put(cvName,cvName);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return CVNameMap;
	}
}
