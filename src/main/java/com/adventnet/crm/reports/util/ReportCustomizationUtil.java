/*
 * Stores and reads back CRM report definitions that are built on persisted SelectQuery objects.
 * dumpReport is the main write path. It loads an existing report, or creates a temporary one
 * through createTemporaryReport, and merges the report's stored query into the same DataObject. It
 * then runs the update helpers to rewrite select columns, groupings, matrix headers, totals,
 * criteria and the date filter, writes the edited query back and persists everything in one
 * update. getReportDetails reads the same joined rows into a Report, and converReportObject turns
 * a Report back into a NewReport for dumpReport. Column references travel as "table:column:label"
 * strings whose labels are encoded by a fixed character substitution on write and decoded on read.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.CriteriaUtil;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.crm.security.util.AccessibilityUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Every member is static and the constructor sets nothing, so callers share no per-instance state;
 * the logger is the only field.
 */
public class ReportCustomizationUtil {

  /**
   * Written to only by getReportDetails, at FINER, when a report has no chart configuration row.
   */
  private static Logger log = Logger.getLogger(ReportCustomizationUtil.class.getName());
  public ReportCustomizationUtil() {
  }
  /**
   * The position of each name matters. getModuleId returns it, addJoinForModule and getNameColumns
   * append it to the CrmSalesEntity and AaaUser aliases (Accounts at index 1 gives AaaUser1), and
   * handleDerivedColumns maps that number back through this array. Reordering or inserting entries
   * therefore changes which module an alias stored in a report refers to. A new array is built on
   * each call, so a caller may modify the result without affecting others.
   */
  public static String[] getPrimaryModules() {
    String[] primaryModules =  {"Leads",
                                "Accounts",
                                "Contacts",
                                "Potentials",
                                "Campaigns",
                                "Activities",
                                "Forecasts",
                                "Products",
                                "Cases",
                                "Solutions",
                                "Vendors",
                                "PurchaseOrders",
                                "Quotes",
                                "SalesOrders",
                                "Invoices"            
    };
    return primaryModules; 
  }
  
  /**
   * Returns the modules a report on pryModule may pull in; createTemporaryReport later turns each
   * into a personality name for updateJoinForModules. Forecasts lists its two sub-tables by
   * display name, and those names are mapped to personality names there. Any module without a
   * branch, including those two sub-table names, yields null, so a caller must check the result
   * before iterating it.
   */
  public static String[] getRelatedModules(String pryModule) throws Exception{
    
    if(pryModule.equals("Activities"))
    {
      return new String[] {"Leads", "Contacts","Potentials", "Accounts", "Campaigns","Products","Vendors","Cases","Solutions","Quotes","PurchaseOrders","SalesOrders","Invoices"};
    }
    else if(pryModule.equals("Leads"))
    {
      return new String[]{"Products","Campaigns"};
    }
    else if(pryModule.equals("Accounts"))
    {
      return new String[]{"Contacts","Potentials","Products","Quotes","SalesOrders","Invoices"};
    }
    else if(pryModule.equals("Contacts"))
    {
      return new String[]{"Accounts","Potentials","Products","Cases","Quotes","SalesOrders","PurchaseOrders"};
    }
    else if(pryModule.equals("Potentials"))
    {
      return new String[]{"Accounts","Contacts","Campaigns","Products","Quotes","SalesOrders"};
    }
    else if(pryModule.equals("Campaigns"))
    {
      return new String[]{"Leads","Potentials"};
    }
    else if(pryModule.equals("Forecasts"))
    {
      return new String[]{"Forecast Details", "Forecast History"};
    }
    else if(pryModule.equals("Products"))
    {
      return new String[]{"Leads","Accounts","Contacts","Potentials","Cases","Solutions","Quotes","SalesOrders","PurchaseOrders","Invoices"};
    }
    else if(pryModule.equals("Cases"))
    {
      return new String[]{"Contacts","Products"};
    }
    else if(pryModule.equals("Solutions"))
    {
      return new String[]{"Products"};
    }
    else if(pryModule.equals("Vendors"))
    {
      return new String[]{"Products","PurchaseOrders"};
    }
    else if(pryModule.equals("PurchaseOrders"))
    {
      return new String[]{"Vendors","Contacts","Products"};
    }
    else if(pryModule.equals("Quotes"))
    {
      return new String[]{"Accounts","Contacts","Potentials","Products"};
    }
    else if(pryModule.equals("SalesOrders"))
    {
      return new String[]{"Accounts","Contacts","Potentials","Quotes","Products"};
    }
    else if(pryModule.equals("Invoices"))
    {
      return new String[]{"Accounts","SalesOrders","Products"};
    }
    return null;   
  }
  
  /**
   * Loads only the report row and its chart configuration row, replaces the chart through the
   * DataObject overload, then persists. The chart map must hold an Integer under ChartType,
   * because a missing key fails on intValue. The x-axis, y-axis and series strings sit under
   * xaxis, yaxis and series, in the formats the overload parses.
   */
  public static void updateChartConfiguration(NewReport newReport) throws Exception
  {
    SelectQuery qry = new SelectQueryImpl(new Table("CrmReport"));
    qry.addSelectColumn(new Column("CrmReport", "*"));
    qry.addSelectColumn(new Column("CrmChartConfig", "*"));
    Criteria crt = new Criteria(new Column("CrmReport","REPORTID"),newReport.getId(),0);
    qry.setCriteria(crt);
    Join join = new Join(new Table("CrmReport"), new Table("CrmChartConfig"),
        
        new String[]{"REPORTID"}, new String[]{"CHARTCONFIGURATIONID"}, 1);
        qry.addJoin(join);
    DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
     
    HashMap cc = newReport.getChartConfiguration();
    Integer cType = (Integer) cc.get("ChartType");
    updateChartConfiguration(repDo,cType.intValue(),(String) cc.get("xaxis"),(String) cc.get("yaxis"),(String) cc.get("series")); 
    PersistenceCacheUtil.getNonCachePersistenceHandle().update(repDo);
  }
  
  /**
   * Same load, modify and update cycle as the chart variant, limited to the report row and its
   * CrmReportDateFilter row. A null filter map makes the DataObject overload do nothing, so the
   * stored filter stays as it was.
   */
  public static void updateStdFilter(NewReport newReport) throws Exception
  {
      SelectQuery qry = new SelectQueryImpl(new Table("CrmReport"));
      qry.addSelectColumn(new Column("CrmReport", "*"));
      qry.addSelectColumn(new Column("CrmReportDateFilter", "*"));
      Criteria crt = new Criteria(new Column("CrmReport","REPORTID"),newReport.getId(),0);
      qry.setCriteria(crt);
      Join join = new Join(new Table("CrmReport"), new Table("CrmReportDateFilter"),
          
          new String[]{"REPORTID"}, new String[]{"DATEFILTERID"}, 1);
          qry.addJoin(join);
      DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
       
      updateStdFilter(repDo,newReport.getStdDateFilterDetails());
      PersistenceCacheUtil.getNonCachePersistenceHandle().update(repDo);
    
  }
  
  
 /**
  *           dumps the given report into the database and returns its id.
  *           
  */
  public static Long dumpReport(NewReport newReport, String repType) throws Exception
  {
    // Two branches fill repDo and repQry. An existing id reloads the report with all its dependent
    // tables, while a null id creates a temporary report. Both branches merge the stored query's
    // rows into repDo, so the single update at the end persists the report and its query together.
    SelectQuery repQry = null;
    Long repQryId = null;
    DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject(); 
    Long reportId = newReport.getId();
    // The caller's module list is used only when a new report is created. For an existing id it is
    // replaced below by the modules stored with that report, so updating a report through a
    // NewReport does not change which modules it covers.
    List modules = new ArrayList(newReport.getModules());
    if(reportId != null) // If the id is not null, get the report. 
    {
      SelectQuery qry = new SelectQueryImpl(new Table("CrmReport"));
      qry.addSelectColumn(new Column("CrmReport", "*"));
      qry.addSelectColumn(new Column("CrmReportModules", "*"));
      qry.addSelectColumn(new Column("CrmSummaryColumns","*"));
      qry.addSelectColumn(new Column("CrmGroupingCols","*"));
      qry.addSelectColumn(new Column("CrmSummaryCalcs","*"));
      qry.addSelectColumn(new Column("CrmMtxColHeaderCols","*"));
      qry.addSelectColumn(new Column("CrmMtxRowHeaderCols","*"));
      qry.addSelectColumn(new Column("CrmChartConfig","*"));
      qry.addSelectColumn(new Column("CrmReportDateFilter", "*"));
      Criteria crt = new Criteria(new Column("CrmReport", "REPORTID"),reportId,0);
      qry.setCriteria(crt);
      Join join = new Join(new Table("CrmReport"), new Table("CrmReportModules"),new String[]{"REPORTID"}, new String[]{"REPORTMODULESID"},2);
      qry.addJoin(join);
      
      // Every dependent table is fetched here so that the update helpers below find the report's
      // current rows through getRows and delete them before adding replacements. A table left out
      // of this query would give those helpers nothing to delete. CrmSummaryCalcs hangs off
      // CrmSummaryColumns rather than off CrmReport, matching how getReportDetails reaches it.
      join = new Join(new Table("CrmReport"), new Table("CrmSummaryColumns"), new String[]{"REPORTID"}, new String[]{"SUMMARYCOLUMNINFOID"}, 1);
      qry.addJoin(join);
      join = new Join(new Table("CrmSummaryColumns"), new Table("CrmSummaryCalcs"), new String[]{"COLID"}, new String[]{"SUMMARYCALCULATIONID"}, 1);
      qry.addJoin(join);
      
      join = new Join(new Table("CrmReport"), new Table("CrmGroupingCols"), new String[]{"REPORTID"}, new String[]{"GROUPINGCOLID"}, 1);
      qry.addJoin(join);
      
      join = new Join(new Table("CrmReport"), new Table("CrmMtxRowHeaderCols"), new String[]{"REPORTID"}, new String[]{"MATRIXREPORTID"}, 1);
      qry.addJoin(join);
      join = new Join(new Table("CrmReport"), new Table("CrmMtxColHeaderCols"), new String[]{"REPORTID"}, new String[]{"MATRIXREPORTID"}, 1);
      qry.addJoin(join);
   
      join = new Join(new Table("CrmReport"), new Table("CrmChartConfig"),

      new String[]{"REPORTID"}, new String[]{"CHARTCONFIGURATIONID"}, 1);
      qry.addJoin(join);
      join = new Join(new Table("CrmReport"), new Table("CrmReportDateFilter"), new String[]{"REPORTID"}, new String[]{"DATEFILTERID"}, 1);
      qry.addJoin(join);
      
      repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
      Row repRow = repDo.getFirstRow("CrmReport");
      
      // Rebuilds the module list from storage. SECONDARYMODULES is a colon-joined string such as
      // "Contacts:Products:". parseString splits it into [Contacts, Products] because
      // StringTokenizer drops the empty piece after the trailing colon. The primary module then
      // goes to index 0, the position every helper reads it from.
      Row repModuleRow = repDo.getFirstRow("CrmReportModules",repRow);
      String pm = (String)repModuleRow.get("PRIMARYMODULE");
      String sm = (String) repModuleRow.get("SECONDARYMODULES");
      if(sm != null)
      {
        modules =parseString(sm,":");
      }
      else
      {
        modules = new ArrayList();
      }
      modules.add(0,pm);
      // The report's query lives in its own tables keyed by QUERYID. Merging its DataObject into
      // repDo lets QueryUtil.updateDOWithSelectQuery rewrite those rows in place and lets the
      // final update persist them with the report. repQry is the editable SelectQuery built from
      // the same rows.
      repQryId = (Long) repRow.get("QUERYID");
      DataObject qryDo = QueryUtil.getSelectQueryDO(repQryId);
      repDo.merge(qryDo);
      repQry = QueryUtil.getSelectQueryFromDO(qryDo)[0];
      
      updateReportModules(repDo,modules);

    }
    else          // If it is null, create report and rep query.
    {
      repDo = createTemporaryReport(newReport, repType);                 // Updation of modules is taken care in this method call itself.
      // The new report's query already carries the module joins added by createTemporaryReport, so
      // only its QUERYID is needed to load and merge it the same way as the other branch.
      Row repRow = repDo.getFirstRow("CrmReport");
      repQryId = (Long) repRow.get("QUERYID");
      DataObject qryDo = QueryUtil.getSelectQueryDO(repQryId);
      repDo.merge(qryDo);
      repQry = QueryUtil.getSelectQueryFromDO(qryDo)[0];
      
    }
    // updateReportIsSaved runs first because it may delete the temporary report this one replaces.
    // The column helpers then use repType to choose what to write: select columns for any type
    // except matrix, grouping columns only for summary, and row and column headers only for
    // matrix. Totals and criteria are written for every type.
    updateReportIsSaved(repDo,newReport.getOrgRepId(),newReport.getIsSaved());
    updateReportType(repDo, repType);
    updateReportColumns(repDo, repQry, modules, newReport.getSelectColumns(),repType);
    updateGroupingColumns(repDo, repQry, modules, newReport.getGroupingColVsSortOrder(),repType);
    updateColumnsToTotal(repDo, repQry, modules, newReport.getColumToTotalVsOperations());
    updateMtxRowHeaderCols(repDo,newReport.getMtxRowHeaderVsSortOrder(),repType);
    updateMtxColHeaderCols(repDo,newReport.getMtxColHeaderVsSortOrder(),repType);
    HashMap crtDetails = newReport.getCriteriaDetails();
    updateReportCriteria(repDo, repQry, crtDetails,newReport.getStdDateFilterDetails());
    // Every edit to repQry so far exists only in memory. This copies the edited query back into
    // repDo's query rows under repQryId. It has to come after every helper that changes repQry, or
    // their changes would not reach the database.
    QueryUtil.updateDOWithSelectQuery(repDo,repQry,repQryId);
    DataObject updateDo = PersistenceCacheUtil.getNonCachePersistenceHandle().update(repDo);
    Row repRow = updateDo.getFirstRow("CrmReport");
    return (Long) repRow.get("REPORTID");
   }
  
  /**
   * Promotes a report to saved. CATEGORY is normalised so that 0 stays 0 and any other value
   * becomes 1, and ISSAVED is set to true. The report named by ORIGINALREPORTID is deleted before
   * this row is written, so the saved report takes the place of the one it was derived from.
   */
  public static void runAndSaveReport(Long repId) throws Exception{
      SelectQuery saveSq = new SelectQueryImpl(new Table("CrmReport"));
      saveSq.addSelectColumn(new Column(null,"*"));
      saveSq.setCriteria(new Criteria(new Column("CrmReport","REPORTID"),repId,0));
      DataObject saveDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(saveSq);
      Row saveRow = saveDo.getFirstRow("CrmReport");
      Integer category = (Integer) saveRow.get("CATEGORY");
      if(category.intValue() == 0){
        saveRow.set("CATEGORY", new Integer(0));               
      }else{
        saveRow.set("CATEGORY", new Integer(1));         
      }
      saveRow.set("ISSAVED", new Boolean(true));
      Long orgRepId = (Long) saveRow.get("ORIGINALREPORTID");    
      deleteReport(orgRepId);      
      saveDo.updateRow(saveRow);
      PersistenceCacheUtil.getNonCachePersistenceHandle().update(saveDo);
  }
  
  /**
   * Deletes through a criteria on CrmReport.REPORTID; whether rows in dependent tables go with it
   * is decided by the persistence layer, not by this method.
   */
  public static void deleteReport(Long repId) throws Exception{
      Criteria crt = new Criteria(new Column("CrmReport","REPORTID"),repId,0);
      PersistenceCacheUtil.getNonCachePersistenceHandle().delete(crt);
      
  }
  
  
  
