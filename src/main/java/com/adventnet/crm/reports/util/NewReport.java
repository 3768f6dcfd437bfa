/*
 * Plain bean that holds the parts of a report definition being created: ids, name, description,
 * folder, saved flag, type, selected columns, modules, sort-order maps for grouping and matrix
 * headers, totals, date filters, criteria and chart settings. Unlike Report, it sets no defaults,
 * so every reference field starts null and isSaved starts false. Setters store the given lists and
 * maps by reference and getters return those same instances, so a caller's later changes show
 * through.
 */
package com.adventnet.crm.reports.util;

import java.util.HashMap;
import java.util.List;

public class NewReport {
	
	private Long id;
	private Long orgRepId;
	private String name;
	private String description;
	/**
	 * Kept as a String here, whereas Report holds its folder id as a Long.
	 */
	private String folderId;
	private boolean isSaved;
	private String reportType;
	private List selectColumns;
	private List modules;
	private List mtxColHeaderCols;
	private List mtxRowHeaderCols;
	private HashMap groupingColVsSortOrder;
	private HashMap mtxRowHdrVsSortOrder;
	private HashMap mtxColHdrVsSortOrder;
	private HashMap columToTotalVsOperations;
	private HashMap stdDateFilterDetails;
	private HashMap criteriaDetails;
	private HashMap chartConfiguration;
	
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getOrgRepId() {
		return orgRepId;
	}
	public void setOrgRepId(Long orgRepId) {
		this.orgRepId = orgRepId;
	}
	/**
	 * Accessed through getIsSaved rather than isSaved(), so bean tools see the property as
	 * isSaved.
	 */
	public boolean getIsSaved() {
		return isSaved;
	}
	public void setIsSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public List getSelectColumns() {
		return selectColumns;
	}
	public void setSelectColumns(List selectColumns) {
		this.selectColumns = selectColumns;
	}
	public HashMap getGroupingColVsSortOrder() {
		return groupingColVsSortOrder;
	}
	public void setGroupingColVsSortOrder(HashMap groupingColVsSortOrder) {
		this.groupingColVsSortOrder = groupingColVsSortOrder;
	}
	/**
	 * The accessor names use mtxRowHeaderVsSortOrder while the field is mtxRowHdrVsSortOrder. Code
	 * that goes through bean properties must use the accessor name.
	 */
	public HashMap getMtxRowHeaderVsSortOrder() {
		return mtxRowHdrVsSortOrder;
	}
	public void setMtxRowHeaderVsSortOrder(HashMap mtxRowHdrVsSortOrder) {
		this.mtxRowHdrVsSortOrder = mtxRowHdrVsSortOrder;
	}
	/**
	 * Same naming split as the row-header accessors, this time for mtxColHdrVsSortOrder.
	 */
	public HashMap getMtxColHeaderVsSortOrder() {
		return mtxColHdrVsSortOrder;
	}
	public void setMtxColHeaderVsSortOrder(HashMap mtxColHdrVsSortOrder) {
		this.mtxColHdrVsSortOrder = mtxColHdrVsSortOrder;
	}	
	/**
	 * The property name keeps the field's spelling, columToTotalVsOperations.
	 */
	public HashMap getColumToTotalVsOperations() {
		return columToTotalVsOperations;
	}
	public void setColumToTotalVsOperations(HashMap columToTotalVsOperations) {
		this.columToTotalVsOperations = columToTotalVsOperations;
	}
	public HashMap getStdDateFilterDetails() {
		return stdDateFilterDetails;
	}
	public void setStdDateFilterDetails(HashMap stdDateFilterDetails) {
		this.stdDateFilterDetails = stdDateFilterDetails;
	}
	public HashMap getCriteriaDetails() {
		return criteriaDetails;
	}
	public void setCriteriaDetails(HashMap criteriaDetails) {
		this.criteriaDetails = criteriaDetails;
	}
	public HashMap getChartConfiguration() {
		return chartConfiguration;
	}
	public void setChartConfiguration(HashMap chartConfiguration) {
		this.chartConfiguration = chartConfiguration;
	}
	/**
	 * Stores and returns the caller's list itself, without copying it.
	 */
	public List getModules() {
		return modules;
	}
	public void setModules(List modules) {
		this.modules = modules;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getFolderId() {
		return folderId;
	}
	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

}
