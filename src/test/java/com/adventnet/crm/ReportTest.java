/*
 * Exercises reports end to end over HTTP: tests save leads, build reports by posting the wizard's
 * last form, then run, sort, filter, chart, export, copy and delete them. Each test checks both
 * the returned HTML and the report configuration tables. The helpers chain: createLead saves a
 * lead and returns its id, createReport posts a report into the lead-reports folder and returns
 * the largest id with the given name, and summaryBySource wraps createReport for a summary grouped
 * by lead source. Dashboards reuse such a summary report as the source of their chart and table
 * components, and names are chosen per test so lookups by name find that test's own rows.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.crm.dashboards.util.FunnelChart;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/** Reports (build, customize, run, charts, sort, date filter, save as, delete), report folders, export,
 *  dashboards and their folders, dashboard components. */
public class ReportTest extends WebAppTestBase {

    /**
     * This is the folder id every report from createReport is posted into; the save-as test copies
     * into folder 17 instead, to show the copy can land elsewhere.
     */
    private static final String LEAD_REPORTS = "16";

    /**
     * Saves a lead with first name Rita and returns its id. MAX(LEADID) yields a single id even if
     * several leads share the last name and company. The revenue goes in as plain text such as
     * 2500, which a run page formats as $2,500.00.
     */
    private static Object createLead(String last, String company, String source, String revenue) throws Exception {
        post("/CreateLead.do", "module", "Leads", "property(First Name)", "Rita", "property(Last Name)", last,
                "property(Company)", company, "property(Lead Source)", source, "property(Annual Revenue)", revenue);
        return queryValue("SELECT MAX(LEADID) FROM CrmLeadDetails WHERE LASTNAME = ? AND COMPANY = ?", last, company);
    }