  /**
  *                           Creates a temporary report for the given modules.  
  */
  public static DataObject createTemporaryReport(NewReport newReport, String repType) throws Exception
  {    
    // modules must hold the primary module at index 0 and any related modules after it. rm joins
    // the related modules with a trailing colon: [Accounts, Contacts, Products] stores Accounts as
    // PRIMARYMODULE and "Contacts:Products:" as SECONDARYMODULES.
    List modules = newReport.getModules();
    
    String pm   = (String) modules.get(0);
    String rm   = "";
    List relatedModules = new ArrayList();
    if(modules.size() > 1){
      relatedModules = modules.subList(1,modules.size());  //given modules as an input.
      for(int i =0 ;i < relatedModules.size();i++)
      {
        rm = rm +(String) relatedModules.get(i)+":";
      }
    }
    // The query is rooted at the primary module's entity table, and every later join hangs off it
    // or off a table already joined.
    String primaryTable= CommonDBService.getEntityTableName(pm);
    
    SelectQuery tempQry = new SelectQueryImpl(new Table(primaryTable));
    
    String relModule;
    // Each related module becomes a personality name for updateJoinForModules. The two forecast
    // sub-tables map to fixed names; any other module is upper-cased with PERSONALITY appended, so
    // Contacts gives CONTACTSPERSONALITY. These relationship joins go in first. addJoin keeps only
    // the first join that reaches a given table alias, so these joins decide how each related
    // table is reached, and later joins to the same alias are skipped.
    for(int i =0 ;i < relatedModules.size();i++){
        relModule = (String) relatedModules.get(i);
        if(relModule != null && relModule.equals("Forecast Details") || relModule.equals("Forecast History")){
            if(relModule.equals("Forecast Details")){
                relModule = "FORECASTDETAILSPERSONALITY";
            }
            else if(relModule.equals("Forecast History")){
                relModule = "FORECASTHISTORYPERSONALITY";
            }
        }else{
            relModule = relModule.toUpperCase()+"PERSONALITY";
        }
      updateJoinForModules(tempQry,pm,relModule);
    }

    // The second pass adds, for every module including the primary one, its sub-detail or address
    // tables, its key column and its owner joins. The third pass adds the custom-field tables.
    // Running these passes after the relationship joins keeps those joins first under addJoin's
    // first-wins rule.
    for(int i = 0; i < modules.size();i++){
      addJoinForModule(tempQry,(String)modules.get(i),repType);
    }
    
    for(int i = 0; i < modules.size();i++)
    {
      addJoinForCustomFields(tempQry,(String)modules.get(i));
    }

    // The query is put into the DataObject first so that its QUERYID can be written into the
    // report row.
    DataObject tempRepDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
    Row qryRow = QueryUtil.addSelectQueryIntoDO(tempQry,tempRepDo); 
    Row reportRow = new Row("CrmReport");
    reportRow.set("REPORTNAME", newReport.getName());
    reportRow.set("FOLDERID",  new Long(newReport.getFolderId()));
    reportRow.set("DESCRIPTION", newReport.getDescription());
    reportRow.set("QUERYID", qryRow.get("QUERYID"));
    // A new report starts as tabular and SAVED. dumpReport overwrites REPORTTYPE right after this
    // returns, and updateReportIsSaved sets ISSAVED.
    reportRow.set("STATE", "SAVED");
    reportRow.set("REPORTTYPE", "tabular");
    reportRow.set("CREATEDTIME", new Timestamp(System.currentTimeMillis()));
    tempRepDo.addRow(reportRow);
    
    Row repModuleRow = new Row("CrmReportModules");
    // The modules row takes its key from the report row's REPORTID, so the two rows are linked
    // when they are added together.
    repModuleRow.set("REPORTMODULESID",reportRow.get("REPORTID"));
    repModuleRow.set("PRIMARYMODULE", pm);
    repModuleRow.set("SECONDARYMODULES",rm);
    tempRepDo.addRow(repModuleRow);
    // After the add, the report is reloaded through the REPORTSPERSONALITY personality by its new
    // REPORTID. The returned DataObject therefore holds the persisted report row and whatever rows
    // that personality groups with it, which dumpReport then reads with getFirstRow.
    tempRepDo = PersistenceCacheUtil.getNonCachePersistenceHandle().add(tempRepDo);
    Row repRow = tempRepDo.getFirstRow("CrmReport");
    Long id = (Long)repRow.get("REPORTID");
    Criteria crt = new Criteria(new Column("CrmReport","REPORTID"),id,0);
    tempRepDo = PersistenceCacheUtil.getNonCachePersistenceHandle().getForPersonality("REPORTSPERSONALITY",crt);
    return tempRepDo; 

  }
  
  
  public static void updateReportModules(DataObject repDo, List modules) throws Exception{
    
    String pm    = (String) modules.get(0);
    String rm    = null;
    List relatedModules = new ArrayList(); 
    if(relatedModules.size() > 1){
          relatedModules = modules.subList(1,modules.size());  //given modules as an input.
          for(int i =0 ;i < relatedModules.size();i++)
          {
            rm = rm +(String) relatedModules.get(i)+":";
          }
    }
    
    // The modules row is found as a child of the report row, so repDo must have been loaded with
    // CrmReportModules joined, as dumpReport does before calling this.
    Row reportRow = repDo.getFirstRow("CrmReport");
    Long qryId = (Long) reportRow.get("QUERYID");
    
    
    Row rmRow = repDo.getFirstRow("CrmReportModules",reportRow);
    rmRow.set("PRIMARYMODULE",pm);
    if(rm != null)
    {
      rmRow.set("SECONDARYMODULES", rm);
    }
    repDo.updateRow(rmRow);
  }
  
  /**
   * update Report IsSaved field , and it's originalId
   * 
   */
  public static void updateReportIsSaved(DataObject repDo,Long id, boolean isSaved)throws Exception{
     // id is the report this one was derived from (the NewReport's orgRepId). If that report has
     // ISSAVED false it is a temporary copy: its own ORIGINALREPORTID is carried over and the copy
     // is deleted. If it has ISSAVED true it is kept and becomes this report's ORIGINALREPORTID;
     // isDelete holds that ISSAVED value. Example: saved report 10 and temporary 11 with
     // ORIGINALREPORTID 10; dumping with id 11 deletes 11 and stores 10.
     Row reportRow = repDo.getFirstRow("CrmReport");
     Long orgRepId = null;
     if(id != null){
       SelectQuery deleteSq = new SelectQueryImpl(new Table("CrmReport"));
       deleteSq.addSelectColumn(new Column(null,"*"));
       deleteSq.setCriteria(new Criteria(new Column("CrmReport","REPORTID"),id,0));
       DataObject deleteDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(deleteSq);
       boolean isDelete = ((Boolean) deleteDo.getFirstValue("CrmReport","ISSAVED")).booleanValue();
       if(!isDelete){
         orgRepId = (Long)deleteDo.getFirstValue("CrmReport","ORIGINALREPORTID");
         deleteReport(id);       
       }
       if(orgRepId != null){
         reportRow.set("ORIGINALREPORTID",orgRepId);
       }else if(isDelete){
         reportRow.set("ORIGINALREPORTID",id);
       }
     }
     reportRow.set("ISSAVED",new Boolean(isSaved));
     repDo.updateRow(reportRow);     
     
  }
  
  /**
   * updates report type.
   *   
   */
  public static void updateReportType(DataObject repDo, String type) throws Exception
  {
    // Only records the type string. The column helpers in dumpReport take the type from their own
    // repType argument, not from this row.
    Row reportRow = repDo.getFirstRow("CrmReport");
    reportRow.set("REPORTTYPE",type);
    repDo.updateRow(reportRow);
   
  }
  
  /**
   *            Adds the selected columns to the query object of the report.
   */
  private static void updateReportColumns(DataObject repDo, SelectQuery repQry, List selectedModules, List repCols,String repType) throws Exception
  {
    
    // repCols holds "table:column:label" strings. Existing select columns whose names do not end
    // in ID are removed, which keeps the key columns that addJoinForModule added, such as LEADID
    // or ACCOUNTID. getReportDetails uses the same suffix test to hide those key columns again.
    Row reportRow = repDo.getFirstRow("CrmReport");
    Long qryId = (Long) reportRow.get("QUERYID");
   
    String pm = (String)selectedModules.get(0);
    String pryTable = CommonDBService.getEntityTableName(pm);
    String pk = CommonDBService.getPrimaryKeyFor(pm);
    List selectCols = repQry.getSelectColumns();
    for(int i = 0; i < selectCols.size();i++)// remove the non-ID columns.
    {
      Column c = (Column)selectCols.get(i);
      if(!c.getColumnName().endsWith("ID"))
      {
        repQry.removeSelectColumn(c);
      }
    }
    // Matrix reports keep only the key columns; their displayed fields come from the row-header
    // and column-header tables.
    if(repType != null && !repType.equals("matrix"))
    {
      for(int i  =0; i < repCols.size() ;i++)
      {
        String colStr = (String)repCols.get(i);
        List values = parseString(colStr,":");
        // A label becomes a column alias by mapping space to underscore and twelve punctuation
        // characters to fixed six-digit tokens; getReportDetails applies the reverse mapping. For
        // example, "Amount (USD)" becomes "Amount_333333sUSD444444s" and decodes back to "Amount
        // (USD)". The same table is repeated in every helper below, so a change must be made in
        // all of them and in the decoder.
        String alias = (String) values.get(2);
        alias = alias.replace(" ", "_");
        alias = alias.replace("/","111111s");
        alias = alias.replace("-","222222s");
        alias = alias.replace("(","333333s");
        alias = alias.replace(")","444444s");
        alias = alias.replace("%","555555s");
        alias = alias.replace("&","666666s");
        alias = alias.replace(".","777777s");
        alias = alias.replace("@","888888s");
        alias = alias.replace(":","999999s");
        alias = alias.replace(",","111111q");
        alias = alias.replace("+","222222q");
        alias = alias.replace("?","333333q");
        String table = (String)values.get(0);
        String colName = (String) values.get(1);
        selectCols = repQry.getSelectColumns();
        Column col = new Column(table,colName,alias);
        repQry.addSelectColumn(col);
        
      }
    }
  }
  /**
   *            Adds row-header columns.
   */
  public static void updateMtxRowHeaderCols(DataObject repDo, HashMap mtxRowHdrVsSortOrder, String repType) throws Exception
  {
    // The report's existing row-header rows are gathered into a list first and deleted afterwards,
    // so no row is removed while repDo's rows are being iterated. New rows are added only for
    // matrix reports, so saving a report as another type clears its row headers.
    Row reportRow = repDo.getFirstRow("CrmReport");
    Iterator rowHeaderIter = repDo.getRows("CrmMtxRowHeaderCols",reportRow);
    Row rowHeaderRow = null;
    if(repDo.containsTable("CrmMtxRowHeaderCols"))
    {
      rowHeaderRow = repDo.getFirstRow("CrmMtxRowHeaderCols");
    }
    List deleteRowHeaders = new ArrayList();
    while(rowHeaderIter != null && rowHeaderIter.hasNext())
    {
      Row rhRow = (Row)rowHeaderIter.next();
      deleteRowHeaders.add(rhRow);
    }
    for(int i =0; i < deleteRowHeaders.size();i++)
    {
      repDo.deleteRow((Row)deleteRowHeaders.get(i));
    }
    if(repType != null && repType.equals("matrix"))
    {
      // Keys are "table:column:label" strings, possibly several joined by ';' for a composite
      // column, and only the first segment is stored. For example,
      // "CrmLeadDetails:FIRSTNAME:Lead_FIRSTNAME;CrmLeadDetails:LASTNAME:Lead_LASTNAME;" keeps its
      // FIRSTNAME part. Every value must be non-null, since equals is called on it.
      Object[] rowHdrCols = mtxRowHdrVsSortOrder.keySet().toArray();
      for(int i = 0; i < rowHdrCols.length;i++)
      {
        String colStr = (String)rowHdrCols[i];
        String value  = (String) mtxRowHdrVsSortOrder.get(colStr);
        String sortOrder = (value.equals("Ascending"))?"ASC":"DESC";
        if(colStr.indexOf(';') != -1)
        {
          List tokens = parseString(colStr,";");
          colStr = (String)tokens.get(0);
        }
        List values = parseString(colStr,":");
        
        String table = (String)values.get(0);
        String colName = (String) values.get(1);
        
        String alias = (String)values.get(2);
        alias = alias.replace(" ", "_");
        alias = alias.replace("/","111111s");
        alias = alias.replace("-","222222s");
        alias = alias.replace("(","333333s");
        alias = alias.replace(")","444444s");
        alias = alias.replace("%","555555s");
        alias = alias.replace("&","666666s");
        alias = alias.replace(".","777777s");
        alias = alias.replace("@","888888s");
        alias = alias.replace(":","999999s");
        alias = alias.replace(",","111111q");
        alias = alias.replace("+","222222q");
        alias = alias.replace("?","333333q");
        // MATRIXREPORTID takes the report's REPORTID, matching the join that dumpReport and
        // getReportDetails use to load header rows.
        Row rowHeaderRow1 = new Row("CrmMtxRowHeaderCols");
        rowHeaderRow1.set("MATRIXREPORTID", reportRow.get("REPORTID"));
        rowHeaderRow1.set("TABLENAME", table);
        rowHeaderRow1.set("COLUMNNAME", colName);
        rowHeaderRow1.set("COLUMNALIAS", alias);
        rowHeaderRow1.set("SORTORDER","ASC");
        repDo.addRow(rowHeaderRow1);
       
      }
    }
  }

  /**
   * Mirror of updateMtxRowHeaderCols for CrmMtxColHeaderCols. It clears every column-header row of
   * the report and, for matrix reports, adds one row per key, keeping only the first ';' segment
   * of a composite key. The space-to-underscore step uses the char overload of replace, which
   * gives the same result as the string form used elsewhere.
   */
  public static void updateMtxColHeaderCols(DataObject repDo, HashMap mtxColHdrVsSortOrder, String repType) throws Exception
  {
    Row reportRow = repDo.getFirstRow("CrmReport");
    Iterator colHeaderIter = repDo.getRows("CrmMtxColHeaderCols",reportRow);
    List deleteColHeaders = new ArrayList();
    while(colHeaderIter != null && colHeaderIter.hasNext())
    {
      Row chRow = (Row)colHeaderIter.next();
      deleteColHeaders.add(chRow);
    }
    for(int i =0; i < deleteColHeaders.size();i++)
    {
      repDo.deleteRow((Row)deleteColHeaders.get(i));
    }
    if(repType != null && repType.equals("matrix"))
    {
      Object[] colHdrCols = mtxColHdrVsSortOrder.keySet().toArray();
      for(int i = 0; i < colHdrCols.length;i++)
      {
        String colStr = (String)colHdrCols[i];
        String value  =   (String) mtxColHdrVsSortOrder.get(colStr);
        String sortOrder = (value.equals("Ascending"))?"ASC":"DESC";
        
        if(colStr.indexOf(';') != -1)
        {
          List tokens = parseString(colStr,";");
          colStr = (String)tokens.get(0);
        }
        List values = parseString(colStr,":");
        
        String table = (String)values.get(0);
        String colName = (String) values.get(1);
        
        String alias = (String)values.get(2);
        alias = alias.replace(' ','_');
        alias = alias.replace("/","111111s");
        alias = alias.replace("-","222222s");
        alias = alias.replace("(","333333s");
        alias = alias.replace(")","444444s");
        alias = alias.replace("%","555555s");
        alias = alias.replace("&","666666s");
        alias = alias.replace(".","777777s");
        alias = alias.replace("@","888888s");
        alias = alias.replace(":","999999s");
        alias = alias.replace(",","111111q");
        alias = alias.replace("+","222222q");
        alias = alias.replace("?","333333q");
        Row colHeaderRow1 = new Row("CrmMtxColHeaderCols");
        colHeaderRow1.set("MATRIXREPORTID", reportRow.get("REPORTID"));
        colHeaderRow1.set("TABLENAME", table);
        colHeaderRow1.set("COLUMNNAME", colName);
        colHeaderRow1.set("COLUMNALIAS", alias);
        colHeaderRow1.set("SORTORDER","ASC");
        repDo.addRow(colHeaderRow1);
       
      }
    }
   }

