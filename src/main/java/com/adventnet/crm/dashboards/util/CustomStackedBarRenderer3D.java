/*
 * 3D stacked bar renderer that outlines each bar in a darker shade of that bar's own fill colour.
 */
package com.adventnet.crm.dashboards.util;

import java.awt.Color;
import java.awt.Paint;

import org.jfree.chart.renderer.StackedBarRenderer3D;

public class CustomStackedBarRenderer3D extends StackedBarRenderer3D{
	public Paint getItemOutlinePaint(int series,
			                         int category) {
		return ((Color)getItemPaint(series,category)).darker();
	}
}
