/*
 * Holds a saved report's definition, with defaults for a new one: saved, tabular, customizable,
 * and empty lists and maps. Most accessors pass references straight through. The secondary-module
 * getter returns a copy, though, so getReportModules can put the primary module first without
 * changing the stored list. getReportModulesString builds on that combined list to give one
 * colon-terminated string.
 */
package com.adventnet.crm.reports.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Report {
		
	private Long id;
	/**
	 * Exposed through getRepFolderId and setRepFolderId, so the bean property name is repFolderId.
	 */
	private Long folderId;
	private Long orgRepId;
	private boolean isSaved = true;
	private String title;
	private String description;
	/**
	 * Stored in lower case by the setter, matching this lower-case default.
	 */
	private String reportType = "tabular";
	private List selectColumns = new ArrayList();
	private List groupingColumns = new ArrayList();
	private List rowHeaderColumns = new ArrayList();
	private List colHeaderColumns =  new ArrayList();
	private List columnsToTotal = new ArrayList();
	private HashMap criteria = new HashMap();
	private Integer category;
	private String state;
	private String primaryModule;
	private List secondaryModules =  new ArrayList();
	private HashMap chartConfiguration = new HashMap();
	private HashMap stdDateFilters = new HashMap();
	private boolean customizable =  true;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public Long getRepFolderId() {
		return folderId;
	}
	public void setRepFolderId(Long folderId) {
		this.folderId = folderId;
	}
	public Long getOrgRepId() {
		return orgRepId;
	}
	public void setOrgRepId(Long orgRepId) {
		this.orgRepId = orgRepId;
	}
	public boolean getIsSaved() {
		return isSaved;
	}
	public void setIsSaved(boolean isSaved) {
		this.isSaved = isSaved;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getReportType() {
		return reportType;
	}
	/**
	 * Lower-cases any non-null type, so Matrix is stored as matrix. Null is kept as null.
	 */
	public void setReportType(String reportType) {
		this.reportType = reportType;
		if(this.reportType != null)
			this.reportType =  this.reportType.toLowerCase() ;
	}
	public List getSelectColumns() {
		return selectColumns;
	}
	public void setSelectColumns(List selectColumns) {
		this.selectColumns = selectColumns;
	}
	public List getGroupingColumns() {
		return groupingColumns;
	}
	public void setGroupingColumns(List groupingColumns) {
		this.groupingColumns = groupingColumns;
	}
	public List getRowHeaderColumns() {
		return rowHeaderColumns;
	}
	public void setRowHeaderColumns(List rowHeaderColumns) {
		this.rowHeaderColumns = rowHeaderColumns;
	}
	public List getColHeaderColumns() {
		return colHeaderColumns;
	}
	public void setColHeaderColumns(List colHeaderColumns) {
		this.colHeaderColumns = colHeaderColumns;
	}
	public List getColumnsToTotal() {
		return columnsToTotal;
	}
	public void setColumnsToTotal(List columnsToTotal) {
		this.columnsToTotal = columnsToTotal;
	}
	public HashMap getCriteria() {
		return criteria;
	}
	public void setCriteria(HashMap criteria) {
		this.criteria = criteria;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPrimaryModule() {
		return primaryModule;
	}
	public void setPrimaryModule(String primaryModule) {
		this.primaryModule = primaryModule;
	}
	/**
	 * Returns a new list each time, so adding to the result does not change the report.
	 */
	public List getSecondaryModules() {
		return new ArrayList(this.secondaryModules);
	}
	public void setSecondaryModules(List secondaryModules) {
		this.secondaryModules = secondaryModules;
	}
	
	public HashMap getChartConfiguration() {
		return chartConfiguration;
	}
	public void setChartConfiguration(HashMap chartConfiguration) {
		this.chartConfiguration = chartConfiguration;
	}
	public HashMap getStdDateFilters() {
		return stdDateFilters;
	}
	public void setStdDateFilters(HashMap stdDateFilters) {
		this.stdDateFilters = stdDateFilters;
	}
	/**
	 * @return the reportModules
	 */
	public List getReportModules() {
		// The list is a fresh copy, so inserting the primary module at index 0 leaves
		// secondaryModules untouched.
		List modules =  this.getSecondaryModules();
		if (modules == null)
			modules =  new ArrayList(); 
		// The primary module is inserted even when it is null.
		modules.add(0,this.getPrimaryModule());
		return modules;
	}
	/**
	 * @return the reportModulesString
	 */
	public String getReportModulesString() {
		List modules =  this.getReportModules();
		// Every module name is followed by a colon, including the last. With primary Leads and
		// secondary Contacts the result is Leads:Contacts:, and a null entry appears as null:.
		String modulesStr = "";
		for (int i =0; i < modules.size(); i++) {
			modulesStr = modulesStr + (String)modules.get(i) + ":";
		}
		return modulesStr;
	}
	/**
	 * Defaults to true for a new report.
	 */
	public boolean isCustomizable() {
		return customizable;
	}
	public void setCustomizable(boolean customizable) {
		this.customizable = customizable;
	}
	public Integer getCategory() {
		return category;
	}
	public void setCategory(Integer category) {
		this.category = category;
	}
	
}