  /**
   *           Add grouping columns to the summary report table.
   */
  public static void updateGroupingColumns(DataObject repDo, SelectQuery repQry, List selectedModules, HashMap groupingColVsSortOrder, String repType) throws Exception
  {
    // Clears the report's grouping rows and, for summary reports only, adds one row per key of
    // groupingColVsSortOrder. A value equal to "Ascending" stores ASC and any other value stores
    // DESC; getReportDetails reads ASC back as "true". The map's iteration order decides the order
    // in which rows are added.
    Row reportRow = repDo.getFirstRow("CrmReport");
    Iterator iter = repDo.getRows("CrmGroupingCols",reportRow);
    List deleteRows = new ArrayList();
    while(iter != null && iter.hasNext())
    {
      Row groupColRow = (Row)iter.next();
      deleteRows.add(groupColRow);
    }
    for(int i =0; i < deleteRows.size();i++)
    {
      repDo.deleteRow((Row)deleteRows.get(i));
    }   
    if(repType != null && repType.equals("summary"))
   {
       Object[] groupCols = groupingColVsSortOrder.keySet().toArray();
      for(int i = 0; i < groupCols.length;i++)
      {
        String colStr = (String)groupCols[i];
        String value  =   (String) groupingColVsSortOrder.get(colStr);
        String sortOrder = (value.equals("Ascending"))?"ASC":"DESC";
        if(colStr.indexOf(';') != -1)
        {
          List tokens = parseString(colStr,";");
          colStr = (String)tokens.get(0);
        }
        List values = parseString(colStr,":");
        String table = (String)values.get(0);
        String colName = (String) values.get(1);
        
        String alias = (String)values.get(2);
        alias = alias.replace(" ", "_");
        alias = alias.replace("/","111111s");
        alias = alias.replace("-","222222s");
        alias = alias.replace("(","333333s");
        alias = alias.replace(")","444444s");
        alias = alias.replace("%","555555s");
        alias = alias.replace("&","666666s");
        alias = alias.replace(".","777777s");
        alias = alias.replace("@","888888s");
        alias = alias.replace(":","999999s");
        alias = alias.replace(",","111111q");
        alias = alias.replace("+","222222q");
        alias = alias.replace("?","333333q");
        Row groupColRow = new Row("CrmGroupingCols");
        groupColRow.set("GROUPINGCOLID",reportRow.get("REPORTID"));
        groupColRow.set("TABLENAME",table);
        groupColRow.set("COLUMNNAME",colName);
        groupColRow.set("COLUMNALIAS",alias);
        groupColRow.set("SORTORDER",sortOrder);
        repDo.addRow(groupColRow);
      }
     }
  }
  
  
  /**
   * add columns to total
   * 
   *  
   */
  public static void updateColumnsToTotal(DataObject repDo, SelectQuery repQry,List selectedModules, HashMap colToTotalVsOperations )throws Exception
  {
    // Replaces the report's summary columns whatever the report type. Each key is a
    // "table:column:label" string and its value a List of calculation names, the shape
    // convertColsTotal builds. For example, key "CrmPotential:AMOUNT:Amount" with [SUM, MAX] gives
    // one summary column row and two calculation rows.
    Row reportRow = repDo.getFirstRow("CrmReport");
    Long qryId = (Long) reportRow.get("QUERYID");
    
    String pm = (String)selectedModules.get(0);
    // remove earlier added summary column info if any.
    
    Iterator iter = repDo.getRows("CrmSummaryColumns",reportRow);
    List deleteRows = new ArrayList();
    while(iter != null && iter.hasNext())
    {
      Row summaryColInfoRow = (Row)iter.next();
      deleteRows.add(summaryColInfoRow);
    }
    for(int i =0; i < deleteRows.size();i++)
    {
      repDo.deleteRow((Row)deleteRows.get(i));
    }
    
    
    String pryTable = CommonDBService.getEntityTableName(pm);
    
    Object[] summaryCols =  colToTotalVsOperations.keySet().toArray();
    for(int i = 0; i < summaryCols.length; i++)
    {
      String summaryColStr = (String) summaryCols[i];
      List colValues  = 	parseString(summaryColStr,":");
   
      Row summaryColInfoRow = new Row("CrmSummaryColumns");
      repDo.updateRow(reportRow);
      
      String table  =   (String)colValues.get(0);
      String colName = (String) colValues.get(1);
      String alias = (String) colValues.get(2);
      alias = alias.replace(" ", "_");
      alias = alias.replace("/","111111s");
      alias = alias.replace("-","222222s");
      alias = alias.replace("(","333333s");
      alias = alias.replace(")","444444s");
      alias = alias.replace("%","555555s");
      alias = alias.replace("&","666666s");
      alias = alias.replace(".","777777s");
      alias = alias.replace("@","888888s");
      alias = alias.replace(":","999999s");
      alias = alias.replace(",","111111q");
      alias = alias.replace("+","222222q");
      alias = alias.replace("?","333333q");
      summaryColInfoRow.set("SUMMARYCOLUMNINFOID",reportRow.get("REPORTID"));
      summaryColInfoRow.set("TABLENAME",table);
      summaryColInfoRow.set("COLUMNNAME",colName);
      summaryColInfoRow.set("COLUMNALIAS",alias);
      repDo.addRow(summaryColInfoRow);
     
      
      // update summary operations to total.
      
      List operations = (List)colToTotalVsOperations.get(summaryColStr); 
      for(int j = 0; j < operations.size(); j++)
      {
         String op = (String) operations.get(j);
         Row summaryCalcRow = new Row("CrmSummaryCalcs");
         // Calculation rows point at their summary column through its COLID, read from the column
         // row after it has been added to repDo; SUMMARYCOLUMNINFOID above ties the column to the
         // report.
         summaryCalcRow.set("SUMMARYCALCULATIONID",summaryColInfoRow.get("COLID"));
         summaryCalcRow.set("CALCULATIONTYPE", op);
         repDo.addRow(summaryCalcRow);
      }
    }
  }

  /**
   * Add standard Filter to Existing Report Data Object
   * 
   */
  public static void updateStdFilter(DataObject repDo, HashMap stdDateColumnDetails) throws Exception
  {
    // The user's date pattern is looked up before the null check, so a user credential must be
    // available even when no filter is passed. With a non-null map, any old filter row is removed;
    // the exception thrown when there is none is ignored. A new row keyed by REPORTID is then
    // built.
    Row reportRow = repDo.getFirstRow("CrmReport");
    Long userID = AuthUtil.getUserCredential().getUserId();
    String dtPtn = DateTimeUtils.getUserDatePattern(userID);
    if(stdDateColumnDetails != null)
    {
      Row repDtFilterRow = null;
      try
         {
           repDtFilterRow = repDo.getFirstRow("CrmReportDateFilter",reportRow);
           repDo.deleteRow(repDtFilterRow);
         }catch(Exception e){}
         
       repDtFilterRow = new Row("CrmReportDateFilter");
       repDtFilterRow.set("DATEFILTERID", reportRow.get("REPORTID"));
       // stdDateFilterColumn must hold a Column object, not a string; converReportObject converts
       // the stored "table:column:alias" string into one for this method. The table alias, column
       // name and column alias are stored as separate fields.
       Column stdDateFilterCol = (Column)stdDateColumnDetails.get("stdDateFilterColumn");
       String stdFilter = (String) stdDateColumnDetails.get("stdDateFilter");
       repDtFilterRow.set("DATETABLENAME", stdDateFilterCol.getTableAlias());
       repDtFilterRow.set("DATECOLUMNNAME", stdDateFilterCol.getColumnName());
       repDtFilterRow.set("DATEALIASNAME", stdDateFilterCol.getColumnAlias());
       repDtFilterRow.set("DATEFILTER", stdFilter);
       // Only the custom filter keeps dates. The start and end strings are parsed with the user's
       // date pattern into java.sql.Date, and a blank or missing string stores null for that side.
       // Any other filter value stores both dates as null. A string that does not match the
       // pattern makes parse throw, and the whole update fails.
       if(stdFilter.equals("custom"))
       {
         String startDt = (String) stdDateColumnDetails.get("startDate");
         String endDt = (String) stdDateColumnDetails.get("endDate");
         SimpleDateFormat sdf = new SimpleDateFormat(dtPtn);
         if(startDt != null && startDt.trim().length() != 0)
         {
           Date startDtObj = new Date(sdf.parse(startDt).getTime());
           repDtFilterRow.set("STARTDATE",startDtObj);
         }
         else
         {
           repDtFilterRow.set("STARTDATE",null);
         }
         if(endDt != null && endDt.trim().length() != 0)
         {
           Date endDateObj = new Date(sdf.parse(endDt).getTime());
           repDtFilterRow.set("ENDDATE",endDateObj);
         }
         else
         {
           repDtFilterRow.set("ENDDATE",null);
         }
       }
       else
       {
         repDtFilterRow.set("STARTDATE",null);
         repDtFilterRow.set("ENDDATE",null);
       }
       repDo.addRow(repDtFilterRow);
    } 
  }
  
  /**
   * add the given criteria to the query object of the report object.
   */
  public static void updateReportCriteria(DataObject repDo, SelectQuery repQry, HashMap crtDetails,HashMap stdDateColumnDetails) throws Exception
  {
    
    // CriteriaUtil turns the criteria map into a Vector whose first element replaces the query's
    // criteria; nothing else in the Vector is used here. The change reaches the database only when
    // the caller writes repQry back, as dumpReport does. The date filter is a separate row, not
    // part of this Criteria, and is refreshed next.
    Vector crtVector = CriteriaUtil.convertIntoCriteria(crtDetails);
    Criteria crt = (Criteria)crtVector.elementAt(0);
    repQry.setCriteria(crt);
    
    updateStdFilter(repDo, stdDateColumnDetails);
   
  }
  
  /**
   * add the chart configuration
   * 
   */

  public static void updateChartConfiguration(DataObject repDo, int chartType, String xaxisColInfo, String yaxisColInfo, String seriesColInfo) throws Exception
  {
    // Any existing chart row is removed first, and the exception for a missing row is ignored. A
    // chartType of -1 returns at once, leaving the report with no chart. A chart row is added only
    // when the x-axis string is also present; with only a chart type, nothing is stored.
    Row reportRow = repDo.getFirstRow("CrmReport");
    try
       {
         Row ccRow = repDo.getFirstRow("CrmChartConfig",reportRow);
         repDo.deleteRow(ccRow);
       }catch(Exception e){}
   
    if(chartType == -1)
    {
      return;
    }
    Row newCCRow = new Row("CrmChartConfig");
    newCCRow.set("CHARTCONFIGURATIONID", reportRow.get("REPORTID"));
    newCCRow.set("CHARTTYPE", new Integer(chartType));

    if(xaxisColInfo == null)
    {
      return;
    }

    // Axis strings have the form "table:column:label"; the y-axis adds a fourth part with a
    // function code. Code 2 stores SUM, 3 AVERAGE, 4 MIN and 5 MAX, and any other code is stored
    // as its digits. For example, "CrmPotential:AMOUNT:Expected Revenue:2" stores CrmPotential,
    // AMOUNT, alias Expected_Revenue and SUM. A code outside the byte range makes parseByte throw.
    List xaxisDetails = parseString(xaxisColInfo, ":");  
    newCCRow.set("CATAGORYTABLENAME",xaxisDetails.get(0));
    newCCRow.set("CATAGORYCOLUMNNAME",xaxisDetails.get(1));
        
    String alias = (String) xaxisDetails.get(2);
    alias = alias.replace(" ", "_");
    alias = alias.replace("/","111111s");
    alias = alias.replace("-","222222s");
    alias = alias.replace("(","333333s");
    alias = alias.replace(")","444444s");
    alias = alias.replace("%","555555s");
    alias = alias.replace("&","666666s");
    alias = alias.replace(".","777777s");
    alias = alias.replace("@","888888s");
    alias = alias.replace(":","999999s");
    alias = alias.replace(",","111111q");
    alias = alias.replace("+","222222q");
    alias = alias.replace("?","333333q");
       
    newCCRow.set("CATAGORYCOLUMNALIAS",alias);
       
       
    if(yaxisColInfo != null)
    {
      List yaxisDetails = parseString(yaxisColInfo, ":");
      newCCRow.set("DATATABLENAME",yaxisDetails.get(0));
      newCCRow.set("DATACOLUMNNAME",yaxisDetails.get(1));
          
      alias = (String) yaxisDetails.get(2);
      alias = alias.replace(" ", "_");
      alias = alias.replace("/","111111s");
      alias = alias.replace("-","222222s");
      alias = alias.replace("(","333333s");
      alias = alias.replace(")","444444s");
      alias = alias.replace("%","555555s");
      alias = alias.replace("&","666666s");
      alias = alias.replace(".","777777s");
      alias = alias.replace("@","888888s");
      alias = alias.replace(":","999999s");
      alias = alias.replace(",","111111q");
      alias = alias.replace("+","222222q");
      alias = alias.replace("?","333333q");
          
      newCCRow.set("DATACOLUMNALIAS",alias);
      String function = ((String) yaxisDetails.get(3));
      byte fun = Byte.parseByte(function);
      
      if(fun ==  2)
      {
        function = "SUM";
      }
      else if (fun == 3)
      {
        function = "AVERAGE";
      }
      else if (fun == 4)
      {
        function  ="MIN";
      }
      else if (fun == 5)
      {
        function     = "MAX";
      }
      newCCRow.set("AGGREGATEFUNCTION",function);
    }
    // The series column is optional; when it is absent the three SERIES fields are simply left
    // unset on the new row.
    if(seriesColInfo != null)
    {
      List seriesDetails = parseString(seriesColInfo, ":");
          
          
      newCCRow.set("SERIESTABLENAME",seriesDetails.get(0));
      newCCRow.set("SERIESCOLUMNNAME",seriesDetails.get(1));
          
      alias = (String) seriesDetails.get(2);
      alias = alias.replace(" ", "_");
      alias = alias.replace("/","111111s");
      alias = alias.replace("-","222222s");
      alias = alias.replace("(","333333s");
      alias = alias.replace(")","444444s");
      alias = alias.replace("%","555555s");
      alias = alias.replace("&","666666s");
      alias = alias.replace(".","777777s");
      alias = alias.replace("@","888888s");
      alias = alias.replace(":","999999s");
      alias = alias.replace(",","111111q");
      alias = alias.replace("+","222222q");
      alias = alias.replace("?","333333q");
       
      newCCRow.set("SERIESCOLUMNALIAS",alias);
   
     }         
      repDo.addRow(newCCRow);
      
  }
  /**
   * return true if the column is a numeric column
   * 
   */

