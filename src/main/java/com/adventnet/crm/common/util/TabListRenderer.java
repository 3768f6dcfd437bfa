/*
 * Table renderer for a tab list: cells show their raw value, and known column names get readable
 * header labels.
 */
package com.adventnet.crm.common.util;

import com.adventnet.idioms.tablenavigator.TableNavigatorModel;
import com.adventnet.webclient.components.table.TableRenderer;
import com.adventnet.webclient.components.table.ViewColumn;

import java.util.Properties;

public class TabListRenderer extends TableRenderer 
{

    public Properties renderCell(TableNavigatorModel model, int row, int col, ViewColumn vc)
    {
  	  Properties p = null;
          model.getColumnName(col);
          Object colValue = model.getValueAt(row, col);
          if(p==null){ p = new Properties(); }
          // Properties cannot hold null values, so a null cell is stored as an empty string under
          // VALUE.
          if(colValue==null){ p.put("VALUE", "");} else { p.put("VALUE", colValue); }
 
          return p;
    }  
    
    public Properties renderHeader(ViewColumn vc)
    {
        
         Object value = null;
    	 Object initValue = vc.getColumnName();
    	 // Only NAME, TABLABEL, CUSTOMIZED and MODIFIEDBY are relabelled; any other column name is
    	 // shown unchanged.
    	 if(initValue.equals("NAME"))
    	     initValue = "Standard Tab Name";
    	 else if(initValue.equals("TABLABEL"))
    	     initValue = "Display Label";    	 
    	 else if(initValue.equals("CUSTOMIZED"))
    	     initValue = "Customized";
         else if(initValue.equals("MODIFIEDBY"))
    	     initValue = "Modified By";    	 	 
    	 value = initValue;

    	 Properties p = null;
         if(p==null){ p = new Properties(); }
    	 p.put("HEADER", value);
         return p;
    }       


}
