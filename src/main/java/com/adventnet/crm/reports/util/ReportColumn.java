/*
 * Describes one column of a report's output. It pairs the source query column with its display
 * name, value field, field type, Java data type, link and whether the report groups by it.
 * toString joins the display name, data type, value field and group-by flag with colons, giving
 * for example Amount:class java.lang.Double:AMOUNT:false.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.ds.query.Column;

public class ReportColumn {
	
	private Column srcColumn;
	private Integer fieldType;
	private String displayName;
	private String valueField;
	private Class dataType;
	private String link;
	
	private boolean groupByColumn;	
	
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getValueField() {
		return valueField;
	}
	public void setValueField(String valueField) {
		this.valueField = valueField;
	}
	public Class getDataType() {
		return dataType;
	}
	public void setDataType(Class dataType) {
		this.dataType = dataType;
	}
	
	/**
	 * Link, field type and source column are left out of this text.
	 */
	public String toString() {
		return this.getDisplayName()+":"+this.getDataType()+":"+this.getValueField()+":"+this.isGroupByColumn();
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public boolean isGroupByColumn() {
		return groupByColumn;
	}
	public void setGroupByColumn(boolean groupByColumn) {
		this.groupByColumn = groupByColumn;
	}
	public Integer getFieldType() {
		return fieldType;
	}
	public void setFieldType(Integer fieldType) {
		this.fieldType = fieldType;
	}
	public Column getSrcColumn() {
		return srcColumn;
	}
	public void setSrcColumn(Column srcColumn) {
		this.srcColumn = srcColumn;
	}
	

}
