/*
 * Reads CRM report and dashboard definitions through the persistence layer and does one of three
 * things with them: exports them to an XML file, clones one report with all its child rows, or
 * builds nested field maps of tabs and sections. Export and clone both join CrmReport to its child
 * tables (modules, summary columns and calculations, grouping columns, matrix row and column
 * headers, date filter, chart config) in the same way, then walk the returned DataObject table by
 * table. Cloning relies on the private row-copy helpers, which copy content columns and mostly
 * leave key columns to cloneReport, which points each copy at the new report's REPORTID. The
 * section lookup mixes database tabs with the fixed User and Organization field lists from
 * getFields.
 */
package com.adventnet.crm.reports.util;

import com.adventnet.crm.common.util.CommonDBService;
import com.adventnet.crm.common.util.PersistenceCacheUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Logger;

public class ReportDBUtil {

    private static Logger logger = Logger.getLogger(ReportDBUtil.class.getName());

    /**
     * Writes every report folder, report and dashboard, with the saved query behind each report,
     * into populate-reports.xml in the current working directory. It runs two queries, one for the
     * report tree and one for the dashboard tree, each rooted at CrmConfig with its
     * CrmAccessibility rows. The dashboard result is merged into the report result before writing.
     */
    public static void exportAllReportsToXML() throws Exception {
        SelectQuery qry = new SelectQueryImpl(new Table("CrmConfig"));
        qry.addSelectColumn(new Column("CrmConfig", "*"));
        qry.addSelectColumn(new Column("CrmAccessibility", "*"));
        qry.addSelectColumn(new Column("CrmReportFolder", "*"));
        qry.addSelectColumn(new Column("CrmReport", "*"));
        qry.addSelectColumn(new Column("CrmReportModules", "*"));
        qry.addSelectColumn(new Column("CrmMtxRowHeaderCols", "*"));
        qry.addSelectColumn(new Column("CrmMtxColHeaderCols", "*"));
        qry.addSelectColumn(new Column("CrmSummaryColumns", "*"));
        qry.addSelectColumn(new Column("CrmGroupingCols", "*"));
        qry.addSelectColumn(new Column("CrmSummaryCalcs", "*"));
        qry.addSelectColumn(new Column("CrmChartConfig", "*"));
        qry.addSelectColumn(new Column("CrmReportDateFilter", "*"));

        // Sorting by folder and then by report id fixes the order of the CrmReport rows walked
        // below: FOLDERID first, then REPORTID.
        qry.addSortColumn(new SortColumn(new Column("CrmReportFolder", "FOLDERID"), true));
        qry.addSortColumn(new SortColumn(new Column("CrmReport", "REPORTID"), true));

        // Folder rows are tied to CrmConfig by matching the folder id to the config id; below,
        // each child table's key column is matched to its parent's REPORTID.
        Join join = new Join(new Table("CrmConfig"), new Table("CrmReportFolder"), new String[]{"CONFIGID"}, new String[]{"FOLDERID"}, 2);
        qry.addJoin(join);
        join = new Join(new Table("CrmConfig"), new Table("CrmAccessibility"), new String[]{"CONFIGID"}, new String[]{"CONFIGID"}, 2);
        qry.addJoin(join);
        join = new Join(new Table("CrmReportFolder"), new Table("CrmReport"), new String[]{"FOLDERID"}, new String[]{"FOLDERID"}, 1);
        qry.addJoin(join);
        // CrmReportModules, CrmSummaryColumns, CrmGroupingCols, CrmChartConfig,
        // CrmReportDateFilter and both matrix header tables hold the report id in differently
        // named columns; cloneReport uses the same mapping when it re-points copies.
        join = new Join(new Table("CrmReport"), new Table("CrmReportModules"), new String[]{"REPORTID"}, new String[]{"REPORTMODULESID"}, 2);
        qry.addJoin(join);
        join = new Join(new Table("CrmReport"), new Table("CrmSummaryColumns"), new String[]{"REPORTID"}, new String[]{"SUMMARYCOLUMNINFOID"}, 1);
        qry.addJoin(join);
        join = new Join(new Table("CrmSummaryColumns"), new Table("CrmSummaryCalcs"), new String[]{"COLID"}, new String[]{"SUMMARYCALCULATIONID"}, 1);
        qry.addJoin(join);
        join = new Join(new Table("CrmReport"), new Table("CrmGroupingCols"), new String[]{"REPORTID"}, new String[]{"GROUPINGCOLID"}, 1);
        qry.addJoin(join);
        join = new Join(new Table("CrmReport"), new Table("CrmChartConfig"), new String[]{"REPORTID"}, new String[]{"CHARTCONFIGURATIONID"}, 1);
        qry.addJoin(join);
        join = new Join(new Table("CrmReport"), new Table("CrmReportDateFilter"), new String[]{"REPORTID"}, new String[]{"DATEFILTERID"}, 1);
        qry.addJoin(join);
        join = new Join(new Table("CrmReport"), new Table("CrmMtxRowHeaderCols"), new String[]{"REPORTID"}, new String[]{"MATRIXREPORTID"}, 1);
        qry.addJoin(join);
        join = new Join(new Table("CrmReport"), new Table("CrmMtxColHeaderCols"), new String[]{"REPORTID"}, new String[]{"MATRIXREPORTID"}, 1);
        qry.addJoin(join);

        // The dashboard query mirrors the report query: config and accessibility rows, then
        // folders, dashboards and their items, sorted by id at each level.
        SelectQuery dbQry = new SelectQueryImpl(new Table("CrmConfig"));
        dbQry.addSelectColumn(new Column("CrmConfig", "*"));
        dbQry.addSelectColumn(new Column("CrmAccessibility", "*"));
        dbQry.addSelectColumn(new Column("CrmDashboardFolder", "*"));
        dbQry.addSelectColumn(new Column("CrmDashboard", "*"));
        dbQry.addSelectColumn(new Column("CrmDashboardItems", "*"));

        dbQry.addSortColumn(new SortColumn(new Column("CrmDashboardFolder", "DASHBOARDFOLDERID"), true));
        dbQry.addSortColumn(new SortColumn(new Column("CrmDashboard", "DASHBOARDID"), true));
        dbQry.addSortColumn(new SortColumn(new Column("CrmDashboardItems", "DASHBOARDITEMSID"), true));

        Join dbJoin = new Join(new Table("CrmConfig"), new Table("CrmDashboardFolder"), new String[]{"CONFIGID"}, new String[]{"DASHBOARDFOLDERID"}, 2);
        dbQry.addJoin(dbJoin);
        dbJoin = new Join(new Table("CrmConfig"), new Table("CrmAccessibility"), new String[]{"CONFIGID"}, new String[]{"CONFIGID"}, 2);
        dbQry.addJoin(dbJoin);
        dbJoin = new Join(new Table("CrmDashboardFolder"), new Table("CrmDashboard"), new String[]{"DASHBOARDFOLDERID"}, new String[]{"DASHBOARDFOLDERID"}, 1);
        dbQry.addJoin(dbJoin);
        dbJoin = new Join(new Table("CrmDashboard"), new Table("CrmDashboardItems"), new String[]{"DASHBOARDID"}, new String[]{"DASHBOARDID"}, 1);
        dbQry.addJoin(dbJoin);

        DataObject dbDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(dbQry);
        DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);

