/*
 * Builds CRM report queries from saved report definitions and turns them into filled JasperReports
 * prints. getReportQuery loads a report's stored query and extends it with presence columns,
 * column-header sorts, a date-range filter taken from a drilldown map or from the saved filter,
 * lead-conversion criteria and authorization scoping. getReport calls it, then builds a
 * JasperDesign from the resulting select list: fields, name and address variables, a title band
 * with sortable headers, group footers and a summary band with calculations, and a detail band. It
 * compiles the design, fills it over a database connection and returns null when nothing prints.
 * The other static helpers classify columns, build Jasper expression text and links, map database
 * types to Java classes and encode column aliases with one shared character-to-token substitution
 * that several steps depend on.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.authorization.AuthorizationEngine;
import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.DateTimeUtils;
import com.adventnet.crm.common.util.FormatUtil;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.personality.PersonalityConfigurationUtil;

import java.awt.Color;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.jasperreports.engine.JRAlignment;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRHyperlink;
import net.sf.jasperreports.engine.JRLine;
import net.sf.jasperreports.engine.JRVariable;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRDesignBand;
import net.sf.jasperreports.engine.design.JRDesignExpression;
import net.sf.jasperreports.engine.design.JRDesignField;
import net.sf.jasperreports.engine.design.JRDesignGroup;
import net.sf.jasperreports.engine.design.JRDesignLine;
import net.sf.jasperreports.engine.design.JRDesignParameter;
import net.sf.jasperreports.engine.design.JRDesignQuery;
import net.sf.jasperreports.engine.design.JRDesignReportFont;
import net.sf.jasperreports.engine.design.JRDesignStaticText;
import net.sf.jasperreports.engine.design.JRDesignTextField;
import net.sf.jasperreports.engine.design.JRDesignVariable;
import net.sf.jasperreports.engine.design.JasperDesign;

/**
 * This class <code>ReportUtil</code> is for creating/getting CRM Jasper Reports.
 */
public class ReportUtil {
     private static Logger logger=Logger.getLogger(ReportUtil.class.getName());
     /**
      * Printed as a static text in the last row of the summary band, but only when the report is
      * exported to PDF or Excel.
      */
     private static final String COPYRIGHT_MSG = "Copyright (c) 2006 Example Corp. All rights reserved";

     /**
      * This method is used to get the SelectQuery for a specified report id.
      *
      * @param  reportId Id of the report for which SelectQuery to be obtained
      * @return SelectQuery corresponding to the specified reportId.
      */
     public static SelectQuery getReportQuery(Long reportId) throws Exception {
         // Passes no DataObject to merge into, no drilldown date map and no sort override, so the
         // saved definition alone decides the filters and sort order. Returns null when no report
         // row matches the ID.
         return getReportQuery(reportId, null, null, null);
     }

     /**
      * Same as the four-argument form without a user-chosen sort column, so only the saved header
      * sorts and date filter apply.
      */
     public static SelectQuery getReportQuery(Long reportId, DataObject emptyReportDo, HashMap stdDateFilterDetails) throws Exception {
         return getReportQuery(reportId, emptyReportDo, stdDateFilterDetails, null);
     }

    /**
      * This method is used to get the SelectQuery for a specified report id.
      *
      * @param  reportId Id of the report for which SelectQuery to be obtained
      * @param  emptyRep DataObject which is used for filling other report specific informations based on the CrmReports table.
      * @return SelectQuery corresponding to the specified reportId.
      */

    public static SelectQuery getReportQuery(Long reportId, DataObject emptyRep, HashMap stdDateFilterDetails, SortColumn orderByColumn) throws Exception 
    {
        //select the correct report
        Criteria crt = new Criteria(new Column("CrmReport", "REPORTID"), reportId, QueryConstants.EQUAL);
        // Loads the report row together with the related rows of its personality. Every later
        // lookup (modules, matrix header columns, date filters and, in getReport, summary and
        // grouping rows) reads this one DataObject through getRows with repRow as the parent.
        DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().getForPersonality("REPORTSPERSONALITY", crt);

        // An unknown report ID returns null before any row is read; callers must check for it.
        if(repDo.isEmpty()) 
        {
            return null;
        }

        Row repRow = repDo.getFirstRow("CrmReport");
        String repType = (String) repRow.get("REPORTTYPE");

        // The modules row is assumed to exist; PRIMARYMODULE names the module whose presence flag
        // filters every row.
        Row repModulesRow = repDo.getFirstRow("CrmReportModules", repRow);

        String pyMOdule = (String) repModulesRow.get("PRIMARYMODULE");

        String moduleTableAlias=null;

        Criteria trashCriteria= null;
        // Primary-module tables are joined under the alias CrmSalesEntity followed by the module
        // ID, e.g. a module ID of 3 gives CrmSalesEntity3. Only rows whose PRESENCE is true are
        // kept, and this criterion is ANDed into the query near the end of the method.
        moduleTableAlias = "CrmSalesEntity"+ReportCustomizationUtil.getModuleId(pyMOdule);
        trashCriteria = new Criteria(new Column(moduleTableAlias, "PRESENCE"),Boolean.TRUE,QueryConstants.EQUAL);
    
        // Leads reports get an extra split. The report named Converted Leads is looked up by name;
        // if this is that report, only converted leads are kept, otherwise only unconverted leads
        // whose ISAPPROVED is true.
        if(pyMOdule.equals("Leads")){
                SelectQuery sq1 = new SelectQueryImpl(new Table("CrmReport"));
                sq1.addSelectColumn(new Column(null,"*"));
                Criteria cr1=new Criteria(new Column("CrmReport","REPORTNAME"),"Converted Leads",QueryConstants.EQUAL);
                sq1.setCriteria(cr1);
                DataObject dataObj1 = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sq1);
                // Relies on a report with that exact name existing; its ID decides which of the
                // two lead criteria is added.
                Row rw = dataObj1.getFirstRow("CrmReport");
                Long rid = (Long)rw.get("REPORTID");
                if(!rid.equals(reportId)){
                   if(trashCriteria!=null)
                        trashCriteria =trashCriteria.and(new Criteria(new Column("CrmLeadDetails","CONVERTED"),new Boolean(false),QueryConstants.EQUAL));
                                            else
                        trashCriteria=new Criteria(new Column("CrmLeadDetails","CONVERTED"),new Boolean(false),QueryConstants.EQUAL);
                    trashCriteria =trashCriteria.and(new Criteria(new Column("CrmLeadDetails","ISAPPROVED"),Boolean.TRUE,QueryConstants.EQUAL));
                }
               else{
                   if(trashCriteria!=null)
                        trashCriteria =trashCriteria.and(new Criteria(new Column("CrmLeadDetails","CONVERTED"),new Boolean(true),QueryConstants.EQUAL));
                                            else
                        trashCriteria=new Criteria(new Column("CrmLeadDetails","CONVERTED"),new Boolean(true),QueryConstants.EQUAL);
                }
       }        
       
        String title = (String) repRow.get("REPORTNAME");
        String state = (String) repRow.get("STATE");
        Long qryId = (Long) repRow.get("QUERYID");

        // The stored query is the base; every later step adds columns, sorts or criteria to this
        // object before it is returned.
        SelectQuery qry=QueryUtil.getSelectQuery(qryId);
        int moduleId;

        Column trashCol = null;
        moduleId = ReportCustomizationUtil.getModuleId(pyMOdule);
        // The alias CrmSalesEntityN_PRESENCE becomes the Jasper field name in getReport, and both
        // the detail-band guard and getHrefTextForColumn refer to it by that exact text; changing
        // the alias pattern would leave those expressions pointing at an undeclared field.
        trashCol = new Column("CrmSalesEntity"+moduleId, "PRESENCE", "CrmSalesEntity"+moduleId+"_"+"PRESENCE");
        qry.addSelectColumn(trashCol);

        String secModules = (String) repModulesRow.get("SECONDARYMODULES");
        if(secModules != null) {
            // SECONDARYMODULES is a colon-separated list; for example two names yield two more
            // presence columns, one per module alias.
            List modules = ReportCustomizationUtil.parseString(secModules, ":");
            for(int i = 0; i < modules.size(); i++) {
                moduleId = ReportCustomizationUtil.getModuleId((String) modules.get(i));
                trashCol = new Column("CrmSalesEntity"+moduleId, "PRESENCE", "CrmSalesEntity"+moduleId+"_"+"PRESENCE");
                qry.addSelectColumn(trashCol);
            }
        }
        
    //Sort Columns
    int groupColIndex = 0;
    // Each matrix column-header row adds its column, its table's primary-key column and a sort
    // column. Sorts go in at positions 0, 1, 2 and so on, so header order sets sort priority.
    Iterator colHeader1Itr = repDo.getRows("CrmMtxColHeaderCols", repRow);
    Column chCol = null;
    String chTableAlias=null;
    String chColAlias=null;
    String chColName = null;
    String chSortOrder=null;
    
