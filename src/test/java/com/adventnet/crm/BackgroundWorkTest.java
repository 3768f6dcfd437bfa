/*
 * Tests the background work of the web application from start to end, through its HTTP forms and
 * its database. It uses helpers inherited from WebAppTestBase: form posts, multipart uploads,
 * single-value queries, SQL execution and a mail store whose messages are WiserMessage objects.
 * Each test builds its data through the same forms a user would use. Where age matters, it
 * backdates timestamps directly in the database. It then runs the named work-flow through the
 * looked-up WorkEngineService, or waits for the scheduler in the report-mail case, and checks rows
 * and captured mail. All tests share one database and one mail store, so each uses names of its
 * own, and the mail-to-case test clears its schedules both before and after it runs.
 */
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

import javax.activation.DataHandler;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Test;
import org.subethamail.wiser.WiserMessage;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import com.adventnet.mfw.service.ServiceUtil;
import com.adventnet.workengine.service.WorkEngineService;
import com.adventnet.workengine.task.internal.TaskContext;

/**
 * The work the work engine runs in the background: a scheduled report mail coming due, the mails
 * of the support mailbox becoming cases, and the daily cleaners (recycle bin, unsaved reports,
 * temporary import tables), run by their work-flow names as the program runs named work-flows.
 */
public class BackgroundWorkTest extends WebAppTestBase {

    /** The first mail to the address whose subject contains the text, or null. */
    private static MimeMessage mailTo(String address, String text) throws Exception {
        // Scans every captured message in arrival order and returns the first match; the envelope
        // receiver must equal the address exactly. A message with no subject is skipped rather
        // than passed to contains, which would throw on null.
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
        // A null result from runTask counts as success, so any returned value fails the test with
        // the work-flow's name in the message; the TaskContext carries no arguments.
        assertNull(name + " failed", service.runTask(name, new TaskContext(null, null)));
    }

    private static long count(String sql, Object... params) throws Exception {
        // The driver's type for COUNT(*) is not fixed here, so the value is read through Number
        // and widened to long.
        return ((Number) queryValue(sql, params)).longValue();
    }

    private static Object createLead(String lastName) throws Exception {
        // The lead is found again by last name alone, so each caller must pass a last name no
        // other test uses.
        post("/CreateLead.do", "module", "Leads", "property(Last Name)", lastName, "property(Company)", "Background Works");
        return queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", lastName);
    }

    /** Uploads a CSV file as the import wizard's first step does; the program keeps its rows in a new temporary table. */
    private static String uploadForImport(String lastName) throws Exception {
        // Two CRLF-terminated CSV lines whose header matches the lead field labels, so the
        // wizard's default mapping accepts them; the file is encoded as UTF-8 bytes.
        multipart("/ImportWizard.do", new String[] {"module", "Leads", "dataScope", "myData", "curStep", "1", "step", "2"},
                "theFile", "leads.csv", ("Last Name,Company\r\n" + lastName + ",Background Works\r\n").getBytes("UTF-8"));
        // the table names carry the time they were made
        return (String) queryValue("SELECT TEMPTABLE FROM CrmImportDataTable ORDER BY TEMPTABLE DESC LIMIT 1");
    }

    private static String createProduct(String name) throws Exception {
        // The product is created active, as the support settings of the mail-to-case test need.
        post("/CreateCommonModule.do", "module", "Products", "property(Product Name)", name, "property(Product Active)", "on");
        // MAX picks the newest product of that name when earlier runs left others; the id is
        // returned as text because it is spliced into form field names such as
        // productSupportId(id).
        return queryValue("SELECT MAX(PRODUCTID) FROM CrmProducts WHERE PRODUCTNAME = ?", name).toString();
    }