        Iterator reportRows = repDo.getRows("CrmReport");
        // Each snapshot entry is name, table, column, operation, and each module graph entry is
        // dashboard item name, module. Only the first element is matched against stored names, so
        // the two lists built next hold just those names, and a match's index picks the rest of
        // the entry.
        String[][] snapShots = {{"Today's Leads", "CrmLeadDetails", "LASTNAME", "COUNT"}, {"Today's Sales", "CrmPotential", "AMOUNT", "SUM"}};
        String[][] moduleGraphs = {{"Leads by Source", "Leads"}, {"Pipeline by Probability", "Potentials"}, {"Accounts by Industry", "Accounts"}, {"Pipeline by Stage", "Home"}};

        List snapShotsList = new ArrayList();
        for (int i = 0; i < snapShots.length; i++) {
            snapShotsList.add(snapShots[i][0]);
        }

        List moduleGraphList = new ArrayList();
        for (int i = 0; i < moduleGraphs.length; i++) {
            moduleGraphList.add(moduleGraphs[i][0]);
        }

        // A dashboard item named "Accounts by Industry" is at index 2 of moduleGraphList, so it
        // gains a CrmModuleDBItem row with its DASHBOARDITEMSID and MODULE "Accounts"; names not
        // in the list get no extra row.
        Iterator dbItems = dbDo.getRows("CrmDashboardItems");
        while (dbItems != null && dbItems.hasNext()) {
            Row dbItem = (Row) dbItems.next();
            String name = (String) dbItem.get("DASHBOARDITEMNAME");
            int index = moduleGraphList.indexOf(name);
            if (index != -1) {
                Row moduleDbRow = new Row("CrmModuleDBItem");
                moduleDbRow.set("DASHBOARDITEMSID", dbItem.get("DASHBOARDITEMSID"));
                moduleDbRow.set("MODULE", moduleGraphs[index][1]);
                dbDo.addRow(moduleDbRow);
            }
        }
        // For a report named "Today's Sales", index 1 yields a CrmSnapshot row with
        // SNAPSHOTTABLENAME CrmPotential, SNAPSHOTCOLUMNNAME AMOUNT and SNAPSHOTOPERATION SUM.
        // Every report, matched or not, then has its saved select query merged in by QUERYID.
        while (reportRows != null && reportRows.hasNext()) {
            Row reportRow = (Row) reportRows.next();
            String name = (String) reportRow.get("REPORTNAME");
            int index = snapShotsList.indexOf(name);
            if (index != -1) {
                Row snapShotRow = new Row("CrmSnapshot");
                snapShotRow.set("REPORTID", reportRow.get("REPORTID"));
                snapShotRow.set("SNAPSHOTCOLUMNNAME", snapShots[index][2]);
                snapShotRow.set("SNAPSHOTNAME", snapShots[index][0]);
                snapShotRow.set("SNAPSHOTOPERATION", snapShots[index][3]);
                snapShotRow.set("SNAPSHOTTABLENAME", snapShots[index][1]);
                repDo.addRow(snapShotRow);
            }
            Long qryId = (Long) reportRow.get("QUERYID");
            DataObject repQryDo = QueryUtil.getSelectQueryDO(qryId);
            repDo.merge(repQryDo);
        }
        // The dashboard rows, including the CrmModuleDBItem rows added above, are merged in after
        // the loop, so the single file holds both trees.
        repDo.merge(dbDo);

