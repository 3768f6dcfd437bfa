// Stand-in for the framework's table view column (webclient.components.table.ViewColumn),
// written from its callers: the renderers read only the column's name (the select column's
// alias, or its column name).
package com.adventnet.webclient.components.table;

public class ViewColumn
{
	private String columnName;

	public ViewColumn(String columnName)
	{
		this.columnName = columnName;
	}

	public String getColumnName()
	{
		return columnName;
	}
}
