/*
 * Builds the link target for a clicked bar or point in a JFreeChart category chart: the base URL
 * plus a fragment naming the clicked category, and also the series key for the grouped, stacked
 * and line chart types listed in the constructor.
 */
package com.adventnet.crm.dashboards.util;

import com.adventnet.crm.reports.util.ChartUtil;

import org.jfree.chart.urls.CategoryURLGenerator;
import org.jfree.data.CategoryDataset;

public class BarUrlGenerator implements CategoryURLGenerator{
    private String url = null;
    private boolean hasSeries = false;

    public BarUrlGenerator (int chartType, String url){
        this.url = url;
        if(chartType == ChartUtil.CHART_TYPE_HORIZONTAL_BAR_GROUPED
                || chartType == ChartUtil.CHART_TYPE_HORIZONTAL_BAR_STACKED
                || chartType == ChartUtil.CHART_TYPE_VERTICALL_BAR_GROUPED
                || chartType == ChartUtil.CHART_TYPE_VERTICAL_BAR_STACKED
                || chartType == ChartUtil.CHART_TYPE_LINE_GROUPED
                ) {
            hasSeries = true;
        }
    }

    public String generateURL(CategoryDataset dataset, int series, int category){
        Comparable columnKey = dataset.getColumnKey(category);
        Comparable rowKey = dataset.getRowKey(series);
        Number value = dataset.getValue(series,category);
        Object ref = columnKey;
        if(hasSeries){
            // For category "Q1" and series "East" this yields url#Q1_East; for any other chart
            // type the result is url#Q1.
            ref = columnKey+"_"+rowKey;
        }
        return url+"#"+ref;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