 while(colHeader1Itr != null && colHeader1Itr.hasNext()) {
        Row chRow = (Row) colHeader1Itr.next();
        chTableAlias = (String) chRow.get("TABLENAME");
        chColName = (String) chRow.get("COLUMNNAME");
        chColAlias = (String) chRow.get("COLUMNALIAS");
        chSortOrder =  (String) chRow.get("SORTORDER");
        boolean chAsc = chSortOrder.equals("ASC");
        // A user-chosen sort column only flips the direction of a header that has the same table
        // alias and column name; it does not add a new header sort here.
        if(orderByColumn != null) {
            Column orderCol = orderByColumn.getColumn();
            if(chTableAlias.equals(orderCol.getTableAlias()) && chColName.equals(orderCol.getColumnName())) {
                chAsc = orderByColumn.isAscending();
            }
        }
        chCol = new Column(chTableAlias, chColName, chColAlias);
        qry.addSelectColumn(chCol);
        
         // Aliases such as AaaUser2 or CrmSalesEntity5 are reduced to their base table name for
         // the primary-key lookup, while the key column itself keeps the original alias so it
         // joins the right copy of the table.
         String strChTable = chTableAlias;
        if(strChTable.startsWith("AaaUser")) {
            strChTable = "AaaUser";
        }
        else if(strChTable.startsWith("CrmSalesEntity")) {
            strChTable = "CrmSalesEntity";
        }
         String pkCol = CommonDBService.getPKColumn(strChTable);
         Column chPkColumn=new Column(chTableAlias,pkCol);
         ReportCustomizationUtil.addSelectColumn(qry, chPkColumn); 
         SortColumn sc = new SortColumn(chCol, chAsc);
         qry.addSortColumn(sc, groupColIndex);
         groupColIndex++;
        }
        Date startDate=null,endDate=null;
        Column dtCol = null;
        //Parse the Start Date & EndDateValues for the standard date filter
        String dtPtn = null;
        // The user's date pattern is used to parse drilldown dates and the strings returned by
        // StandardFiltersUtil. If no user credential is available or the lookup throws, the
        // pattern falls back to MM/dd/yyyy.
        try{
            Long userID=AuthUtil.getUserCredential().getUserId();
            dtPtn = DateTimeUtils.getUserDatePattern(userID);
        }
        catch(Exception ex){
            dtPtn="MM/dd/yyyy";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dtPtn);
        // A drilldown map overrides the saved filter. It carries stdDateFilterField as
        // table:column:alias, stdDateFilter as a filter name or custom, and for custom the
        // startDate and endDate strings.
        if (stdDateFilterDetails != null) {
            //There is a drilldown on the report
            String fieldStr = (String) stdDateFilterDetails.get("stdDateFilterField");
            List fieldDetails = ReportCustomizationUtil.parseString(fieldStr, ":");
            String table = (String) fieldDetails.get(0);
            String col = (String) fieldDetails.get(1);
            String alias = (String) fieldDetails.get(2);
            String tableName = null;
            if(table.startsWith("CrmSalesEntity"))
                tableName ="CrmSalesEntity";
            else
                tableName = table;
            // The data type code read here decides whether the end bound is moved one day later;
            // the table name is collapsed for CrmSalesEntity aliases because metadata is stored
            // under the base name.
            int dataType=CommonDBService.getDataType(tableName,col);
            dtCol = new Column(table, col, alias );

            String filter = (String) stdDateFilterDetails.get("stdDateFilter");
            // For custom ranges a missing or blank bound stays null, which leaves that side of the
            // range open in the criteria built below.
            if(filter.equals("custom")) {
                String startDateStr = (String) stdDateFilterDetails.get("startDate");
                if(startDateStr != null && startDateStr.trim().length() != 0) {
                    startDate = new Date(sdf.parse(startDateStr).getTime());
                }

                String endDateStr = (String) stdDateFilterDetails.get("endDate");
                if(endDateStr != null && endDateStr.trim().length() != 0) {
                   
                    endDate = new Date(sdf.parse(endDateStr).getTime());
                     //For Date type field, setting the endDate as +1
                    if(dataType==107){
                    // When the column's type code is 107, the parsed end day D becomes D plus one
                    // calendar day, so the LESS_EQUAL bound covers the whole chosen end day.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(sdf.parse(endDateStr));
                    cal.add(Calendar.DATE, 1);
                    endDate = new Date(cal.getTime().getTime());
                    }
                }
            }
            else {
                // Named filters are resolved to a two-element array of start and end strings in
                // the user's pattern; sdf.parse throws if either string does not match that
                // pattern.
                String[] range = StandardFiltersUtil.getDateRange(filter);
                startDate = new Date(sdf.parse(range[0]).getTime());
                endDate = new Date(sdf.parse(range[1]).getTime());

                //For Date type field, setting the endDate as +1
                if(dataType==107){
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(sdf.parse(range[1]));
                    cal.add(Calendar.DATE, 1);
                    endDate = new Date(cal.getTime().getTime());
                }
            }
        }
        else {
        //There is no Drilldown go with the saved date filters
        Iterator stdDtFilters = repDo.getRows("CrmReportDateFilter", repRow);
           // Only the first saved date filter row is used; with no row, no date criterion is added
           // at all.
           if(stdDtFilters != null && stdDtFilters.hasNext()) {
            Row stdDtFilter = (Row) stdDtFilters.next();
            
            String table = (String) stdDtFilter.get("DATETABLENAME");
            String col = (String) stdDtFilter.get("DATECOLUMNNAME");
            String alias = (String) stdDtFilter.get("DATEALIASNAME");
            // The saved alias is encoded the same way getReport and createGroup encode names:
            // spaces become underscores and each listed punctuation mark becomes a digit token,
            // e.g. a slash becomes 111111s, so Due/Date turns into Due111111sDate. getIndexOf and
            // the header code in getReport reverse this mapping.
            alias = alias.replace(" ", "_");
            alias = alias.replace("/", "111111s");
            alias = alias.replace("-", "222222s");
            alias = alias.replace("(", "333333s");
            alias = alias.replace(")", "444444s");
            alias = alias.replace("%", "555555s");
            alias = alias.replace("&", "666666s");
            alias = alias.replace(".", "777777s");
            alias = alias.replace("@", "888888s");
            alias = alias.replace(":", "999999s");
            alias = alias.replace(",", "111111q");
            alias = alias.replace("+", "222222q");
            alias = alias.replace("?", "333333q");
            String filter = (String) stdDtFilter.get("DATEFILTER");
            dtCol = new Column(table, col, alias);

            // Saved custom bounds are stored as dates; converting them through toString and a
            // yyyy-MM-dd parse sets each bound to midnight in the default time zone. Either bound
            // may be null.
            if(filter.equals("custom")) {
                sdf = new SimpleDateFormat ("yyyy-MM-dd");
                
                startDate = (Date) stdDtFilter.get("STARTDATE");
                      
                if(startDate != null) {
         startDate = new Date(sdf.parse(startDate.toString()).getTime());
                }
                
                endDate = (Date) stdDtFilter.get("ENDDATE");
                if(endDate != null) {
                    endDate = new Date(sdf.parse(endDate.toString()).getTime());
                        }
            }
            else {
                                // Here sdf is still the user's pattern, because only the custom
                                // branch replaces it.
                                String[] range = StandardFiltersUtil.getDateRange(filter);
                                startDate = new Date(sdf.parse(range[0]).getTime());
                                endDate = new Date(sdf.parse(range[1]).getTime());

            }
           }
        }
        // When both bounds are the same instant the end moves 24*60*60*1000 = 86,400,000 ms later,
        // so a one-day range covers that whole day instead of a single instant.
        Criteria dtCrt = null;
        if(startDate != null) {
            if(endDate != null && startDate.equals(endDate)) {
                endDate = new Date(startDate.getTime() + (24 * 60 * 60 * 1000));
            }
            // The start bound becomes a GREATER_EQUAL Timestamp criterion; an end bound alone
            // still produces a one-sided LESS_EQUAL filter below.
            dtCrt = new Criteria(dtCol, new Timestamp(startDate.getTime()), QueryConstants.GREATER_EQUAL);
        }
        // Date criteria are merged into the query once either bound of the range is set.
        if(endDate != null) {
            if(dtCrt != null) {
                dtCrt = dtCrt.and(new Criteria(dtCol, new Timestamp(endDate.getTime()), QueryConstants.LESS_EQUAL));
            }
            else {
                dtCrt = new Criteria(dtCol, new Timestamp(endDate.getTime()), QueryConstants.LESS_EQUAL);
            }
        }
        // The date criteria are ANDed onto whatever criteria the stored query already has, or
        // become its only criteria.
        if(dtCrt != null) {
                Criteria qryCrt = qry.getCriteria();
                if(dtCrt != null){
                        if(qryCrt != null){
                                Criteria andCrt = qryCrt.and(dtCrt);
                                qry.setCriteria(andCrt);
                                }
                        else qry.setCriteria(dtCrt);
                 }
        }

        // The presence and lead criteria are ANDed last, after the date filter, so they apply in
        // every case.
        Criteria qryCrt = qry.getCriteria();
        if(qryCrt != null && trashCriteria != null){
            Criteria andCrt = qryCrt.and(trashCriteria);
            qry.setCriteria(andCrt);
        }
        else if(trashCriteria != null){
           qry.setCriteria(trashCriteria);
        }
        
        // The user-chosen sort is added without a position index, unlike the header sorts placed
        // at explicit positions above.
        if(orderByColumn != null) {
            qry.addSortColumn(orderByColumn);
        }

        // Scoping is applied before the query is returned; getReport scopes the query again after
        // adding its own columns and sorts.
        AuthorizationEngine.scopeSelectQuery(qry);
        