  public static boolean isNumericColumn(String table, String column) throws Exception
  {
    if(column.endsWith("ID") || column.equals("HANDLER"))   // ID and HANDLER columns are never treated as numeric.
    {
      return false;
    }
    
    // For other columns the answer comes from table metadata: BIGINT, INTEGER, FLOAT and DOUBLE
    // count as numeric, and every other data type does not.
    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table);
    ColumnDefinition colDef = tableDef.getColumnDefinitionByName(column);
    String type = colDef.getDataType();
    
    
    if(type.equals("BIGINT") || type.equals("INTEGER") || type.equals("FLOAT") || type.equals("DOUBLE"))
    {
      return true;
    }    
    return false;
  }
  
  /**
   * Get Report Details 
   *  
   */
  public static Report getReportDetails(Long reportId) throws Exception
  {
    // Loads the report with the same joined tables as dumpReport and turns each into the list or
    // map shape that Report and NewReport exchange. The user's date pattern formats the filter
    // dates, so they come back in the same format updateStdFilter parses.
    Long userID = AuthUtil.getUserCredential().getUserId();
    String dtPtn = DateTimeUtils.getUserDatePattern(userID);
    SelectQuery qry = new SelectQueryImpl(new Table("CrmReport"));
      qry.addSelectColumn(new Column("CrmReport", "*"));
      qry.addSelectColumn(new Column("CrmReportModules", "*"));
      qry.addSelectColumn(new Column("CrmSummaryColumns","*"));
      qry.addSelectColumn(new Column("CrmGroupingCols","*"));
      qry.addSelectColumn(new Column("CrmMtxColHeaderCols","*"));
      qry.addSelectColumn(new Column("CrmMtxRowHeaderCols","*"));
      qry.addSelectColumn(new Column("CrmSummaryCalcs","*"));
      qry.addSelectColumn(new Column("CrmChartConfig","*"));
      qry.addSelectColumn(new Column("CrmReportDateFilter","*"));
      Criteria crt = new Criteria(new Column("CrmReport", "REPORTID"),reportId,0);
      qry.setCriteria(crt);
    
    Join join = new Join(new Table("CrmReport"), new Table("CrmReportModules"),new String[]{"REPORTID"},new String[] { "REPORTMODULESID"},2);
    qry.addJoin(join);
    
    join = new Join(new Table("CrmReport"), new Table("CrmSummaryColumns"), new String[]{"REPORTID"}, new String[]{"SUMMARYCOLUMNINFOID"}, 1);
    qry.addJoin(join);
    join = new Join(new Table("CrmSummaryColumns"), new Table("CrmSummaryCalcs"), new String[]{"COLID"}, new String[]{"SUMMARYCALCULATIONID"}, 1);
    qry.addJoin(join);
    
    join = new Join(new Table("CrmReport"), new Table("CrmGroupingCols"), new String[]{"REPORTID"}, new String[]{"GROUPINGCOLID"}, 1);
    qry.addJoin(join);
    join = new Join(new Table("CrmReport"), new Table("CrmMtxColHeaderCols"), new String[]{"REPORTID"}, new String[]{"MATRIXREPORTID"}, 1);
    qry.addJoin(join);
    
    join = new Join(new Table("CrmReport"), new Table("CrmMtxRowHeaderCols"), new String[]{"REPORTID"}, new String[]{"MATRIXREPORTID"}, 1);
    qry.addJoin(join);
 
    join = new Join(new Table("CrmReport"), new Table("CrmChartConfig"),
    
    new String[]{"REPORTID"}, new String[]{"CHARTCONFIGURATIONID"}, 1);
    qry.addJoin(join);
    join = new Join(new Table("CrmReport"),new Table("CrmReportDateFilter"), new String[]{"REPORTID"}, new String[]{"DATEFILTERID"}, 1);
    qry.addJoin(join);
    DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
    
    // Header fields are copied one by one from the report row. ISSAVED is unboxed with
    // booleanValue, so this read needs a non-null ISSAVED value.
    Report report = new Report();
    Row reportRow = repDo.getFirstRow("CrmReport");
    Long id = (Long) reportRow.get("REPORTID");
    report.setId(id);
    
    Long folderId = (Long) reportRow.get("FOLDERID");
    report.setRepFolderId(folderId);
    
    String title = (String) reportRow.get("REPORTNAME");
    report.setTitle(title);
    
    String desc = (String) reportRow.get("DESCRIPTION");
    report.setDescription(desc);
    
    String type = (String) reportRow.get("REPORTTYPE");
    report.setReportType(type);
    
    String state = (String) reportRow.get("STATE");
    report.setState(state);
    
    Integer category = (Integer) reportRow.get("CATEGORY");
    report.setCategory(category);
    
    Boolean customizable = (Boolean) reportRow.get("CUSTOMIZABLE");
    report.setCustomizable(customizable);
    
    boolean isSaved = ((Boolean) reportRow.get("ISSAVED")).booleanValue();
    report.setIsSaved(isSaved);
    
    Long orgRepId = (Long) reportRow.get("ORIGINALREPORTID");
    report.setOrgRepId(orgRepId);
    
    Long qryId = (Long)reportRow.get("QUERYID");
    SelectQuery repQry = QueryUtil.getSelectQuery(qryId);
    // get cols
    
    List repCols = new ArrayList();
    
    // Select columns come from the stored query, not from a report table. Columns whose names end
    // in ID are left out, matching the key columns updateReportColumns keeps out of sight, and
    // each entry is {table, column, decoded label}.
    List cols = repQry.getSelectColumns();
    for(int i = 0; i < cols.size();i++)
    {
      Column col = (Column)cols.get(i);
      String table = col.getTableAlias();
      String colName = col.getColumnName();
      String colAlias = col.getColumnAlias();
      // Reverses the encoding in updateReportColumns: underscores become spaces first, then each
      // six-digit token becomes its character again.
      colAlias = colAlias.replace("_"," ");
      colAlias = colAlias.replace("111111s","/");
      colAlias = colAlias.replace("222222s","-");
      colAlias = colAlias.replace("333333s","(");
      colAlias = colAlias.replace("444444s",")");
      colAlias = colAlias.replace("555555s","%");
      colAlias = colAlias.replace("666666s","&");
      colAlias = colAlias.replace("777777s",".");
      colAlias = colAlias.replace("888888s","@");
      colAlias = colAlias.replace("999999s",":");
      colAlias = colAlias.replace("111111q",",");
      colAlias = colAlias.replace("222222q","+");
      colAlias = colAlias.replace("333333q","?");
      if(!colName.endsWith("ID"))
      {
        repCols.add(new String[]{table,colName,colAlias});
      
      }
    }
  report.setSelectColumns(repCols);
    
    List groupCols = new ArrayList();
    Iterator groupColRows = repDo.getRows("CrmGroupingCols", reportRow); 
    
    while(groupColRows != null && groupColRows.hasNext())
    {
      Row groupColRow = (Row)groupColRows.next();
      String table = (String)groupColRow.get("TABLENAME");
      String column = (String)groupColRow.get("COLUMNNAME");
      String alias = (String)groupColRow.get("COLUMNALIAS");
      alias = alias.replace("_"," ");
      alias = alias.replace("111111s","/");
      alias = alias.replace("222222s","-");
      alias = alias.replace("333333s","(");
      alias = alias.replace("444444s",")");
      alias = alias.replace("555555s","%");
      alias = alias.replace("666666s","&");
      alias = alias.replace("777777s",".");
      alias = alias.replace("888888s","@");
      alias = alias.replace("999999s",":");
      alias = alias.replace("111111q",",");
      alias = alias.replace("222222q","+");
      alias = alias.replace("333333q","?");
      String sortOrder = (String)groupColRow.get("SORTORDER");
      // The sort order comes back as the string "true" for ASC and "false" otherwise, in a
      // four-element array {table, column, label, flag}, the shape convertArray2Map expects.
      boolean asc  = (sortOrder.equals("ASC"))?true:false;
      groupCols.add(new String[]{table,column,alias,asc+""});
    }
    report.setGroupingColumns(groupCols);   
    
    List rowHeaderCols = new ArrayList();
    Iterator rowHeaderRows = repDo.getRows("CrmMtxRowHeaderCols", reportRow); 
    
    while(rowHeaderRows != null && rowHeaderRows.hasNext())
    {
      Row rowHeaderRow = (Row)rowHeaderRows.next();
      String table = (String)rowHeaderRow.get("TABLENAME");
      String column = (String)rowHeaderRow.get("COLUMNNAME");
      String alias = (String)rowHeaderRow.get("COLUMNALIAS");
      alias = alias.replace("_"," ");
      alias = alias.replace("111111s","/");
      alias = alias.replace("222222s","-");
      alias = alias.replace("333333s","(");
      alias = alias.replace("444444s",")");
      alias = alias.replace("555555s","%");
      alias = alias.replace("666666s","&");
      alias = alias.replace("777777s",".");
      alias = alias.replace("888888s","@");
      alias = alias.replace("999999s",":");
      alias = alias.replace("111111q",",");
      alias = alias.replace("222222q","+");
      alias = alias.replace("333333q","?");
      String sortOrder = (String)rowHeaderRow.get("SORTORDER");
      boolean asc  = (sortOrder.equals("ASC"))?true:false;
      rowHeaderCols.add(new String[]{table,column,alias,asc+""});
    }
    report.setRowHeaderColumns(rowHeaderCols);

    List colHeaderCols = new ArrayList();
    Iterator colHeaderRows = repDo.getRows("CrmMtxColHeaderCols", reportRow); 
    
    while(colHeaderRows != null && colHeaderRows.hasNext())
    {
      Row colHeaderRow = (Row)colHeaderRows.next();
      String table = (String)colHeaderRow.get("TABLENAME");
      String column = (String)colHeaderRow.get("COLUMNNAME");
      String alias = (String)colHeaderRow.get("COLUMNALIAS");
      alias = alias.replace("_"," ");
      alias = alias.replace("111111s","/");
      alias = alias.replace("222222s","-");
      alias = alias.replace("333333s","(");
      alias = alias.replace("444444s",")");
      alias = alias.replace("555555s","%");
      alias = alias.replace("666666s","&");
      alias = alias.replace("777777s",".");
      alias = alias.replace("888888s","@");
      alias = alias.replace("999999s",":");
      alias = alias.replace("111111q",",");
      alias = alias.replace("222222q","+");
      alias = alias.replace("333333q","?");
      String sortOrder = (String)colHeaderRow.get("SORTORDER");
      boolean asc  = (sortOrder.equals("ASC"))?true:false;
      colHeaderCols.add(new String[]{table,column,alias,asc+""});
    }
    report.setColHeaderColumns(colHeaderCols);    
    
    List columnsToTotal = new ArrayList();
    Iterator summaryColInfos =  repDo.getRows("CrmSummaryColumns",reportRow);
    while(summaryColInfos != null && summaryColInfos.hasNext())
    {
      Row summaryColInfo = (Row)summaryColInfos.next();
      String table = (String)summaryColInfo.get("TABLENAME");
      String column = (String)summaryColInfo.get("COLUMNNAME");
      String alias = (String)summaryColInfo.get("COLUMNALIAS");
      alias = alias.replace("_"," ");
      alias = alias.replace("111111s","/");
      alias = alias.replace("222222s","-");
      alias = alias.replace("333333s","(");
      alias = alias.replace("444444s",")");
      alias = alias.replace("555555s","%");
      alias = alias.replace("666666s","&");
      alias = alias.replace("777777s",".");
      alias = alias.replace("888888s","@");
      alias = alias.replace("999999s",":");
      alias = alias.replace("111111q",",");
      alias = alias.replace("222222q","+");
      alias = alias.replace("333333q","?");
      // Each calculation gives its own entry "table:column:label:calc", so a column totalled with
      // SUM and MAX appears twice; convertColsTotal folds these back into one key with a list of
      // calculations.
      String key  = table + ":"+ column + ":" + alias;
      List operationsList = new ArrayList();
      Iterator calcInfos = repDo.getRows("CrmSummaryCalcs",summaryColInfo);
      while(calcInfos != null && calcInfos.hasNext())
      {
        Row calcInfo = (Row)calcInfos.next();
        Object calcType = calcInfo.get("CALCULATIONTYPE");
          columnsToTotal.add(key + ":" + calcType);
      }
    }
  report.setColumnsToTotal(columnsToTotal);
    
  Row moduleRow = repDo.getFirstRow("CrmReportModules", reportRow);
  String pm = (String)moduleRow.get("PRIMARYMODULE");
  report.setPrimaryModule(pm);
  String rm = (String)moduleRow.get("SECONDARYMODULES");
  List modules  = new ArrayList();
  // SECONDARYMODULES is split on ':', and a null value gives an empty list. The primary module is
  // kept in its own field rather than at index 0.
  if(rm != null){
    modules = parseString(rm,":");
  }
  report.setSecondaryModules(modules);
  
  Row ccRow = null;
  // getFirstRow may throw when the report has no chart row. That case is only logged, ccRow stays
  // null, and no chart configuration is set on the report.
  try
  {
      ccRow = repDo.getFirstRow("CrmChartConfig",reportRow);
  }
  catch(Exception e)
  {
    log.log(Level.FINER, "No chart configuration for this report.");
  }
  if(ccRow != null)
  {
    HashMap cc = new HashMap();
    cc.put("chartType",ccRow.get("CHARTTYPE"));
    
    
    String table =(String)ccRow.get("DATATABLENAME");
    if(table != null)
    {
      String column = (String) ccRow.get("DATACOLUMNNAME");
      String alias = (String)ccRow.get("DATACOLUMNALIAS");
      String function = (String)ccRow.get("AGGREGATEFUNCTION");
      // Reverses the function mapping in updateChartConfiguration: SUM gives 2, AVERAGE 3, MIN 4
      // and MAX 5, and any other name gives 0. The data column is rebuilt as
      // "table:column:alias:code".
      byte byteVal   = 0;
      if(function.equals("SUM"))
      {
        byteVal = 2;
      }
      else if(function.equals("AVERAGE"))
      {
        byteVal=3;
      }
      else if(function.equals("MIN"))
      {
        byteVal = 4;
      }
      else if(function.equals("MAX"))
      {
        byteVal   =5;
      }
      String value = table + ":" + column + ":" + alias + ":" + byteVal;
      cc.put("dataColumn",value);
    }
    
    // The category and series strings reuse the aliases exactly as stored, without running them
    // through the label decoding applied to columns above.
    table = (String)ccRow.get("CATAGORYTABLENAME");
    String column = (String) ccRow.get("CATAGORYCOLUMNNAME");
    String alias = (String)ccRow.get("CATAGORYCOLUMNALIAS");      
    String value = table + ":" + column + ":" + alias;
    cc.put("catagoryColumn",value);
    
    table = (String) ccRow.get("SERIESTABLENAME");
    if(table != null)
    {
      column = (String) ccRow.get("SERIESCOLUMNNAME");
      alias = (String)ccRow.get("SERIESCOLUMNALIAS");      
      value = table + ":" + column + ":" + alias;
      cc.put("seriesColumn",value);
    }
    report.setChartConfiguration(cc);
    
  }
  
  // Get Standard Date Column and dates.
  
  HashMap dtCrtDetails = new HashMap();
  // Only the first date filter row is read. Its column comes back as a "table:column:alias" string
  // under stdDateFilterField, which converReportObject turns into the Column that updateStdFilter
  // expects.
  Iterator stdDtFilterRows = repDo.getRows("CrmReportDateFilter",reportRow);
  if(stdDtFilterRows != null && stdDtFilterRows.hasNext())
  {
    Row stdDtFilterRow = (Row)stdDtFilterRows.next();
    String table = (String)stdDtFilterRow.get("DATETABLENAME");
    String col = (String)stdDtFilterRow.get("DATECOLUMNNAME");
    String alias = (String)stdDtFilterRow.get("DATEALIASNAME");
    dtCrtDetails.put("stdDateFilterField", table+":"+col+":"+alias);
    String filter = (String) stdDtFilterRow.get("DATEFILTER");
    dtCrtDetails.put("stdDateFilter", filter );
    Date startDate = (Date)stdDtFilterRow.get("STARTDATE");
    SimpleDateFormat sdf = new SimpleDateFormat(dtPtn);
    if(startDate != null)
    {
      String startDateStr = sdf.format(startDate);
      dtCrtDetails.put("startDate",startDateStr);
    }
    Date endDate = (Date) stdDtFilterRow.get("ENDDATE");
    if(endDate != null)
    {
      String endDateStr = sdf.format(endDate);
      dtCrtDetails.put("endDate", endDateStr);
    }
  }
  report.setStdDateFilters(dtCrtDetails);
  
  
  // Criteria details are rebuilt from the query's Criteria by CriteriaUtil, which fills the
  // criterias list already placed in the map under "criterias". With no criteria the map holds
  // only that empty list.
  Criteria reportCrt = repQry.getCriteria();
  HashMap crtDetails =new HashMap();
  List criterias = new ArrayList();
  crtDetails.put("criterias",criterias);
  if (reportCrt != null) {
      
   
      CriteriaUtil.getCriteriaDetails(reportCrt, criterias, crtDetails);

    }
    report.setCriteria(crtDetails);
  return report; 
  }
  
  /**
   * Returns a report holding only its header details: title, description, type and state.
   */
  public static Report getReportHeaders(Long reportId)  throws Exception{
    
    // Reads only CrmReport, so the returned Report has its title, description, type and state set,
    // and its id, folder and modules left unset.
    SelectQuery qry = new SelectQueryImpl(new Table("CrmReport"));
    qry.addSelectColumn(new Column("CrmReport","*"));
    
    Criteria crt = new Criteria(new Column("CrmReport", "REPORTID"),reportId,0);
    qry.setCriteria(crt);
    DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
    Report report = new Report();
    Row reportRow = repDo.getFirstRow("CrmReport"); 
    String title = (String) reportRow.get("REPORTNAME");
    report.setTitle(title);
    
    String desc = (String) reportRow.get("DESCRIPTION");
    report.setDescription(desc);
    
    String type = (String) reportRow.get("REPORTTYPE");
    report.setReportType(type);
    
    String state = (String) reportRow.get("STATE");
    report.setState(state);
    return report;
  }
  
  
  /**
   * Toggles a report's single sort column and returns the order to apply. Only the report's first
   * CrmReportSortCol row is considered. Choosing the stored column again flips ASC to DESC and
   * anything else to ASC, and choosing a different column replaces the stored one with ASC. With
   * no row, a new row is added with ASC. For example, stored CrmAccount.ACCOUNTNAME with DESC,
   * chosen again, returns ASC.
   */
  public static String determineSortOrder(Long reportId, Column col) throws Exception
  {
    SelectQuery qry = new SelectQueryImpl(new Table("CrmReportSortCol"));
    qry.addSelectColumn(new Column("CrmReportSortCol","*"));
    Criteria crt = new Criteria(new Column("CrmReportSortCol","REPORTID"),reportId, 0);
    qry.setCriteria(crt);
    DataObject repDo  = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
    Iterator sortColRows= repDo.getRows("CrmReportSortCol");
    if(sortColRows != null && sortColRows.hasNext())
    {
      Row sortColRow = repDo.getFirstRow("CrmReportSortCol");
      String table = (String)sortColRow.get("TABLENAME");
      String column = (String)sortColRow.get("COLUMNNAME");
      
      // The stored column is matched against the given Column's table alias and column name; the
      // column alias plays no part.
      if(table.equals(col.getTableAlias()) && column.equals(col.getColumnName()))
      {
        String sortOrder = (String)sortColRow.get("SORTORDER");
        sortOrder = (sortOrder.equals("ASC"))? "DESC": "ASC";
        sortColRow.set("SORTORDER",sortOrder);
        repDo.updateRow(sortColRow);
        PersistenceCacheUtil.getNonCachePersistenceHandle().update(repDo);
        return sortOrder;
      }
      else
      {
        sortColRow.set("TABLENAME", col.getTableAlias());
        sortColRow.set("COLUMNNAME",col.getColumnName());
        sortColRow.set("SORTORDER", "ASC");
        repDo.updateRow(sortColRow);
        PersistenceCacheUtil.getNonCachePersistenceHandle().update(repDo);
        return "ASC";
       
      }
    }
    else
    {
      DataObject sortColDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
      Row sortColRow = new Row("CrmReportSortCol");
      sortColRow.set("REPORTID", reportId);
      sortColRow.set("TABLENAME",col.getTableAlias());
      sortColRow.set("COLUMNNAME",col.getColumnName());
      sortColRow.set("SORTORDER", "ASC");
      sortColDo.addRow(sortColRow);
      PersistenceCacheUtil.getNonCachePersistenceHandle().add(sortColDo);
      return "ASC";
    }
  }
  
  
  
  /**
   * Make sures it doesn't add the same table twice to the SelectQuery
   * @param qry
   * @param module
   */
  public static void addJoinForModule(SelectQuery qry, String module, String repType)
  {
    // Each branch adds a module's detail tables and key column. The shared block at the end adds
    // the key column named by CommonDBService and joins the entity table to CrmSalesEntity and
    // AaaUser, under aliases ending in the module's index (Accounts gets CrmSalesEntity1 and
    // AaaUser1). Distinct aliases let each module in one query keep its own owner join, which
    // addJoin would otherwise drop as a repeat.
    if(module.equals("Leads")){
    Join join = new Join(new Table("CrmLeadDetails"), new Table("CrmLeadSubDetails"),new String[] {"LEADID"},new String[] {"LEADSUBSCRIPTIONID"},1);
    addJoin(qry,join);
    
    join = new Join(new Table("CrmLeadDetails"), new Table("CrmLeadAddress"),new String[] {"LEADID"},new String[] {"LEADADDRESSID"},1);
    addJoin(qry,join);
    
    Column pk = new Column("CrmLeadDetails","LEADID");
    addSelectColumn(qry,pk);
    }
    else if(module.equals("Accounts")){
        Join join = new Join(new Table("CrmAccount"), new Table("CrmAccountBillAds"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTADDRESSID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmAccount"), new Table("CrmAccountShipAds"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTADDRESSID"},1);
        addJoin(qry,join);
        
        Column pk = new Column("CrmAccount","ACCOUNTID");
        addSelectColumn(qry,pk);
    }
    else if(module.equals("Contacts")){
        Join join = new Join(new Table("CrmContactDetails"), new Table("CrmContactSubDetails"),new String[] {"CONTACTID"},new String[] {"CONTACTSUBSCRIPTIONID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmContactDetails"), new Table("CrmContactAddress"),new String[] {"CONTACTID"},new String[] {"CONTACTADDRESSID"},1);
        addJoin(qry,join); 
        
        Column pk = new Column("CrmContactDetails","CONTACTID");
        addSelectColumn(qry,pk);
    }
    else if(module.equals("Activities")){
        // Activities spans tasks and events through CrmTask and CrmEvent and keeps all three key
        // columns. The activity is joined to every entity it can relate to through
        // CrmSeActivityRel, and to contacts through CrmCntActivityRel, so an activity report can
        // show fields of any related record.
        Join join = new Join(new Table("CrmActivity"), new Table("CrmTask"),new String[] {"ACTIVITYID"},new String[] {"TASKID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmActivity"), new Table("CrmEvent"),new String[] {"ACTIVITYID"},new String[] {"EVENTID"},1);
        addJoin(qry,join);
        
        Column pk = new Column("CrmTask","TASKID");
        addSelectColumn(qry,pk); 
        
        pk = new Column("CrmEvent","EVENTID");
        addSelectColumn(qry,pk); 
        
        pk = new Column("CrmActivity","ACTIVITYID");
        addSelectColumn(qry,pk); 
        
         // The owner joins are built here under the Activities index (CrmSalesEntity5 and
         // AaaUser5), because this branch returns before reaching the shared block.
         join = new Join("CrmActivity", "CrmSalesEntity",
                          new String[] { "ACTIVITYID" }, new String[] { "SEID" },"CrmActivity","CrmSalesEntity"+getModuleId(module),
                          1);
         addJoin(qry,join);
         
        
        join = new Join("CrmSalesEntity", "AaaUser",new String[] { "SMOWNERID"}, new String[] { "USER_ID"} ,"CrmSalesEntity"+getModuleId(module),"AaaUser"+getModuleId(module),
                             1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmActivity"), new Table("CrmSeActivityRel"),new String[] {"ACTIVITYID"},new String[] {"ACTIVITYID"},1);
        addJoin(qry,join);
      
       join = new Join(new Table("CrmSeActivityRel"), new Table("CrmLeadDetails"),new String[] {"SEID"},new String[] {"LEADID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmAccount"),new String[] {"SEID"},new String[] {"ACCOUNTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmPotential"),new String[] {"SEID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmCase"),new String[] {"SEID"},new String[] {"CASEID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmSolution"),new String[] {"SEID"},new String[] {"SOLUTIONID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmCampaign"),new String[] {"SEID"},new String[] {"CAMPAIGNID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmProducts"),new String[]{"SEID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmVendors"),new String[]{"SEID"},new String[] {"VENDORID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmQuote"),new String[]{"SEID"},new String[] {"QUOTEID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmSalesOrder"),new String[]{"SEID"},new String[] {"SALESORDERID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmPurchaseOrder"),new String[]{"SEID"},new String[] {"PURCHASEORDERID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmSeActivityRel"), new Table("CrmInvoice"),new String[]{"SEID"},new String[] {"INVOICEID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmActivity"), new Table("CrmCntActivityRel"),new String[]{"ACTIVITYID"},new String[] {"ACTIVITYID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmCntActivityRel"), new Table("CrmContactDetails"),new String[]{"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);
        
        // the owner joins for activities are already added above
        return;
}
    else if(module.equals("Potentials")){
        Column pk = new Column("CrmPotential","POTENTIALID");
        addSelectColumn(qry,pk);        
    }
    else if(module.equals("Forecasts")){
        Column pk = new Column("CrmForecast","FORECASTID");
        addSelectColumn(qry,pk);        
    }
    else if(module.equals("Cases")){
        Column pk = new Column("CrmCase","CASEID");
        addSelectColumn(qry,pk);        
    }
    else if(module.equals("Products")){
        Column pk = new Column("CrmProducts","PRODUCTID");
        addSelectColumn(qry,pk);        
    }
    else if(module.equals("Solutions")){
        Column pk = new Column("CrmSolution","SOLUTIONID");
        addSelectColumn(qry,pk);        
    }
    else if(module.equals("Vendors")){
        Column pk = new Column("CrmVendors","VENDORID");
        addSelectColumn(qry,pk);        
    }
    else if(module.equals("PurchaseOrders")){
        Column pk = new Column("CrmPurchaseOrder","PURCHASEORDERID");
        addSelectColumn(qry,pk);        
    }
    else if(module.equals("Quotes")){
        Column pk = new Column("CrmQuote","QUOTEID");
        addSelectColumn(qry,pk);        
    }
    else if(module.equals("SalesOrders")){
        Column pk = new Column("CrmSalesOrder","SALESORDERID");
        addSelectColumn(qry,pk);        
    }
    else if(module.equals("Invoices")){
        Column pk = new Column("CrmInvoice","INVOICEID");
        addSelectColumn(qry,pk);        
    }
    // Forecast History and Forecast Details match no branch above and are skipped here as well, so
    // they get nothing from this method; the joins to their tables come from updateJoinForModules.
    if(!module.equals("Forecast History") && !module.equals("Forecast Details")){
    String pk = CommonDBService.getPrimaryKeyFor(module);
    String primaryTable = CommonDBService.getEntityTableName(module);
    int id = getModuleId(module);
  
    Column pkCol  = new Column(primaryTable,pk);
    addSelectColumn(qry,pkCol);
    
    Join join = new Join(primaryTable, "CrmSalesEntity",
                         new String[] { pk }, new String[] { "SEID" },primaryTable,"CrmSalesEntity"+id,
                         1);
    addJoin(qry,join);
    join = new Join("CrmSalesEntity", "AaaUser",
                         new String[] { "SMOWNERID"}, new String[] { "USER_ID"} ,"CrmSalesEntity"+id,"AaaUser"+id,
                            1);
    addJoin(qry,join);
    
    }
  }
  /**
   * Maps a module to its index in getPrimaryModules after folding prefixed names. Any name
   * starting with Forecast becomes Forecasts (index 6), one starting with Sales becomes
   * SalesOrders (13), and one starting with Purchase becomes PurchaseOrders (11). An unknown name
   * returns -1 from indexOf.
   */
  public static int getModuleId(String module){
    
    if(module.startsWith("Forecast")){
      module = "Forecasts";
    }
    else if(module.startsWith("Sales"))
    {
      module = "SalesOrders";
    }
    else if(module.startsWith("Purchase"))
    {
      module = "PurchaseOrders";
    }
    int moduleId = Arrays.asList(getPrimaryModules()).indexOf(module);
    return moduleId;
  }
  /**
   *    adds the custom field details to the RELATED MODULE SELECT QUERY.
   * 
   */
  public static void addJoinForCustomFields(SelectQuery qry, String module) throws Exception
  {
    // Joins each module's entity table to its NewCF custom-field table on the same key column.
    // Activities, Forecasts and the forecast sub-tables have no branch and get no custom-field
    // join.
    if(module.equals("Leads"))
    {
      Join join = new Join(new Table("CrmLeadDetails"), new Table("CrmLeadsNewCF"),new String[] {"LEADID"},new String[] {"LEADID"},1);
      addJoin(qry,join);
    }
    else if(module.equals("Accounts"))
    {
      Join join = new Join(new Table("CrmAccount"), new Table("CrmAccountsNewCF"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
      addJoin(qry,join);
    }
    else if(module.equals("Contacts"))
    {
      Join join = new Join(new Table("CrmContactDetails"), new Table("CrmContactsNewCF"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
      addJoin(qry,join);
    }
    else if(module.equals("Potentials"))
    {
      
      Join join = new Join(new Table("CrmPotential"), new Table("CrmPotentialsNewCF"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
      addJoin(qry,join);
    }
   else if(module.equals("Campaigns"))
   {
     Join join = new Join(new Table("CrmCampaign"), new Table("CrmCampaignsNewCF"),new String[] {"CAMPAIGNID"},new String[] {"CAMPAIGNID"},1);
         addJoin(qry,join);
   }   
   else if(module.equals("Products"))
   {
     Join join = new Join(new Table("CrmProducts"), new Table("CrmProductsNewCF"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
     addJoin(qry,join);
   }
   else if(module.equals("Cases"))
   {
     Join join = new Join(new Table("CrmCase"), new Table("CrmCasesNewCF"),new String[] {"CASEID"},new String[] {"CASEID"},1);
         addJoin(qry,join);
   }
   else if(module.equals("Solutions"))
   {
     Join join = new Join(new Table("CrmSolution"), new Table("CrmSolutionsNewCF"),new String[] {"SOLUTIONID"},new String[] {"SOLUTIONID"},1);
     addJoin(qry,join);
   }
   else if(module.equals("Vendors"))
   {
     Join join = new Join(new Table("CrmVendors"), new Table("CrmVendorsNewCF"),new String[] {"VENDORID"},new String[] {"VENDORID"},1);
     addJoin(qry,join);
   }
   else if(module.equals("PurchaseOrders"))
   {
     Join join = new Join(new Table("CrmPurchaseOrder"), new Table("CrmPurchaseOrdersNewCF"),new String[] {"PURCHASEORDERID"},new String[] {"PURCHASEORDERID"},1);
     addJoin(qry,join);
   }
   else if(module.equals("Quotes"))
   {
     Join join = new Join(new Table("CrmQuote"), new Table("CrmQuotesNewCF"),new String[] {"QUOTEID"},new String[] {"QUOTEID"},1);
     addJoin(qry,join);
   }
   else if(module.equals("SalesOrders"))
   {
     Join join = new Join(new Table("CrmSalesOrder"), new Table("CrmSalesOrdersNewCF"),new String[] {"SALESORDERID"},new String[] {"SALESORDERID"},1);
     addJoin(qry,join);
   }
   else if(module.equals("Invoices"))
   {
      Join join = new Join(new Table("CrmInvoice"), new Table("CrmInvoicesNewCF"),new String[] {"INVOICEID"},new String[] {"INVOICEID"},1);
      addJoin(qry,join);
   }
  }
  
  /**
   * Adds the joins that link the primary module's table to one related module's table, chosen by
   * the pair of entityModule and personalityname. Many-to-many links go through a relationship
   * table in two joins, such as Leads to Products via CrmPrdLdsRel; other links join directly on
   * the foreign key. Each group tests a different entityModule, so at most one branch matches, and
   * a pair without a branch adds nothing.
   */
  public static void updateJoinForModules(SelectQuery qry, String entityModule, String personalityname)
      throws Exception {
      
    //-------------LEADSPERSONALITY-------------
    if(entityModule.equals("Leads") && personalityname.equals("ACCOUNTSPERSONALITY")) {
        Join join = new Join(new Table("CrmLeadDetails"), new Table("CrmLeadAcctRel"),new String[] {"LEADID"},new String[] {"LEADID"},1);
      addJoin(qry,join);
      
      join = new Join(new Table("CrmLeadAcctRel"), new Table("CrmAccount"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
      addJoin(qry,join);
    }
    else if(entityModule.equals("Leads") && personalityname.equals("CONTACTSPERSONALITY")){
        Join join = new Join(new Table("CrmLeadDetails"), new Table("CrmLeadContRel"),new String[] {"LEADID"},new String[] {"LEADID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmLeadContRel"), new Table("CrmContactDetails"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);          
    }
    else if(entityModule.equals("Leads") && personalityname.equals("POTENTIALSPERSONALITY")){
        Join join = new Join(new Table("CrmLeadDetails"), new Table("CrmLeadPotRel"),new String[] {"LEADID"},new String[] {"LEADID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmLeadPotRel"), new Table("CrmPotential"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Leads") && personalityname.equals("CAMPAIGNSPERSONALITY")){
        Join join = new Join(new Table("CrmLeadDetails"), new Table("CrmCampaign"),new String[] {"CAMPAIGNID"},new String[] {"CAMPAIGNID"},1);
        addJoin(qry,join);
        
    }
    else if(entityModule.equals("Leads") && personalityname.equals("PRODUCTSPERSONALITY")){
        Join join = new Join(new Table("CrmLeadDetails"), new Table("CrmPrdLdsRel"),new String[] {"LEADID"},new String[] {"LEADID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdLdsRel"), new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
    }
      
      //-------------ACCOUNTSPERSONALITY-------------
      if(entityModule.equals("Accounts") && personalityname.equals("LEADSPERSONALITY")) {
          Join join = new Join(new Table("CrmAccount"), new Table("CrmLeadAcctRel"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmLeadAcctRel"), new Table("CrmLeadDetails"),new String[] {"LEADID"},new String[] {"LEADID"},1);
        addJoin(qry,join);
      }
      else if(entityModule.equals("Accounts") && personalityname.equals("CONTACTSPERSONALITY")){
          Join join = new Join(new Table("CrmAccount"), new Table("CrmContactDetails"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
          addJoin(qry,join);        
      }
      else if(entityModule.equals("Accounts") && personalityname.equals("POTENTIALSPERSONALITY")){
          Join join = new Join(new Table("CrmAccount"), new Table("CrmPotential"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
          addJoin(qry,join);

        
    }
      else if(entityModule.equals("Accounts") && personalityname.equals("PRODUCTSPERSONALITY")){
          Join join = new Join(new Table("CrmAccount"), new Table("CrmPrdActRel"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
          addJoin(qry,join);
          
          join = new Join(new Table("CrmPrdActRel"), new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
          addJoin(qry,join);
      }
      else if(entityModule.equals("Accounts") && personalityname.equals("QUOTESPERSONALITY")){
          Join join = new Join(new Table("CrmAccount"), new Table("CrmQuote"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
          addJoin(qry,join);        
      }
      else if(entityModule.equals("Accounts") && personalityname.equals("SALESORDERSPERSONALITY")){
          Join join = new Join(new Table("CrmAccount"), new Table("CrmSalesOrder"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
          addJoin(qry,join);
      }
      else if(entityModule.equals("Accounts") && personalityname.equals("INVOICESPERSONALITY")){
          Join join = new Join(new Table("CrmAccount"), new Table("CrmInvoice"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
          addJoin(qry,join);
      }
      
      //-------------CONTACTPERSONALITY-------------    
      if(entityModule.equals("Contacts") && personalityname.equals("LEADSPERSONALITY")) {
          Join join = new Join(new Table("CrmContactDetails"), new Table("CrmLeadContRel"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
          addJoin(qry,join);
          
          join = new Join(new Table("CrmLeadContRel"), new Table("CrmLeadDetails"),new String[] {"LEADID"},new String[] {"LEADID"},1);
          addJoin(qry,join);
    }
      else if(entityModule.equals("Contacts") && personalityname.equals("ACCOUNTSPERSONALITY")){
          Join join = new Join(new Table("CrmContactDetails"), new Table("CrmAccount"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
          addJoin(qry,join);        
      }
      else if(entityModule.equals("Contacts") && personalityname.equals("POTENTIALSPERSONALITY")){
          Join join = new Join(new Table("CrmContactDetails"), new Table("CrmContPotentialRel"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
          addJoin(qry,join);
          
          join = new Join(new Table("CrmContPotentialRel"), new Table("CrmPotential"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
          addJoin(qry,join);
    }
    else if(entityModule.equals("Contacts") && personalityname.equals("PRODUCTSPERSONALITY")){
        Join join = new Join(new Table("CrmContactDetails"), new Table("CrmPrdCtsRel"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdCtsRel"), new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Contacts") && personalityname.equals("CASESPERSONALITY")){
        // Cases refer to their contact through WHOID, so the contact key is matched against that
        // column rather than a CONTACTID column.
        Join join = new Join(new Table("CrmContactDetails"), new Table("CrmCase"),new String[] {"CONTACTID"},new String[] {"WHOID"},1);
        addJoin(qry,join);        
    }
    else if(entityModule.equals("Contacts") && personalityname.equals("QUOTESPERSONALITY")){
        Join join = new Join(new Table("CrmContactDetails"), new Table("CrmQuote"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Contacts") && personalityname.equals("SALESORDERSPERSONALITY")){
        Join join = new Join(new Table("CrmContactDetails"), new Table("CrmSalesOrder"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);
      }
    else if(entityModule.equals("Contacts") && personalityname.equals("PURCHASEORDERSPERSONALITY")){
        Join join = new Join(new Table("CrmContactDetails"), new Table("CrmPurchaseOrder"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);
      }
    
    //-------------POTENTIALSPERSONALITY-------------
    if(entityModule.equals("Potentials") && personalityname.equals("ACCOUNTSPERSONALITY")) {
        Join join = new Join(new Table("CrmPotential"), new Table("CrmAccount"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
        addJoin(qry,join);        
    }
    else if(entityModule.equals("Potentials") && personalityname.equals("CONTACTSPERSONALITY")){
        Join join = new Join(new Table("CrmPotential"), new Table("CrmContPotentialRel"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmContPotentialRel"), new Table("CrmContactDetails"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);  
      }
    else if(entityModule.equals("Potentials") && personalityname.equals("LEADSPERSONALITY")){
        Join join = new Join(new Table("CrmPotential"), new Table("CrmLeadPotRel"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmLeadPotRel"), new Table("CrmLeadDetails"),new String[] {"LEADID"},new String[] {"LEADID"},1);
        addJoin(qry,join);
        
   }
    else if(entityModule.equals("Potentials") && personalityname.equals("COMPETITORSPERSONALITY")){
        Join join = new Join(new Table("CrmPotential"), new Table("CrmPotCompetitorRel"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPotCompetitorRel"), new Table("CrmCompetitor"),new String[] {"COMPETITORID"},new String[] {"COMPETITORID"},1);
        addJoin(qry,join);
        
    }
    else if(entityModule.equals("Potentials") && personalityname.equals("CAMPAIGNSPERSONALITY")){
        Join join = new Join(new Table("CrmPotential"), new Table("CrmCampaign"),new String[] {"CAMPAIGNID"},new String[] {"CAMPAIGNID"},1);
        addJoin(qry,join);        
    }
    else if(entityModule.equals("Potentials") && personalityname.equals("PRODUCTSPERSONALITY")){
        Join join = new Join(new Table("CrmPotential"), new Table("CrmPrdPtsRel"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdPtsRel"), new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);        
    }
    else if(entityModule.equals("Potentials") && personalityname.equals("QUOTESPERSONALITY")){
        Join join = new Join(new Table("CrmPotential"), new Table("CrmQuote"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Potentials") && personalityname.equals("SALESORDERSPERSONALITY")){
        Join join = new Join(new Table("CrmPotential"), new Table("CrmSalesOrder"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);
      }
    
    //-------------CAMPAIGNSPERSONALITY-------------
    if(entityModule.equals("Campaigns") && personalityname.equals("LEADSPERSONALITY")) {
        Join join = new Join(new Table("CrmCampaign"), new Table("CrmLeadDetails"),new String[] {"CAMPAIGNID"},new String[] {"CAMPAIGNID"},1);
        addJoin(qry,join);
        
    }
    else if(entityModule.equals("Campaigns") && personalityname.equals("POTENTIALSPERSONALITY")){
        Join join = new Join(new Table("CrmCampaign"), new Table("CrmPotential"),new String[] {"CAMPAIGNID"},new String[] {"CAMPAIGNID"},1);
        addJoin(qry,join);        
      }
    
    //-------------FORECASTSPERSONALITY-------------
    if(entityModule.equals("Forecasts") && personalityname.equals("FORECASTDETAILSPERSONALITY")) {
        Join join = new Join(new Table("CrmForecast"), new Table("CrmForecastDetails"),new String[] {"FORECASTID"},new String[] {"FORECASTDETAILSID"},1);
        addJoin(qry,join);        
    }
    else if(entityModule.equals("Forecasts") && personalityname.equals("FORECASTHISTORYPERSONALITY")){
        Join join = new Join(new Table("CrmForecast"), new Table("CrmForecastHistory"),new String[] {"FORECASTID"},new String[] {"FORECASTID"},1);
        addJoin(qry,join);                
      }    
    
    //-------------PRODUCTSPERSONALITY-------------
    if(entityModule.equals("Products") && personalityname.equals("LEADSPERSONALITY")) {
        Join join = new Join(new Table("CrmProducts"), new Table("CrmPrdLdsRel"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdLdsRel"), new Table("CrmLeadDetails"),new String[] {"LEADID"},new String[] {"LEADID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Products") && personalityname.equals("ACCOUNTSPERSONALITY")){
        Join join = new Join(new Table("CrmProducts"), new Table("CrmPrdActRel"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdActRel"), new Table("CrmAccount"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
        addJoin(qry,join);
      }
    else if(entityModule.equals("Products") && personalityname.equals("CONTACTSPERSONALITY")){
        Join join = new Join(new Table("CrmProducts"), new Table("CrmPrdCtsRel"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdCtsRel"), new Table("CrmContactDetails"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Products") && personalityname.equals("POTENTIALSPERSONALITY")){
        Join join = new Join(new Table("CrmProducts"), new Table("CrmPrdPtsRel"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdPtsRel"), new Table("CrmPotential"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);        
      }
    else if(entityModule.equals("Products") && personalityname.equals("CASESPERSONALITY")){
        Join join = new Join(new Table("CrmProducts"), new Table("CrmCase"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);        
    }
    else if(entityModule.equals("Products") && personalityname.equals("SOLUTIONSPERSONALITY")){
        Join join = new Join(new Table("CrmProducts"), new Table("CrmSolution"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
      }
    else if(entityModule.equals("Products") && personalityname.equals("VENDORSPERSONALITY")){
        Join join = new Join(new Table("CrmProducts"), new Table("CrmVendors"),new String[] {"VENDORID"},new String[] {"VENDORID"},1);
        addJoin(qry,join);
      }
    else if(entityModule.equals("Products") && personalityname.equals("QUOTESPERSONALITY")){
        // Quotes, sales orders, purchase orders and invoices all reach products through
        // CrmPrdInventoryRel, whose INVENTORYID is matched against the target's own key. addJoin
        // keeps only the first join to CrmPrdInventoryRel, so several of these targets in one
        // report share that single relationship join.
        Join join = new Join(new Table("CrmProducts"), new Table("CrmPrdInventoryRel"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdInventoryRel"), new Table("CrmQuote"),new String[] {"INVENTORYID"},new String[] {"QUOTEID"},1);
        addJoin(qry,join);
      }
     else if(entityModule.equals("Products") && personalityname.equals("SALESORDERSPERSONALITY")){
        Join join = new Join(new Table("CrmProducts"), new Table("CrmPrdInventoryRel"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdInventoryRel"), new Table("CrmSalesOrder"),new String[] {"INVENTORYID"},new String[] {"SALESORDERID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Products") && personalityname.equals("PURCHASEORDERSPERSONALITY")){
        Join join = new Join(new Table("CrmProducts"), new Table("CrmPrdInventoryRel"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdInventoryRel"), new Table("CrmPurchaseOrder"),new String[] {"INVENTORYID"},new String[] {"PURCHASEORDERID"},1);
        addJoin(qry,join);        
      }
    else if(entityModule.equals("Products") && personalityname.equals("INVOICESPERSONALITY")){
        Join join = new Join(new Table("CrmProducts"), new Table("CrmPrdInventoryRel"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdInventoryRel"), new Table("CrmInvoice"),new String[] {"INVENTORYID"},new String[] {"INVOICEID"},1);
        addJoin(qry,join);        
      }
    
    //-------------VENDORSPERSONALITY-------------
    if(entityModule.equals("Vendors") && personalityname.equals("PRODUCTSPERSONALITY")) {
        Join join = new Join(new Table("CrmVendors"), new Table("CrmProducts"),new String[] {"VENDORID"},new String[] {"VENDORID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Vendors") && personalityname.equals("PURCHASEORDERSPERSONALITY")){
        Join join = new Join(new Table("CrmVendors"), new Table("CrmPurchaseOrder"),new String[] {"VENDORID"},new String[] {"VENDORID"},1);
        addJoin(qry,join);
      }
    
    //-------------CASESPERSONALITY-------------
    if(entityModule.equals("Cases") && personalityname.equals("CONTACTSPERSONALITY")) {
        Join join = new Join(new Table("CrmCase"), new Table("CrmContactDetails"),new String[] {"WHOID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Cases") && personalityname.equals("PRODUCTSPERSONALITY")){
        Join join = new Join(new Table("CrmCase"), new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);        
    }
    
    //-------------SOLUTIONSPERSONALITY-------------
    if(entityModule.equals("Solutions") && personalityname.equals("PRODUCTSPERSONALITY")) {
        Join join = new Join(new Table("CrmSolution"), new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
    }
    
    //-------------PURCHASEORDERSPERSONALITY-------------
    if(entityModule.equals("PurchaseOrders") && personalityname.equals("VENDORSPERSONALITY")) {
        Join join = new Join(new Table("CrmPurchaseOrder"), new Table("CrmVendors"),new String[] {"VENDORID"},new String[] {"VENDORID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("PurchaseOrders") && personalityname.equals("CONTACTSPERSONALITY")){
        Join join = new Join(new Table("CrmPurchaseOrder"), new Table("CrmContactDetails"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);
    } 
    else if(entityModule.equals("PurchaseOrders") && personalityname.equals("PRODUCTSPERSONALITY")){
        Join join = new Join(new Table("CrmPurchaseOrder"), new Table("CrmPrdInventoryRel"),new String[] {"PURCHASEORDERID"},new String[] {"INVENTORYID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdInventoryRel"), new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
      }
    
    //-------------QUOTESPERSONALITY-------------
    if(entityModule.equals("Quotes") && personalityname.equals("ACCOUNTSPERSONALITY")) {
        Join join = new Join(new Table("CrmQuote"), new Table("CrmAccount"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Quotes") && personalityname.equals("POTENTIALSPERSONALITY")){
        Join join = new Join(new Table("CrmQuote"), new Table("CrmPotential"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);
    } 
    else if(entityModule.equals("Quotes") && personalityname.equals("CONTACTSPERSONALITY")){
        Join join = new Join(new Table("CrmQuote"), new Table("CrmContactDetails"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);
    } 
    else if(entityModule.equals("Quotes") && personalityname.equals("PRODUCTSPERSONALITY")){
        Join join = new Join(new Table("CrmQuote"), new Table("CrmPrdInventoryRel"),new String[] {"QUOTEID"},new String[] {"INVENTORYID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdInventoryRel"), new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
      }
    
    //-------------SALESORDERSPERSONALITY-------------
    if(entityModule.equals("SalesOrders") && personalityname.equals("ACCOUNTSPERSONALITY")) {
        Join join = new Join(new Table("CrmSalesOrder"), new Table("CrmAccount"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("SalesOrders") && personalityname.equals("POTENTIALSPERSONALITY")){
        Join join = new Join(new Table("CrmSalesOrder"), new Table("CrmPotential"),new String[] {"POTENTIALID"},new String[] {"POTENTIALID"},1);
        addJoin(qry,join);
    } 
    else if(entityModule.equals("SalesOrders") && personalityname.equals("CONTACTSPERSONALITY")){
        Join join = new Join(new Table("CrmSalesOrder"), new Table("CrmContactDetails"),new String[] {"CONTACTID"},new String[] {"CONTACTID"},1);
        addJoin(qry,join);
    } 
    else if(entityModule.equals("SalesOrders") && personalityname.equals("QUOTESPERSONALITY")){
        Join join = new Join(new Table("CrmSalesOrder"), new Table("CrmQuote"),new String[] {"QUOTEID"},new String[] {"QUOTEID"},1);
        addJoin(qry,join);
    } 
    else if(entityModule.equals("SalesOrders") && personalityname.equals("PRODUCTSPERSONALITY")){
        Join join = new Join(new Table("CrmSalesOrder"), new Table("CrmPrdInventoryRel"),new String[] {"SALESORDERID"},new String[] {"INVENTORYID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdInventoryRel"), new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
      }
    
    //-------------INVOICESPERSONALITY-------------
    if(entityModule.equals("Invoices") && personalityname.equals("ACCOUNTSPERSONALITY")) {
        Join join = new Join(new Table("CrmInvoice"), new Table("CrmAccount"),new String[] {"ACCOUNTID"},new String[] {"ACCOUNTID"},1);
        addJoin(qry,join);
    }
    else if(entityModule.equals("Invoices") && personalityname.equals("SALESORDERSPERSONALITY")){
        Join join = new Join(new Table("CrmInvoice"), new Table("CrmSalesOrder"),new String[] {"SALESORDERID"},new String[] {"SALESORDERID"},1);
        addJoin(qry,join);
    } 
    else if(entityModule.equals("Invoices") && personalityname.equals("PRODUCTSPERSONALITY")){
        Join join = new Join(new Table("CrmInvoice"), new Table("CrmPrdInventoryRel"),new String[] {"INVOICEID"},new String[] {"INVENTORYID"},1);
        addJoin(qry,join);
        
        join = new Join(new Table("CrmPrdInventoryRel"), new Table("CrmProducts"),new String[] {"PRODUCTID"},new String[] {"PRODUCTID"},1);
        addJoin(qry,join);
      }
    
  }
  
  /**
   * Renames and files a report: folder, name and description are overwritten and STATE is set to
   * SAVED. ISSAVED and ORIGINALREPORTID are left as they are; runAndSaveReport is the method that
   * sets ISSAVED.
   */
  public static void saveReport(Long reportId, String name, String desc,Long folderId) throws Exception{
    
    SelectQuery qry  = new SelectQueryImpl(new Table("CrmReport"));
    qry.addSelectColumn(new Column("CrmReport","*"));
    
    Criteria crt = new Criteria(new Column("CrmReport","REPORTID"),reportId, 0);
    qry.setCriteria(crt);
    
    DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
    
    Row repRow = repDo.getFirstRow("CrmReport");
    repRow.set("FOLDERID",folderId);
    repRow.set("REPORTNAME",name);
    repRow.set("DESCRIPTION",desc);
    repRow.set("STATE", "SAVED");
    repDo.updateRow(repRow);
    repDo= PersistenceCacheUtil.getNonCachePersistenceHandle().update(repDo);    
  }
  
  
  /**
   * Returns the first column of the table's primary key from metadata; for a composite key the
   * remaining columns are ignored.
   */
  private static String getPrimaryKey(String table) throws Exception
  {
    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table);
    PrimaryKeyDefinition pkDef = tableDef.getPrimaryKey();
    String pryKeyCol = (String) pkDef.getColumnList().get(0);
    return pryKeyCol;
  }
  
  /**
   * Collects the referenced table name of each join in order. These are table names, not the
   * aliases addJoin compares, so an aliased join such as AaaUser1 is listed as AaaUser.
   */
  private static List getJoinedTables(SelectQuery qry) throws Exception
  {
    List joinedTables = new ArrayList();
    
    List joins = qry.getJoins();
    for(int i = 0 ; i < joins.size(); i++)
    {
      Join join = (Join)joins.get(i);
      String refTable = join.getReferencedTableName();
      joinedTables.add(refTable);
    }
    return joinedTables;
  }
  
  /**
   * Returns the report folders accessible to the user.
   * @return List
   * each element is an Object array of the folder's name, id and category
   * 
   */
  public static List getAllFolders() throws Exception
  {
    // Each CrmConfig row is joined to its folder and accessibility rows. AccessibilityUtil decides
    // per config row whether the current user may see it, and only those folders go into the
    // result.
    List foldersList = new ArrayList(); 
    
    SelectQuery qry = new SelectQueryImpl(new Table("CrmConfig"));
    qry.addSelectColumn(new Column(null,"*"));

    Join join = new Join("CrmConfig", "CrmReportFolder",new String[]{"CONFIGID"}, new String[]{"FOLDERID"}, 2);
    qry.addJoin(join);
    
    join = new Join("CrmConfig", "CrmAccessibility",new String[]{"CONFIGID"},new String[] {"CONFIGID"}, 2);
    qry.addJoin(join);
    
    DataObject folderDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
    
    Iterator confRows = folderDo.getRows("CrmConfig");
    while(confRows != null && confRows.hasNext())
    {
      Row configRow = (Row)confRows.next();
        if(AccessibilityUtil.isAccessible(folderDo, configRow))
        {
        Row folder = folderDo.getFirstRow("CrmReportFolder",configRow);
        String name = (String)folder.get("FOLDERNAME");
        Integer category = (Integer)configRow.get("CATEGORY");
        Long id = (Long)folder.get("FOLDERID");
        foldersList.add(new Object[]{name,id,category});
        }
    }
    return foldersList;
  }

  /**
   * Splits on any character of sep and drops empty pieces, as StringTokenizer does: "a::b:" gives
   * [a, b]. Every "table:column:label" parser in this class relies on this, so a label must not
   * contain the separator, or it splits into extra parts.
   */
  public static List parseString(String repModuleStr, String sep)
  {
    StringTokenizer tokenizer = new StringTokenizer(repModuleStr, sep);
    List reportingModules = new ArrayList();
      
    while(tokenizer.hasMoreTokens())
    { 
      String token = tokenizer.nextToken();
      reportingModules.add(token);
    }
    return reportingModules;
  }
  
  /**
   * Adds c only when the select list does not already contain an equal Column, as judged by
   * List.contains, and returns whether it was added.
   */
  public static boolean addSelectColumn(SelectQuery qry, Column c)
  {
    List selectCols = qry.getSelectColumns();
    if(!selectCols.contains(c))
    {
      qry.addSelectColumn(c);
      return true;
    }
    else
    {
      return false;
    }
  }
  
  /**
   * Skips a join whose referenced table alias already belongs to an existing join, so the first
   * join to reach an alias wins and later ones are dropped even when their conditions differ.
   * Returns whether the join was added. This rule is what lets addJoinForModule,
   * updateJoinForModules and addJoinForCustomFields be called for overlapping modules.
   */
  public static boolean addJoin(SelectQuery qry, Join newJoin)
  {
    String refTable = newJoin.getReferencedTableAlias();
    List joins = qry.getJoins();
    for(int i = 0; i < joins.size();i++)
    {
      Join join = (Join)joins.get(i);
      if(join.getReferencedTableAlias().equals(refTable))
      {
        return false;
      }
    }
    qry.addJoin(newJoin);
    return true;
  }
  
  /**
   * Only Accounts (billing and shipping tables), Leads and Contacts have address columns; any
   * other module gets null, which getModuleFieldDetails checks before use. The entity is the
   * module name minus its last letter, so Accounts gives Account. For an address column CITY the
   * billing value reads "CrmAccountBillAds:CITY:Account_Bill_CITY;".
   */
  public static HashMap getAddressColumn(String module)
  {
    String addressTables[] = null;
    
    if(module.equals("Accounts")) {
      addressTables = new String[]{"CrmAccountBillAds", "CrmAccountShipAds"};
    }
    else if(module.equals("Leads")) {
      addressTables = new String[]{"CrmLeadAddress"};
    }
    else if(module.equals("Contacts")) {
      addressTables = new String[]{"CrmContactAddress"};
    }
    else {
      return null;
    }
    String entity = module.substring(0,module.length() - 1);
    HashMap addrCols = new HashMap();
    for(int i = 0; i < addressTables.length; i++)
    {
      // get the address columns correspondng to address table
      HashMap addrTypeVsCols = ReportUtil.getAddressColumns(addressTables[i]);
      HashMap convertedMap = convertColumnsIntoString(entity, addressTables[i],addrTypeVsCols);
      addrCols.putAll(convertedMap);
    }
    return addrCols;
 }  
  
 /**
  * Leads and Contacts contribute their own name columns plus the owner name, and every other
  * module only the owner name. AaaUser is referred to by its per-module alias (Accounts gives
  * AaaUser1), so the values match the owner join addJoinForModule adds. Activities keeps its full
  * name as entity, because dropping the last letter would give Activitie.
  */
 public static HashMap getNameColumns(String module)
 {
   String[] entityTables = null;
   
   if(module.equals("Leads")) {
     entityTables = new String[]{"CrmLeadDetails","AaaUser"};
   }
   else if(module.equals("Contacts")) {
     entityTables = new String[]{"CrmContactDetails","AaaUser"};
   }
   else {
     entityTables = new String[]{"AaaUser"};
   }
   String entity = module.substring(0,module.length() - 1);
   if(module.equals("Activities"))
    entity = module;
   HashMap nameCols = new HashMap();
   for(int i = 0; i < entityTables.length; i++)
   {
     // get the name columns corresponding to the table
     HashMap nameTypeVsCols = ReportUtil.getNameColumns(entityTables[i],entity);  
     String tableAlias = entityTables[i];
     if(entityTables[i].equals("AaaUser"))
     {
       int id = getModuleId(module);
       tableAlias = "AaaUser"+id;
     }   
     HashMap convertedMap = convertColumnsIntoString(entity, tableAlias,nameTypeVsCols);
     nameCols.putAll(convertedMap);
   }
   return nameCols;
  }
  /**
   * Builds one value per map key by concatenating "table:column:alias;" segments. valueString is
   * reset for each key, so each key's value holds only its own segments.
   */
  private static HashMap convertColumnsIntoString(String entity, String table, HashMap map)
  {   
    HashMap retMap = new HashMap();
    String valueString ="";
    Object[] keys = map.keySet().toArray();
    for(int j = 0 ; j < keys.length; j++)
    {
      List cols = (List)map.get(keys[j]);
      valueString = "";
      for(int k = 0; k < cols.size(); k++)
      {
        String col = (String) cols.get(k);
        // Billing and shipping columns get Bill_ or Ship_ in their label, so the same-named
        // columns of the two account address tables stay distinct.
        if(table.equals("CrmAccountBillAds"))
        {
          valueString += table+":"+ col+":"+entity+"_"+"Bill_"+col+";";
        }
        else if(table.equals("CrmAccountShipAds"))
        {
          valueString += table+":"+col+":"+entity+"_"+"Ship_"+col+";";
        }
        else if(table.startsWith("AaaUser"))
        {
          // For owner tables, FIRST_NAME and MIDDLE_NAME add nothing. Any other owner column col
          // gives "AaaUser1:col:Account_OwnerName;" for Accounts, so all owner parts share one
          // label.
          if(col.equals("FIRST_NAME") || col.equals("MIDDLE_NAME"))
          {
            
          }
          else
          {
            valueString += table+":"+col+":"+entity+"_OwnerName;";               
          }
        }
        else if(table.startsWith("CrmLeadAddress") || table.startsWith("CrmContactAddress"))
        {
          valueString += table+":"+col+":"+entity+"_"+col+";";
        }
        else
        {
          valueString += table+":"+col+":"+entity+"_Name;";          
        }
      }
      retMap.put(keys[j],valueString);
    }
   return retMap;
  }
  /**
   * 
   * @param reportColumns
   * @return ArrayList of Object arrays
   */
  public static List handleDerivedColumns(List reportColumns)
  {
    // Turns report columns, each {table, column, label}, into display entries {heading, columns}.
    // Ordinary columns pass through as {label, "table:column:label"}. Address groups (lead,
    // contact mailing or other, account billing or shipping), lead and contact names, and owner
    // columns grouped by AaaUser alias each collapse into one entry, whose second part is the
    // ';'-joined list of its columns.
    List retList = new ArrayList();
    HashMap entityOwner = new HashMap();
    HashMap entityOwnerIndex = new HashMap();
    String leadNameColStr = "", contactNameColStr = "";
    String leadAddrColStr = "";
    String contactMailAddrColStr = "";
    String contactOtherAddrColStr = "";
    String accBillAddrColStr = ""; 
    String accShipAddrColStr = "";
    int leadAddrColIndex = -1,contactMailColIndex=-1, contactOtherColIndex = -1;
    int accBillAddrColIndex = -1,accShipAddrColIndex = -1;
    int leadNameColIndex = -1, contactNameColIndex = -1;
    
    // Example, with ReportUtil treating the AaaUser1 columns as name columns: input [CrmAccount
    // ACCOUNTNAME, AaaUser1 FIRST_NAME, AaaUser1 LAST_NAME, CrmAccount PHONE] leaves [ACCOUNTNAME,
    // PHONE] after this loop and records owner index 1. Inserting at that index gives
    // [ACCOUNTNAME, Account Owner, PHONE].
    for(int i=0; i < reportColumns.size(); i++)
    {
      String[] values = (String[])reportColumns.get(i);
      Column col = new Column(values[0],values[1],values[1]);
      
      // is it a address column
      if(ReportUtil.isAddressColumn(col))
      {
        // check for which entity
        // lead
        if(values[0].equals("CrmLeadAddress"))
        {
          if(leadAddrColStr.length() == 0)
          {
            leadAddrColIndex = i;
          }
          leadAddrColStr += values[0]+":"+values[1]+":"+values[2]+";";
        }
        // account bill and ship
        else if(values[0].equals("CrmAccountBillAds"))
        {
          if(accBillAddrColStr.length() == 0)
          {
            accBillAddrColIndex = i;
          }
          accBillAddrColStr += values[0]+":"+values[1]+":"+values[2]+";";
        }
        else if(values[0].equals("CrmAccountShipAds"))
        {
          if(accShipAddrColStr.length() == 0)
          {
            accShipAddrColIndex = i;
          }
          accShipAddrColStr += values[0]+":"+values[1]+":"+values[2]+";";
        }
        // contact mail and other
        else if(values[0].equals("CrmContactAddress") && values[1].startsWith("MAILING"))
        {
          if(contactMailAddrColStr.length() == 0)
          {
            contactMailColIndex = i;
          }
          contactMailAddrColStr += values[0]+":"+values[1]+":"+values[2]+";";
        }
        else if(values[0].equals("CrmContactAddress") && values[1].startsWith("OTHER"))
        {
          if(contactOtherAddrColStr.length() == 0)
          {
            contactOtherColIndex = i;
          }
          contactOtherAddrColStr += values[0]+":"+values[1]+":"+values[2]+";";
        }
        
      }
      // is it a name column
      else if(ReportUtil.isNameColumn(col))
      {
        // check for which entity
        // lead
        if(values[0].equals("CrmLeadDetails"))
        {
          if(leadNameColStr.length() == 0)
          {
            leadNameColIndex = i;
          }
          leadNameColStr += values[0]+":"+values[1]+":"+values[2]+";";
        }
        // contact
        else if(values[0].equals("CrmContactDetails"))
        {
          if(contactNameColStr.length() == 0)
          {
            contactNameColIndex = i;
          }
          contactNameColStr += values[0]+":"+values[1]+":"+values[2]+";";
        }     
       // ownername
       else if(values[0].startsWith("AaaUser"))
       {
         String entityOwnerStr = (String) entityOwner.get(values[0]);
         if(entityOwnerStr == null)
         {
           entityOwnerStr = values[0]+":"+values[1]+":"+values[2]+";";
         }
         else
         {
           entityOwnerStr += values[0]+":"+values[1]+":"+values[2]+";";
         }
         entityOwner.put(values[0],entityOwnerStr);
         if(entityOwnerIndex.get(values[0]) == null)
         {
           entityOwnerIndex.put(values[0],new Integer(i));
         }
        }
      }
      else
      {
        // add it
        retList.add(new String[]{values[2],values[0]+":"+values[1]+":"+values[2]});
      }
    }
    // Groups are inserted after the loop in a fixed order: owners, lead name, contact name, then
    // the address groups. Each goes at its first column's index in the input list, or is appended
    // when that index is past the end of the output. Owner groups come out in the key order of the
    // HashMap.
    if(entityOwnerIndex.size() > 0)
    {
      String[] entityOwnerTableAliases = (String[])entityOwnerIndex.keySet().toArray(new String[0]);
      for(int i = 0 ; i < entityOwnerTableAliases.length; i++)
      {
        // The number after AaaUser is the index getModuleId gave the alias, so AaaUser1 maps back
        // to Accounts and produces the heading Account Owner.
        int id = Integer.parseInt(""+entityOwnerTableAliases[i].substring("AaaUser".length()));
        String module = ReportCustomizationUtil.getPrimaryModules()[id];
        String entity = module.substring(0,module.length() - 1);
        Integer index = (Integer)entityOwnerIndex.get(entityOwnerTableAliases[i]);
        String ownerNameStr = (String)entityOwner.get(entityOwnerTableAliases[i]);
        if(index.intValue() >= retList.size())
        {
          retList.add(new String[]{entity+" Owner",ownerNameStr});
        }
        else
        {
          retList.add(index.intValue(),new String[]{entity+" Owner",ownerNameStr});
        }
      }
    }
    if(leadNameColIndex!= -1)
    {
      if(leadNameColIndex >= retList.size())
      {
        retList.add(new String[]{"Lead Name",leadNameColStr});
      }
      else
      {
        retList.add(leadNameColIndex,new String[]{"Lead Name",leadNameColStr});
      }
    }
     
    if(contactNameColIndex!= -1)
    {
      if(contactNameColIndex >= retList.size())
      {
        retList.add(new String[]{"Contact Name",contactNameColStr});
      }
      else
      {
        retList.add(contactNameColIndex,new String[]{"Contact Name",contactNameColStr});
      }
    }
     
     if(leadAddrColIndex!= -1)
     {
       if(leadAddrColIndex >= retList.size())
       {
         retList.add(new String[]{"Lead Address",leadAddrColStr});
       }
       else
       {
         retList.add(leadAddrColIndex,new String[]{"Lead Address",leadAddrColStr});
       }
     }
     
     if(contactMailColIndex != -1)
     {
       if(contactMailColIndex >= retList.size())
       {
         retList.add(new String[]{"Contact Mailing Address",contactMailAddrColStr});
       }
       else
       {
         retList.add(contactMailColIndex,new String[]{"Contact Mailing Address",contactMailAddrColStr});
       }
     }
     
     if(contactOtherColIndex != -1)
     {
       if(contactOtherColIndex >= retList.size())
       {
         retList.add(new String[]{"Contact Other Address",contactOtherAddrColStr});
       }
       else
       {
         retList.add(contactOtherColIndex,new String[]{"Contact Other Address",contactOtherAddrColStr});
       }
     }
     if(accBillAddrColIndex != -1)
     {
       if(accBillAddrColIndex >= retList.size())
       {
         retList.add(new String[]{"Account Billing Address",accBillAddrColStr});
       }
       else
       {
         retList.add(accBillAddrColIndex,new String[]{"Account Billing Address",accBillAddrColStr});
       }
     }
     if(accShipAddrColIndex != -1)
     {
       if(accShipAddrColIndex >= retList.size())
       {
         retList.add(new String[]{"Account Shipping Address",accShipAddrColStr});
       }
       else
       {
         retList.add(accShipAddrColIndex,new String[]{"Account Shipping Address",accShipAddrColStr});
       }
     }
     
    
    return retList;
  }
  /**
   * A LinkedHashMap keeps the labels in insertion order for display; each value is the ChartUtil
   * constant later passed to updateChartConfiguration as the chart type.
   */
  public static HashMap getAvailableChartTypes() throws Exception
  {
    HashMap chartTypes = new LinkedHashMap();
    chartTypes.put("Horizontal Bar", new Integer(ChartUtil.CHART_TYPE_HORIZONTAL_BAR));
    chartTypes.put("Horizontal Bar Grouped", new Integer(ChartUtil.CHART_TYPE_HORIZONTAL_BAR_GROUPED));
    chartTypes.put("Horizontal Bar Stacked", new Integer(ChartUtil.CHART_TYPE_HORIZONTAL_BAR_STACKED));
    chartTypes.put("Vertical Bar", new Integer(ChartUtil.CHART_TYPE_VERTICAL_BAR));
    chartTypes.put("Vertical Bar Grouped", new Integer(ChartUtil.CHART_TYPE_VERTICALL_BAR_GROUPED));
    chartTypes.put("Vertical Bar Stacked", new Integer(ChartUtil.CHART_TYPE_VERTICAL_BAR_STACKED));
    chartTypes.put("Line", new Integer(ChartUtil.CHART_TYPE_LINE));
    chartTypes.put("Line Grouped", new Integer(ChartUtil.CHART_TYPE_LINE_GROUPED));
    chartTypes.put("Pie", new Integer(ChartUtil.CHART_TYPE_PIE));
    chartTypes.put("Funnel", new Integer(ChartUtil.CHART_TYPE_FUNNEL));    
    return chartTypes;
  }
  /**
   * Looks up the column's data type in metadata and lets ReportUtil map it to a Java class;
   * getModuleFieldDetails compares the result with java.util.Date to find date fields.
   */
  public static Class getJavaTypeForColumn(String table, String column) throws Exception
  {
    TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table);
    ColumnDefinition colDef = tableDef.getColumnDefinitionByName(column);
    
    return ReportUtil.getJavaClassForType(colDef.getDataType());
  }
  
  public static void getModuleFieldDetails(List modules,HashMap sections, List availableCols, HashMap numericCols, HashMap dateColumns,HashMap discreteColSections,HashMap mtxColHeaderSections) throws Exception
  {
    
    // Fills six caller-supplied collections for the report builder's field lists, one pass per
    // module. sections maps a heading to label-to-"table:column:label" fields, and
    // discreteColSections does the same but includes individual address columns.
    // mtxColHeaderSections holds only sections with picklist fields, availableCols every usable
    // value, and numericCols and dateColumns map an entity to its numeric and date fields. Section
    // keys from ReportDBUtil are Object arrays of display name and system name.
    HashMap moduleSections = ReportDBUtil.getSections(modules, "Reports");
    
      for(int i = 0; i < modules.size();i++)
      {
        String module = (String)modules.get(i);
        HashMap sectionDetails = (HashMap) moduleSections.get(module);
        HashMap addrsCols = getAddressColumn(module);
        HashMap nameCols = getNameColumns(module);
        // The entity prefix is the module name minus its last letter, so Leads gives Lead;
        // Activities and the forecast sub-tables use their full names. Activities also gets four
        // fixed name columns for the lead, account, contact and potential an activity can relate
        // to, which are reachable through the relationship joins addJoinForModule adds.
        String entity = module.substring(0,module.length() - 1);
        if(module.equals("Activities"))
        {
          entity = module;
          nameCols.put("Activity Lead Name","CrmLeadDetails:FIRSTNAME:Lead_FIRSTNAME;CrmLeadDetails:LASTNAME:Lead_LASTNAME;");
          nameCols.put("Activity Account Name","CrmAccount:ACCOUNTNAME:Account Name");
          nameCols.put("Activity Contact Name","CrmContactDetails:FIRSTNAME:Contact_FIRSTNAME;CrmContactDetails:LASTNAME:Contact_LASTNAME;");
          nameCols.put("Activity Potential Name","CrmPotential:POTENTIALNAME:Potential Name");
        }
        else if (module.equals("Forecast History") || module.equals("Forecast Details"))
        {
          entity = module;
        }
        HashMap numericValues = new LinkedHashMap();
        HashMap dateValues = new LinkedHashMap();
        Object[] sectionNames = sectionDetails.keySet().toArray();
        for(int j = 0; j < sectionNames.length; j++)
        {
          boolean secContainPickListCol = false;
          String secName = (String)((Object[]) sectionNames[j])[0];
          String sysName = (String)((Object[])sectionNames[j])[1];
          // Headings and labels get the entity prefix unless they already start with it, so
          // sections from different modules stay apart in the shared maps; Address Information of
          // Leads becomes Lead Address Information.
          if(secName != null && !secName.startsWith(entity))  
          {
            secName = entity + " "+ secName;      
          }
          HashMap fields = new LinkedHashMap();
          HashMap discreteFields = new LinkedHashMap();
          HashMap mtxColHeaderFields = new LinkedHashMap();
          // Name columns go only into the section whose system name ends with "<entity>
          // Information". For Activities, keys that already start with the entity and do not
          // mention Owner lose their "Activities " prefix.
          if(sysName != null && sysName.endsWith(entity + " Information"))  // include name related columns
          {
            if(nameCols != null)
            {
              Object[] keys = nameCols.keySet().toArray();
              for(int key = 0; key < keys.length; key++)
              {
                String colValue = (String)nameCols.get(keys[key]);
                if(!((String)keys[key]).startsWith(entity))
                {
                  keys[key] = entity +" "+(String)keys[key];
                }
                else if(entity.equals("Activities") && ((String)keys[key]).indexOf("Owner") == -1)
                {
                  keys[key] = ((String)keys[key]).substring("Activities ".length());
                }
                boolean isPickListColumn = false;
                        isPickListColumn = CommonDBService.isPickListColumn(module, (String)keys[key]);
                    if(isPickListColumn) {
                        secContainPickListCol = true;
                        mtxColHeaderFields.put(keys[key],colValue);        
                    }  
                    discreteFields.put(keys[key],colValue);                
                    fields.put(keys[key],colValue);  
                    availableCols.add(colValue);
                }
            }
          }
          HashMap sectionFields = (HashMap)sectionDetails.get(sectionNames[j]);
          String fieldLabels[] = (String[])sectionFields.keySet().toArray(new String[0]);
          for(int k = 0; k < fieldLabels.length; k++)
          {
            String fieldDetail = (String)sectionFields.get(fieldLabels[k]);
            List fieldDetailList = parseString(fieldDetail,":");
            String table = (String)fieldDetailList.get(0);
            String column = (String)fieldDetailList.get(1);
            String label = (String)fieldDetailList.get(2);
            String value = table + ":"+ column + ":"+ label;
            Column colObj = new Column(table,column);
            // Key columns, single name columns (offered above as composites), creator and modifier
            // columns, and fields without a label or column are left out of every list.
            if(label == null || column == null || column.endsWith("ID") || ReportUtil.isNameColumn(colObj) || column.equals("SMCREATORID") || column.equals("MODIFIEDBY"))
            {
             // ignore them            
            }
            else
            {
              // Fields of the shared CrmSalesEntity table are rewritten to the module's alias with
              // an entity-prefixed label, such as "CrmSalesEntity1:col:Account label" for
              // Accounts. This matches the join addJoinForModule adds and keeps the sales-entity
              // fields of two modules from colliding.
              if(table.equals("CrmSalesEntity"))
              {
                String tableAlias = "CrmSalesEntity"+ getModuleId(module);
                if(!label.startsWith(entity))
                {
                  label = entity +" "+ label;
                }
                value = tableAlias +":"+ column +":" + label;
              }
              boolean isPickListColumn = false;
              isPickListColumn = CommonDBService.isPickListColumn(module, label);
              if(isPickListColumn) {
                  secContainPickListCol = true;
                  mtxColHeaderFields.put(label,value);        
              }  
              discreteFields.put(label,value);
              // Individual address columns stay selectable as discrete fields but are kept out of
              // fields and availableCols; the composite address strings take their place in the
              // address section below.
              if(!ReportUtil.isAddressColumn(colObj))
              {
                fields.put(label,value);
                availableCols.add(value);
              }
              boolean isNumeric = isNumericColumn(table,column);
              if(isNumeric)
              {
                numericValues.put(label,value);
              }
            }
              // Date fields are columns that map to java.util.Date, plus CREATEDTIME and
              // MODIFIEDTIME of CrmSalesEntity; their label also gets the entity prefix.
              Class classType = getJavaTypeForColumn(table,column);
              if(classType == java.util.Date.class || ((table.equals("CrmSalesEntity")) && (column.equals("CREATEDTIME") || column.equals("MODIFIEDTIME")))){
                if(!label.startsWith(entity))
                {
                  label = entity +" "+ label;
                }                
                dateValues.put(label,value);
              }
          }

          // Address composites go only into the section whose system name ends with Address
          // Information, and only for modules getAddressColumn supports.
          if(sysName != null && sysName.endsWith("Address Information") && addrsCols != null)  // include address columns.
          {
            Object[] keys = addrsCols.keySet().toArray();
            for(int key = 0; key < keys.length; key++)
            {
              String colValue = (String)addrsCols.get(keys[key]);
              String str = (String)keys[key];
              if(!str.startsWith(entity))
              {
                str = entity +" "+ str;
              }
              availableCols.add(colValue);
              fields.put(str,colValue);              
            }            
          }
          // Results are keyed by heading alone, so a later section with the same heading replaces
          // an earlier one in these maps.
          sections.put(secName,fields); 
          discreteColSections.put(secName,discreteFields);
          if(secContainPickListCol)
          {
            mtxColHeaderSections.put(secName,mtxColHeaderFields);
          }
        }
      // Numeric and date fields are grouped per entity rather than per section, each in first-seen
      // order.
      numericCols.put(entity,numericValues);
      dateColumns.put(entity, dateValues);
    }    
  }
  /**
   * Turns {table, column, label, flag} arrays, as getReportDetails builds for grouping and header
   * columns, into a map from "table:column:label" to the fourth element. Arrays of any other
   * length are skipped, and a duplicate key keeps the last value.
   */
  public static HashMap convertArray2Map(List list)
  {
    ArrayList arrayList = new ArrayList(list);
    HashMap hashMap = new HashMap();
    for(int i= 0; i < arrayList.size(); i++)
    {
      String[] details = (String[])arrayList.get(i);
      if(details.length == 4)
      {
        String value = details[3];
        String key = details[0]+":"+details[1]+":"+details[2];
        hashMap.put(key,value);
      }
    }
    return hashMap;
  }
  
  /**
   * Splits each "table:column:label:calc" entry at its last colon and groups the calculations
   * under the prefix, in first-seen order. [K:SUM, K:MAX] gives {K=[SUM, MAX]}, the shape
   * updateColumnsToTotal reads. An entry without a colon makes substring(0, -1) throw.
   */
  public static HashMap convertColsTotal(List list)
  {
    ArrayList arrayList = new ArrayList(list);
    HashMap colToTotalVsOperations = new LinkedHashMap();
    for(int i = 0; i< arrayList.size(); i++)
    {
      String name = (String)arrayList.get(i);
      String value = name.substring(name.lastIndexOf(':') + 1);
      String key  = name.substring(0 , name.lastIndexOf(':'));
      if(colToTotalVsOperations.get(key) != null)
      {
       List operations  = (List)colToTotalVsOperations.get(key);
       operations.add(value);
     }
     else
     {
        List operations = new ArrayList();
        operations.add(value);
        colToTotalVsOperations.put(key,operations);
      }
    }
    return colToTotalVsOperations;
  }
  
  /**
   * Joins the first three parts of each array into "table:column:label", the form
   * updateReportColumns parses; any further elements are ignored.
   */
  public static List convertSelectedCols(List list)
  {
    ArrayList arrayList = new ArrayList(list);
    List selectedCols = new ArrayList();
    for(int i=0; i< arrayList.size();i++)
    {
      String[] details = (String[])arrayList.get(i);
      String selectedCol = details[0]+":"+details[1]+":"+details[2];
      selectedCols.add(selectedCol);
    }
    return selectedCols;
  }
  
  public static NewReport converReportObject(Report report) throws Exception
  {
    // Builds the NewReport that dumpReport needs to write a copy of a loaded Report. The id is the
    // report's ORIGINALREPORTID and orgRepId is cleared. dumpReport therefore updates that
    // original report when the id is present and creates a new one when it is null, with nothing
    // deleted by updateReportIsSaved. isSaved is forced to true.
    NewReport newReport = new NewReport();
    newReport.setName(report.getTitle());
    newReport.setDescription(report.getDescription());
    newReport.setFolderId(String.valueOf(report.getRepFolderId()));        
    newReport.setOrgRepId(null);
    newReport.setIsSaved(true);
    // The modules list is rebuilt with the primary module at index 0, the order dumpReport and
    // createTemporaryReport read it in.
    List modulesList = new ArrayList(report.getSecondaryModules());
    modulesList.add(0,report.getPrimaryModule());  
    newReport.setModules(modulesList);
    newReport.setId(report.getOrgRepId());
    newReport.setReportType(report.getReportType());
    String reportType = report.getReportType();
    
    // Each list from getReportDetails is converted back into the string or map form that the
    // update helpers parse.
    newReport.setSelectColumns(convertSelectedCols(report.getSelectColumns()));    
    newReport.setGroupingColVsSortOrder(convertArray2Map(report.getGroupingColumns()));    
    newReport.setMtxRowHeaderVsSortOrder(convertArray2Map(report.getRowHeaderColumns()));  
    newReport.setMtxColHeaderVsSortOrder(convertArray2Map(report.getColHeaderColumns()));   
    newReport.setColumToTotalVsOperations(convertColsTotal(report.getColumnsToTotal()));
    
    HashMap crtDetails = report.getCriteria();    
    newReport.setCriteriaDetails(crtDetails);
    newReport.setStdDateFilterDetails(report.getStdDateFilters());
    // The date filter map is edited in place: the "table:column:alias" string under
    // stdDateFilterField is removed and replaced by a Column under stdDateFilterColumn, the key
    // updateStdFilter reads.
    HashMap stdDateFilterDetails = report.getStdDateFilters();
    String field  = (String)stdDateFilterDetails.remove("stdDateFilterField");
    stdDateFilterDetails.put("stdDateFilterColumn",CriteriaUtil.convertIntoColumn(field)); 
    newReport.setStdDateFilterDetails(stdDateFilterDetails);
   
    return newReport;
  }
}
