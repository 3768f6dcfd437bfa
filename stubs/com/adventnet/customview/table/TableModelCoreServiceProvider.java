// Stand-in for the framework's table model service (customview.table.TableModelCoreServiceProvider),
// written from its callers: runs the request's SelectQuery (its ${...} templates first replaced
// by the request's SQTemplateValuesServiceConfiguration, then limited by the table access rules
// of AuthorizationEngine.scopeSelectQuery, as the reports are) and gives back a ViewData whose model is
// a CVTableModelImpl holding the result, one column per select column ('*' spelled out), named by
// the column's alias or name, with values typed as the columns are (BIGINT Long, INT Integer,
// BOOLEAN Boolean, DATETIME Timestamp, DATE java.sql.Date ...).
package com.adventnet.customview.table;

import com.adventnet.authorization.AuthorizationEngine;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.customview.service.SQTemplateValuesServiceConfiguration;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModelImpl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TableModelCoreServiceProvider
{
	public TableModelCoreServiceProvider()
	{
	}

	public ViewData process(CustomViewRequest request) throws Exception
	{
		SelectQuery query = request.getSelectQuery();
		if (query == null) {
			throw new Exception("No SelectQuery in the custom view request " + request.getCustomViewConfigurationName());
		}
		query = (SelectQuery) getTemplateReplacedQuery(query, request.getTemplateValuesConfiguration()).clone();
		AuthorizationEngine.scopeSelectQuery(query);
		return new ViewData(getModel(query));
	}

	/** A copy of the query whose criteria have the template values put in. */
	static SelectQuery getTemplateReplacedQuery(SelectQuery query, SQTemplateValuesServiceConfiguration values) throws Exception
	{
		if (values == null || query.getCriteria() == null) {
			return query;
		}
		SelectQuery copy = (SelectQuery) query.clone();
		if (values.getValuesFromHashMap() == null) {
			return query;
		}
		copy.setCriteria(QueryUtil.getTemplateReplacedCriteria(query.getCriteria(), values.getValuesFromHashMap()));
		return copy;
	}

	static CVTableModelImpl getModel(SelectQuery query) throws Exception
	{
		List columns = RelationalAPI.getSelectColumns(query);
		HashMap aliasToTable = new HashMap();
		List tables = query.getTableList();
		for (int i = 0; i < tables.size(); i++) {
			Table t = (Table) tables.get(i);
			aliasToTable.put(t.getTableAlias().toLowerCase(), t.getTableName());
		}
		List joins = query.getJoins();
		for (int i = 0; i < joins.size(); i++) {
			Join j = (Join) joins.get(i);
			aliasToTable.put(j.getBaseTableAlias().toLowerCase(), j.getBaseTableName());
			aliasToTable.put(j.getReferencedTableAlias().toLowerCase(), j.getReferencedTableName());
		}
		String baseTable = tables.isEmpty() ? null : ((Table) tables.get(0)).getTableName();

		List rows = new ArrayList();
		String[] names;
		String[] types;
		Connection con = RelationalAPI.getInstance().getConnection();
		try {
			DataSet ds = RelationalAPI.getInstance().executeQuery(query, con);
			try {
				int count = ds.getColumnCount();
				names = new String[count];
				types = new String[count];
				for (int i = 0; i < count; i++) {
					if (columns.size() == count) {
						Column c = (Column) columns.get(i);
						names[i] = c.getColumnAlias();
						if (c.getFunction() == null || c.getFunction().equals("DISTINCT")) {
							String table = c.getTableAlias() == null ? baseTable : (String) aliasToTable.get(c.getTableAlias().toLowerCase());
							types[i] = getType(table, c.getColumnName());
						}
					}
					else {
						names[i] = "COLUMN" + (i + 1);
					}
				}
				while (ds.next()) {
					Object[] row = new Object[count];
					for (int i = 0; i < count; i++) {
						row[i] = toType(ds.getValue(i + 1), types[i]);
					}
					rows.add(row);
				}
			}
			finally {
				ds.close();
			}
		}
		finally {
			con.close();
		}
		return new CVTableModelImpl(names, rows);
	}

	private static String getType(String table, String column)
	{
		if (table == null) {
			return null;
		}
		try {
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
			ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
			return cd == null ? null : cd.getDataType();
		}
		catch (Exception e) {
			return null;
		}
	}

	/** The value as the Java type of its column's type. */
	static Object toType(Object v, String type)
	{
		if (v instanceof java.time.LocalDateTime) {
			v = java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
		}
		else if (v instanceof java.time.LocalDate) {
			v = java.sql.Date.valueOf((java.time.LocalDate) v);
		}
		if (v == null || type == null) {
			return v;
		}
		if (type.equals("BIGINT") && v instanceof Number && !(v instanceof Long)) {
			return new Long(((Number) v).longValue());
		}
		if (type.equals("INTEGER") && v instanceof Number && !(v instanceof Integer)) {
			return new Integer(((Number) v).intValue());
		}
		if (type.equals("BOOLEAN") && v instanceof Number) {
			return Boolean.valueOf(((Number) v).intValue() != 0);
		}
		if (type.equals("DOUBLE") && v instanceof Number && !(v instanceof Double)) {
			return new Double(((Number) v).doubleValue());
		}
		if (type.equals("FLOAT") && v instanceof Number && !(v instanceof Float)) {
			return new Float(((Number) v).floatValue());
		}
		if (type.equals("DATETIME") && v instanceof java.util.Date && !(v instanceof java.sql.Timestamp)) {
			return new java.sql.Timestamp(((java.util.Date) v).getTime());
		}
		return v;
	}
}