    /** A mail with a text body and, when a file name is given, a PDF attachment. */
    private static MimeMessage supportMail(String from, String to, String subject, String body, String file) throws Exception {
        // A session built from empty properties is enough, because the message is only built and
        // handed to GreenMail's deliver, never sent through a transport.
        MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, to);
        message.setSubject(subject);
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body);
        parts.addBodyPart(text);
        if (file != null) {
            MimeBodyPart attachment = new MimeBodyPart();
            // The attachment's bytes are a fixed text, which is later compared with the body the
            // attachment servlet serves.
            attachment.setDataHandler(new DataHandler(new ByteArrayDataSource("%PDF-1.4 report".getBytes("UTF-8"), "application/pdf")));
            attachment.setFileName(file);
            parts.addBodyPart(attachment);
        }
        message.setContent(parts);
        // saveChanges fills in the derived MIME headers before the message is delivered.
        message.saveChanges();
        return message;
    }

    private static long tablesNamed(String table) throws Exception {
        // Counts tables in the connection's current schema that have exactly this name: 1 while
        // the import table exists, 0 once it has been dropped.
        return count("SELECT COUNT(*) FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_NAME = ?", table);
    }

    /**
     * Checks that an enabled one-time schedule whose start has passed mails the report, while a
     * disabled schedule for the same report sends nothing.
     */
    @Test
    public void reportMailScheduledForNowReachesItsRecipientsAndADisabledOneDoesNot() throws Exception {
        // an Accounts report with one matching account: the mail carries the report as an Excel sheet
        post("/CreateAccount.do", "module", "Accounts", "property(Account Name)", "Background Account Co");
        // The folder's id is looked up by its seeded name, because the form takes the id, not the
        // name.
        Object folder = queryValue("SELECT FOLDERID FROM CrmReportFolder WHERE FOLDERNAME = ?", "Account and Contact Reports");
        // The single filter, Account Name starts with "Background Account", makes the account just
        // created match; isSaved true keeps the report from being treated as a draft.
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
        // The disabled schedule (status false) goes only to an outside address, so any mail to
        // that address would come from it alone.
        post("/ScheduleReport.do", "step", "createSchedule", "alertDescription", "Background switched off",
                "srcReport", reportId.toString(), "status", "false", "repeatRate", "none", "startDate", today,
                "startTime", "00:00", "hours", "0", "minutes", "0", "fromId", "", "sellist", "", "otherEMails", "off@example.com");
        // The enabled schedule goes to user 1 through sellist ("user:1;") and to one outside
        // address, so both kinds of recipient are checked.
        post("/ScheduleReport.do", "step", "createSchedule", "alertDescription", "Background due now",
                "srcReport", reportId.toString(), "status", "true", "repeatRate", "none", "startDate", today,
                "startTime", "00:00", "hours", "0", "minutes", "0", "fromId", "", "sellist", "user:1;",
                "otherEMails", "board@example.com");
        // INSTANCE_ID is expected to be non-null once the schedule has been registered.
        assertNotNull(queryValue("SELECT INSTANCE_ID FROM CrmRepSchedule WHERE SCHDULE_DESC = ?", "Background due now"));

        MimeMessage sent = null;
        MimeMessage toUser = null;
        // Polls up to 60 times at 500 ms, about 30 seconds in all, until both mails arrive; this
        // report runs on the scheduler's own timer, not through runWorkFlow.
        for (int i = 0; i < 60 && (sent == null || toUser == null); i++) {
            Thread.sleep(500);
            sent = mailTo("board@example.com", "Scheduled Report: Background due now");
            toUser = mailTo("admin@localhost", "Scheduled Report: Background due now");
        }
        assertNotNull("the scheduled report mail did not arrive", sent);
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // writeTo serialises the whole MIME message, so the attachment's file name can be found in
        // the raw text; the spaces of the report name appear as underscores there.
        sent.writeTo(content);
        assertTrue(content.toString(), content.toString().contains("Background_mailed_accounts.xls"));
        // the user recipient (admin) gets it too, addressed by name
        assertNotNull(toUser);
        content.reset();
        toUser.writeTo(content);
        assertTrue(content.toString(), content.toString().contains("Dear Admin"));
        // This runs only after the wait above, so the disabled schedule had the same time to send
        // and did not.
        assertNull(mailTo("off@example.com", "Scheduled Report: Background switched off"));
    }

    /**
     * Checks that mails to each configured support address become cases of that product, with the
     * right contact, owner, body and attachment, and that other mails do not.
     */
    @Test
    public void mailsToEachProductSupportAddressBecomeCasesOfThatProductAndOwner() throws Exception {
        String widget = createProduct("Mailed Widget");
        String gadget = createProduct("Mailed Gadget");
        // The spare product is later given the same support address as the widget.
        String spare = createProduct("Mailed Spare");
        // Creates a second user to be the widget's product owner, so its cases can be told apart
        // from those owned by user 1.
        post("/Security.do", "actionName", "createUser", "j_username", "mailowner", "j_password", "", "firstName", "Mail",
                "lastName", "Owner", "email", "mailowner@example.com", "role", "2", "status", "ACTIVE", "phone", "",
                "mobile", "", "fax", "", "street", "", "city", "", "state", "", "country", "", "zip", "");
        String owner = queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = 'mailowner'").toString();
        // An existing contact with the sender's address, used to check that a mail from it reuses
        // the contact instead of adding one.
        post("/CreateContact.do", "module", "Contacts", "property(Last Name)", "Known Mailer", "property(Email)", "known@customer.example");
        Object known = queryValue("SELECT CONTACTID FROM CrmContactDetails WHERE EMAIL = 'known@customer.example'");
        // each product's support address, set on the mail-to-case page (the settings the other tests leave are
        // dropped first); the widget names its own owner, the gadget none; the fetch comes due in 2030, so the test runs it
        execute("DELETE FROM Schedule WHERE SCHEDULE_NAME LIKE 'Mail_Sch_%'");
        // The settings form is expected to have a support-address field for each product,
        // including the gadget.
        String form = get("/MailToCase.do?actionName=mailtocase").body();
        assertTrue(form, form.contains("name=\"productSupportId(" + gadget + ")\""));
        // Saves "mailhelp" as the organisation's support id, owned by user 1; the widget and spare
        // both use "widgets", only the widget has its own owner. The form takes only the part
        // before the @, and the stored address carries the domain, as the next two assertions
        // show.
        post("/MailToCase.do", "actionName", "submailcase", "supportId", "mailhelp", "supportOwnerId", "1", "status", "true",
                "repeatRate", "Custom", "hours", "0", "minutes", "1", "startDate", "12/31/2030", "startTime", "09:00", "enableProduct", "true",
                "productId(" + widget + ")", widget, "supportedProduct(" + widget + ")", "true",
                "productSupportId(" + widget + ")", "widgets", "productOwnerId(" + widget + ")", owner,
                "productId(" + gadget + ")", gadget, "supportedProduct(" + gadget + ")", "true",
                "productSupportId(" + gadget + ")", "gadgets", "productOwnerId(" + gadget + ")", "",
                "productId(" + spare + ")", spare, "supportedProduct(" + spare + ")", "true",
                "productSupportId(" + spare + ")", "widgets", "productOwnerId(" + spare + ")", "");
        assertEquals("widgets@helpdesk.example", queryValue("SELECT PRDSUPPORTMAILID FROM CrmPrdSupport WHERE PRODUCTID = ?", widget));
        assertEquals("gadgets@helpdesk.example", queryValue("SELECT PRDSUPPORTMAILID FROM CrmPrdSupport WHERE PRODUCTID = ?", gadget));

        // the support mailbox of the settings file and the seeded login, on this machine
        GreenMail pop3 = new GreenMail(new ServerSetup(110, "127.0.0.1", "pop3"));
        pop3.start();
        try {
            GreenMailUser mailbox = pop3.setUser("org1@localhost", "org1", "org1");
            // fifty mails that fail (a sender without name or domain) stay, and do not keep the later mail waiting
            for (int i = 0; i < 50; i++) {
                // The test expects these fifty unreadable mails to fail during the fetch and to
                // stay in the mailbox.
                mailbox.deliver(supportMail("nobody", "widgets@helpdesk.example", "Mailed unreadable " + i, "?", null));
            }
            mailbox.deliver(supportMail("New Mailer <new@customer.example>", "widgets@helpdesk.example",
                    "Mailed widget will not start", "It stays dark after the update.", "report.pdf"));
            mailbox.deliver(supportMail("Known Mailer <known@customer.example>", "gadgets@helpdesk.example",
                    "Mailed gadget is stuck", "The lid will not open.", null));
            mailbox.deliver(supportMail("Other Mailer <other@customer.example>", "sales@elsewhere.example",
                    "Mailed price list", "Please send prices.", null));
            // Delivered so far: 50 unreadable mails, 1 widget mail, 1 gadget mail and 1 mail to a
            // foreign address, 53 in all.
            runWorkFlow("Mail Fetcher");
            // 53 delivered minus the 3 readable ones leaves 50, so the fetch removed even the
            // foreign-address mail while leaving each failed one in place.
            assertEquals(50, pop3.getReceivedMessages().length);
            // a mail to the organisation's support address opens one case, not one per product
            mailbox.deliver(supportMail("Known Mailer <known@customer.example>", "mailhelp@helpdesk.example",
                    "Mailed general question", "Which product fits?", null));
            // The second fetch finds only the newly delivered mail; the failed ones are still
            // there but must not stop it.
            runWorkFlow("Mail Fetcher");
            assertEquals(1L, count("SELECT COUNT(*) FROM CrmCase WHERE CASESUBJECT = 'Mailed general question'"));
            // a product added after the settings were saved is listed without support details
            String later = createProduct("Mailed Later");
            // The view page still shows the saved gadget address after the new product appears.
            assertTrue(get("/MailToCase.do?actionName=mailtocase").body().contains("gadgets@helpdesk.example"));
            form = get("/MailToCase.do?actionName=mailtocaseedit").body();
            assertTrue(form, form.contains("name=\"productSupportId(" + later + ")\""));
        } finally {
            // Stopping the server and deleting the schedules in finally frees the port and the
            // settings even when an assertion above fails.
            pop3.stop();
            // no mail-to-case settings left for the other tests
            execute("DELETE FROM Schedule WHERE SCHEDULE_NAME LIKE 'Mail_Sch_%'");
        }

        // The unknown sender becomes a new contact whose full name is the display name from the
        // From header.
        Object newcomer = queryValue("SELECT CONTACTID FROM CrmContactDetails WHERE EMAIL = 'new@customer.example'");
        assertEquals("New Mailer", queryValue("SELECT FULLNAME FROM CrmContactDetails WHERE CONTACTID = ?", newcomer));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmContactDetails WHERE EMAIL = 'known@customer.example'"));
        // A case matches only when its origin is Email and its product, contact and subject all
        // agree; the body of the mail is stored as the sales entity's description.
        String caseOf = "SELECT c.CASEID FROM CrmCase c JOIN CrmSalesEntity s ON s.SEID = c.CASEID WHERE c.CASESUBJECT = ?"
                + " AND c.CASEORIGIN = 'Email' AND c.PRODUCTID = ? AND c.WHOID = ? AND s.DESCRIPTION = ?";
        Object first = queryValue(caseOf, "Mailed widget will not start", widget, newcomer, "It stays dark after the update.");
        assertNotNull(first);
        // the spare shares the widget's address and gets a case of its own
        assertNotNull(queryValue(caseOf, "Mailed widget will not start", spare, newcomer, "It stays dark after the update."));
        Object stuck = queryValue(caseOf, "Mailed gadget is stuck", gadget, known, "The lid will not open.");
        String ownerOf = "SELECT SMOWNERID FROM CrmSalesEntity WHERE SEID = ?";
        // The widget case goes to the widget's own owner.
        assertEquals(owner, queryValue(ownerOf, first).toString());
        // The gadget has no owner of its own, so its case goes to user 1, the organisation's
        // support owner.
        assertEquals("1", queryValue(ownerOf, stuck).toString());
        // The attachment is found through the relation table that ties attachments to the case's
        // entity id.
        Object report = queryValue("SELECT a.ATTACHMENTSID FROM CrmAttachments a JOIN CrmSeAttachmentsRel r"
                + " ON r.ATTACHMENTSID = a.ATTACHMENTSID WHERE r.SEID = ? AND a.NAME = 'report.pdf'", first);
        // the attached file is served from the link the case's attachments list shows
        String link = "/ViewAttachmentServlet?creatorId=" + owner + "&parentId=" + first + "&name=report.pdf&id=" + report;
        // The page writes the link inside HTML, where & appears as &amp;, so the expected link is
        // escaped the same way before the search.
        assertTrue(get("/ShowEntityInfo.do?module=Cases&id=" + first).body().contains(link.replace("&", "&amp;")));
        // The served body must equal the attachment bytes built in supportMail.
        assertEquals("%PDF-1.4 report", get(link + "&module=Cases").body());
        // A mail to an address that no setting names creates neither a case nor a contact.
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmCase WHERE CASESUBJECT = 'Mailed price list'"));
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmContactDetails WHERE EMAIL = 'other@customer.example'"));
    }

    /**
     * Checks that the cleaner purges only recycle-bin items deleted more than a week ago.
     */
    @Test
    public void recycleBinCleanerPurgesItemsDeletedMoreThanAWeekAgo() throws Exception {
        Object old = createLead("Binned long ago");
        Object fresh = createLead("Binned today");
        // the Delete link of the leads list
        Object cvid = queryValue("SELECT CVID FROM CrmCustomView WHERE CVMODULE = 'Leads' AND SYSTEMCVNAME = 'ALLVIEWS'");
        for (Object id : new Object[] {old, fresh}) {
            // Deleting from the list moves the lead to the recycle bin, shown below by PRESENCE
            // false, rather than removing the row.
            HttpResponse<String> list = get("/DeleteFromCV.do?module=Leads&cvid=" + cvid + "&start_index=1&end_index=10&deleteEntityID=" + id);
            assertEquals(list.body(), 200, list.statusCode());
        }
        assertEquals(Boolean.FALSE, queryValue("SELECT PRESENCE FROM CrmSalesEntity WHERE SEID = ?", old));
        // Backdates the deletion by 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms (eight days), past
        // the one-week limit, computed in long.
        execute("UPDATE CrmRecycleBin SET DELETEDTIME = ? WHERE SEID = ?",
                Long.valueOf(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000), old);

        runWorkFlow("Recycle Bin Cleaner");

        // The old lead is removed from both the shared entity table and the lead table.
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmSalesEntity WHERE SEID = ?", old));
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmLeadDetails WHERE LEADID = ?", old));
        // The lead deleted today stays in the bin and stays marked not present.
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmRecycleBin WHERE SEID = ?", fresh));
        assertEquals(Boolean.FALSE, queryValue("SELECT PRESENCE FROM CrmSalesEntity WHERE SEID = ?", fresh));
    }

    /**
     * Checks that the cleaner deletes unsaved reports more than a day old and keeps newer drafts
     * and saved reports.
     */
    @Test
    public void reportCleanerDeletesUnsavedReportsOlderThanADay() throws Exception {
        Object folder = queryValue("SELECT FOLDERID FROM CrmReportFolder WHERE FOLDERNAME = ?", "Account and Contact Reports");
        for (String name : new String[] {"Background old draft", "Background new draft", "Background old saved"}) {
            // isSaved is "true" only for the name ending in "saved", so this loop makes two drafts
            // and one saved report.
            post("/CustomReport.do", "actionItem", "updateAndRun", "modulesString", "Accounts", "reportName", name,
                    "reportDesc", "", "folder", folder.toString(), "isSaved", String.valueOf(name.endsWith("saved")),
                    "reportType", "tabular", "selectedColumnsString", "CrmAccount:ACCOUNTNAME:Account Name;", "booleanoperator", "and");
        }
        assertEquals(3L, count("SELECT COUNT(*) FROM CrmReport WHERE REPORTNAME IN"
                + " ('Background old draft', 'Background new draft', 'Background old saved')"));
        // Backdates two reports by 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, one old draft and one
        // old saved report, past the one-day limit.
        execute("UPDATE CrmReport SET CREATEDTIME = ? WHERE REPORTNAME IN ('Background old draft', 'Background old saved')",
                new java.sql.Timestamp(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));

        runWorkFlow("Report Cleaner");

        // Only the report that is both old and unsaved is gone.
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmReport WHERE REPORTNAME = 'Background old draft'"));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmReport WHERE REPORTNAME = 'Background new draft'"));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmReport WHERE REPORTNAME = 'Background old saved'"));
    }

    /**
     * Checks that the cleaner drops temporary import tables more than two days old, together with
     * their registry rows.
     */
    @Test
    public void importDataCleanerDropsTemporaryTablesOlderThanTwoDays() throws Exception {
        String old = uploadForImport("Uploaded long ago");
        String fresh = uploadForImport("Uploaded today");
        // The two uploads must have produced different table names, and both tables must exist
        // before the cleaner runs.
        assertTrue(old + " " + fresh, old != null && !old.equals(fresh) && tablesNamed(old) == 1 && tablesNamed(fresh) == 1);
        // 49 × 60 × 60 × 1000 = 176,400,000 ms, one hour past the 48 hours of two days.
        execute("UPDATE CrmImportDataTable SET CREATEDTIME = ? WHERE TEMPTABLE = ?",
                new java.sql.Timestamp(System.currentTimeMillis() - 49L * 60 * 60 * 1000), old);

        runWorkFlow("Import Data Cleaner");

        // The old table is dropped from the schema and its registry row removed, while the fresh
        // one keeps both.
        assertEquals(0L, tablesNamed(old));
        assertEquals(0L, count("SELECT COUNT(*) FROM CrmImportDataTable WHERE TEMPTABLE = ?", old));
        assertEquals(1L, tablesNamed(fresh));
        assertEquals(1L, count("SELECT COUNT(*) FROM CrmImportDataTable WHERE TEMPTABLE = ?", fresh));
    }
}
