package com.adventnet.crm.dashboards.util;

import java.util.HashMap;

/**
 * One item of a dashboard (a CrmDashboardItems row): its title, its type (chart or table), the
 * report it shows, the dashboard it is on, and its configuration (chart type, x and y axis,
 * series, maximum rows).
 */
public class DashboardComponent
{
    /**
     * Ids are held as text.
     */
    private String componentId = null;
    private String title = null;
    /**
     * Free text; nothing here limits it to chart or table.
     */
    private String type = null;
    private String reportId = null;
    private String dashboardId = null;
    /**
     * Integer, so an unset category is null rather than 0.
     */
    private Integer category = null;
    /**
     * Null until set; the getter returns this same map, so changes made through it change the
     * component.
     */
    private HashMap componentConfig = null;

    public DashboardComponent()
    {
    }

    public String getComponentId()
    {
        return componentId;
    }

    public void setComponentId(String componentId)
    {
        this.componentId = componentId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getReportId()
    {
        return reportId;
    }

    public void setReportId(String reportId)
    {
        this.reportId = reportId;
    }

    public String getDashboardId()
    {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId)
    {
        this.dashboardId = dashboardId;
    }

    public Integer getCategory()
    {
        return category;
    }

    public void setCategory(Integer category)
    {
        this.category = category;
    }

    public HashMap getComponentConfig()
    {
        return componentConfig;
    }

    public void setComponentConfig(HashMap componentConfig)
    {
        this.componentConfig = componentConfig;
    }
}
