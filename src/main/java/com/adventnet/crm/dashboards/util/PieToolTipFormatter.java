/*
 * Builds the tooltip text "<y-axis name> = <value>" for one dataset key, using the axis names and
 * the y-axis data type taken from the axisInfo map at construction. Currency-typed values are
 * formatted for the currency locale.
 */
package com.adventnet.crm.dashboards.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.FormatUtil;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.data.PieDataset;

public class PieToolTipFormatter implements PieToolTipGenerator{
    private String xaxisName ;
    private String yaxisName ;
    private HashMap typeInfo;
    
     /**
      * axisInfo must hold a non-null "xaxis"; a missing "yaxis" defaults to "Record Count", and
      * underscores in both names become spaces.
      */
     public PieToolTipFormatter(HashMap axisInfo){
        this.xaxisName=(String) axisInfo.get("xaxis");
        this.xaxisName=xaxisName.replaceAll("_"," ");
        this.yaxisName=(String) axisInfo.get("yaxis");

        if(this.yaxisName==null){
            this.yaxisName="Record Count";
        }
        this.yaxisName=yaxisName.replaceAll("_"," ");
        this.typeInfo=(HashMap) axisInfo.get("typeInfo");
    }
    
    public String generateToolTip(PieDataset pieDataset,Comparable comparable){
		// Falls back to the user's locale when the currency locale lookup throws.
		Locale currLocale = AuthUtil.getUserCredential().getUserLocale();
		try {
		currLocale = FormatUtil.getCurrencyLocale();
		} catch (Exception e) {
		e.printStackTrace();
		}
        Number val=pieDataset.getValue(comparable);
        String toolTip=null;
        Integer type=(Integer)typeInfo.get("yaxis");
        if(type!=null &&type .equals(FormatUtil.TYPE_CURRENCY)){
          String formatVal=NumberFormat.getCurrencyInstance(currLocale).format(val);
          toolTip=yaxisName+" = "+formatVal;
        }
        else{
            toolTip=yaxisName+" = "+val;
        }
        return toolTip;
        }
}
