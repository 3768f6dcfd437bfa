/*
 * Passes table cell values through unchanged, showing null as an empty string, and builds column
 * headers from column names via CustomViewUtil.getColumnName.
 */
package com.adventnet.crm.common.util;

import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.webclient.components.table.TableRenderer;
import com.adventnet.webclient.components.table.ViewColumn;

import java.util.Properties;

public class CustomViewTableRenderer extends TableRenderer
{
	public CustomViewTableRenderer()
	{
	}

	@Override
	public Properties renderCell(TableNavigatorModel tableModel, int rowIndex, int columnIndex, ViewColumn viewColumn)
	{	
		Properties cellProperties = new Properties();
		
		tableModel.getColumnName(columnIndex);
		Object value=tableModel.getValueAt(rowIndex, columnIndex);
		if(value==null)
		{
			cellProperties.put("VALUE","");
		}
		else
		{
			cellProperties.put("VALUE",value);
		}
		return cellProperties;
	}

	@Override
	public Properties renderHeader(ViewColumn viewColumn)
	{
		Object transformedHeader = null;
	    String columnName = viewColumn.getColumnName();
		Properties headerProperties = new Properties();
	    // ACCOUNTID keeps its raw name as the header. A name containing _FIRSTNAME is cut at its
	    // first underscore before lookup, so SMOWNER_FIRSTNAME becomes SMOWNER. If the lookup
	    // returns null, the name itself is used.
	    if(columnName!=null && !columnName.equals("ACCOUNTID"))
		{
			if(columnName.indexOf("_FIRSTNAME")>=0)
			{
				columnName = columnName.substring(0,columnName.indexOf("_"));
			}
		    transformedHeader = CustomViewUtil.getColumnName( columnName , null , null);
		}

	    if(transformedHeader==null)
		{
			transformedHeader=columnName;
		}

		headerProperties.put("HEADER",transformedHeader);
		return headerProperties;
	}
}
