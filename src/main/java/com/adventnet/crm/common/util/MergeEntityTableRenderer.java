/*
 * Renders cells and headers of a merge-entity table for the web client table component. Cells pass
 * the model value through and show null as an empty string, and headers are rewritten from their
 * column names.
 */
package com.adventnet.crm.common.util;

import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.webclient.components.table.TableRenderer;
import com.adventnet.webclient.components.table.ViewColumn;

import java.util.Properties;

public class MergeEntityTableRenderer extends TableRenderer
{
	public Properties renderCell( TableNavigatorModel tableModel, int rowIndex, int columnIndex, ViewColumn viewColumn )
	{
		Properties cellProperties = null;
		
		tableModel.getColumnName(columnIndex);
		
		Object value = tableModel.getValueAt(rowIndex, columnIndex);
		
		 if ( cellProperties == null )
		 {
		 	cellProperties = new Properties();
		 }
		  // Null becomes an empty string because a Properties table, being a Hashtable, throws on
		  // a null value.
		  if( value == null )
		  {
		  	cellProperties.put( "VALUE", "" );	//NO I18N
		  }
		  else
		  {
		  
		 		cellProperties.put( "VALUE", value );	//NO I18N
		  }
		 
		 return cellProperties;
	}
		public Properties renderHeader( ViewColumn viewColumn ) 
		{
			String headerName = viewColumn.getColumnName();
			// Street_Lane becomes Street/Lane, and any other name has every underscore turned into
			// a space. So First_Name becomes First Name, and only a name that is exactly FirstName
			// is relabelled Name.
			if(headerName.equals("Street_Lane"))
				headerName = headerName.replace('_','/');
			else
				headerName = headerName.replace('_',' ');
			
			if(headerName.equals("FirstName"))
				headerName="Name";
			
			Properties headerProperties = null;
			if ( headerProperties == null )
			{
				headerProperties = new Properties();
			}
	
			headerProperties.put( "HEADER", headerName ); //NO I18N

			return headerProperties;
		}
}
