/*
 * Renders recycle-bin table cells and headers. Cells in columns whose model name ends in ID or
 * equals FIRSTNAME are shown blank, other cells show their value or an empty string for null, and
 * headers show the column name unchanged.
 */
package com.adventnet.crm.common.util;

import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.webclient.components.table.TableRenderer;
import com.adventnet.webclient.components.table.ViewColumn;

import java.util.Properties;

public class RecycleBinRenderer extends TableRenderer
{
	public Properties renderCell( TableNavigatorModel tableModel, int rowIndex, int columnIndex, ViewColumn viewColumn )
	{
		Properties cellProperties = null;
		
		String headerName = tableModel.getColumnName(columnIndex);
		
		Object value = tableModel.getValueAt(rowIndex, columnIndex);
		
		 if ( cellProperties == null )
		 {
		 	cellProperties = new Properties();
		 }
		 // id columns and FIRSTNAME are rendered empty
		 if(headerName.endsWith("ID") || headerName.equals("FIRSTNAME"))
		 {
			cellProperties.put( "VALUE", "" );	
		 }
		 else
		 {
			  if( value == null )
			  {
				cellProperties.put( "VALUE", "" );	//NO I18N
			  }
			  else
			  {
			  
					cellProperties.put( "VALUE", value );	//NO I18N
			  }
		 }
		  
		 return cellProperties;
	}
		public Properties renderHeader( ViewColumn viewColumn ) 
		{
			Object transformedHeader = null;
			String columnName = viewColumn.getColumnName();
			Properties headerProperties = null;
			if ( headerProperties == null )
			{
				headerProperties = new Properties();
			}
			// The column name is used as it is, with none of the underscore rewriting done by
			// MergeEntityTableRenderer.
			headerProperties.put( "HEADER", columnName ); //NO I18N
			return headerProperties;
		}
	}
