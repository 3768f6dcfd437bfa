package com.adventnet.crm.dashboards.util;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.StackedBarRenderer;

/**
 * Stacked bar renderer that draws each bar outline darker than the bar itself.
 */
public class CustomStackedBarRenderer extends StackedBarRenderer{
	/**
	 * Returns the bar outline paint, a darker shade of the color of the bar.
	 */
	public Paint getItemOutlinePaint(int series,
			                         int category) {
		// Assumes the item paint is a Color; any other Paint throws ClassCastException.
		return ((Color)getItemPaint(series,category)).darker();
	}
}