    /** A new Leads report as the wizard posts it (the page joins the ticked columns into selectedColumnsString). */
    private static Object createReport(String name, String type, String group, String... more) throws Exception {
        // These are the fields of the wizard's last step. updateAndRun both saves and runs the
        // report, and reportId stays empty for a new report. selectedColumnsString lists
        // table:column:label triples, each ended by a semicolon: here lead name, company and
        // annual revenue. Group1 carries the summary grouping column or none, and the second and
        // third groupings stay none.
        String[] fields = {"actionItem", "updateAndRun", "reportId", "", "modulesString", "Leads:",
            "selectedColumnsString", "CrmLeadDetails:FULLNAME:Lead_Name;CrmLeadDetails:COMPANY:Company;CrmLeadDetails:ANNUALREVENUE:Annual Revenue;",
            "reportName", name, "reportDesc", "made by a test", "folder", LEAD_REPORTS, "isSaved", "true", "reportType", type,
            "booleanoperator", "and", "Group1", group, "Sort1", "Ascending", "Group2", "none", "Sort2", "Ascending", "Group3", "none", "Sort3", "Ascending"};
        // The caller's extra pairs go after the fixed ones, so a test can add filter rows, matrix
        // headers or summary checkboxes. Both arrays hold name-value pairs, so the joined array
        // keeps names and values alternating.
        String[] all = new String[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        post("/CustomReport.do", all);
        // The report is found by the name just posted. If the save failed, this returns null, and
        // the caller's assertNotNull or later toString call fails there.
        return queryValue("SELECT MAX(REPORTID) FROM CrmReport WHERE REPORTNAME = ?", name);
    }

    /**
     * Builds a summary grouped by lead source with one annual-revenue calculation, the trailing 2
     * of the checkbox name. The dashboard test later sees that calculation as sum of Annual
     * Revenue and stores it as SUM.
     */
    private static Object summaryBySource(String name) throws Exception {
        return createReport(name, "summary", "CrmLeadDetails:LEADSOURCE:Lead Source",
                "cb:CrmLeadDetails:ANNUALREVENUE:Annual Revenue:2", "on");
    }

    @Test
    public void leadReportIsBuiltRunAndListed() throws Exception {
        // Step 0 offers Leads as the primary module. Posting curstep 0 with Leads must return a
        // page listing lead columns in the same table:column:label form that createReport posts.
        assertTrue(get("/CustomReport.do?step=0").body().contains("name=\"primarymodule\" value=\"Leads\""));
        String wizard = post("/CustomReport.do", "curstep", "0", "primarymodule", "Leads").body();
        assertTrue(wizard, wizard.contains("value=\"CrmLeadDetails:COMPANY:Company\"") && wizard.contains("name=\"modulesString\" value=\"Leads:\""));

        createLead("Levi", "Lambda Looms", "Trade Show", "2500");
        Object id = createReport("Open leads of the test", "tabular", "none");
        assertNotNull(id);
        // ISSAVED true and a CrmReportModules row keyed by the report id with primary module Leads
        // show the post stored the report and did not only run it.
        assertEquals(Boolean.TRUE, queryValue("SELECT ISSAVED FROM CrmReport WHERE REPORTID = ?", id));
        assertEquals("Leads", queryValue("SELECT PRIMARYMODULE FROM CrmReportModules WHERE REPORTMODULESID = ?", id));

        String run = get("/CustomReport.do?actionItem=run&repType=tabular&reportId=" + id).body();
        // The run joins first and last name into one cell, Rita Levi, and formats revenue 2500 as
        // $2,500.00.
        assertTrue(run, run.contains("Rita Levi") && run.contains("Lambda Looms") && run.contains("$2,500.00"));
        assertTrue(get("/ShowDetails.do?module=Reports").body().contains("Open leads of the test"));
    }

    @Test
    public void convertedLeadsShowOnlyInThePredefinedReport() throws Exception {
        Object lead = createLead("Conway", "Conversion Works", "Partner", "100");
        Object open = createReport("Leads still open", "tabular", "none");
        // The lead exists before it is converted, so the open-leads report made above and the
        // existing Converted Leads report both run over it. Converting with NoPotential sets
        // CONVERTED, which the next line checks.
        post("/ConvertLead.do", "leadid", lead.toString(), "SalesManId", "1", "NoPotential", "NoPotential");
        assertEquals(Boolean.TRUE, queryValue("SELECT CONVERTED FROM CrmLeadDetails WHERE LEADID = ?", lead));

        // Converted Leads is a report that already exists when the test runs and is found by name.
        // It lists the converted company, while the report made here leaves it out.
        Object converted = queryValue("SELECT REPORTID FROM CrmReport WHERE REPORTNAME = 'Converted Leads'");
        assertTrue(get("/CustomReport.do?actionItem=run&reportId=" + converted).body().contains("Conversion Works"));
        assertFalse(get("/CustomReport.do?actionItem=run&reportId=" + open).body().contains("Conversion Works"));

        // the predefined report can't be deleted
        post("/CustomReport.do", "actionItem", "delete", "reportId", converted.toString());
        // The delete post is answered, yet the count of rows with that id stays 1.
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM CrmReport WHERE REPORTID = ?", converted));
    }

    @Test
    public void summaryReportTotalsAndItsChart() throws Exception {
        createLead("Sum", "Summa Sails", "Seminar Partner", "4000");
        createLead("Sum", "Lesser Sails", "Seminar Partner", "1500");
        // Two checkboxes on annual revenue, ending in :2 and :5, ask for two calculations. The
        // run's group total for Seminar Partner is 4000 plus 1500, shown as $5,500.00.
        Object id = createReport("Leads by source (test)", "summary", "CrmLeadDetails:LEADSOURCE:Lead Source",
                "cb:CrmLeadDetails:ANNUALREVENUE:Annual Revenue:2", "on", "cb:CrmLeadDetails:ANNUALREVENUE:Annual Revenue:5", "on");
        assertEquals("2", queryValue("SELECT c.CALCULATIONTYPE FROM CrmSummaryCalcs c JOIN CrmSummaryColumns s ON s.COLID = c.SUMMARYCALCULATIONID WHERE s.SUMMARYCOLUMNINFOID = ?", id));
        assertEquals("LEADSOURCE", queryValue("SELECT COLUMNNAME FROM CrmGroupingCols WHERE GROUPINGCOLID = ?", id));
        String run = get("/CustomReport.do?actionItem=run&repType=summary&reportId=" + id).body();
        assertTrue(run, run.contains("Seminar Partner") && run.contains("Summa Sails") && run.contains("$5,500.00"));

        // The chart form offers the :5 calculation for the y axis and the grouping column for the
        // x axis; the chart post below sends both back.
        String chartForm = get("/CustomReport.do?actionItem=addChart&reportId=" + id).body();
        assertTrue(chartForm, chartForm.contains("value=\"CrmLeadDetails:ANNUALREVENUE:Annual Revenue:5\"")
                && chartForm.contains("value=\"CrmLeadDetails:LEADSOURCE:Lead Source\""));
        // the highest revenue of the source
        String charted = post("/CustomReport.do", "actionItem", "updateChartAndRun", "reportId", id.toString(), "chartType", "3",
                "yaxis", "CrmLeadDetails:ANNUALREVENUE:Annual Revenue:5", "xaxis", "CrmLeadDetails:LEADSOURCE:Lead Source", "series", "none").body();
        // Charting the :5 calculation stores MAX as the aggregate. The chart table therefore shows
        // 4000, the larger of the two Seminar Partner revenues, rather than the 5500 sum.
        assertEquals("MAX", queryValue("SELECT AGGREGATEFUNCTION FROM CrmChartConfig WHERE CHARTCONFIGURATIONID = ?", id));
        assertTrue(charted, charted.contains("class=\"chart\"") && charted.contains("<td>Seminar Partner</td><td>4000"));

        // the chart servlet reads and deletes only the charts saved for it, no other temp file
        File other = File.createTempFile("report", ".txt");
        get("/ChartServlet?fileName=" + other.getName() + "&reportId=" + id + "&chartWidth=300&chartHeight=200");
        // createTempFile puts the file in the default temp directory. delete() returns true only
        // if the file still exists, so this proves the servlet request naming it left it there.
        assertTrue(other.delete());

        post("/CustomReport.do", "actionItem", "deleteChart", "reportId", id.toString());
        // After deleteChart, the config query for the report id finds no CHARTTYPE.
        assertNull(queryValue("SELECT CHARTTYPE FROM CrmChartConfig WHERE CHARTCONFIGURATIONID = ?", id));

        // a company name with an apostrophe in a chart of the companies
        createLead("Sum", "O'Hara Oars", "Seminar Partner", "250");
        // O'Hara Oars is the only lead of its company, and its name holds an apostrophe. The chart
        // table must still show it next to its revenue of 250.
        Object byCompany = createReport("Leads by company (test)", "summary", "CrmLeadDetails:COMPANY:Company",
                "cb:CrmLeadDetails:ANNUALREVENUE:Annual Revenue:2", "on");
        String oars = post("/CustomReport.do", "actionItem", "updateChartAndRun", "reportId", byCompany.toString(), "chartType", "3",
                "yaxis", "CrmLeadDetails:ANNUALREVENUE:Annual Revenue:2", "xaxis", "CrmLeadDetails:COMPANY:Company", "series", "none").body();
        assertTrue(oars, oars.contains("<td>O'Hara Oars</td><td>250"));
    }

    @Test
    public void matrixCellsSumOnlyTheFilteredRows() throws Exception {
        Object in = createLead("Matrix", "Matrix Mills", "Matrix Fair", "100");
        Object out = createLead("Outside", "Outside Oaks", "Matrix Fair", "900");
        // Both leads get industry Mining, so they fall in one matrix column under the same source.
        // Only the company filter, starts with Matrix, tells them apart.
        execute("UPDATE CrmLeadDetails SET INDUSTRY = 'Mining' WHERE LEADID IN (?, ?)", in, out);
        Object id = createReport("Matrix of filtered leads (test)", "matrix", "none", "RowHeader1", "CrmLeadDetails:LEADSOURCE:Lead Source",
                "RowHdrSort1", "Ascending", "ColHeader1", "CrmLeadDetails:INDUSTRY:Industry", "ColHdrSort1", "Ascending",
                "cb:CrmLeadDetails:ANNUALREVENUE:Annual Revenue:2", "on", "searchfield1", "CrmLeadDetails:COMPANY:Company",
                "searchfieldtype1", "T", "textcondition1", "starts with", "searchtext1", "Matrix", "numcondition1", "None",
                "datecondition1", "None", "searchnum1", "", "searchdate1", "");
        String run = get("/CustomReport.do?actionItem=run&repType=matrix&reportId=" + id).body();
        // The cell must read 100.0. A reading of 1000.0 would be 100 plus the filtered-out 900, so
        // its absence shows the cell sums only rows that pass the filter.
        assertTrue(run, run.contains("Matrix Fair") && run.contains(">100.0</span>") && !run.contains(">1000.0</span>"));
    }

    @Test
    public void reportIsSortedAndFilteredByDate() throws Exception {
        createLead("Aardvark", "Aardvark Alloys", "Chat", "10");
        createLead("Zebra", "Zebra Zinc", "Chat", "10");
        Object id = createReport("Sorted leads (test)", "tabular", "none");
        // Repeating the same sort URL toggles the order: the first request sorts company
        // ascending, the second descending. The order left in CrmReportSortCol is DESC.
        String sort = "/CustomReport.do?actionItem=sort&reportId=" + id + "&sortCol=CrmLeadDetails:COMPANY";
        String first = get(sort).body();
        assertTrue(first.indexOf("Aardvark Alloys") < first.indexOf("Zebra Zinc"));
        String second = get(sort).body();
        assertTrue(second.indexOf("Zebra Zinc") < second.indexOf("Aardvark Alloys"));
        assertEquals("DESC", queryValue("SELECT SORTORDER FROM CrmReportSortCol WHERE REPORTID = ?", id));

        // The date filter field uses the table:column:label form with the table name
        // CrmSalesEntity0. Spaces in the label become + in the query string.
        String created = "CrmSalesEntity0:CREATEDTIME:Lead Created Time";
        // Leads saved during the test fall in today but not in last year, so the last-year run
        // shows the empty-result text.
        assertTrue(get("/CustomReport.do?actionItem=run&reportId=" + id + "&stdDateFilterField=" + created.replace(" ", "+")
                + "&stdDateFilter=today&startdate=&enddate=").body().contains("Zebra Zinc"));
        String lastYear = get("/CustomReport.do?actionItem=run&reportId=" + id + "&stdDateFilterField=" + created.replace(" ", "+")
                + "&stdDateFilter=lastyear&startdate=&enddate=").body();
        assertFalse(lastYear.contains("Zebra Zinc"));
        assertTrue(lastYear.contains("No records to show."));
    }

    @Test
    public void exportsOfAFilteredRunHoldOnlyItsRows() throws Exception {
        Object old = createLead("Bygone", "Bygone Bricks", "Chat", "10");
        createLead("Current", "Current Cables", "Chat", "10");
        // One lead is backdated to June 2001. A custom range from 1/1/2001 to 12/31/2001,
        // URL-encoded as 1%2F1%2F2001, then keeps only that lead.
        execute("UPDATE CrmSalesEntity SET CREATEDTIME = '2001-06-15 10:00:00' WHERE SEID = ?", old);
        Object id = createReport("Leads of 2001 (test)", "tabular", "none");
        String run = get("/CustomReport.do?actionItem=run&reportId=" + id + "&repType=tabular&stdDateFilterField="
                + "CrmSalesEntity0:CREATEDTIME:Lead Created Time".replace(" ", "+") + "&stdDateFilter=custom&startdate=1%2F1%2F2001&enddate=12%2F31%2F2001").body();
        // The export link is read from the filtered run page rather than built, so the CSV gets
        // whatever filter parameters the page put into it. The captured path starts after /crm,
        // and &amp; from the HTML is turned back into & before the request.
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("href=\"/crm(/ExportReport\\.do\\?fileType=csv[^\"]*)\"").matcher(run);
        assertTrue(run, link.find());
        String csv = get(link.group(1).replace("&amp;", "&")).body();
        assertTrue(csv, csv.contains("Bygone Bricks") && !csv.contains("Current Cables"));
        // a range with a start only
        String since = get("/CustomReport.do?actionItem=run&reportId=" + id + "&repType=tabular&stdDateFilterField="
                + "CrmSalesEntity0:CREATEDTIME:Lead Created Time".replace(" ", "+") + "&stdDateFilter=custom&startdate=1%2F1%2F2002&enddate=").body();
        // With an empty end date the range is open, so from 1/1/2002 onward the current lead stays
        // and the 2001 one drops out.
        assertTrue(since, since.contains("Current Cables") && !since.contains("Bygone Bricks"));
    }

    @Test
    public void reportIsCustomizedSavedAsAndDeleted() throws Exception {
        createLead("Filter", "Filtered Foundry", "Advertisement", "70");
        createLead("Other", "Other Oddities", "Advertisement", "70");
        // searchfield1 and its companions form the first filter row. Text type T with starts with
        // Filtered matches one company, and the number and date conditions stay None because the
        // field is text.
        Object id = createReport("Filtered leads (test)", "tabular", "none", "searchfield1", "CrmLeadDetails:COMPANY:Company",
                "searchfieldtype1", "T", "textcondition1", "starts with", "searchtext1", "Filtered", "numcondition1", "None",
                "datecondition1", "None", "searchnum1", "", "searchdate1", "");
        String run = get("/CustomReport.do?actionItem=run&reportId=" + id).body();
        assertTrue(run, run.contains("Filtered Foundry") && !run.contains("Other Oddities"));

        String customize = get("/CustomReport.do?actionItem=customize&reportId=" + id).body();
        // The customize page must refill the report name and the filter text from what was stored.
        assertTrue(customize, customize.contains("name=\"reportName\" id=\"reportName\" value=\"Filtered leads (test)\"")
                && customize.contains("name=\"searchtext1\" value=\"Filtered\""));

        // Save as copies the report into folder 17, not the original's folder 16. The copy keeps
        // the filter, as the run of the copy shows.
        post("/CustomReport.do", "actionItem", "saveAs", "reportId", id.toString(), "reportName", "Copy of filtered (test)",
                "reportDesc", "copy", "folder", "17");
        Object copy = queryValue("SELECT REPORTID FROM CrmReport WHERE REPORTNAME = 'Copy of filtered (test)'");
        assertEquals(17L, queryValue("SELECT FOLDERID FROM CrmReport WHERE REPORTID = ?", copy));
        assertTrue(get("/ShowDetails.do?module=Reports").body().contains("Copy of filtered (test)"));
        String copied = get("/CustomReport.do?actionItem=run&reportId=" + copy).body();
        assertTrue(copied, copied.contains("Filtered Foundry") && !copied.contains("Other Oddities"));

        // a user without the role that manages reports makes no copy
        HttpClient nora = signedInUserWithout("Crm_Implied_Manage_Reports", "nora");
        // The same save-as from a user without Crm_Implied_Manage_Reports must store nothing under
        // the new name.
        post(nora, "/CustomReport.do", "actionItem", "saveAs", "reportId", id.toString(), "reportName", "Not copied (test)",
                "reportDesc", "copy", "folder", "17");
        assertNull(queryValue("SELECT REPORTID FROM CrmReport WHERE REPORTNAME = 'Not copied (test)'"));

        post("/CustomReport.do", "actionItem", "delete", "reportId", copy.toString());
        // Deleting the copy removes both its CrmReport row and its CrmReportModules row, which
        // share the report id as key.
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM CrmReport WHERE REPORTID = ?", copy));
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM CrmReportModules WHERE REPORTMODULESID = ?", copy));
    }

    @Test
    public void reportFolderIsCreatedEditedAndDeleted() throws Exception {
        assertTrue(get("/CustomizeReportFolder.do?step=newReportFolder").body().contains("name=\"step\" value=\"createReportFolder\""));
        // The new-folder page posts step createReportFolder. With allowedUsers noUsers the
        // folder's ACCESSORTYPE reads 2, and after the update with allUsers, ACCESSIBILEBY reads
        // -1.
        post("/CustomizeReportFolder.do", "step", "createReportFolder", "folderName", "Test folder", "folderDesc", "mine",
                "allowedUsers", "noUsers");
        Object id = queryValue("SELECT FOLDERID FROM CrmReportFolder WHERE FOLDERNAME = 'Test folder'");
        assertEquals(2, queryValue("SELECT ACCESSORTYPE FROM CrmAccessibility WHERE CONFIGID = ?", id));
        assertTrue(get("/ShowDetails.do?module=Reports").body().contains("Test folder"));

        String edit = get("/CustomizeReportFolder.do?step=editReportFolder&reportFolderId=" + id).body();
        assertTrue(edit, edit.contains("value=\"Test folder\"") && edit.contains("value=\"updateReportFolder\""));
        post("/CustomizeReportFolder.do", "step", "updateReportFolder", "reportFolderId", id.toString(), "folderName", "Renamed folder",
                "folderDesc", "shared", "allowedUsers", "allUsers");
        assertEquals("Renamed folder", queryValue("SELECT FOLDERNAME FROM CrmReportFolder WHERE FOLDERID = ?", id));
        assertEquals(-1L, queryValue("SELECT ACCESSIBILEBY FROM CrmAccessibility WHERE CONFIGID = ?", id));

        post("/CustomizeReportFolder.do", "step", "delReportFolder", "reportFolderId", id.toString());
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM CrmReportFolder WHERE FOLDERID = ?", id));
    }

    @Test
    public void reportIsExportedAsCsvPdfAndExcel() throws Exception {
        createLead("Export", "Exported Engines", "Web Download", "30");
        Object id = createReport("Exported leads (test)", "tabular", "none");
        HttpResponse<String> csv = get("/ExportReport.do?fileType=csv&reportId=" + id);
        // The CSV response names a .csv file in Content-Disposition. Its body holds a header row
        // made of the labels from selectedColumnsString, joined by commas.
        assertTrue(csv.headers().firstValue("Content-Disposition").orElse("").contains(".csv"));
        assertTrue(csv.body(), csv.body().contains("Exported Engines") && csv.body().contains("Lead Name,Company,Annual Revenue"));

        // PDF and Excel are binary, so they are fetched as byte arrays through the shared client
        // and base URL rather than through the text-returning get.
        HttpResponse<byte[]> pdf = client.send(HttpRequest.newBuilder(URI.create(base + "/ExportReport.do?fileType=pdf&reportId=" + id)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
        // A PDF begins with the four bytes %PDF. ISO-8859-1 maps each byte to one character, so
        // the comparison is exact.
        assertEquals("%PDF", new String(pdf.body(), 0, 4, "ISO-8859-1"));

        HttpResponse<byte[]> xls = client.send(HttpRequest.newBuilder(URI.create(base + "/ExportReport.do?fileType=xls&reportId=" + id)).GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, xls.statusCode());
        // The workbook is parsed with Apache POI's HSSF classes, and each cell of the first sheet
        // is scanned until a string cell equals the company name. Rows and cells never written
        // come back null and are skipped, and the found flag stops both loops early.
        org.apache.poi.hssf.usermodel.HSSFSheet sheet = new org.apache.poi.hssf.usermodel.HSSFWorkbook(
                new java.io.ByteArrayInputStream(xls.body())).getSheetAt(0);
        boolean found = false;
        for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum() && !found; r++) {
            org.apache.poi.hssf.usermodel.HSSFRow row = sheet.getRow(r);
            for (short c = 0; row != null && c <= row.getLastCellNum() && !found; c++) {
                found = row.getCell(c) != null && row.getCell(c).getCellType() == org.apache.poi.hssf.usermodel.HSSFCell.CELL_TYPE_STRING
                        && "Exported Engines".equals(row.getCell(c).getStringCellValue());
            }
        }
        assertTrue(found);
    }

    @Test
    public void dashboardWithAChartComponent() throws Exception {
        // A dashboard needs a folder, so the folder is made first and its id passed as dbFolderId.
        // The board's stored folder id is then compared with it.
        post("/Dashboard.do", "action", "createDashboardFolder", "folderName", "Test dashboards", "allowedUsers", "allUsers");
        Object folder = queryValue("SELECT DASHBOARDFOLDERID FROM CrmDashboardFolder WHERE DASHBOARDFOLDERNAME = 'Test dashboards'");
        post("/Dashboard.do", "action", "createDashboard", "dbName", "Test board", "dbDesc", "by source", "dbFolderId", folder.toString());
        Object board = queryValue("SELECT DASHBOARDID FROM CrmDashboard WHERE DASHBOARDNAME = 'Test board'");
        assertEquals(folder, queryValue("SELECT DASHBOARDFOLDERID FROM CrmDashboard WHERE DASHBOARDID = ?", board));
        assertTrue(get("/Dashboard.do?action=showAllDashboards").body().contains("Test board"));

        createLead("Board", "Board Bakery", "External Referral", "900");
        Object report = summaryBySource("Board source (test)");
        // Step 0 lists source reports as options labelled name (type), and the summary report just
        // made must be among them under its id.
        String step0 = get("/DashboardComponentWizard.do?step=0&mode=add&dbId=" + board).body();
        assertTrue(step0, step0.contains("<option value=\"" + report + "\">Board source (test) (summary)</option>"));
        // Posting step 0 with a chart type and a summary source moves the wizard to the settings
        // step. That step posts updateDashboardSettings and names the report's calculation as sum
        // of Annual Revenue.
        String step1 = post("/DashboardComponentWizard.do", "curStep", "0", "step", "1", "mode", "add", "dbId", board.toString(),
                "dashboardId", board.toString(), "componentType", "chart", "header", "Revenue by source", "srcReport", report.toString()).body();
        assertTrue(step1, step1.contains("name=\"action\" value=\"updateDashboardSettings\"") && step1.contains("sum of Annual Revenue"));
        // The final post repeats the earlier fields and adds the chart axes. With the :2
        // calculation, the item's aggregate is stored as SUM and the shown board lists the
        // External Referral group.
        String shown = post("/DashboardComponentWizard.do", "action", "updateDashboardSettings", "mode", "add", "dbId", board.toString(),
                "dashboardId", board.toString(), "componentType", "chart", "header", "Revenue by source", "srcReport", report.toString(),
                "chartType", "3", "yaxis", "CrmLeadDetails:ANNUALREVENUE:Annual Revenue:2", "xaxis", "CrmLeadDetails:LEADSOURCE:Lead Source",
                "series", "none").body();
        Object item = queryValue("SELECT DASHBOARDITEMSID FROM CrmDashboardItems WHERE DASHBOARDID = ?", board);
        assertEquals("SUM", queryValue("SELECT AGGREGATEFUNCTION FROM CrmDashboardItems WHERE DASHBOARDITEMSID = ?", item));
        assertTrue(shown, shown.contains("Revenue by source") && shown.contains("<td>External Referral</td>"));

        // made a table of at most five groups
        String edit = get("/DashboardComponentWizard.do?step=0&mode=edit&componentId=" + item).body();
        assertTrue(edit, edit.contains("value=\"Revenue by source\""));
        post("/DashboardComponentWizard.do", "action", "updateDashboardSettings", "mode", "edit", "dbId", board.toString(),
                "componentId", item.toString(), "dashboardId", board.toString(), "componentType", "table", "header", "Top sources",
                "srcReport", report.toString(), "maxRows", "5", "yaxis", "CrmLeadDetails:ANNUALREVENUE:Annual Revenue:2",
                "xaxis", "CrmLeadDetails:LEADSOURCE:Lead Source");
        assertEquals("table", queryValue("SELECT ITEMTYPE FROM CrmDashboardItems WHERE DASHBOARDITEMSID = ?", item));
        assertEquals(5, queryValue("SELECT MAXROWS FROM CrmDashboardItems WHERE DASHBOARDITEMSID = ?", item));
        String table = get("/Dashboard.do?action=showDashboard&dbId=" + board).body();
        assertTrue(table, table.contains("Top sources") && table.contains("<td>External Referral</td>"));

        // the image servlet serves and deletes a saved chart, but no other temp file
        String chart = FunnelChart.saveChartAsJPEG(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB));
        assertEquals(200, get("/ImageServlet?fileName=" + chart + "&dbItemId=" + item + "&chartWidth=4&chartHeight=4").statusCode());
        assertFalse(new File(System.getProperty("java.io.tmpdir"), chart).exists());
        File other = File.createTempFile("dashboard", ".txt");
        get("/ImageServlet?fileName=" + other.getName() + "&dbItemId=" + item + "&chartWidth=4&chartHeight=4");
        // As with the chart servlet, delete() succeeding proves a file not saved as a chart was
        // left in place.
        assertTrue(other.delete());

        post("/Dashboard.do", "action", "delete", "dbItemId", item.toString(), "dbId", board.toString());
        // Deleting the board's only item leaves no item rows for that dashboard.
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM CrmDashboardItems WHERE DASHBOARDID = ?", board));
    }

    @Test
    public void chartsNeedAGroupedReport() throws Exception {
        Object tabular = createReport("Ungrouped leads (test)", "tabular", "none");
        // the report's chart form says why, and a dashboard component is refused at its first step
        assertTrue(get("/CustomReport.do?actionItem=addChart&reportId=" + tabular).body().contains("A tabular report cannot have a chart."));
        // Any existing dashboard serves here, and MIN picks one without depending on the other
        // tests in this class.
        Object board = queryValue("SELECT MIN(DASHBOARDID) FROM CrmDashboard");
        String back = post("/DashboardComponentWizard.do", "curStep", "0", "step", "1", "mode", "add", "dbId", String.valueOf(board),
                "dashboardId", String.valueOf(board), "componentType", "chart", "header", "Nope", "srcReport", tabular.toString()).body();
        // A refusal sends the wizard back to curStep 0 without the settings step's
        // updateDashboardSettings action, and no item points at the tabular report.
        assertTrue(back, back.contains("name=\"curStep\" value=\"0\"") && !back.contains("updateDashboardSettings"));
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM CrmDashboardItems WHERE REPORTID = ?", tabular));
    }
}
