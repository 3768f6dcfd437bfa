package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.subethamail.wiser.WiserMessage;

import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.workengine.service.WorkEngineService;
import com.adventnet.workengine.task.internal.TaskContext;

/**
 * The work the work engine runs in the background: a scheduled report mail coming due, and the
 * daily cleaners (recycle bin, unsaved reports, temporary import tables), run by their work-flow
 * names as the program runs named work-flows.
 */
public class BackgroundWorkTest extends WebAppTestBase {

    /** The first mail to the address whose subject contains the text, or null. */
    private static MimeMessage mailTo(String address, String text) throws Exception {
        for (WiserMessage m : mail.getMessages()) {
            MimeMessage message = m.getMimeMessage();
            if (m.getEnvelopeReceiver().equals(address) && message.getSubject() != null && message.getSubject().contains(text)) {
                return message;
            }
        }
        return null;
    }

    /** Runs a periodic work-flow of workflows.properties now, as the work engine's timer runs it; it must not fail. */
    private static void runWorkFlow(String name) throws Exception {
        WorkEngineService service = (WorkEngineService) ServiceUtil.lookup("WorkEngineService");
        assertNull(name + " failed", service.runTask(name, new TaskContext(null, null)));
    }

    private static long count(String sql, Object... params) throws Exception {
        return ((Number) queryValue(sql, params)).longValue();
    }

    private static Object createLead(String lastName) throws Exception {
        post("/CreateLead.do", "module", "Leads", "property(Last Name)", lastName, "property(Company)", "Background Works");
        return queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", lastName);
    }

    /** Uploads a CSV file as the import wizard's first step does; the program keeps its rows in a new temporary table. */
    private static String uploadForImport(String lastName) throws Exception {
        multipart("/ImportWizard.do", new String[] {"module", "Leads", "dataScope", "myData", "curStep", "1", "step", "2"},
                "theFile", "leads.csv", ("Last Name,Company\r\n" + lastName + ",Background Works\r\n").getBytes("UTF-8"));
        // the table names carry the time they were made
        return (String) queryValue("SELECT TEMPTABLE FROM CrmImportDataTable ORDER BY TEMPTABLE DESC LIMIT 1");
    }

    private static long tablesNamed(String table) throws Exception {
        return count("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?", table);
    }

    @Test
    public void reportMailScheduledForNowReachesItsRecipientsAndADisabledOneDoesNot() throws Exception {
        // an Accounts report with one matching account: the mail carries the report as an Excel sheet
        post("/CreateAccount.do", "module", "Accounts", "property(Account Name)", "Background Account Co");
        Object folder = queryValue("SELECT FOLDERID FROM CrmReportFolder WHERE FOLDERNAME = ?", "Account and Contact Reports");
        post("/CustomReport.do", "actionItem", "updateAndRun", "modulesString", "Accounts", "reportName", "Background mailed accounts",
                "reportDesc", "", "folder", folder.toString(), "isSaved", "true", "reportType", "tabular",
                "selectedColumnsString", "CrmAccount:ACCOUNTNAME:Account Name;", "booleanoperator", "and",
                "searchfield1", "CrmAccount:ACCOUNTNAME:Account Name", "searchfieldtype1", "T", "textcondition1", "starts with",
                "searchtext1", "Background Account", "numcondition1", "None", "datecondition1", "None",
                "searchnum1", "", "searchdate1", "");
        Object reportId = queryValue("SELECT REPORTID FROM CrmReport WHERE REPORTNAME = ?", "Background mailed accounts");
        assertNotNull(reportId);

        // run once ("none"), today at a time that has passed: due as soon as it is scheduled
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        post("/ScheduleReport.do", "step", "createSchedule", "alertDescription", "Background switched off",
                "srcReport", reportId.toString(), "status", "false", "repeatRate", "none", "startDate", today,
                "startTime", "00:00", "hours", "0", "minutes", "0", "fromId", "", "sellist", "", "otherEMails", "off@example.com");
        post("/ScheduleReport.do", "step", "createSchedule", "alertDescription", "Background due now",
                "srcReport", reportId.toString(), "status", "true", "repeatRate", "none", "startDate", today,
                "startTime", "00:00", "hours", "0", "minutes", "0", "fromId", "", "sellist", "user:1;",
                "otherEMails", "board@example.com");
        assertNotNull(queryValue("SELECT INSTANCE_ID FROM CrmRepSchedule WHERE SCHDULE_DESC = ?", "Background due now"));

        MimeMessage sent = null;
        MimeMessage toUser = null;
        for (int i = 0; i < 60 && (sent == null || toUser == null); i++) {
            Thread.sleep(500);
            sent = mailTo("board@example.com", "Scheduled Report: Background due now");
            toUser = mailTo("admin@localhost", "Scheduled Report: Background due now");
        }
        assertNotNull("the scheduled report mail did not arrive", sent);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        sent.writeTo(content);
        assertTrue(content.toString(), content.toString().contains("Background_mailed_accounts.xls"));
        // the user recipient (admin) gets it too, addressed by name
        assertNotNull(toUser);
        content.reset();
        toUser.writeTo(content);
        assertTrue(content.toString(), content.toString().contains("Dear Admin"));
        assertNull(mailTo("off@example.com", "Scheduled Report: Background switched off"));
    }

