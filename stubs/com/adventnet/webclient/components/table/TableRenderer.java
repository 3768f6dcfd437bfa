// Stand-in for the framework's table cell renderer (webclient.components.table.TableRenderer),
// written from its four subclasses in the project: a cell is rendered as Properties with its
// "VALUE", a header as Properties with its "HEADER". This base renders the plain value and the
// column name; the project's renderers override both.
package com.adventnet.webclient.components.table;

import com.adventnet.idioms.tablenavigator.TableNavigatorModel;

import java.util.Properties;

public class TableRenderer
{
	public TableRenderer()
	{
	}

	public Properties renderCell(TableNavigatorModel tableModel, int rowIndex, int columnIndex, ViewColumn viewColumn)
	{
		Properties p = new Properties();
		Object value = tableModel.getValueAt(rowIndex, columnIndex);
		p.put("VALUE", value == null ? "" : value);
		return p;
	}

	public Properties renderHeader(ViewColumn viewColumn)
	{
		Properties p = new Properties();
		p.put("HEADER", viewColumn.getColumnName());
		return p;
	}
}