        // The File object exists so that a partly written file can be removed if the transform
        // throws; the original exception is rethrown after the delete.
        File file = new File("populate-reports.xml");
        try {
            Do2XmlConverter.transform(repDo, "populate-reports.xml");
        } catch (Exception e) {
            file.delete();
            throw e;
        }
    }

    /**
     * Copies the report with the given id under a new name, description and folder, along with a
     * copy of its saved select query and of each child row. All copies are stored in one add call
     * and the new REPORTID is returned. The source rows are only read.
     */
    public static Long cloneReport(Long reportId, String newName, String newDesc, Long newFolderId) throws Exception {

        SelectQuery qry = new SelectQueryImpl(new Table("CrmReport"));
        qry.addSelectColumn(new Column("CrmReport", "*"));
        qry.addSelectColumn(new Column("CrmReportModules", "*"));
        qry.addSelectColumn(new Column("CrmSummaryColumns", "*"));
        qry.addSelectColumn(new Column("CrmGroupingCols", "*"));
        qry.addSelectColumn(new Column("CrmSummaryCalcs", "*"));
        qry.addSelectColumn(new Column("CrmReportDateFilter", "*"));
        qry.addSelectColumn(new Column("CrmChartConfig", "*"));
        qry.addSelectColumn(new Column("CrmMtxRowHeaderCols", "*"));
        qry.addSelectColumn(new Column("CrmMtxColHeaderCols", "*"));

        Criteria crt = new Criteria(new Column("CrmReport", "REPORTID"), reportId, 0);
        qry.setCriteria(crt);

        Join join = new Join(new Table("CrmReport"), new Table("CrmReportModules"), new String[]{"REPORTID"}, new String[]{"REPORTMODULESID"}, 2);
        qry.addJoin(join);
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
        join = new Join(new Table("CrmReport"), new Table("CrmReportDateFilter"), new String[]{"REPORTID"}, new String[]{"DATEFILTERID"}, 1);
        qry.addJoin(join);
        join = new Join(new Table("CrmReport"), new Table("CrmChartConfig"), new String[]{"REPORTID"}, new String[]{"CHARTCONFIGURATIONID"}, 1);
        qry.addJoin(join);

        DataObject repDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(qry);
        Row repRow = repDo.getFirstRow("CrmReport");

        // The query clone is added to cloneDo first because cloneQryRow supplies the QUERYID that
        // the new report row must point to.
        Long qryId = (Long) repRow.get("QUERYID");
        DataObject cloneDo = PersistenceCacheUtil.getNonCachePersistenceHandle().constructDataObject();
        SelectQuery originalQry = QueryUtil.getSelectQuery(qryId);
        SelectQuery cloneQry = cloneSelectQuery(originalQry);
        Row cloneQryRow = QueryUtil.addSelectQueryIntoDO(cloneQry, cloneDo);

        Row originalRepRow = repDo.getFirstRow("CrmReport");
        // cloneReportRow copies name, description and folder, which are then overwritten with the
        // caller's values; only REPORTTYPE is kept from the source, and STATE is forced to SAVED.
        Row cloneRepRow = cloneReportRow(originalRepRow);
        cloneRepRow.set("REPORTNAME", newName);
        cloneRepRow.set("DESCRIPTION", newDesc);
        cloneRepRow.set("FOLDERID", newFolderId);
        cloneRepRow.set("QUERYID", cloneQryRow.get("QUERYID"));
        cloneDo.addRow(cloneRepRow);

        // Unlike the date filter and chart config below, the modules row is not inside a try, so
        // an exception while copying it ends the clone before anything is stored.
        Row originalRepModulesRow = repDo.getFirstRow("CrmReportModules", originalRepRow);
        Row cloneReportModulesRow = cloneReportModulesRow(originalRepModulesRow);
        cloneReportModulesRow.set("REPORTMODULESID", cloneRepRow.get("REPORTID"));
        cloneDo.addRow(cloneReportModulesRow);

        // Each summary column is copied together with only its own CrmSummaryCalcs rows, which are
        // fetched through the parent row, and the copy is tied to the new report id.
        Iterator originalSumColRows = repDo.getRows("CrmSummaryColumns");
        while (originalSumColRows != null && originalSumColRows.hasNext()) {
            Row originalSumColRow = (Row) originalSumColRows.next();
            Iterator originalSumCalcRows = repDo.getRows("CrmSummaryCalcs", originalSumColRow);
            cloneSummaryColRow(cloneDo, originalSumColRow, originalSumCalcRows, cloneRepRow.get("REPORTID"));
        }

        // Grouping columns and both matrix header tables are copied row by row, with their keys
        // set to the new REPORTID; an empty table adds no rows.
        Iterator originalGroupColsRows = repDo.getRows("CrmGroupingCols");
        while (originalGroupColsRows != null && originalGroupColsRows.hasNext()) {
            Row originalGroupColsRow = (Row) originalGroupColsRows.next();
            Row cloneGroupingColRow = cloneGroupingColRow(originalGroupColsRow);
            cloneGroupingColRow.set("GROUPINGCOLID", cloneRepRow.get("REPORTID"));
            cloneDo.addRow(cloneGroupingColRow);
        }

        Iterator rowHeaderRows = repDo.getRows("CrmMtxRowHeaderCols");
        while (rowHeaderRows != null && rowHeaderRows.hasNext()) {
            Row rowHeaderRow = (Row) rowHeaderRows.next();
            Row cloneRowHeaderRow = cloneRowHeaderColRow(rowHeaderRow);
            cloneRowHeaderRow.set("MATRIXREPORTID", cloneRepRow.get("REPORTID"));
            cloneDo.addRow(cloneRowHeaderRow);
        }

        Iterator colHeaderRows = repDo.getRows("CrmMtxColHeaderCols");
        while (colHeaderRows != null && colHeaderRows.hasNext()) {
            Row colHeaderRow = (Row) colHeaderRows.next();
            Row cloneColHeaderRow = cloneColHeaderColRow(colHeaderRow);
            cloneColHeaderRow.set("MATRIXREPORTID", cloneRepRow.get("REPORTID"));
            cloneDo.addRow(cloneColHeaderRow);
        }
        // If copying the date filter throws, the exception is swallowed and the clone goes ahead
        // without one; the chart config block below behaves the same way.
        try {
            Row originalRepDateFilterRow = repDo.getFirstRow("CrmReportDateFilter");
            Row cloneRDFRow = cloneReportDateFilterRow(originalRepDateFilterRow);
            cloneRDFRow.set("DATEFILTERID", cloneRepRow.get("REPORTID"));
            cloneDo.addRow(cloneRDFRow);
        } catch (Exception e) {
        }
        try {
            Row originalCCRow = repDo.getFirstRow("CrmChartConfig");
            Row cloneCCRow = cloneChartConfigRow(originalCCRow);
            cloneCCRow.set("CHARTCONFIGURATIONID", cloneRepRow.get("REPORTID"));
            cloneDo.addRow(cloneCCRow);
        } catch (Exception e) {
        }
        // All new rows, the query included, are written in this one call, so nothing reaches the
        // store if any earlier step throws.
        PersistenceCacheUtil.getNonCachePersistenceHandle().add(cloneDo);
        // The id is read from cloneRepRow after the add call; that row's REPORTID is the same
        // value that was copied into every child key above.
        return (Long) cloneRepRow.get("REPORTID");
    }

    /**
     * Copies the chart settings column by column; CHARTCONFIGURATIONID is left for cloneReport to
     * set to the new report id.
     */
    private static Row cloneChartConfigRow(Row ccRow) throws Exception {
        Row cloneRow = new Row("CrmChartConfig");
        cloneRow.set("AGGREGATEFUNCTION", ccRow.get("AGGREGATEFUNCTION"));
        cloneRow.set("CATAGORYCOLUMNALIAS", ccRow.get("CATAGORYCOLUMNALIAS"));
        cloneRow.set("CATAGORYCOLUMNNAME", ccRow.get("CATAGORYCOLUMNNAME"));
        cloneRow.set("CATAGORYTABLENAME", ccRow.get("CATAGORYTABLENAME"));
        cloneRow.set("CHARTTYPE", ccRow.get("CHARTTYPE"));
        cloneRow.set("DATACOLUMNALIAS", ccRow.get("DATACOLUMNALIAS"));
        cloneRow.set("DATACOLUMNNAME", ccRow.get("DATACOLUMNNAME"));
        cloneRow.set("DATATABLENAME", ccRow.get("DATATABLENAME"));
        cloneRow.set("IS3DEFFECT", ccRow.get("IS3DEFFECT"));
        cloneRow.set("SERIESCOLUMNALIAS", ccRow.get("SERIESCOLUMNALIAS"));
        cloneRow.set("SERIESCOLUMNNAME", ccRow.get("SERIESCOLUMNNAME"));
        cloneRow.set("SERIESTABLENAME", ccRow.get("SERIESTABLENAME"));
        return cloneRow;
    }

    /**
     * Copies the date filter settings, including the stored start and end dates; DATEFILTERID is
     * left for the caller to set.
     */
    private static Row cloneReportDateFilterRow(Row rdfRow) throws Exception {
        Row cloneRow = new Row("CrmReportDateFilter");
        cloneRow.set("DATEALIASNAME", rdfRow.get("DATEALIASNAME"));
        cloneRow.set("DATECOLUMNNAME", rdfRow.get("DATECOLUMNNAME"));
        cloneRow.set("DATEFILTER", rdfRow.get("DATEFILTER"));
        cloneRow.set("DATETABLENAME", rdfRow.get("DATETABLENAME"));
        cloneRow.set("ENDDATE", rdfRow.get("ENDDATE"));
        cloneRow.set("STARTDATE", rdfRow.get("STARTDATE"));
        return cloneRow;
    }

    /**
     * The grouping, row header and column header copies use the same four columns, TABLENAME,
     * COLUMNNAME, COLUMNALIAS and SORTORDER, and each leaves its report key column for the caller.
     */
    private static Row cloneGroupingColRow(Row colRow) {
        Row cloneGroupingColRow = new Row("CrmGroupingCols");
        cloneGroupingColRow.set("TABLENAME", colRow.get("TABLENAME"));
        cloneGroupingColRow.set("COLUMNNAME", colRow.get("COLUMNNAME"));
        cloneGroupingColRow.set("COLUMNALIAS", colRow.get("COLUMNALIAS"));
        cloneGroupingColRow.set("SORTORDER", colRow.get("SORTORDER"));
        return cloneGroupingColRow;
    }

    /**
     * Same column copy as cloneGroupingColRow, into CrmMtxRowHeaderCols; MATRIXREPORTID is set by
     * the caller.
     */
    private static Row cloneRowHeaderColRow(Row colRow) {
        Row cloneRowHeaderRow = new Row("CrmMtxRowHeaderCols");
        cloneRowHeaderRow.set("TABLENAME", colRow.get("TABLENAME"));
        cloneRowHeaderRow.set("COLUMNNAME", colRow.get("COLUMNNAME"));
        cloneRowHeaderRow.set("COLUMNALIAS", colRow.get("COLUMNALIAS"));
        cloneRowHeaderRow.set("SORTORDER", colRow.get("SORTORDER"));
        return cloneRowHeaderRow;
    }

    /**
     * Same column copy again, into CrmMtxColHeaderCols; MATRIXREPORTID is set by the caller.
     */
    private static Row cloneColHeaderColRow(Row colRow) {
        Row cloneColHeaderRow = new Row("CrmMtxColHeaderCols");
        cloneColHeaderRow.set("TABLENAME", colRow.get("TABLENAME"));
        cloneColHeaderRow.set("COLUMNNAME", colRow.get("COLUMNNAME"));
        cloneColHeaderRow.set("COLUMNALIAS", colRow.get("COLUMNALIAS"));
        cloneColHeaderRow.set("SORTORDER", colRow.get("SORTORDER"));
        return cloneColHeaderRow;
    }

    /**
     * Unlike the other helpers, this one sets the report key itself from colId and adds its rows
     * straight into the repDo parameter, which receives cloneDo from cloneReport. Each calculation
     * copy takes its SUMMARYCALCULATIONID from the new column row's COLID, and the calculation
     * rows are added before the column row.
     */
    private static void cloneSummaryColRow(DataObject repDo, Row colRow, Iterator calcRows, Object colId) throws Exception {
        Row cloneSumColRow = new Row("CrmSummaryColumns");
        cloneSumColRow.set("SUMMARYCOLUMNINFOID", colId);
        cloneSumColRow.set("COLUMNALIAS", colRow.get("COLUMNALIAS"));
        cloneSumColRow.set("COLUMNNAME", colRow.get("COLUMNNAME"));
        cloneSumColRow.set("TABLENAME", colRow.get("TABLENAME"));
        while (calcRows != null && calcRows.hasNext()) {
            Row calcRow = (Row) calcRows.next();
            Row cloneCalcRow = new Row("CrmSummaryCalcs");
            cloneCalcRow.set("CALCULATIONTYPE", calcRow.get("CALCULATIONTYPE"));
            cloneCalcRow.set("SUMMARYCALCULATIONID", cloneSumColRow.get("COLID"));
            repDo.addRow(cloneCalcRow);
        }
        repDo.addRow(cloneSumColRow);
    }

    /**
     * Copies the primary and secondary modules; REPORTMODULESID is set by cloneReport.
     */
    private static Row cloneReportModulesRow(Row rmRow) throws Exception {
        Row cloneRow = new Row("CrmReportModules");
        cloneRow.set("PRIMARYMODULE", rmRow.get("PRIMARYMODULE"));
        cloneRow.set("SECONDARYMODULES", rmRow.get("SECONDARYMODULES"));
        return cloneRow;
    }

    private static Row cloneReportRow(Row repRow) throws Exception {
        Row cloneRow = new Row("CrmReport");
        cloneRow.set("DESCRIPTION", repRow.get("DESCRIPTION"));
        cloneRow.set("FOLDERID", repRow.get("FOLDERID"));
        cloneRow.set("REPORTNAME", repRow.get("REPORTNAME"));
        cloneRow.set("STATE", "SAVED");
        cloneRow.set("REPORTTYPE", repRow.get("REPORTTYPE"));
        return cloneRow;
    }

    /**
     * Builds a new query on the first table of the source query, adds the source's select columns,
     * sort columns and joins in their original order, and then sets the source's criteria. The
     * objects returned by the source are passed to the clone as they are, not rebuilt.
     */
    private static SelectQuery cloneSelectQuery(SelectQuery qry) throws Exception {
        SelectQuery cloneQry = new SelectQueryImpl((Table) qry.getTableList().get(0));
        List selectCols = qry.getSelectColumns();
        for (int i = 0; i < selectCols.size(); i++) {
            cloneQry.addSelectColumn((Column) selectCols.get(i));
        }
        List sortCols = qry.getSortColumns();
        for (int i = 0; i < sortCols.size(); i++) {
            cloneQry.addSortColumn((SortColumn) sortCols.get(i));
        }
        List joins = qry.getJoins();
        for (int i = 0; i < joins.size(); i++) {
            cloneQry.addJoin((Join) joins.get(i));
        }
        cloneQry.setCriteria(qry.getCriteria());
        return cloneQry;
    }

    /**
     * Same as the two-argument form with no tab type, so the forecast amount fields are not
     * filtered out.
     */
    public static HashMap getSections(List modules) throws Exception {
        return getSections(modules, null);
    }

    /**
     * Returns a map from module or tab name to an ordered map of sections. Each section is keyed
     * by an Object[] of its NAME and SYSTEMNAME, and its value maps field label to
     * "table:column:label:presence". User and Organization come from getFields and are inserted
     * first, in list order; every other module's tab is fetched in one query and added after them.
     * Because the section keys are arrays they compare by identity, so callers can iterate these
     * maps but cannot look up a section with a new array.
     */
    public static HashMap getSections(List modules, String tabType) throws Exception {
        HashMap moduleVsSections = new LinkedHashMap();
        Long roleId = CommonDBService.getCurrentRoleId();
        boolean isAvoid = false;
        Criteria crt = null;
        // Each listed module other than User and Organization adds its tab id to one OR chain, so
        // a single query covers all of them.
        for (int i = 0; i < modules.size(); i++) {
            String module = (String) modules.get(i);
            if (module.equals("User") || module.equals("Organization")) {
                moduleVsSections.put(module, getFields(module));
                continue;
            }
            Long pcId = CommonDBService.getpcId(module);

            if (crt == null) {
                crt = new Criteria(new Column("CrmTab", "TABID"), pcId, 0);
            } else {
                crt = crt.or(new Criteria(new Column("CrmTab", "TABID"), pcId, 0));
            }
            // These modules have no role-based field access rows
            if (module.equals("Activities") || module.equals("Forecasts") || module.equals("Users")
                    || module.equals("Attachments") || module.equals("Notes") || module.equals("Competitors")) {
                // One such module anywhere in the list drops the CrmRoleFieldRel join and the role
                // filter for every tab in the query, not only for that module.
                isAvoid = true;
            }
        }
        // An empty list, or one holding only User and Organization, returns here without querying
        // the database.
        if (crt == null) {
            return moduleVsSections;
        }
        // The PRESENCE and role conditions are joined with and onto the whole OR chain of tabs.
        // The role conditions apply only when a current role id exists and no listed module is one
        // of the six above.
        crt = crt.and(new Criteria(new Column("CrmField", "PRESENCE"), new Long(0), 1));
        if (isAvoid == false && roleId != null) {
            crt = crt.and(new Criteria(new Column("CrmRoleFieldRel", "ROLEID"), roleId, 0));
            crt = crt.and(new Criteria(new Column("CrmRoleFieldRel", "ACCESS"), new Boolean(true), 0));
        }
        SelectQuery sectionQry = new SelectQueryImpl(new Table("CrmTab"));
        sectionQry.addSelectColumn(new Column("CrmTab", "*"));
        sectionQry.addSelectColumn(new Column("CrmSection", "*"));
        sectionQry.addSelectColumn(new Column("CrmField", "*"));
        sectionQry.addSortColumn(new SortColumn(new Column("CrmTab", "TABID"), true));
        sectionQry.addSortColumn(new SortColumn(new Column("CrmSection", "SECTIONID"), true));
        sectionQry.addSortColumn(new SortColumn(new Column("CrmField", "FIELDID"), true));
        // Sections are matched to tabs on TABID, and fields to sections on SECTIONID and TABID
        // together.
        Join join = new Join("CrmTab", "CrmSection", new String[]{"TABID"}, new String[]{"TABID"}, 2);
        sectionQry.addJoin(join);
        join = new Join("CrmSection", "CrmField", new String[]{"SECTIONID", "TABID"}, new String[]{"SECTIONID", "TABID"}, 2);
        sectionQry.addJoin(join);
        if (isAvoid == false) {
            join = new Join("CrmField", "CrmRoleFieldRel", new String[]{"FIELDID"}, new String[]{"FIELDID"}, 2);
            sectionQry.addJoin(join);
            sectionQry.addSelectColumn(new Column("CrmRoleFieldRel", "*"));
        }
        sectionQry.setCriteria(crt);
        DataObject sectionDo = PersistenceCacheUtil.getNonCachePersistenceHandle().get(sectionQry);
        // The result is walked tab by tab. Section rows are reached through the tab row, and field
        // rows are selected from the same DataObject by TABID and SECTIONID, so no further query
        // is run.
        Iterator tabRows = sectionDo.getRows("CrmTab");
        while (tabRows != null && tabRows.hasNext()) {
            Row tabRow = (Row) tabRows.next();
            String tabName = (String) tabRow.get("NAME");

            HashMap sections = new LinkedHashMap();
            Iterator sectionRows = sectionDo.getRows("CrmSection", tabRow);
            while (sectionRows != null && sectionRows.hasNext()) {
                Row sectionRow = (Row) sectionRows.next();
                String secName = (String) sectionRow.get("NAME");
                String sysName = (String) sectionRow.get("SYSTEMNAME");
                // Sections whose name begins with "Related List" or "Comments Information" are
                // left out entirely, not even as empty maps.
                if (secName.startsWith("Related List") || secName.startsWith("Comments Information")) {
                    continue;
                }
                HashMap fields = new LinkedHashMap();
                Criteria fieldCrt = new Criteria(new Column("CrmField", "TABID"), tabRow.get("TABID"), 0);
                fieldCrt = fieldCrt.and(new Criteria(new Column("CrmField", "SECTIONID"), sectionRow.get("SECTIONID"), 0));
                Iterator fieldRows = sectionDo.getRows("CrmField", fieldCrt);
                while (fieldRows != null && fieldRows.hasNext()) {
                    Row fieldRow = (Row) fieldRows.next();
                    String label = (String) fieldRow.get("FIELDLABEL");
                    String table = (String) fieldRow.get("TABLENAME");
                    String column = (String) fieldRow.get("COLUMNNAME");
                    Long mandatory = (Long) fieldRow.get("PRESENCE");
                    // Fields missing a table, column or label are skipped. The forecast amount
                    // fields are dropped only when tabType is "Reports"; the comment contents, any
                    // FULLNAME column and the sales entity status are dropped in every case.
                    if (table == null || column == null || label == null) {
                        continue;
                    }
                    if (tabType != null && tabType.equals("Reports")
                            && table.equals("CrmForecast") && (column.equals("BESTCASEAMOUNT") || column.equals("COMMITAMOUNT"))) {
                        continue;
                    }
                    if (table.equals("CrmComments") && column.equals("COMMENTCONTENTS")) {
                        continue;
                    }
                    if (column.equals("FULLNAME")) {
                        continue;
                    }
                    if (table.equals("CrmSalesEntity") && column.equals("STATUS")) {
                        continue;
                    }
                    // For a field with table CrmLeadDetails, column LASTNAME, label "Last Name"
                    // and PRESENCE 2, the value is "CrmLeadDetails:LASTNAME:Last Name:2". A later
                    // field with the same label in the same section replaces the earlier one.
                    String value = table + ":" + column + ":" + label + ":" + mandatory;
                    fields.put(label, value);
                }
                // Sections left with no fields are still added, with an empty field map.
                sections.put(new Object[]{secName, sysName}, fields);
            }
            // The tab's NAME column is the key here, so the outer map is keyed by the module
            // strings for User and Organization but by tab names for database modules.
            moduleVsSections.put(tabName, sections);
        }
        return moduleVsSections;
    }

    /**
     * Gives the fixed section and field layout for the User and Organization modules, in the same
     * nested shape as getSections, and null for any other module. Each value here is a two-part
     * "Module:Field" string rather than the four-part database form, so callers that split the
     * value must handle both forms.
     */
    public static HashMap getFields(String module) {
        HashMap sections = new LinkedHashMap();
        if (module.equals("User")) {
            HashMap fields = new LinkedHashMap();
            fields.put("First Name", "User:FirstName");
            fields.put("Last Name", "User:LastName");
            fields.put("Email", "User:Email");
            fields.put("Mobile", "User:Mobile");
            fields.put("Fax", "User:Fax");
            fields.put("Phone", "User:Phone");
            // Both elements of the section key are the same string, whereas database sections use
            // NAME and SYSTEMNAME.
            sections.put(new Object[]{"User Information", "User Information"}, fields);
            fields = new LinkedHashMap();
            fields.put("City", "User:City");
            fields.put("Street", "User:Street");
            fields.put("State", "User:State");
            fields.put("Country", "User:Country");
            fields.put("Zip Code", "User:Zip");
            sections.put(new Object[]{"Address Information", "Address Information"}, fields);
        } else if (module.equals("Organization")) {
            HashMap fields = new LinkedHashMap();
            fields.put("Organization Name", "Organization:Name");
            fields.put("Organization Description", "Organization:Description");
            fields.put("Url", "Organization:URL");
            fields.put("Mobile", "Organization:Mobile");
            fields.put("Fax", "Organization:Fax");
            fields.put("Phone", "Organization:Phone");
            sections.put(new Object[]{"Organization Information", "Organization Information"}, fields);
            fields = new LinkedHashMap();
            fields.put("City", "Organization:City");
            fields.put("Street", "Organization:Street");
            fields.put("State", "Organization:State");
            fields.put("Country", "Organization:Country");
            fields.put("Zip Code", "Organization:Zip");
            sections.put(new Object[]{"Address Information", "Address Information"}, fields);
        } else {
            return null;
        }
        return sections;
    }
}
