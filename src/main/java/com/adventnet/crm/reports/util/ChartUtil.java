/*
 * Turns a report's stored chart configuration into a grouped, aggregated query, and keeps a
 * dashboard item's chart settings in the database. getChart loads the report with its
 * CrmChartConfig row and takes the report query from ReportUtil, filtered by the standard date
 * filter. getChartQuery then rewrites that query in place, giving one value per category, or per
 * category and series pair. It also fills the caller's axis map with column aliases and currency
 * or date types. getChartEffect reads a dashboard item's 3D flag; updateChartEffect and
 * updateChartType change the flag, item type or chart type code and save the rows with one update
 * call.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.crm.common.util.FormatUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChartUtil {

    /**
     * These are fifteen fixed colours. OUTLINE_COLORS refers to this same array, so changing an
     * element here changes both.
     */
    public static final Paint[] SERIES_COLORS =  { 
                                new Color(0x7F, 0xB7, 0x7F), // green
                                new Color(0x36, 0x5F, 0x9F), // blue
                                new Color(0xFF, 0xCC, 0x66), // orange 
                                new Color(0xFF, 0x60, 0x38), // red
                                new Color(0x28, 0x50, 0x50), // dark
                                new Color(0xC9, 0xC9, 0x5F), // yellow 
                                new Color(0xCC, 0x66, 0x00),
                                new Color(0xB3, 0x62, 0x62),
                                new Color(0xFF, 0x6F, 0xB7),
                                new Color(0x99, 0x99, 0xCC),
                                new Color(0x78, 0xC1, 0xED),
                                new Color(0x00, 0xFF, 0xFF),
                                new Color(0xA5, 0x66, 0xB9),
                                new Color(0xCD, 0xA4, 0x98),
                                new Color(0xFF, 0x66, 0x66),
                             }; 
    public static final Paint[] OUTLINE_COLORS = SERIES_COLORS;
     
    /**
     * Class.toString puts "class " before the class name, so logging settings must use that full
     * text as the logger name.
     */
    private static Logger log = Logger.getLogger(ChartUtil.class.toString());

    //Chart Type
    public static int CHART_TYPE_HORIZONTAL_BAR          = 0;
    /**
     * These codes are the values read from and written to CHARTTYPE. They are not final, so they
     * are not compile-time constants and cannot be used as switch case labels.
     */
    public static int CHART_TYPE_HORIZONTAL_BAR_GROUPED  = 1;
    public static int CHART_TYPE_HORIZONTAL_BAR_STACKED  = 2;
    public static int CHART_TYPE_VERTICAL_BAR            = 3;
    public static int CHART_TYPE_VERTICALL_BAR_GROUPED   = 4;    
    public static int CHART_TYPE_VERTICAL_BAR_STACKED    = 5;
    /**
     * Code 10 falls outside the 0 to 9 run, and neither isGrouped nor isStacked counts it.
     * updateChartType therefore maps a 100-percent chart switched to vbar to the plain code 3.
     */
    public static int CHART_TYPE_VERTICAL_BAR_STACKED_100PERCENT    = 10;
    public static int CHART_TYPE_LINE                    = 6;
    public static int CHART_TYPE_LINE_GROUPED            = 7;
    public static int CHART_TYPE_PIE                     = 8;
    public static int CHART_TYPE_FUNNEL                  = 9;

    /**
     * Returns null when the report has no chart configuration row. Otherwise it returns a map with
     * the keys chartQuery, chartType, axisInfo, legendTitle and effect.
     */
    public static HashMap getChart(boolean dumpAsPng, Long reportId
                    , boolean truncate, int width, int height
                    , HashMap stdDateFilterDetails) throws Exception
    {

        //Getting Report Header details
        Report reportObj = ReportCustomizationUtil.getReportHeaders(reportId); 
        String[] str = { reportObj.getTitle(), reportObj.getDescription() };
        SelectQuery qry = new SelectQueryImpl(new Table("CrmReport"));
        qry.addSelectColumn(new Column("CrmReport","*"));
        qry.addSelectColumn(new Column("CrmChartConfig","*"));
        Criteria crt = new Criteria(new Column("CrmReport","REPORTID"),(Object)reportId,0);
        qry.setCriteria(crt);
        // CrmReport.REPORTID is matched to CrmChartConfig.CHARTCONFIGURATIONID, so a report's
        // chart config row has the report's own id as its key.
        Join join = new Join (new Table("CrmReport"),new Table("CrmChartConfig")
                                        , new String[]{"REPORTID"}, new String[]{"CHARTCONFIGURATIONID"}, 1);
        qry.addJoin(join);
        DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        Row repRow = repDo.getFirstRow("CrmReport");
        Row ccRow = null;
        try {
            // Passing repRow limits the lookup to the config row joined to this report. Any
            // exception here is logged at INFO and the method returns null, so callers must check
            // for null.
            ccRow = repDo.getFirstRow("CrmChartConfig",repRow);
        } catch (Exception e) {
            log.log( Level.INFO,"No Chart config for this report" );
            return null;
        }
        Integer type = (Integer) ccRow.get("CHARTTYPE");
        String seriesAlias = (String) ccRow.get("SERIESCOLUMNALIAS");
        String catagoryAlias = (String) ccRow.get("CATAGORYCOLUMNALIAS");
        String dataAlias = (String) ccRow.get("DATACOLUMNALIAS");
        // IS3DEFFECT is unboxed into a primitive boolean, so it must be non-null or a
        // NullPointerException is thrown.
        boolean effect = (Boolean) ccRow.get("IS3DEFFECT");
        // An underscore-separated alias such as Lead_Source becomes the legend title Lead Source;
        // a missing alias gives an empty title.
        String legendTitle =  (catagoryAlias == null)?"":catagoryAlias.replace('_',' ');         
        
        
        Long qryId = (Long) repRow.get("QUERYID");
        // This report query is the same object getChartQuery changes and returns, so after the
        // next call sQry holds the chart's select list.
        SelectQuery sQry = ReportUtil.getReportQuery(reportId, null, stdDateFilterDetails); 
        HashMap axisInfo = new HashMap();
        
        // sortByData is false here; axisInfo receives the xaxis, yaxis, series and typeInfo
        // entries.
        SelectQuery chartQry = getChartQuery(sQry, ccRow, false, axisInfo);
         
        HashMap chartDetails = new HashMap();
        chartDetails.put("chartQuery",chartQry);
        chartDetails.put("chartType",type);
        
        chartDetails.put("axisInfo",axisInfo);
        chartDetails.put("legendTitle",legendTitle);
        chartDetails.put("effect",new Boolean(effect));
        return chartDetails;
    }
    
    
    /*
     * 
     *  This Method returns a SelectQuery for the Chart
     */
    
    public static SelectQuery getChartQuery(SelectQuery completeQry, Row ccRow, boolean sortByData,HashMap fieldTypes) throws Exception
    {   
      
        List selCols = completeQry.getSelectColumns();
        for(int i=0;i<selCols.size();i++)
        {
            Column col = (Column) selCols.get(i);
            completeQry.removeSelectColumn(col);
        }
        List fieldCols = new ArrayList();
        
        // fieldCols gathers the plain, non-aggregated data, category and series columns. Their
        // types are later looked up under "table:column" keys such as yaxis.
        String table = (String) ccRow.get("DATATABLENAME");
        String column = (String) ccRow.get("DATACOLUMNNAME");
        String alias = (String) ccRow.get("DATACOLUMNALIAS");
        String yaxis = null;
        if((table != null) && (column != null)){
            yaxis = table+":"+column;
            fieldCols.add(new Column(table,column,alias));
                    
        }
           
        boolean dataColAvailable = false;
        Column dataCol = null;
        // A data column also needs an alias. Without one, yaxis may still be set above, but the
        // record count is used as the value.
        if((table != null) && (column != null) && (alias != null)){
            dataCol = new Column(table,column,alias);
            // AGGREGATEFUNCTION must be non-null when a data column is configured. Any value other
            // than SUM, AVERAGE, MIN or MAX leaves the column unaggregated under its plain alias.
            String fun = (String) ccRow.get("AGGREGATEFUNCTION");
            if(fun.equals("SUM")){
                dataCol = dataCol.summation();
                // Spaces in the alias become underscores: Deal Amount summed gets the alias
                // Sum_of_Deal_Amount.
                dataCol.setColumnAlias("Sum_of_"+alias.replace(' ','_'));
            }
            else if(fun.equals("AVERAGE")){
                dataCol = dataCol.average();
                dataCol.setColumnAlias("Avg_of_"+alias.replace(' ','_'));
            }
            else if(fun.equals("MIN")){
                dataCol = dataCol.minimum();
                dataCol.setColumnAlias("Min_of_"+alias.replace(' ','_'));
            }
            else if(fun.equals("MAX")){
                dataCol = dataCol.maximum();
                dataCol.setColumnAlias("Max_of_"+alias.replace(' ','_'));
            }    
            completeQry.addSelectColumn(dataCol);
            // Only callers that pass sortByData as true order the results by the aggregated value.
            if(sortByData) {
               SortColumn sort = new SortColumn(dataCol,false);
               completeQry.addSortColumn(sort,0);
            }   
            dataColAvailable = true;
        }
        
        // The category columns are used without null checks, so a chart config is expected to name
        // a category table and column.
        table = (String) ccRow.get("CATAGORYTABLENAME");
        column = (String) ccRow.get("CATAGORYCOLUMNNAME");
        alias = (String) ccRow.get("CATAGORYCOLUMNALIAS");
        String xaxis = table+":"+column;
         fieldCols.add(new Column(table,column,alias));
        Column catagoryCol = new Column(table,column,alias);
        // With no data column, each category's value is the number of its records, selected as
        // Record_Count.
        if(!dataColAvailable){
           // count of records as data
            Column countCol = (new Column(null,"*")).count();
            countCol.setColumnAlias("Record_Count");
            completeQry.addSelectColumn(countCol);
            if(sortByData) {
               SortColumn sort = new SortColumn(countCol,false);
               completeQry.addSortColumn(sort,0);
            }   
            
        }
            

        completeQry.addSelectColumn(catagoryCol);
         
        // Grouping by the category makes the aggregate or count come out once per category value.
        completeQry.addGroupByColumn(catagoryCol);
        table = (String) ccRow.get("SERIESTABLENAME");
        column = (String) ccRow.get("SERIESCOLUMNNAME");
        alias = (String) ccRow.get("SERIESCOLUMNALIAS");
        String series = null;
        Column seriesCol = null;
        // A series is optional. When all three fields are present, it is selected and grouped as
        // well, giving one value per category and series pair.
        if((table != null) && (column != null) && (alias != null)){
            series = table+":"+column;
            fieldCols.add(new Column(table,column,alias));
            seriesCol = new Column(table,column,alias);
            completeQry.addSelectColumn(seriesCol);
            completeQry.addGroupByColumn(seriesCol);
        }
        HashMap fieldUITypes = FormatUtil.getFieldTypes(fieldCols);
        HashMap typeInfo = new HashMap();
        fieldTypes.put("typeInfo",typeInfo);
        // xaxis holds the category alias, the name the column has in the query result.
        fieldTypes.put("xaxis",catagoryCol.getColumnAlias());
        
        // Only currency, date and datetime category types are recorded. Any other type leaves no
        // xaxis entry in typeInfo.
        if((fieldUITypes.get(xaxis) != null) && (fieldUITypes.get(xaxis).equals(FormatUtil.TYPE_CURRENCY)))
            typeInfo.put("xaxis",FormatUtil.TYPE_CURRENCY);

        if((fieldUITypes.get(xaxis) != null) && (fieldUITypes.get(xaxis).equals(FormatUtil.TYPE_DATE)))
            typeInfo.put("xaxis",FormatUtil.TYPE_DATE);   
            
        if((fieldUITypes.get(xaxis) != null) && (fieldUITypes.get(xaxis).equals(FormatUtil.TYPE_DATETIME)))
            typeInfo.put("xaxis",FormatUtil.TYPE_DATETIME);         
        
        if(dataCol != null){
            // yaxis holds the aggregated alias, such as Sum_of_Amount, while the type lookup uses
            // the raw table:column key. In the Record_Count case there is no yaxis entry.
            fieldTypes.put("yaxis",dataCol.getColumnAlias());
            if((fieldUITypes.get(yaxis) != null) && (fieldUITypes.get(yaxis).equals(FormatUtil.TYPE_CURRENCY)))
                typeInfo.put("yaxis",FormatUtil.TYPE_CURRENCY);
        }
            
        
        if(series != null){
            fieldTypes.put("series",seriesCol.getColumnAlias());
            if((fieldUITypes.get(series) != null) && (fieldUITypes.get(series).equals(FormatUtil.TYPE_CURRENCY)))
                typeInfo.put("series",FormatUtil.TYPE_CURRENCY);
        }
            
        // The rewritten query is turned into SQL text only for the FINER log line below.
        String chartQryStr = RelationalAPI.getInstance().getSelectSQL(completeQry);
        log.log( Level.FINER,"Chart Query: {0}",chartQryStr );
        
        return completeQry;
    }  
        
   /*
    *   This method is to get the Chart Effect for a DashBoard item.
    */
   
    public static String getChartEffect(Long dbItemId) throws Exception{
        SelectQuery qry = new SelectQueryImpl(new Table("CrmDashboardItems"));
        qry.addSelectColumn(new Column("CrmDashboardItems","*"));
        qry.addSelectColumn(new Column("CrmReport","*"));
        qry.addSelectColumn(new Column("CrmChartConfig","*"));
        Criteria crt = new Criteria(new Column("CrmDashboardItems","DASHBOARDITEMSID"),(Object)dbItemId,0);
        
        qry.setCriteria(crt);
        Join join = new Join(new Table("CrmDashboardItems"),new Table("CrmReport"),new String[]{"REPORTID"},new String[]{"REPORTID"},2);
        qry.addJoin(join);
        join = new Join(new Table("CrmReport"),new Table("CrmChartConfig")
                                        , new String[]{"REPORTID"}, new String[]{"CHARTCONFIGURATIONID"}, 2);
        qry.addJoin(join);
        
        DataObject dbItemDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        Row itemRow = dbItemDo.getFirstRow("CrmDashboardItems");
        Row reportRow = dbItemDo.getFirstRow("CrmReport",itemRow);
        Row ccRow = dbItemDo.getFirstRow("CrmChartConfig",reportRow);
        // IS3DEFFECT must be non-null, since booleanValue is called on it directly.
        boolean effect = ((Boolean)itemRow.get("IS3DEFFECT")).booleanValue();  
        if(effect){
            return "3D";
        }
        else{
            return "2D";
        }

    }
    
    /*
     *  This method is to update the Chart Effect of a dashboard Item
     */
    public static void updateChartEffect(Long dbItemId,String type) throws Exception{
        SelectQuery qry = new SelectQueryImpl(new Table("CrmDashboardItems"));
        qry.addSelectColumn(new Column("CrmDashboardItems","*"));
        Criteria crt = new Criteria(new Column("CrmDashboardItems","DASHBOARDITEMSID"),(Object)dbItemId,0);
        
        qry.setCriteria(crt);
        DataObject dbItemDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        Row itemRow = dbItemDo.getFirstRow("CrmDashboardItems");
        // Only the exact string 3D turns the flag on. Any other value, such as 3d or 2D, turns it
        // off, and a null type throws a NullPointerException.
        if(type.equals("3D")){
            itemRow.set("IS3DEFFECT",Boolean.TRUE);
        }
        else{
            itemRow.set("IS3DEFFECT",Boolean.FALSE);
        }
        dbItemDo.updateRow(itemRow);
        PersistenceCacheUtil.getNonCachePersistenceHandle().update(dbItemDo);
                                          
    }
    
    /*
     *  This method is to update the Chart Type
     */
    public static void updateChartType(Long dbItemId,String newChartType) throws Exception{
        SelectQuery qry = new SelectQueryImpl(new Table("CrmDashboardItems"));
        qry.addSelectColumn(new Column("CrmDashboardItems","*"));
        qry.addSelectColumn(new Column("CrmReport","*"));
        qry.addSelectColumn(new Column("CrmChartConfig","*"));
        Criteria crt = new Criteria(new Column("CrmDashboardItems","DASHBOARDITEMSID"),(Object)dbItemId,0);
        
        qry.setCriteria(crt);
        Join join = new Join(new Table("CrmDashboardItems"),new Table("CrmReport"),new String[]{"REPORTID"},new String[]{"REPORTID"},2);
        qry.addJoin(join);
        join = new Join(new Table("CrmReport"),new Table("CrmChartConfig")
                                        , new String[]{"REPORTID"}, new String[]{"CHARTCONFIGURATIONID"}, 2);
        qry.addJoin(join);
        
        DataObject dbItemDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        Row itemRow = dbItemDo.getFirstRow("CrmDashboardItems");
        
        // A table item keeps its CHARTTYPE unchanged, so switching back to a chart later starts
        // from the old code.
        if(newChartType.equals("table")){
            itemRow.set("ITEMTYPE","table");
            dbItemDo.updateRow(itemRow);
            PersistenceCacheUtil.getNonCachePersistenceHandle().update(dbItemDo);
            return;
        }
        itemRow.set("ITEMTYPE","chart");
        // The item row is changed only in the DataObject here. The update call at the end saves it
        // together with the config row.
        dbItemDo.updateRow(itemRow);
        
         
        
        Row reportRow = dbItemDo.getFirstRow("CrmReport",itemRow);
        Row ccRow = dbItemDo.getFirstRow("CrmChartConfig",reportRow);
        int type = ((Integer) ccRow.get("CHARTTYPE")).intValue();
        // Example: a horizontal stacked chart (code 2) switched to vbar becomes 5. Switched to
        // line it becomes plain LINE (6), since line has no stacked code.
        if(newChartType.equals("hbar")){
            if(isGrouped(type)){
                ccRow.set("CHARTTYPE",new Integer(CHART_TYPE_HORIZONTAL_BAR_GROUPED));
            }
            else if(isStacked(type)){
                ccRow.set("CHARTTYPE",new Integer(CHART_TYPE_HORIZONTAL_BAR_STACKED));
            }
            else{
                ccRow.set("CHARTTYPE",new Integer(CHART_TYPE_HORIZONTAL_BAR));
            }
        }
        else if(newChartType.equals("vbar")){
            if(isGrouped(type)){
                ccRow.set("CHARTTYPE",new Integer(CHART_TYPE_VERTICALL_BAR_GROUPED));
            }
            else if(isStacked(type)){
                ccRow.set("CHARTTYPE",new Integer(CHART_TYPE_VERTICAL_BAR_STACKED));
            }
            else{
                ccRow.set("CHARTTYPE",new Integer(CHART_TYPE_VERTICAL_BAR));
            }        
        }
        else if(newChartType.equals("line")){
            if(isGrouped(type)){
                ccRow.set("CHARTTYPE",new Integer(CHART_TYPE_LINE_GROUPED));
            }
            else{
                ccRow.set("CHARTTYPE",new Integer(CHART_TYPE_LINE));
            }
        }
        else if(newChartType.equals("pie")){
            // Pie replaces any grouped or stacked variant with the single code 8.
            ccRow.set("CHARTTYPE",new Integer(CHART_TYPE_PIE));
        }
        // An unrecognised newChartType leaves CHARTTYPE as it was, but the item is still saved
        // with ITEMTYPE set to chart.
        dbItemDo.updateRow(ccRow);
        PersistenceCacheUtil.getNonCachePersistenceHandle().update(dbItemDo);
                                          
       
    }
    
/*
 *  This method returns true if the type is grouped type, else false
 */

    private static boolean isGrouped(int type){
        // True only for codes 1, 4 and 7.
        if((type == CHART_TYPE_HORIZONTAL_BAR_GROUPED) || (type == CHART_TYPE_VERTICALL_BAR_GROUPED)
                || (type == CHART_TYPE_LINE_GROUPED))
        {
            return true;
        }
        return false;
    }
    
/*
 *  This method returns true if the type is stacked type, else false
 */

    private static boolean isStacked(int type){
        // True only for codes 2 and 5; the 100-percent stacked code 10 is not included.
        if((type == CHART_TYPE_HORIZONTAL_BAR_STACKED)
                || (type == CHART_TYPE_VERTICAL_BAR_STACKED))
        {
            return true;
        }
        return false;
    }
}