    @Test
    public void recycleBinCleanerPurgesItemsDeletedMoreThanAWeekAgo() throws Exception {
        Object old = createLead("Binned long ago");
        Object fresh = createLead("Binned today");
        // the Delete link of the leads list
        Object cvid = queryValue("SELECT CVID FROM CrmCustomView WHERE CVMODULE = 'Leads' AND SYSTEMCVNAME = 'ALLVIEWS'");
        for (Object id : new Object[] {old, fresh}) {
            HttpResponse<String> list = get("/DeleteFromCV.do?module=Leads&cvid=" + cvid + "&start_index=1&end_index=10&deleteEntityID=" + id);
            assertEquals(list.body(), 200, list.statusCode());
        }
        assertEquals(Boolean.FALSE, queryValue("SELECT PRESENCE FROM CrmSalesEntity WHERE SEID = ?", old));
        execute("UPDATE CrmRecycleBin SET DELETEDTIME = ? WHERE SEID = ?",
                Long.valueOf(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000), old);

        runWorkFlow("Recycle Bin Cleaner");

        assertEquals(0L, count("SELECT COUNT(*) FROM CrmSalesEntity WHERE SEID = ?", old));
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmLeadDetails WHERE LEADID = ?", old));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmRecycleBin WHERE SEID = ?", fresh));
        assertEquals(Boolean.FALSE, queryValue("SELECT PRESENCE FROM CrmSalesEntity WHERE SEID = ?", fresh));
    }

    @Test
    public void reportCleanerDeletesUnsavedReportsOlderThanADay() throws Exception {
        Object folder = queryValue("SELECT FOLDERID FROM CrmReportFolder WHERE FOLDERNAME = ?", "Account and Contact Reports");
        for (String name : new String[] {"Background old draft", "Background new draft", "Background old saved"}) {
            post("/CustomReport.do", "actionItem", "updateAndRun", "modulesString", "Accounts", "reportName", name,
                    "reportDesc", "", "folder", folder.toString(), "isSaved", String.valueOf(name.endsWith("saved")),
                    "reportType", "tabular", "selectedColumnsString", "CrmAccount:ACCOUNTNAME:Account Name;", "booleanoperator", "and");
        }
        assertEquals(3L, count("SELECT COUNT(*) FROM CrmReport WHERE REPORTNAME IN"
                + " ('Background old draft', 'Background new draft', 'Background old saved')"));
        execute("UPDATE CrmReport SET CREATEDTIME = ? WHERE REPORTNAME IN ('Background old draft', 'Background old saved')",
                new java.sql.Timestamp(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));

        runWorkFlow("Report Cleaner");

        assertEquals(0L, count("SELECT COUNT(*) FROM CrmReport WHERE REPORTNAME = 'Background old draft'"));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmReport WHERE REPORTNAME = 'Background new draft'"));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmReport WHERE REPORTNAME = 'Background old saved'"));
    }

    @Test
    public void importDataCleanerDropsTemporaryTablesOlderThanTwoDays() throws Exception {
        String old = uploadForImport("Uploaded long ago");
        String fresh = uploadForImport("Uploaded today");
        assertTrue(old + " " + fresh, old != null && !old.equals(fresh) && tablesNamed(old) == 1 && tablesNamed(fresh) == 1);
        execute("UPDATE CrmImportDataTable SET CREATEDTIME = ? WHERE TEMPTABLE = ?",
                new java.sql.Timestamp(System.currentTimeMillis() - 49L * 60 * 60 * 1000), old);

        runWorkFlow("Import Data Cleaner");

        assertEquals(0L, tablesNamed(old));
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmImportDataTable WHERE TEMPTABLE = ?", old));
        assertEquals(1L, tablesNamed(fresh));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmImportDataTable WHERE TEMPTABLE = ?", fresh));
    }
}