        // Merging copies the loaded definition into the caller's DataObject, which is how
        // getReport reads the summary and grouping rows without fetching the report again.
        if(emptyRep != null) {
            emptyRep.merge(repDo);
        }
        return qry;
    }

    /**
      * This method is to Generate Jasper Report for the specific reportId.
      *
      * @param  reportId Id of the report for which report to be generated
     * @param  exportToExcel if set, then print report without page break for excel.
     * @param  exportToPdf if set, then report is exported to PDF.
      * @return The JasperPrint object corresponding to the specified reportId.
                    Null if the generator finds nothing to report.
      */


    public static JasperPrint getReport(Long reportId, boolean showDetails, boolean exportToExcel, boolean exportToPdf) throws Exception {
        // Uses the saved date filter and sort order, with no drilldown map and no sort override.
        return getReport(reportId, showDetails, exportToExcel, exportToPdf, null, null);
    }

    /**
     * Produces a filled print for one report. Order matters: the query is built first, grouping
     * columns are moved to the front of its select list, then fields, report columns, bands and
     * variables are created from that final list before the SQL text is generated.
     */
    public static JasperPrint getReport(Long reportId, boolean showDetails, boolean exportToExcel, boolean exportToPdf, HashMap stdDateFilterDetails, SortColumn orderByColumn) 
            throws Exception {

        JRDesignBand summaryBand = null;
        long time = System.currentTimeMillis();
        // The Jasper compile classpath system property must be set before compileReport runs
        // further down.
        setJasperClasspath();

        //currency format
        Locale currLocale=null;

        
        // The empty DataObject is filled by getReportQuery's merge and then serves as the source
        // of title, state, summary and grouping rows.
        DataObject emptyRep = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
        SelectQuery qry = getReportQuery(reportId, emptyRep, stdDateFilterDetails, orderByColumn);

        //Limit the report to the first 2000 rows unless it is exported
        if(qry!=null){
            // On-screen views are limited to rows 0 to 2000; PDF and Excel exports read every row.
            if(!exportToPdf && !exportToExcel){
                qry.setRange(new Range(0,2000));
            }
        }

        // Assumes the report exists; with an unknown ID emptyRep holds no CrmReport row.
        Row repRow = emptyRep.getFirstRow("CrmReport");

        String title = (String) repRow.get("REPORTNAME");
        String state = (String) repRow.get("STATE");

        //Add Summary Calculations columns to the Report
        HashMap summaryMap = new HashMap();
        // Each summary column is added to the select list unless a column with the same table
        // alias and column name is already there. It is mapped to the list of calculation codes
        // stored for it, and those codes later become Jasper variable calculations.
        Iterator summaryCols = emptyRep.getRows("CrmSummaryColumns", repRow);
        while(summaryCols != null && summaryCols.hasNext()) {
            Row summaryColRow = (Row) summaryCols.next();
            String table = (String) summaryColRow.get("TABLENAME");
            String col = (String) summaryColRow.get("COLUMNNAME");
            String colAlias = (String)summaryColRow.get("COLUMNALIAS"); 

            Column columnObj=new Column(table,col,colAlias);
            
            List selectColumns=qry.getSelectColumns();

            if(contains(qry.getSelectColumns(),columnObj)==-1){
                qry.addSelectColumn(columnObj);
            }
            Iterator summaryCalcs = emptyRep.getRows("CrmSummaryCalcs", summaryColRow);
            List calculations = new ArrayList();
            while(summaryCalcs != null && summaryCalcs.hasNext()) {
                Row summaryCalcRow = (Row) summaryCalcs.next();
                String calcType = (String) summaryCalcRow.get("CALCULATIONTYPE");
                // CALCULATIONTYPE is stored as text and must parse as a byte; the values 3, 4 and
                // 5 are labelled Avg, Min and Max further down.
                Byte calcTypeObj = Byte.valueOf(calcType);
                calculations.add(calcTypeObj);
            }
            summaryMap.put(columnObj, calculations);
        }    
        
        JasperDesign jasperDesign = new JasperDesign();
        // A unique suffix keeps the design name distinct for each call.
        jasperDesign.setName("CRMReport_" + CommonDBService.getUniqueId());
        jasperDesign.setLeftMargin(0);
        jasperDesign.setRightMargin(0);
        jasperDesign.setTopMargin(0);
        jasperDesign.setBottomMargin(0);

        // Excel exports use size 10 instead of 11; every font below derives from this, e.g. the
        // title font is 15 on screen and 14 for Excel.
        int normalSize = 11;
        if(exportToExcel){
            normalSize=10;
        }


        //Set fonts
        JRDesignReportFont normalFont = JRUtil.getJRDesignReportFont("Arial_normal", "Verdana", normalSize, false, false);
        jasperDesign.addFont(normalFont);

        JRDesignReportFont boldFont = JRUtil.getJRDesignReportFont("Arial_bold", "Verdana", normalSize, true, false);
        jasperDesign.addFont(boldFont);

        JRDesignReportFont titleFont = JRUtil.getJRDesignReportFont("title_font", "Verdana", (normalSize+4), true, false);
        jasperDesign.addFont(titleFont);

        JRDesignReportFont pageHeaderFont = JRUtil.getJRDesignReportFont("pageheader_font", "Verdana", normalSize, true, false);
        jasperDesign.addFont(pageHeaderFont);

        JRDesignReportFont groupHeaderFont = JRUtil.getJRDesignReportFont("grpheader_font", "Verdana", normalSize, true, false);
        jasperDesign.addFont(groupHeaderFont);

        int groupColIndex = 0;
        List groupByCols = new ArrayList();
        List groupBySortCols = new ArrayList();
        List grps = new ArrayList();

        // Grouping rows become Jasper groups in stored order. Each one gets a sort inserted at
        // position 0, 1, 2 and so on, and its column is moved to the same position in the select
        // list, so later code can treat the first N report columns as the N group columns.
        Iterator groupCols = emptyRep.getRows("CrmGroupingCols", repRow);
        while(groupCols != null && groupCols.hasNext()) {
            Row groupCol = (Row) groupCols.next();
            String table = (String) groupCol.get("TABLENAME");
            String colName = (String) groupCol.get("COLUMNNAME");
            String colAlias = (String) groupCol.get("COLUMNALIAS");

            String sortOrder = (String) groupCol.get("SORTORDER");
            boolean asc = sortOrder.equals("ASC");
            // As with header sorts, a user-chosen sort on the same table alias and column name
            // only overrides this group's direction.
            if(orderByColumn != null) {
                Column orderCol = orderByColumn.getColumn();
                if(table.equals(orderCol.getTableAlias()) && colName.equals(orderCol.getColumnName())) {
                    asc = orderByColumn.isAscending();
                }
            }

            Column col = new Column(table, colName, colAlias);
            groupByCols.add(col);

            SortColumn sc = new SortColumn(col, asc);
            qry.addSortColumn(sc, groupColIndex);
            groupBySortCols.add(sc);

            JRDesignGroup g = null;
            try {
                // If the column is already selected, its existing Column object, alias included,
                // is removed and reinserted at the group position, so the field name and group
                // expression refer to one alias.
                int index=contains(qry.getSelectColumns(),col);
                if(index!=-1){
                    col=(Column)qry.getSelectColumns().get(index);
                    qry.removeSelectColumn(index);
                }
                qry.addSelectColumn(col,groupColIndex);
                groupColIndex++;

                // addGroup throws for a duplicate group name; the exception is logged and that
                // grouping column gets no Jasper group.
                g = createGroup(col);
                jasperDesign.addGroup(g);
                grps.add(g);
            }
            catch(Exception e) {
                e.printStackTrace();
                logger.log(Level.WARNING, "Duplicate declaration of group: "+g.getName());
            }
        }

        int width = 0;

        List selectCols = qry.getSelectColumns();
        // Field types are keyed as table:COLUMN with CrmSalesEntity aliases collapsed to the base
        // name; the lookups below use that same key form.
        HashMap fieldTypes=FormatUtil.getFieldTypes(selectCols);
        // getNameExpressions and getAddressExpressions remove the columns they consume from the
        // list they get, so they work on this copy while selectCols keeps the full select list.
        List repCols = new ArrayList(selectCols);
        List reportCols = new ArrayList();

        //Add a JRDesign fields & variables if neccessary
        for(int i = 0; i < repCols.size(); i++) 
        { 
            //Get all the columns in the select query one by one
            Column  col = (Column) repCols.get(i);

            // One Jasper field is declared per select column, named by its alias and typed from
            // table metadata through getJavaClassForType, so every $F{} reference in generated
            // expressions must use one of these aliases. A duplicate alias is logged and skipped.
            JRDesignField field = new JRDesignField(); //create a jasper field
            field.setName(col.getColumnAlias());

            //Get the datatype for the column
            String tableAlias=validateTableAlias(col.getTableAlias());
            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableAlias);
            ColumnDefinition colDef=tableDef.getColumnDefinitionByName(col.getColumnName());

            Class classType=getJavaClassForType(colDef.getDataType());

            field.setValueClass(classType); //set the java class type for jasperField

            //add the jasperField to the jasperDesign
            try {
                jasperDesign.addField(field);
            }
            catch(Exception e) {
                logger.log(Level.WARNING, "Duplicate declaration of field: {0}", new String[]{field.getName()});
            }
        }


        // This second pass turns select columns into displayed ReportColumns in select-list order.
        // x positions, header cells and summary placement all derive from that order.
        for(int i = 0; i < repCols.size(); i++) {
            Column col = (Column) repCols.get(i);
            //skip presence table columns
            if(col.getTableAlias().startsWith("CrmSalesEntity") && col.getColumnName().equals("PRESENCE")){
                continue;
            }
            
            // Name columns such as FULLNAME or an owner's first, middle and last name are merged
            // into one String variable per name type, which becomes one displayed column.
            if(isNameColumn(col)&& !col.getColumnName().endsWith("ID") ) {
                HashMap nameExps = getNameExpressions(col, repCols);
                Object[] nameTypes = nameExps.keySet().toArray();
                for(int j = 0; j < nameTypes.length; j++) {
                    String nameType = (String) nameTypes[j];
                    //Produce internal representation for field name
                    String nameTypeStr=nameType.replace(' ','_');
                    nameTypeStr=nameTypeStr.replace("/","111111s");
                    nameTypeStr=nameTypeStr.replace("-","222222s");
                    nameTypeStr=nameTypeStr.replace("(","333333s");
                    nameTypeStr=nameTypeStr.replace(")","444444s");
                    nameTypeStr=nameTypeStr.replace("%","555555s");
                    nameTypeStr=nameTypeStr.replace("&","666666s");
                    nameTypeStr=nameTypeStr.replace(".","777777s");
                    nameTypeStr=nameTypeStr.replace("@","888888s");
                    nameTypeStr=nameTypeStr.replace(":","999999s");
                    nameTypeStr=nameTypeStr.replace(",","111111q");
                    nameTypeStr=nameTypeStr.replace("+","222222q");
                    nameTypeStr=nameTypeStr.replace("?","333333q");

                    String nameExp = (String) nameExps.get(nameType);
                    JRDesignVariable var = new JRDesignVariable();
                    // The variable name is the display label encoded with the shared alias
                    // substitution, e.g. Lead Name becomes Lead_Name; getIndexOf later matches
                    // labels by reversing this encoding.
                    var.setName(nameTypeStr);
                    JRDesignExpression exp = new JRDesignExpression();
                    exp.setText(nameExp);
                    exp.setValueClass(String.class);
                    var.setExpression(exp);
                    jasperDesign.addVariable(var);

                    ReportColumn reportCol = new ReportColumn();
                    reportCol.setSrcColumn(col);
                    if(groupByCols.contains(col)) {
                        reportCol.setGroupByColumn(true);
                    }
                    reportCol.setDisplayName(nameType);
                    reportCol.setValueField("$V{" + var.getName() + "}");
                    reportCol.setDataType(String.class);

                    String tableAlias=validateTableAlias(col.getTableAlias());
                    // Owner names from AaaUser aliases get no link; the other names link to the
                    // record through getHrefTextForColumn.
                    if(!tableAlias.equals("AaaUser")){
                            reportCol.setLink(getHrefTextForColumn(col));
                    }
                    reportCols.add(reportCol);

                    width += JRUtil.columnWidth;
                }
                // The helper removes the columns it merged from repCols; i-- cancels the loop
                // increment so the column that shifted into slot i is examined next.
                i--;
            }
            else if(isAddressColumn(col) && !col.getColumnName().endsWith("ID")) {
                // Address columns are handled like names, but the parts of one address are joined
                // into a single multi-line String variable.
                HashMap addreExps = getAddressExpressions(col, repCols);
                Object[] addrTypes = addreExps.keySet().toArray();
                for(int j = 0; j < addrTypes.length; j++) {
                    String addrType = (String) addrTypes[j];
                    //Produce internal representation for field name
                    String addrTypeStr=addrType.replace(" ","_");
                    addrTypeStr=addrTypeStr.replace("/","111111s");
                    addrTypeStr=addrTypeStr.replace("-","222222s");
                    addrTypeStr=addrTypeStr.replace("(","333333s");
                    addrTypeStr=addrTypeStr.replace(")","444444s");
                    addrTypeStr=addrTypeStr.replace("%","555555s");
                    addrTypeStr=addrTypeStr.replace("&","666666s");
                    addrTypeStr=addrTypeStr.replace(".","777777s");
                    addrTypeStr=addrTypeStr.replace("@","888888s");
                    addrTypeStr=addrTypeStr.replace(":","999999s");
                    addrTypeStr=addrTypeStr.replace(",","111111q");
                    addrTypeStr=addrTypeStr.replace("+","222222q");
                    addrTypeStr=addrTypeStr.replace("?","333333q");
                    
                    String addrExp = (String) addreExps.get(addrType);
                    JRDesignVariable var = new JRDesignVariable();
                    var.setName(addrTypeStr);
                    JRDesignExpression exp = new JRDesignExpression();
                    exp.setText(addrExp);
                    exp.setValueClass(String.class);
                    var.setExpression(exp);
                    jasperDesign.addVariable(var);

                    ReportColumn reportCol = new ReportColumn();
                    reportCol.setSrcColumn(col);
                    if(groupByCols.contains(col)) {
                        reportCol.setGroupByColumn(true);
                    }
                    reportCol.setDisplayName(addrType);
                    reportCol.setValueField("$V{" + var.getName() + "}");
                    reportCol.setDataType(String.class);

                    reportCols.add(reportCol);

                    width += JRUtil.columnWidth;
                }
                i--;
            }
            else {
                String tableAlias=validateTableAlias(col.getTableAlias());

                TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableAlias);

                ColumnDefinition colDef=tableDef.getColumnDefinitionByName(col.getColumnName());

                Class classType=getJavaClassForType(colDef.getDataType());

                // Columns whose names end with ID, such as the primary keys added for matrix
                // headers, are selected and declared as fields but never displayed.
                if(!isNameColumn(col) && !isAddressColumn(col)&& !col.getColumnName().endsWith("ID")) {
                    ReportColumn reportCol = new ReportColumn();

                    // The header label is recovered from the alias by reversing the encoding:
                    // underscores become spaces and each digit token becomes its character, e.g.
                    // Due111111sDate becomes Due/Date.
                    String displayName=col.getColumnAlias().replace("_"," ");
                    displayName=displayName.replace("111111s","/");
                    displayName=displayName.replace("222222s","-");
                    displayName=displayName.replace("333333s","(");
                    displayName=displayName.replace("444444s",")");
                    displayName=displayName.replace("555555s","%");
                    displayName=displayName.replace("666666s","&");
                    displayName=displayName.replace("777777s",".");
                    displayName=displayName.replace("888888s","@");
                    displayName=displayName.replace("999999s",":");
                    displayName=displayName.replace("111111q",",");
                    displayName=displayName.replace("222222q","+");
                    displayName=displayName.replace("333333q","?");

                    String tableName=col.getTableAlias();
                    if(tableName.startsWith("CrmSalesEntity")){
                        tableName="CrmSalesEntity";
                    }
                    // The field type may be null when the key is not in the map; the detail-band
                    // code checks for null before comparing it with the date and currency types.
                    Integer fieldType=(Integer)fieldTypes.get(tableName+":"+col.getColumnName());
                    reportCol.setFieldType(fieldType);
                    reportCol.setDisplayName(displayName);
                    reportCol.setValueField("$F{" + col.getColumnAlias() + "}");
                    reportCol.setDataType(classType);
                    reportCol.setSrcColumn(col);
                    

                    if(isLinkColumn(col)) {
                        reportCol.setLink(getHrefTextForColumn(col));
                    }
                    //Set as group column
                    if(groupByCols.contains(col)) {
                            reportCol.setGroupByColumn(true);
                    }

                    reportCols.add(reportCol);

                    width += JRUtil.columnWidth;
                }
            }
        }

        // setup parameters for the report title, creator and creation time
        JRDesignParameter parameter = new JRDesignParameter();
        parameter.setName("ReportTitle");
        parameter.setValueClass(String.class);
        jasperDesign.addParameter(parameter);

        parameter = new JRDesignParameter();
        parameter.setName("CreatedBy");
        parameter.setValueClass(String.class);
        jasperDesign.addParameter(parameter);

        parameter = new JRDesignParameter();
        parameter.setName("CreatedOn");
        parameter.setValueClass(String.class);
        jasperDesign.addParameter(parameter);

        // Set the title band
        JRDesignBand band = new JRDesignBand();
        band.setHeight(20);
        int yVal = 0;
        int height=20;
         int x=0;
        //If Report is exported
        if (exportToPdf||exportToExcel) {    
                band.setHeight(60);
                JRDesignTextField text  = JRUtil.getJRDesignTextField(0, yVal, JRUtil.columnWidth, 20, normalFont, null, null, JRAlignment.HORIZONTAL_ALIGN_RIGHT,
                                                                      JRAlignment.VERTICAL_ALIGN_MIDDLE);
                JRDesignExpression exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                exp.setText("\"Report Generated By: \"");
                text.setExpression(exp);
                band.addElement(text);

                text  = JRUtil.getJRDesignTextField(JRUtil.columnWidth, yVal, JRUtil.columnWidth, 20, normalFont, null, null, JRAlignment.HORIZONTAL_ALIGN_LEFT,
                                                JRAlignment.VERTICAL_ALIGN_MIDDLE);
                exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                exp.setText("$P{CreatedBy}");
                text.setExpression(exp);
                band.addElement(text);

                yVal+=20;

                text = JRUtil.getJRDesignTextField(0, yVal, JRUtil.columnWidth, 20, normalFont, null, null, JRAlignment.HORIZONTAL_ALIGN_RIGHT,
                                                                      JRAlignment.VERTICAL_ALIGN_MIDDLE);
                exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                exp.setText("\"Generated On: \"");
                text.setExpression(exp);
                band.addElement(text);

                text =   JRUtil.getJRDesignTextField(JRUtil.columnWidth, yVal, JRUtil.columnWidth, 20, normalFont, null, null, JRAlignment.HORIZONTAL_ALIGN_LEFT,
                                                JRAlignment.VERTICAL_ALIGN_MIDDLE);
                exp = new JRDesignExpression();
                exp.setValueClass(String.class);
                exp.setText("$P{CreatedOn}");
                text.setExpression(exp);
                band.addElement(text);
                
                yVal+=20;
           
        }       

        // Reports in UNSAVED state print no title row, and on-screen views never print one.
        if(!state.equals("UNSAVED") && (exportToExcel || exportToPdf)){
            band.setHeight(band.getHeight()+30);
            JRDesignTextField textField = JRUtil.getJRDesignTextField(0, yVal, width, 30, titleFont, null, null, JRAlignment.HORIZONTAL_ALIGN_CENTER,
                                                                  JRAlignment.VERTICAL_ALIGN_MIDDLE);
            JRDesignExpression expression = new JRDesignExpression();
            expression.setValueClass(String.class);
            expression.setText("$P{ReportTitle}");
            textField.setExpression(expression);
            band.addElement(textField);
            yVal += 30;
        }

        // One header cell per displayed column at x = i times the column width, matching the
        // detail cells below.
        for(int i = 0; i < reportCols.size(); i++) {
            ReportColumn rc = (ReportColumn) reportCols.get(i);

            JRDesignTextField txt = JRUtil.getJRDesignTextField(x, yVal, JRUtil.columnWidth, height, pageHeaderFont,
                    new Color(204, 217, 238), Color.BLACK, getHAlignmentType(rc.getDataType(), rc.getDisplayName()), JRAlignment.VERTICAL_ALIGN_MIDDLE);

            Column srcCol = rc.getSrcColumn();
            String prefix = null;
            if(srcCol != null) {
                // The header link sends table alias and column name as table:COLUMN, so a click
                // asks for a sort on that column.
                String _sortCol = srcCol.getTableAlias() + ":" + srcCol.getColumnName();
                JRDesignExpression href = new JRDesignExpression();
                href.setValueClass(String.class);
                txt.setHyperlinkType(JRHyperlink.HYPERLINK_TYPE_REFERENCE);
                href.setText("\"/crm/CustomReport.do?actionItem=sort&reportId="+reportId+"&sortCol=" + _sortCol + "\"");

                txt.setHyperlinkReferenceExpression(href);

                // The column that currently carries the user-chosen sort shows an ASC: or DESC:
                // prefix in its label.
                if(orderByColumn != null) {
                    Column sc = orderByColumn.getColumn();
                    if(srcCol.getTableAlias().equals(sc.getTableAlias()) && srcCol.getColumnName().equals(sc.getColumnName())) {
                        boolean asc = orderByColumn.isAscending();
                        prefix = asc? "ASC:" : "DESC:";
                    }
                }
            }

            JRDesignExpression exp = new JRDesignExpression();
            exp.setValueClass(String.class);
            if(prefix == null) {
                exp.setText("\"" + rc.getDisplayName() + "\"");
            }
            else {
                exp.setText("\"" + prefix + rc.getDisplayName() + "\"");
            }
            txt.setExpression(exp);
            band.addElement(txt);

            x += JRUtil.columnWidth;
        }
        jasperDesign.setTitle(band);

        // ** Summary Information
        // Derive SortColumns from Groups
        List sortCols = groupBySortCols;
        if(!exportToExcel) {
            for (int i = 0 ; i < (sortCols.size() + 1); i++) {
                //Setting color for Group footer by group level
                Color grpColor = null;
                Color foreColor = null;
                Color borderLineColor = null;
                // Footer colours go by nesting level: levels 0, 1 and 2 have their own pale fill
                // and border, deeper levels share one. The grand-total pass uses a white fill.
                switch(i) {
                        case 0: grpColor = new Color(255, 247, 221);
                                        borderLineColor = new Color(255, 225, 136);
                                        foreColor = Color.BLACK;
                                        break;
                        case 1: grpColor = new Color(230, 241, 255);
                                        borderLineColor = new Color(195, 217, 255);
                                        foreColor = Color.BLACK;
                                        break;
                        case 2: grpColor = new Color(238, 251, 240);
                                        borderLineColor = new Color(181, 237, 188);
                                        foreColor = Color.BLACK;
                                        break;
                        default:        grpColor = new Color(204, 217, 238);
                                                borderLineColor = new Color(204, 217, 238);
                                                foreColor = Color.BLACK;
                }

                String colName = null;
                String alias = null;
                SortColumn sortCol = null;
                if(i == sortCols.size()) {
                        grpColor = Color.WHITE;
                        borderLineColor = new Color(204, 217, 238);
                        colName = "Grand_Totals";
                        alias = "Grand_Totals";
                }
                else {
                        sortCol = (SortColumn) sortCols.get(i);
                        alias = getAlias(selectCols, sortCol.getColumn());

                        colName = sortCol.getColumnName();
                }
                JRDesignGroup grp= new JRDesignGroup();
                grp.setMinHeightToStartNewPage(50);
                String grpName = colName + "Group";

                // For real groups the JRDesignGroup registered earlier is reused, so the footer,
                // reset variables and evaluation group all refer to the same object; grpName then
                // follows createGroup's naming.
                if(i < sortCols.size()) {
                    grp = (JRDesignGroup) grps.get(i);
                    grpName = grp.getName();
                }
                //Set the group name as 'Grand_Totals'
                if(i == sortCols.size()) {
                        grpName = "Grand_Totals";
                }
                //Find number of summary calculations for this group
                JRDesignBand grpHeaderBand=new JRDesignBand();
                Object[] cols = summaryMap.keySet().toArray();
                List[] values= (List[]) summaryMap.values().toArray(new List[0]);

                // max is the largest number of calculations on any summary column. Each
                // calculation takes a 20-pixel row, and the grand total needs one more row for its
                // record count, e.g. 2 calculations give a 40-pixel group footer and a 60-pixel
                // summary band.
                int max=0;
                for(int val=0;val<values.length;val++){
                   max=max>=values[val].size()?max:values[val].size();
                }
                        //Set the height for each group header enough to spill all summary calculations
                if(i == sortCols.size()){
                    grpHeaderBand.setHeight(20*(max+1));
                }
                else{
                    grpHeaderBand.setHeight(20*max);
                }
                    
                // The grand-total band opens with a line showing the report row count from the
                // built-in REPORT_COUNT variable. With no summary columns, a grey rule is drawn at
                // y 1 and the text shrinks to start at y 3 with height 15.
                if(i == sortCols.size()) {
                            int summaryX = 0;
                            int summaryY = 1;
                            int summaryHt = 18;
                            if(!exportToExcel && summaryMap.size()==0){
                                 JRDesignLine dl = new JRDesignLine();
                                 dl.setX(summaryX);
                                 dl.setY(summaryY);
                                 dl.setWidth(width);
                                 dl.setHeight(0);
                                 dl.setDirection(JRLine.DIRECTION_TOP_DOWN);
                                 dl.setBackcolor(new Color(204,204,204));
                                 dl.setForecolor(new Color(204,204,204));
                                 grpHeaderBand.addElement(dl);
                                 summaryY = 3;
                                 summaryHt = 15;
                            }

                            if(exportToExcel){
                                 summaryY = 0;
                                 summaryHt = 20;
                            }

                        JRDesignTextField textField = JRUtil.getJRDesignTextField(0,summaryY, width, summaryHt, groupHeaderFont, grpColor, foreColor,
                                                                JRAlignment.HORIZONTAL_ALIGN_LEFT, JRAlignment.VERTICAL_ALIGN_MIDDLE);
                        JRDesignExpression expression = new JRDesignExpression();
                        expression.setValueClass(String.class);
                        expression.setText("\"Grand Total: \"+ $V{REPORT_COUNT} + \" Records\"");
                        textField.setExpression(expression);
                        grpHeaderBand.addElement(textField);

                        // The count line keeps the white fill; the calculation cells below use the
                        // pale blue fill instead.
                        grpColor = new Color(204, 217, 238);

                        if(!exportToExcel){
                             JRDesignLine dl = new JRDesignLine();
                             dl.setX(0);
                             dl.setY(19);
                             dl.setWidth(width);
                             dl.setHeight(0);
                             dl.setDirection(JRLine.DIRECTION_TOP_DOWN);
                             dl.setBackcolor(new Color(204,204,204));
                             dl.setForecolor(new Color(204,204,204));
                             grpHeaderBand.addElement(dl);
                        }
                }           
                    
                if(i == sortCols.size()) {
                    summaryBand = grpHeaderBand;//overwrite this with summary calculations
                    jasperDesign.setSummary(summaryBand);
                }
                else {
                    grp.setGroupFooter(grpHeaderBand);
                }
                
                //Number of summary calculations
                int maxCalc=0;
                Object[] calcValues = summaryMap.values().toArray();
                for(int calcValue=0;calcValue<calcValues.length;calcValue++){
                        List calcTypesObj=(List)calcValues[calcValue];
                        if(calcTypesObj.size()>maxCalc){
                            maxCalc = calcTypesObj.size();
                        }
                }

                // Each calculation index is one row of the footer. indexes records the x position
                // of every summary cell placed in this row, with -1 for slots left unused, and
                // gets the total width in its last slot, so the sorted array drives the gap
                // filling below.
                for(int calc = 0; calc < maxCalc; calc++) {
                    int[] indexes = new int[reportCols.size()+1];
                    for(int ind = 0; ind < indexes.length; ind++) {
                        indexes[ind] = -1;
                    }
                    // Row y is calc times 20, plus 20 in the grand total to sit under the count
                    // line, then moved down 1 with height 19, e.g. the grand total's second
                    // calculation sits at y 41.
                    int y=calc*20;
                    if(i == sortCols.size()){
                        y += 20;
                    }

                    //Calculation
                    height=20;
                    if(!exportToExcel){
                        y+=1;
                        height-=1;
                    }
                    for(int col = 0; col < cols.length; col++) {
                        Column c = (Column) cols[col];
                        List calcs = (List) summaryMap.get(c);
                        if(calcs.size() > calc) {
                            // The summary cell lines up with its column by matching the decoded
                            // alias against the report columns' display names; x is that column
                            // index times the column width.
                            int index = getIndexOf(reportCols, c);
                            x = index*JRUtil.columnWidth;
                            
                            indexes[col] = x;
                            // Names combine calculation code, group name, table alias and column,
                            // e.g. 3_RegionGroup_CrmAccount_AMOUNT, so one column summarized in
                            // several groups and the grand total gets a separate variable each
                            // time.
                            String varName = calcs.get(calc) + "_" + grpName + "_" + c.getTableAlias() + "_" + c.getColumnName();

                            JRDesignVariable variable = new JRDesignVariable();
                            variable.setName(varName);

                            String tableAlias=validateTableAlias(c.getTableAlias());

                            TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableAlias);
                            ColumnDefinition colDef=tableDef.getColumnDefinitionByName(c.getColumnName());
                            
                            Class classType=getJavaClassForType(colDef.getDataType());
                            
            variable.setValueClass(classType);
            // Group variables reset when their group changes; grand-total variables keep the
            // default reset, so they cover the whole report.
            if(i < sortCols.size()) {
                variable.setResetType(JRVariable.RESET_TYPE_GROUP);
                variable.setResetGroup(grp);
            }
            variable.setCalculation(((Byte)calcs.get(calc)).byteValue());
            //SumVariable
            JRDesignExpression e = new JRDesignExpression();
            e.setValueClass(classType);
            e.setText("$F{" + c.getColumnAlias() + "}");
            variable.setExpression(e);

            //Init values used while resetting
            e = new JRDesignExpression();
            e.setValueClass(classType);
            // BIGINT, FLOAT and DOUBLE columns start from a zero of the matching wrapper type;
            // other types get an initial expression with no text.
            if(colDef.getDataType().equals("BIGINT")) {
                e.setText("new Long(0)");
            }
            else if(colDef.getDataType().equals("FLOAT")) {
                e.setText("new Float(0)");
            }
            else if(colDef.getDataType().equals("DOUBLE")) {
                            e.setText("new Double(0)");
                    }
                    variable.setInitialValueExpression(e); 

                    jasperDesign.addVariable(variable);

                    JRDesignTextField textField = JRUtil.getJRDesignTextField(x, y, JRUtil.columnWidth, height, normalFont,grpColor ,foreColor ,
                                                        getHAlignmentType(classType, c.getColumnAlias()), JRAlignment.VERTICAL_ALIGN_MIDDLE);

                    // Group cells are evaluated when the group ends, so they show the final value
                    // for the group rather than the running value at the first row.
                    if(i < sortCols.size()) {
							textField.setEvaluationTime(JRExpression.EVALUATION_TIME_GROUP);
							textField.setEvaluationGroup(grp);
					}
					
					e = new JRDesignExpression();
					e.setValueClass(String.class);
					String desc = "";

                    // Codes 3, 4 and 5 get the labels Avg, Min and Max; any other code has no
                    // label and is printed in bold.
                    switch(((Byte)calcs.get(calc)).byteValue()) {
                        case 3:desc = "Avg";break;
                        case 4:desc = "Min";break;
                        case 5:desc = "Max";break;
                    }

                    String tableName=c.getTableAlias();
                    if(tableName.startsWith("CrmSalesEntity")){
                        tableName="CrmSalesEntity";
                    }
                    Integer fieldType=(Integer)fieldTypes.get(tableName+":"+c.getColumnName());
                    // Currency and grand-total field types are right-aligned and formatted with
                    // NumberFormat's currency instance for FormatUtil's locale, which is looked up
                    // once and cached in currLocale. A null variable prints as a dash.
                    if(fieldType!=null && (fieldType.equals(FormatUtil.TYPE_CURRENCY)||fieldType.equals(FormatUtil.TYPE_GRANDTOTAL) ) )
                    {
                        textField.setTextAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);
                        if(currLocale==null){
                        currLocale = FormatUtil.getCurrencyLocale();
                        }
                        String formatTxt ="$V{"+varName+"} == null? \"-\":NumberFormat.getCurrencyInstance( new Locale( \""+currLocale.getLanguage()+"\",\""+currLocale.getCountry()+"\") ).format( "+
                                                            "$V{"+varName+"}" +".doubleValue() )";
                        e.setText("\""+desc+" \"+("+formatTxt+")" );
                    }
                    else{
                        String formatTxt = "$V{"+varName+"} == null? \"-\":$V{"+varName+"}";
                        e.setText("\""+desc+" \"+("+formatTxt+")");
                    }

                    if(desc.length() == 0) {
                        textField.setFont(boldFont);
                    }
                    textField.setExpression(e);
                    grpHeaderBand.addElement(textField);

                        }
                   }
                
                // After sorting, the -1 slots come first and the total width comes last, so the
                // scan below walks cell positions from left to right.
                indexes[indexes.length-1] = width;
                Arrays.sort(indexes);

                // The divider and the filling start under the group's own column, e.g. the level-2
                // group starts at twice the column width, while the grand total spans from 0.
                int start = i*JRUtil.columnWidth;
                if(i == sortCols.size()) {
                    start = 0;
                }
                //Line is drawn from the group column to the right edge of the report
                if(!exportToExcel){
                         JRDesignLine dl = new JRDesignLine();
                         dl.setX(start);
                         dl.setY(0);
                         dl.setWidth(width-start);
                         dl.setHeight(0);
                         dl.setDirection(JRLine.DIRECTION_TOP_DOWN);
                         dl.setBackcolor(new Color(204,204,204));
                         dl.setForecolor(new Color(204,204,204));
                         grpHeaderBand.addElement(dl);
                }

                // Columns left of the group column get dot texts whose fore colour equals their
                // background colour, so the cells exist but show nothing.
                for(int p=0;p<start;p=p+JRUtil.columnWidth){
                        JRDesignStaticText stTxt = JRUtil.getJRDesignStaticText(".",p,y,JRUtil.columnWidth, height, null, null,null ,(byte) -1 , (byte) -1);
                        stTxt.setForecolor(stTxt.getBackcolor());
                        grpHeaderBand.addElement(stTxt);
                }




                // Traced with column width 100, a summary cell at 200 and width 400 from start 0:
                // fillers go at 0 and 100, start jumps to 300, then the width entry adds a filler
                // at 300 and start ends at 500.
                for(int p = 0; p < indexes.length; p++) {
                    if(indexes[p] != -1) {
                            if(indexes[p] == start) {
                                    start += JRUtil.columnWidth;
                            }
                            else if(indexes[p] > start) {
                                    // Fill the gap up to the next summary column with placeholder texts
                                    while(start < indexes[p]) {
                                        JRDesignStaticText stTxt = JRUtil.getJRDesignStaticText(".",start,y,JRUtil.columnWidth, height, null, grpColor,null ,(byte) -1 , (byte) -1);
                                        stTxt.setForecolor(stTxt.getBackcolor());
                                        start += JRUtil.columnWidth;
                                        grpHeaderBand.addElement(stTxt);
                                    }
                                    start = indexes[p] + JRUtil.columnWidth;
                            }
                    }
                }
            }//for calculations ends
            } //for groups ends
       
       }//if not exportToExcel ends
       
        // The detail band is 15 pixels high and may not split across pages, so one record's cells
        // and lines stay together.
        List lines = new ArrayList();        
        band = new JRDesignBand();
        band.setHeight(15);
        band.setSplitAllowed(false);
        x = 0;
        for(int i = 0; i < reportCols.size(); i++) {
            // The first N report columns are the group columns and always print; other columns
            // print only when showDetails is set.
            if((showDetails || (i < sortCols.size())) ) {
                ReportColumn col = (ReportColumn) reportCols.get(i);
                
                Column srcCol = col.getSrcColumn();
                JRDesignGroup group;
                JRDesignTextField txtField;
                JRDesignExpression printWhenExp;
                
                    // Non-group cells print a dash instead of their value when their module's
                    // presence flag on that row is false; the flag field is named from
                    // findModuleId's result.
                    int moduleId=findModuleId(srcCol);
                    String trashStr="( $F{CrmSalesEntity"+moduleId+"_PRESENCE}.booleanValue() == true )?";

                    String disName=col.getDisplayName();

                    // Excel cells fill the band from y 0; otherwise they start at y 1 with height
                    // 14, leaving the top pixel for the divider lines.
                    if(exportToExcel){
                    txtField = JRUtil.getJRDesignTextField(x, 0, JRUtil.columnWidth, 15, normalFont, null, null, getHAlignmentType(col.getDataType(), col.getDisplayName()),
                                                           (byte) -1);
                    x+= JRUtil.columnWidth ;
                    }
                    else{
                    txtField = JRUtil.getJRDesignTextField(x, 1, JRUtil.columnWidth, 14, normalFont, null, null, getHAlignmentType(col.getDataType(), col.getDisplayName()),
                                                           (byte) -1);

                    x+= JRUtil.columnWidth ;
                    }
                    JRDesignExpression exp = new JRDesignExpression();
                    exp.setValueClass(String.class);

                    StringBuffer sb = new StringBuffer();
                    // Date values print as short dates in the current user's locale, or the
                    // default locale when there is no credential while the design is built.
                    // Timestamps print as short date-times, String date fields are parsed as
                    // yyyy-MM-dd first, and null shows a dash.
                    if(col.getDataType() == java.util.Date.class) {
                        exp.setValueClass(String.class);
                        sb = new StringBuffer();
                        sb.append(col.getValueField() + " == null ? \"-\":(");
                        if(AuthUtil.getUserCredential() == null) {
                            sb.append("DateFormat.getDateInstance( DateFormat.SHORT ).format( " + col.getValueField() + ") )");
                        }
                        else {
                            sb.append("DateFormat.getDateInstance( DateFormat.SHORT, com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserLocale() ).format( " + col.getValueField() + ") )");
                        }
                    }
                    else if(col.getDataType() == Timestamp.class) {
                        exp.setValueClass(String.class);
                        sb = new StringBuffer();
                        sb.append(col.getValueField() + " == null ? \"-\":(");
                        if(AuthUtil.getUserCredential() == null) {
                            sb.append("DateFormat.getDateTimeInstance( DateFormat.SHORT ,DateFormat.SHORT).format( new Date(" + col.getValueField() + ".getTime() ) ) )");
                        }
                        else {
                            sb.append("DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT,com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserLocale() ).format( new Date(" + col.getValueField() + ".getTime() ) ) )");
                        }
                    }
                    else if(col.getFieldType()!=null&&col.getFieldType().equals(FormatUtil.TYPE_DATE)){
                        exp.setValueClass(String.class);
                        sb = new StringBuffer();
                        sb.append(col.getValueField() + " == null ? \"-\":(");
                        if(AuthUtil.getUserCredential() == null) {
                            sb.append("DateFormat.getDateInstance( DateFormat.SHORT ).format( new java.text.SimpleDateFormat( \"yyyy-MM-dd\" ).parse(" + col.getValueField() + ") ) )");
                        }
                        else {
                            sb.append("DateFormat.getDateInstance( DateFormat.SHORT, com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserLocale() ).format( new java.text.SimpleDateFormat( \"yyyy-MM-dd\" ).parse(" + col.getValueField() + ") ) )");
                        }
                    }
                    else if(col.getFieldType()!=null&&col.getFieldType().equals(FormatUtil.TYPE_CURRENCY)){
                        // Currency values are right-aligned, and a null or blank value prints a
                        // dash instead of the formatted amount.
                        txtField.setTextAlignment(JRAlignment.HORIZONTAL_ALIGN_RIGHT);
                        sb = new StringBuffer();
                        exp.setValueClass(String.class);
                        if(currLocale==null){
                        currLocale = FormatUtil.getCurrencyLocale();
                        }
                        String valueField = col.getValueField();
                        String formatTxt =col.getValueField()+" == null || "+col.getValueField()+".toString().trim().equals(\"\")"+
                                            "? \"-\":NumberFormat.getCurrencyInstance( new Locale( \""+currLocale.getLanguage()+"\",\""+currLocale.getCountry()+"\") ).format( "+
                                            col.getValueField() +".doubleValue() )";
                        sb.append(formatTxt);
                    }
                    else{
                        sb = new StringBuffer();
                        exp.setValueClass(String.class);
                        sb.append(col.getValueField()+" == null || "+col.getValueField()+".toString().trim().equals(\"\")" + "? \"-\":(");
                        
                        sb.append("\"\"+"+ col.getValueField() +")" );
                    }
                    // Group columns are not wrapped in the presence check; every other value
                    // prints a dash when its module's PRESENCE flag is false.
                    if(col.isGroupByColumn()) {
                        exp.setText(sb.toString());
                    }
                    else {
                        exp.setText(trashStr+sb.toString()+":\"-\""); 
                    }
                                        
                    txtField.setExpression(exp);

                    // Group labels gain the record count from Jasper's built-in group_COUNT
                    // variable, are evaluated when the group ends, and print only on the group's
                    // first row, where that count is 1.
                    if(col.isGroupByColumn()) {
                        //Add label data
                        if(!exportToExcel){
                            group = (JRDesignGroup) grps.get(i);
                            exp.setValueClass(String.class);
                            String expText = exp.getText() + "+ \" (\" + $V{" + group.getName() + "_COUNT" + "} + \")\"";
                            exp.setText(expText);
                            txtField.setEvaluationTime(JRExpression.EVALUATION_TIME_GROUP);
                            txtField.setEvaluationGroup(group);
                            txtField.setStretchWithOverflow(true);
                            txtField.setPrintRepeatedValues(false);
                            printWhenExp = new JRDesignExpression();
                            printWhenExp.setValueClass(Boolean.class);
                            printWhenExp.setText("new Boolean( $V{" + group.getName() +"_COUNT" + "}.intValue() == 1 )");
                            txtField.setPrintWhenExpression(printWhenExp);
                        }

                        //Add Lines to the DetailBand at end of the group
                        if(!exportToExcel){
                            // A grey rule above the group label spans from the column to the right
                            // edge and prints only when its group changes; without details it is
                            // removed when blank.
                            JRDesignLine line = new JRDesignLine();
                            line.setX(txtField.getX());
                            line.setY(txtField.getY()-1);
                            line.setWidth(width-txtField.getX());
                            line.setHeight(0);
                            line.setDirection(JRLine.DIRECTION_TOP_DOWN);
                            line.setBackcolor(new Color(204,204,204));
                            line.setForecolor(new Color(204,204,204));
                            line.setPrintRepeatedValues(false);
                            line.setPrintWhenGroupChanges((JRGroup) grps.get(i));
                            if(!showDetails) {
                                    line.setRemoveLineWhenBlank(true);
                            }
                            lines.add(line);
                        }
                        //Add Anchors
                        JRDesignExpression anchorExp = new JRDesignExpression();
                        // Anchor names come from the group value; for the second column the first
                        // column's value is added after an underscore, so the anchor is unique per
                        // outer and inner group pair.
                        anchorExp.setValueClass(String.class);
                        if(i==1){
                            ReportColumn rc0 = (ReportColumn) reportCols.get(0);
                            anchorExp.setText(col.getValueField()+ "+ \"_\" +" + rc0.getValueField());
                        }
                        else{
                            anchorExp.setText(col.getValueField()+ "+\"\"");
                        }
                        // For nested group columns the label also reprints when the enclosing
                        // group, one level out, changes.
                        txtField.setAnchorNameExpression(anchorExp);
                        
                        //Set Group header to repeat on next page
                        if(i > 0 && !exportToExcel)
                            txtField.setPrintWhenGroupChanges((JRGroup) grps.get(i-1));
                    }
                    
                    // Columns past the group columns draw a grey rule on every record, from the
                    // cell to the right edge.
                    if(i >= sortCols.size()) {
                        if(!exportToExcel){
                            //draw lines at a leaf level
                            JRDesignLine line = new JRDesignLine();
                            line.setX(txtField.getX());
                            line.setY(txtField.getY()-1);
                            line.setWidth(width-txtField.getX());
                            line.setHeight(0);
                            line.setDirection(JRLine.DIRECTION_TOP_DOWN);
                            line.setBackcolor(new Color(204,204,204));
                            line.setForecolor(new Color(204,204,204));
                            lines.add(line);
                        }
                    }
                    

                    
                    // Links come from the ReportColumn's link expression, which evaluates to null
                    // on rows where getHrefTextForColumn finds no valid target.
                    if(col.getLink() != null) {
                        JRDesignExpression linkExp = new JRDesignExpression();
                        linkExp.setText(col.getLink());
                        linkExp.setValueClass(String.class);
                        txtField.setHyperlinkType(JRHyperlink.HYPERLINK_TYPE_REFERENCE);
                        txtField.setHyperlinkReferenceExpression(linkExp);
                    }
                    
                    // With details shown, each group column also gets a white dot text that
                    // stretches with the tallest element in the band.
                    if(col.isGroupByColumn() && !exportToExcel && showDetails) {
                        JRDesignStaticText dummyTf = new JRDesignStaticText();
                        dummyTf.setX(txtField.getX());
                        dummyTf.setY(txtField.getY());
                        dummyTf.setWidth(txtField.getWidth());
                        dummyTf.setHeight(txtField.getHeight());
                        group = (JRDesignGroup) grps.get(i);
                        String dummyField = group.getName();
                        dummyTf.setText(".");
                        dummyTf.setForecolor(Color.WHITE);
                        dummyTf.setStretchType(JRElement.STRETCH_TYPE_RELATIVE_TO_TALLEST_OBJECT);
                        band.addElement(dummyTf);
                    }
                    band.addElement(txtField);
                }
        }
        
        //Add lines to Detail band in reverse
        if(!exportToExcel){
            // Lines are added after all text fields, the last collected first.
            for(int l = lines.size() - 1; l >= 0; l--) {
                band.addElement((JRDesignLine) lines.get(l));
            }
        }

        jasperDesign.setDetail(band);
        
        if(exportToExcel || exportToPdf){
            if(summaryBand == null){
                summaryBand=new JRDesignBand();
            }
            height = 20;
            summaryBand.setHeight(summaryBand.getHeight() + height);
            JRDesignStaticText copyRightInfo = JRUtil.getJRDesignStaticText(COPYRIGHT_MSG, 0, (summaryBand.getHeight() - height), width,
                                                                            height, normalFont, null, null, JRAlignment.HORIZONTAL_ALIGN_CENTER, JRAlignment.VERTICAL_ALIGN_MIDDLE);
            summaryBand.addElement(copyRightInfo);
            jasperDesign.setSummary(summaryBand);
        }

        //Add PageFooter if exportToPdf is true
        if(exportToPdf) {
                // PDF exports add a page footer that prints the built-in page number.
                JRDesignBand pageFooter = new JRDesignBand();
                pageFooter.setHeight(20);

                JRDesignTextField pagenum = JRUtil.getJRDesignTextField(0, 0, width, 20,
                                            normalFont, null, null, JRAlignment.HORIZONTAL_ALIGN_CENTER, JRAlignment.VERTICAL_ALIGN_MIDDLE);

                JRDesignExpression pageNumExp = new JRDesignExpression();
                pageNumExp.setText("$V{PAGE_NUMBER}");
                pageNumExp.setValueClass(Number.class);
                pagenum.setExpression(pageNumExp);
                pageFooter.addElement(pagenum);

                jasperDesign.setPageFooter(pageFooter);
        }

        // The page widens to fit all columns but never narrows below the design's default width.
        if(width >= jasperDesign.getPageWidth()) {
            jasperDesign.setPageWidth(width);
        }

        JRDesignQuery query = new JRDesignQuery();

        // The select list and sorts have changed since getReportQuery, so scoping is applied again
        // before the SQL text is generated.
        AuthorizationEngine.scopeSelectQuery(qry);

        // The design holds plain SQL from RelationalAPI, so Jasper runs the query itself over the
        // connection passed to fillReport.
        String sql = RelationalAPI.getInstance().getSelectSQL(qry);
        query.setText(sql);

        jasperDesign.setQuery(query);

        time = System.currentTimeMillis();
        
        JasperReport rep = JasperManager.compileReport(jasperDesign);
        
        //Report Parameters
        HashMap params = new HashMap();
        params.put("ReportTitle", title);

        time = System.currentTimeMillis();
        // With a user credential the timestamp uses the user's locale and the creator is the
        // user's display name; otherwise, such as during a scheduled run, the default locale and a
        // fixed scheduler label are used.
        if(AuthUtil.getUserCredential() != null) {
            String timeStr = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, com.adventnet.authentication.util.AuthUtil.getUserCredential().getUserLocale()).format(new java.util.Date());
            params.put("CreatedOn", timeStr);
            String login = com.adventnet.authentication.util.AuthUtil.getUserCredential().getLoginName();
            params.put("CreatedBy", PersistenceCacheUtil.getUserName(login));
        }
        else {
            String timeStr = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new java.util.Date());
            params.put("CreatedOn", timeStr);
            params.put("CreatedBy", "Sample CRM Report Scheduler");
        }
        //Fill report from context : Using Internal QureySet
        JasperPrint jasperPrint = null;
        // A failed fill is logged and leaves jasperPrint null, so the method returns null instead
        // of throwing.
        Connection con = RelationalAPI.getInstance().getConnection();
        try{
            jasperPrint = JasperFillManager.fillReport(rep, params, con);  
            con.close();
        }
        catch(Exception e){
            e.printStackTrace();
            logger.log(java.util.logging.Level.WARNING,e.getMessage());
        }
        finally{
            if(con != null){
                con.close();
            }
        }
        // Null means either the fill failed or it produced no pages.
        if(jasperPrint != null && jasperPrint.getPages().size() > 0) {
            //The report has date to show
            return jasperPrint;
        }
        else {
            //The report has no data to show
            return null;
        }
    }
        
    
    /**
     * Fetches the report's CrmReport row by ID and returns its REPORTTYPE from the first row.
     */
    public static String getReportType(Long repId) throws Exception {
        String repType = null;
        SelectQuery repTypeQry = new SelectQueryImpl(new Table("CrmReport"));
        repTypeQry.addSelectColumn(new Column(null, "*"));
        Criteria cr = new Criteria(new Column("CrmReport", "REPORTID"), repId, QueryConstants.EQUAL);
        repTypeQry.setCriteria(cr);
        DataObject repTypeDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(repTypeQry);
        repType = (String) repTypeDo.getFirstValue("CrmReport", "REPORTTYPE");
        return repType;
    }
    
    /**
     * Resolves a column's module ID. For CrmSalesEntity and AaaUser aliases it is the numeric
     * suffix, e.g. CrmSalesEntity4 gives 4; a bare alias with no number makes parseInt throw. For
     * other tables the first personality containing the table decides: activity and
     * activity-history personalities map to Activities, forecast ones to Forecasts, any other
     * personality name is cut before PERSONALITY and capitalised, e.g. LEADSPERSONALITY becomes
     * Leads.
     */
    public static int findModuleId(Column col) throws Exception{
        String table = col.getTableAlias();
        if(table.startsWith("CrmSalesEntity")){
            int id = Integer.parseInt(""+table.substring((""+"CrmSalesEntity").length()));
            return id;
        }
        else if(table.startsWith("AaaUser")){
            int id = Integer.parseInt(""+table.substring((""+"AaaUser").length()));
            return id;
        }

        List pers = PersonalityConfigurationUtil.getContainedPersonalities(table);
        String modulePers = (String)pers.get(0);
        if(modulePers.equals("ACTIVITYPERSONALITY")||modulePers.equals("ACTIVITYHISTORYPERSONALITY")){
            return ReportCustomizationUtil.getModuleId("Activities");
        }
        else if(modulePers.equals("FORECASTDETAILSPERSONALITY")||modulePers.equals("FORECASTHISTORYPERSONALITY")){
            return ReportCustomizationUtil.getModuleId("Forecasts");
        }
        else{
            String str = modulePers.substring(0,modulePers.indexOf("PERSONALITY")).toLowerCase();
            String module = Character.toUpperCase(str.charAt(0))+str.substring(1,str.length());
            return ReportCustomizationUtil.getModuleId(module);
        }
    }
       

    /**
     * Returns one Object array of name, description, ID and type for each report in the folder
     * matched to the module. Only the first folder row with that name is read, and an empty list
     * means no matching folder.
     */
    public static List getReportsForModule(String module) throws Exception {
            List reports = new ArrayList();
        SelectQuery repFolderQry = new SelectQueryImpl(new Table("CrmReportFolder"));
            repFolderQry.addSelectColumn(new Column("CrmReport", "*"));
            repFolderQry.addSelectColumn(new Column("CrmReportFolder", "*"));
            repFolderQry.addSortColumn(new SortColumn(new Column("CrmReportFolder", "FOLDERID"), true));
            Join join = new Join(new Table("CrmReportFolder"), new Table("CrmReport"),
                            new String[] {"FOLDERID"}, new String[]{"FOLDERID"}, 2);
            repFolderQry.addJoin(join);

        String folderName = null;
            if(module.equals("Leads")) {
                    folderName = "Lead Reports";
            }
            else if(module.equals("Accounts") || module.equals("Contacts")) {
                    folderName = "Account and Contact Reports";
            }
            else if(module.equals("Potentials")) {
                    folderName = "Potential Reports";
            }
            else if(module.equals("Campaigns")) {
                    folderName = "Campaign Reports";
            }
            else if(module.equals("Cases") || module.equals("Solutions")) {
                    folderName = "Case and Solution Reports";
            }
            else if(module.equals("Activities")) {
                    folderName = "Activity Reports";
            }
            else if(module.equals("Forecasts")) {
                    folderName = "Forecast Reports";
            }
            else if(module.equals("Products")) {
                    folderName = "Product Reports";
            }
            else if(module.equals("Vendors")) {
                    folderName = "Vendor Reports";
            }
            else if(module.equals("Quotes")) {
                    folderName = "Quote Reports";
            }
            else if(module.equals("SalesOrders")) {
                    folderName = "Sales Order Reports";
            }
            else if(module.equals("PurchaseOrders")) {
                    folderName = "Purchase Order Reports";
            }
            else if(module.equals("Invoices")) {
                    folderName = "Invoice Reports";
            }

            Criteria crt = new Criteria(new Column("CrmReportFolder", "FOLDERNAME"), folderName, QueryConstants.EQUAL);
            repFolderQry.setCriteria(crt);
        DataObject repFolderDO = PersistenceCacheUtil.getNonCachePersistenceHandle().get(repFolderQry);

        Iterator repFolderRows = repFolderDO.getRows("CrmReportFolder");

            if(repFolderRows != null && repFolderRows.hasNext()) {
                Row repFolderRow = (Row) repFolderRows.next();

                Iterator repRows = repFolderDO.getRows("CrmReport", repFolderRow);
                while(repRows.hasNext()) {
                    Row repRow = (Row) repRows.next();
                    String repName = (String) repRow.get("REPORTNAME");
                    String repDesc = (String) repRow.get("DESCRIPTION");
                    Object repId = repRow.get("REPORTID");
                    String repType = (String) repRow.get("REPORTTYPE");

                    Object[] repData = {repName, repDesc, repId, repType};
                    reports.add(repData);
                }
            }

        return reports;
    }


    /**
     * Matches on column name only, ignoring the table, and returns the alias of the first match or
     * null.
     */
    private static String getAlias(List selectCols, Column sortCol) {
        for(int i = 0; i < selectCols.size(); i++) {
            Column selCol = (Column) selectCols.get(i);
            if(selCol.getColumnName().equals(sortCol.getColumnName())) {
                return selCol.getColumnAlias();
            }
        }
        return null;
    }

    /**
     * Gives the ID column that getHrefTextForColumn reads as a field; the query must select it
     * under an alias equal to this column name. Tables not listed give null.
     */
    private static String getReferenceColumn(String table) {
        if(table.equals("CrmLeadDetails")) {
            return "LEADID";
        }
        else if(table.equals("CrmAccount")) {
            return "ACCOUNTID";
        }
        else if(table.equals("CrmContactDetails")) {
            return "CONTACTID";
        }
        else if(table.equals("CrmPotential")) {
            return "POTENTIALID";
        }
        else if(table.equals("CrmCampaign")) {
            return "CAMPAIGNID";
        }
        else if(table.equals("CrmForecast")) {
            return "FORECASTID";
        }
        else if(table.equals("CrmProducts")) {
            return "PRODUCTID";
        }
        else if(table.equals("CrmCase")) {
            return "CASEID";
        }
        else if(table.equals("CrmSolution")) {
            return "SOLUTIONID";
        }
        return null;
    }

    /**
     * Returns the page path prefix for a table's record links, to which the record ID is appended;
     * tables not listed give null.
     */
    private static String getLink(String table)  {
        if(table.equals("CrmLeadDetails")) {
            return "/crm/ShowEntityInfo.do?module=Leads&id=";
        }
        else if(table.equals("CrmAccount")) {
            return "/crm/ShowEntityInfo.do?module=Accounts&id=";
        }
        else if(table.equals("CrmContactDetails")) {
            return "/crm/ShowEntityInfo.do?module=Contacts&id=";
        }
        else if(table.equals("CrmPotential")) {
            return "/crm/ShowEntityInfo.do?module=Potentials&id=";
        }
        else if(table.equals("CrmCampaign")) {
            return "/crm/ShowEntityInfo.do?module=Campaigns&id=";
        }
        else if(table.equals("CrmForecast")) {
            return "/crm/potentials/ViewForecast.do?module=Forecasts&forecastId=";
        }
        else if(table.equals("CrmSolution")) {
            return "/crm/ShowEntityInfo.do?module=Solutions&id=";
        }
        else if(table.equals("CrmCase")) {
            return "/crm/ShowEntityInfo.do?module=Cases&id=";
        }
        else if(table.equals("CrmProducts")) {
            return "/crm/ShowEntityInfo.do?module=Products&id=";
        }
        return null;
    }


    /**
     * Name columns always link; otherwise only the listed title-like column of each entity table
     * does. Aliased tables are compared by base name.
     */
    public static boolean isLinkColumn(Column col) {
        if(isNameColumn(col)) {
            return true;
        }
        String table = validateTableAlias(col.getTableAlias());
        String name = col.getColumnName();
        if(table.equals("CrmPotential") && name.equals("POTENTIALNAME")) {
                return true;
        }
        else if(table.equals("CrmAccount") && name.equals("ACCOUNTNAME")) {
            return true;
        }
        else if(table.equals("CrmCampaign") && name.equals("CAMPAIGNNAME")) {
            return true;
        }
        else if(table.equals("CrmProducts") && name.equals("PRODUCTNAME")) {
            return true;
        }
        else if(table.equals("CrmCase") && name.equals("CASESUBJECT")) {
            return true;
        }
        else if(table.equals("CrmSolution") && name.equals("SOLUTIONTITLE")) {
            return true;
        }
        else if(table.equals("CrmForecast") && name.equals("FORECASTNAME")) {
            return true;
        }
        return false;
    }

    /**
     * Recognises person-name columns: full, first and last name on lead and contact details, and
     * first, middle and last name on any AaaUser alias.
     */
    public static boolean isNameColumn(Column col) {
        String table = validateTableAlias(col.getTableAlias());
        String name = col.getColumnName();
        if(table.equals("CrmLeadDetails") && (name.equals("FULLNAME") || name.equals("FIRSTNAME") || name.equals("LASTNAME"))) {
                return true;
        }
        else if(table.equals("CrmContactDetails") && (name.equals("FULLNAME") || name.equals("FIRSTNAME") || name.equals("LASTNAME"))) {
            return true;
        }
        else if(table.equals("AaaUser") && (name.equals("FIRST_NAME") || name.equals("MIDDLE_NAME") || name.equals("LAST_NAME"))) {
            return true;
        }
        return false;
    }

    /**
     * For each name type of the column's table, repCols is scanned from the end so removals do not
     * skip items, and each matching column's alias is recorded and removed from the caller's list.
     * For AaaUser the alias must also match exactly, so two different owner joins stay apart. The
     * Jasper expression joins non-blank parts with single spaces, e.g. first and last present with
     * middle null gives first then a space then last.
     */
    public static HashMap getNameExpressions(Column col, List repCols) {
        HashMap nameExps = new HashMap();
        String table = validateTableAlias(col.getTableAlias());
        String entity = findEntity(col.getTableAlias());
        String name = col.getColumnName();
        HashMap nameTypeVsCols = getNameColumns(table, entity);
        Object[] nameTypes = nameTypeVsCols.keySet().toArray();
        for(int types = 0; types < nameTypes.length; types++) {
            String nameType = (String) nameTypes[types];
            List nameCols = (List) nameTypeVsCols.get(nameType);
            HashMap colVsAlias = new HashMap();
            for(int i = 0; i < nameCols.size(); i++) {
                for(int j = repCols.size()-1; j >= 0; j--) {
                    Column repCol = (Column) repCols.get(j);
                    if(table.equals("AaaUser")) {
                        if(!repCol.getTableAlias().equals(col.getTableAlias())) {
                            continue;
                        }
                    }
                    String tableAlias=validateTableAlias(repCol.getTableAlias());
                    if(!tableAlias.equals(table)) {
                        continue;
                    }
                    if(nameCols.get(i).equals(repCol.getColumnName())) {
                        colVsAlias.put(repCol.getColumnName(), repCol.getColumnAlias());
                        repCols.remove(repCol);
                    }
                }
            }
            String nameExp = null;
            for(int j = 0; j < nameCols.size(); j++) {
                if(colVsAlias.get(nameCols.get(j)) != null) {
                    if(nameExp == null) {
                        nameExp = "( ( $F{"+colVsAlias.get(nameCols.get(j))+"} != null && !$F{"+colVsAlias.get(nameCols.get(j))+"}.trim().equals(\"\") ) ? $F{"+colVsAlias.get(nameCols.get(j))+"}:\"\" ) ";
                    }
                    else {
                        nameExp += "+ ( ( $F{"+colVsAlias.get(nameCols.get(j))+"} != null && !$F{"+colVsAlias.get(nameCols.get(j))+"}.trim().equals(\"\") ) ? ( \" \"+ $F{"+colVsAlias.get(nameCols.get(j))+"}):\"\" ) ";
                    }
                }
            }
            if(nameExp != null) {
                nameExps.put(nameType, nameExp);
            }
        }
        return nameExps;
    }

    /**
     * Builds a Jasper String expression that is null when the row's module presence flag is false
     * or its reference ID is null; otherwise it is a javascript openPage call holding the table's
     * link prefix followed by the ID value.
     */
    public static String getHrefTextForColumn(Column col) throws Exception {
        String tableAlias = validateTableAlias(col.getTableAlias());
        int moduleId = findModuleId(col);
        String link = "( $F{CrmSalesEntity"+moduleId+"_PRESENCE}.booleanValue() == false )? null:";
        link += "( $F{" + getReferenceColumn(tableAlias) + "} == null )? null:";
        link += "\"javascript:openPage('";
        link += getLink(tableAlias) + "\" + ";
        link += "$F{" + getReferenceColumn(tableAlias) + "} + \"";
        link += "')\"";
        return link;
    }

    /**
     * Returns left alignment for every type and name; currency cells are switched to right
     * alignment separately.
     */
    public static byte getHAlignmentType(Class dataType, String colName) {
        return JRAlignment.HORIZONTAL_ALIGN_LEFT;
    }

    /**
     * Every column of the contact and account address tables counts, but on the lead address table
     * phone, mobile, fax and the address type do not.
     */
    public static boolean isAddressColumn(Column col) {
        String table = validateTableAlias(col.getTableAlias());
        String name = col.getColumnName();
        if((table.equals("CrmLeadAddress") && !name.equals("MOBILE") && !name.equals("FAX") && !name.equals("PHONE") && !name.equals("LEADADDRESSTYPE"))) {
                return true;
        }
        else if((table.equals("CrmContactAddress") || table.equals("CrmAccountBillAds") || table.equals("CrmAccountShipAds")) ) {
            return true;
        }
        return false;
    }

    /**
     * Works like getNameExpressions but matches on the base table only, with no alias check, and
     * joins non-blank parts with a line break, so one address prints as several lines.
     */
    public static HashMap getAddressExpressions(Column col, List repCols) {
        HashMap addrExps = new HashMap();
        String table = validateTableAlias(col.getTableAlias());
        String name = col.getColumnName();

        HashMap addrTypeVsCols = getAddressColumns(table);
        Object[] addrTypes = addrTypeVsCols.keySet().toArray();
        for(int types = 0; types < addrTypes.length; types++) {
            String addrType = (String) addrTypes[types];
            List addrCols = (List) addrTypeVsCols.get(addrType);
            HashMap colVsAlias = new HashMap();
            for(int i = 0; i < addrCols.size(); i++) {
                for(int j = repCols.size()-1; j >= 0; j--) {
                    Column repCol = (Column) repCols.get(j);
                    String tableAlias=validateTableAlias(repCol.getTableAlias());
                    if(!tableAlias.equals(table)) {
                        continue;
                    }
                    if(addrCols.get(i).equals(repCol.getColumnName())) {
                        colVsAlias.put(repCol.getColumnName(), repCol.getColumnAlias());
                        repCols.remove(repCol);
                    }
                }
            }
            String addrExp = null;
            for(int i = 0; i < addrCols.size(); i++) {
                if(colVsAlias.get(addrCols.get(i)) != null) {
                    if(addrExp == null) {
                        addrExp = "( ( $F{"+colVsAlias.get(addrCols.get(i))+"} != null && !$F{"+colVsAlias.get(addrCols.get(i))+"}.trim().equals(\"\") ) ? $F{"+colVsAlias.get(addrCols.get(i))+"}:\"\" ) ";
                    }
                    else {
                        addrExp += "+ ( ( $F{"+colVsAlias.get(addrCols.get(i))+"} != null && !$F{"+colVsAlias.get(addrCols.get(i))+"}.trim().equals(\"\") ) ? ( \"\\n\"+ $F{"+colVsAlias.get(addrCols.get(i))+"}):\"\" ) ";
                    }
                }
            }
            if(addrExp != null) {
                addrExps.put(addrType, addrExp);
            }
        }
        return addrExps;
    }

    /**
     * List order sets line order in the merged address; contacts have two address types, the other
     * tables one each, and unknown tables give an empty map.
     */
    public static HashMap getAddressColumns(String table) {
        HashMap addrTypeVsCols = new HashMap();
        if(table.equals("CrmContactAddress")) {
            List addrCols = new ArrayList();
            addrCols.add("MAILINGSTREET");
            addrCols.add("MAILINGCITY");
            addrCols.add("MAILINGSTATE");
            addrCols.add("MAILINGCOUNTRY");
            addrCols.add("MAILINGZIP");
            addrTypeVsCols.put("Contact Mailing Address", addrCols);

            addrCols = new ArrayList();
            addrCols.add("OTHERSTREET");
            addrCols.add("OTHERCITY");
            addrCols.add("OTHERSTATE");
            addrCols.add("OTHERCOUNTRY");
            addrCols.add("OTHERZIP");
            addrTypeVsCols.put("Contact Other Address", addrCols);
        }
        else if(table.equals("CrmLeadAddress")) {
            List addrCols = new ArrayList();
            addrCols.add("LANE");
            addrCols.add("CITY");
            addrCols.add("STATE");
            addrCols.add("COUNTRY");
            addrCols.add("CODE");
            addrTypeVsCols.put("Lead Address", addrCols);
        }
        else if(table.equals("CrmAccountShipAds")) {
            List addrCols = new ArrayList();
            addrCols.add("STREET");
            addrCols.add("CITY");
            addrCols.add("STATE");
            addrCols.add("COUNTRY");
            addrCols.add("CODE");
            addrTypeVsCols.put("Account Shipping Address", addrCols);
        }
        else if(table.equals("CrmAccountBillAds")){
            List addrCols = new ArrayList();
            addrCols.add("STREET");
            addrCols.add("CITY");
            addrCols.add("STATE");
            addrCols.add("COUNTRY");
            addrCols.add("CODE");
            addrTypeVsCols.put("Account Billing Address", addrCols);
        }
        return addrTypeVsCols;
    }

    /**
     * Lead and contact details map to a single full-name column; AaaUser maps first, middle and
     * last name under a key built from the entity, e.g. Lead becomes Lead Owner. entity is only
     * read when the table is AaaUser.
     */
    public static HashMap getNameColumns(String table, String entity) {
        HashMap nameTypeVsCols = new HashMap();
        if(table.equals("CrmLeadDetails")) {
                List nameColNames = new ArrayList();
            nameColNames.add("FULLNAME");
                nameTypeVsCols.put("Lead Name", nameColNames);
        }
        if(table.equals("CrmContactDetails")) {
                List nameColNames = new ArrayList();
            nameColNames.add("FULLNAME");
                nameTypeVsCols.put("Contact Name", nameColNames);
        }
        if(table.equals("AaaUser") && !entity.equals("Forecast Detail") && !entity.equals("Forecast Histor")){
                List nameColNames = new ArrayList();
                nameColNames.add("FIRST_NAME");
                nameColNames.add("MIDDLE_NAME");
                nameColNames.add("LAST_NAME");
                nameTypeVsCols.put(entity+" Owner", nameColNames);
        }
        return nameTypeVsCols;
    }


    /**
     * Decodes the alias the same way the header labels were built and returns the index of the
     * report column with that display name, or -1 when none matches.
     */
    private static int getIndexOf(List repCols, Column col) {
        for(int i = 0; i < repCols.size(); i++) {
            ReportColumn rc = (ReportColumn) repCols.get(i);
            String colName=col.getColumnAlias().replace("_"," ");
            colName=colName.replace("111111s","/");
            colName=colName.replace("222222s","-");
            colName=colName.replace("333333s","(");
            colName=colName.replace("444444s",")");
            colName=colName.replace("555555s","%");
            colName=colName.replace("666666s","&");
            colName=colName.replace("777777s",".");
            colName=colName.replace("888888s","@");
            colName=colName.replace("999999s",":");
            colName=colName.replace("111111q",",");
            colName=colName.replace("222222q","+");
            colName=colName.replace("333333q","?");

            String rcName = rc.getDisplayName();
            if(rcName.equals(colName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unrecognised database types, text types included, map to String.
     */
    public static Class getJavaClassForType(String dbType )
    {

        Class classType=String.class;
        if(dbType.equals("BIGINT")) {
            classType = Long.class;
        }
        else if(dbType.equals("INTEGER")) {
            classType = Integer.class;
        }
        else if(dbType.equals("FLOAT")) {
            classType  =Float.class;
        }
        else if(dbType.equals("DOUBLE")) {
            classType  =Double.class;
        }
        else if(dbType.equals("BOOLEAN")) {
            classType  =Boolean.class;
        }
        else if(dbType.equals("DATE")) {
            classType = java.util.Date.class;
        }
        else if(dbType.equals("DATETIME")) {
            classType = Timestamp.class;
        }
        return classType;
    }

    /**
     * Returns the position of the first sort column with the same table alias and column name, or
     * -1.
     */
    public static int isSortColumn(List sortCols, Column col) throws Exception {
        for(int i = 0; i < sortCols.size(); i++) {
            SortColumn sc= (SortColumn) sortCols.get(i);
            String name = sc.getColumnName();
            String table =  sc.getTableAlias();
            String tableAlias=col.getTableAlias();

            if(name.equals(col.getColumnName()) && table.equals(tableAlias)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a group whose expression reads the field named by the encoded alias. AaaUser aliases
     * name the group after the table alias instead, e.g. AaaUser2Group, so two grouping columns on
     * the same user alias get the same group name.
     */
    public static JRDesignGroup createGroup(Column rc)  throws Exception {
        // Replace whitespace in column name
        String colAlias =  rc.getColumnAlias().replace(" ", "_");
        colAlias = colAlias.replace("/","111111s");
        colAlias = colAlias.replace("-","222222s");
        colAlias = colAlias.replace("(","333333s");
        colAlias = colAlias.replace(")","444444s");
        colAlias = colAlias.replace("%","555555s");
        colAlias = colAlias.replace("&","666666s");
        colAlias = colAlias.replace(".","777777s");
        colAlias = colAlias.replace("@","888888s");
        colAlias = colAlias.replace(":","999999s");
        colAlias = colAlias.replace(",","111111q");
        colAlias = colAlias.replace("+","222222q");
        colAlias = colAlias.replace("?","333333q");

        String grpStart = colAlias;
        if(rc.getTableAlias().startsWith("AaaUser")) {
             grpStart = rc.getTableAlias();
        }
        JRDesignGroup grp=new JRDesignGroup();
        String grpName = grpStart + "Group";
        grp.setName(grpName);
        JRDesignExpression exp = new JRDesignExpression();
        exp.setValueClass(String.class);
        String tableAlias=validateTableAlias(rc.getTableAlias());
        TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableAlias);
        ColumnDefinition  colDef = tableDef.getColumnDefinitionByName(rc.getColumnName());

        Class classType=getJavaClassForType(colDef.getDataType());
        exp.setValueClass(classType);
        exp.setText("$F{" + colAlias + "}");
        grp.setExpression(exp);
        return grp;
    }

    /**
     * Collapses numbered aliases such as CrmSalesEntity3 or AaaUser1 to their base table name,
     * which is how metadata and the lookup maps store them; other names pass through unchanged.
     */
    public static String validateTableAlias(String alias) {
        if(alias.startsWith("CrmSalesEntity")) {
            alias="CrmSalesEntity";
        }
        else if(alias.startsWith("AaaUser")) {
            alias="AaaUser";
        }
        return alias;
    }

    /**
     * Returns null unless the alias starts with CrmSalesEntity or AaaUser. Otherwise the text
     * after the first seven characters, which for an AaaUser alias is its numeric suffix, indexes
     * the primary module list, and the last character is dropped, e.g. Leads becomes Lead.
     */
    private static String findEntity(String tableAlias){
        String alias = null;
        if(tableAlias.startsWith("CrmSalesEntity")){
            alias = "CrmSalesEntity";
        }
        else if(tableAlias.startsWith("AaaUser")) {
            alias="AaaUser";
        }
        else
            return null;
        int id = Integer.parseInt(""+tableAlias.substring((""+"AaaUser").length()));
        String module = ReportCustomizationUtil.getPrimaryModules()[id];
        String entity = module.substring(0,module.length()-1);
        return entity;
    }

    /**
     * Finds a select column by table alias and column name, ignoring the column alias, and returns
     * its index or -1.
     */
    public static int contains(List selectCols,Column col){
        for(int i=0;i<selectCols.size();i++){
            Column selCol = (Column)selectCols.get(i);
            if(selCol.getTableAlias().equals(col.getTableAlias())&&selCol.getColumnName().equals(col.getColumnName())){
                return i;
            }
        }
        return -1;
    }

    /**
     * Sets a JVM-wide system property listing two jars under the server.dir directory, joined by
     * the platform path separator, for Jasper's report compiler.
     */
    public static void setJasperClasspath(){
            System.setProperty("jasper.reports.compile.class.path",System.getProperty("server.dir")+"/lib/jasperreports-0.6.5.jar"+System.getProperty("path.separator")+
                                    System.getProperty("server.dir")+"/lib/AdvAuthentication.jar");
    }
}
