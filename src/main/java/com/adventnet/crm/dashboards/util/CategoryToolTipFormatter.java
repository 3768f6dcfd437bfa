/*
 * Produces hover text for a category chart item in the form "x-axis = category :: y-axis = value".
 * The axis labels come from a map given at construction, with underscores shown as spaces. When
 * the map's typeInfo marks the y axis as currency, the value is formatted as currency in the
 * locale from FormatUtil. If that lookup throws, the signed-in user's locale is used instead.
 */
package com.adventnet.crm.dashboards.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.FormatUtil;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.data.CategoryDataset;

public class CategoryToolTipFormatter implements CategoryToolTipGenerator {
	private String xaxisName, yaxisName, seriesName;
	private HashMap typeInfo;

	/**
	 * axisInfo must hold an "xaxis" string and a "typeInfo" map. A missing "yaxis" becomes Record
	 * Count, and a series equal to the x axis is dropped.
	 */
	public CategoryToolTipFormatter(HashMap axisInfo){
		xaxisName = (String) axisInfo.get("xaxis");
		xaxisName = xaxisName.replaceAll("_"," ");
		yaxisName = (String) axisInfo.get("yaxis");
		if(yaxisName == null){
			yaxisName = "Record Count";
		}
		yaxisName = yaxisName.replaceAll("_"," ");
		seriesName = (String) axisInfo.get("series");
		if(seriesName != null && seriesName.equals(xaxisName)){
			seriesName = null;
		}
		if(seriesName != null){
			seriesName = seriesName.replaceAll("_"," ");
		}
		typeInfo = (HashMap) axisInfo.get("typeInfo");
	}
	
	public String generateToolTip(CategoryDataset dataset,
								int series, int category) {
		Locale currLocale = AuthUtil.getUserCredential().getUserLocale();
		try {
			currLocale = FormatUtil.getCurrencyLocale();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Comparable columnKey = dataset.getColumnKey(category);
		Comparable rowKey = dataset.getRowKey(series);
		Number value = dataset.getValue(series,category);
		String toolTip = xaxisName +  " = " + columnKey + " :: ";
		Integer type = (Integer) typeInfo.get("yaxis");
		if(type != null && type.equals(FormatUtil.TYPE_CURRENCY)) {
			String formatVal = NumberFormat.getCurrencyInstance(currLocale).format(value);
			toolTip = toolTip + yaxisName + " = " + formatVal;
		} else {
			toolTip = toolTip + yaxisName + " = " + value;
		}
		return toolTip;
	}
}
