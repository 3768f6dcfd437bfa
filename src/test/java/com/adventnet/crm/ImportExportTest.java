/*
 * Drives the import wizard as a browser without scripts would. It uploads a file as a multipart
 * form, then resubmits each returned page's wizard form with its hidden fields, overriding some of
 * them, until it reaches the result page. Results are checked both in the page text and in the
 * database. The same approach covers duplicate handling, import history, data migration (which
 * keeps the ids given in the file), CSV export, and the web-to-lead and web-to-case settings,
 * generated forms and public receivers. The wizard carries its state in hidden fields and, as one
 * test notes, in the session's form, so each step's page must come from the step before it.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/**
 * Import wizard (upload, mapping, duplicate check, import, history, roll back), export to CSV,
 * and the web-to-lead / web-to-case settings, generated form and public receivers.
 */
public class ImportExportTest extends WebAppTestBase {

    /**
     * Matches only hidden inputs written with name before value and double quotes; group 1 is the
     * name, group 2 the value, still HTML-escaped.
     */
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">");

    /** Posts a file as the upload step's multipart form does. */
    private static HttpResponse<String> upload(String module, String fileName, byte[] content) throws Exception {
        // Posts the first step with step 2 as the next one, so the response is the mapping page.
        return multipart("/ImportWizard.do", new String[] {"module", module, "dataScope", "myData", "curStep", "1", "step", "2"},
                "theFile", fileName, content);
    }

    /** Submits the page's first form with its hidden values, as a browser without scripts does. */
    private static HttpResponse<String> submit(HttpResponse<String> page, String... extra) throws Exception {
        String html = page.body();
        // Hidden fields are collected only between this form's start tag and the first </form>
        // after it, so fields of other forms on the page are not sent.
        int start = html.indexOf("<form method=\"post\" action=\"/crm/ImportWizard.do\"");
        assertTrue(html, start >= 0);
        Matcher m = HIDDEN.matcher(html.substring(start, html.indexOf("</form>", start)));
        List<String> values = new ArrayList<String>();
        while (m.find()) {
            values.add(m.group(1));
            // &amp; is replaced last, so an escaped "&amp;lt;" becomes the text "&lt;" and is not
            // turned into "<".
            values.add(m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        // values alternates name and value, so a name found at an even index has its value
        // replaced in place; a hit at an odd index is a value that happens to equal the name, so
        // the pair is appended instead. Only the first field of a name is overridden.
        for (int i = 0; i < extra.length; i += 2) {
            int at = values.indexOf(extra[i]);
            if (at >= 0 && at % 2 == 0) {
                values.set(at + 1, extra[i + 1]);
            } else {
                values.add(extra[i]);
                values.add(extra[i + 1]);
            }
        }
        return post("/ImportWizard.do", values.toArray(new String[0]));
    }

    private static String hidden(HttpResponse<String> page, String name) {
        Matcher m = HIDDEN.matcher(page.body());
        while (m.find()) {
            if (m.group(1).equals(name)) {
                return m.group(2);
            }
        }
        return null;
    }

    /** Upload, mapping (the page's default: headers equal to field labels), duplicate check, import. */
    private static HttpResponse<String> importFile(String module, String fileName, byte[] content, String... runValues) throws Exception {
        // The upload returns the mapping page (fields named map:...). Submitting it unchanged
        // accepts the default mapping and gives the duplicate check. Submitting that gives the run
        // page, and the last submit applies runValues and imports.
        HttpResponse<String> mapping = upload(module, fileName, content);
        assertTrue(mapping.body(), mapping.body().contains("name=\"map:"));
        HttpResponse<String> check = submit(mapping);
        assertTrue(check.body(), check.body().contains("Find duplicates"));
        HttpResponse<String> run = submit(check);
        assertTrue(run.body(), run.body().contains("value=\"4\""));
        return submit(run, runValues);
    }

    private static byte[] csv(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void csvFileIsImportedThroughTheWizard() throws Exception {
        // The first step shows the file input.
        assertTrue(get("/ImportWizard.do?step=1&module=Leads&dataScope=myData").body().contains("name=\"theFile\""));
        // The second row tests CSV quoting: a comma inside quotes stays in the field, and a
        // doubled quote inside a quoted field becomes one quote.
        HttpResponse<String> result = importFile("Leads", "csvleads.csv", csv("First Name,Last Name,Company,Email,Phone\r\n"
                + "Ada,Csvimport,\"Engines, Ltd\",ada@example.com,0800123\r\n"
                + "\"Bo \"\"B\"\"\",Csvimport,Quoted Co,bo@example.com,12.5\r\n"), "leadSource", "Trade Show");
        assertTrue(result.body(), result.body().contains("2 Leads Added."));
        assertEquals("Engines, Ltd", queryValue("SELECT COMPANY FROM CrmLeadDetails WHERE EMAIL = ?", "ada@example.com"));
        // The stored full name is the first name, a space, then the last name, with the quotes
        // kept.
        assertEquals("Bo \"B\" Csvimport", queryValue("SELECT FULLNAME FROM CrmLeadDetails WHERE EMAIL = ?", "bo@example.com"));
        // The lead source, given only on the run page, is applied to the imported rows.
        assertEquals("Trade Show", queryValue("SELECT LEADSOURCE FROM CrmLeadDetails WHERE EMAIL = ?", "ada@example.com"));
        // a number in a text column keeps its leading zero and its decimals
        String phone = "SELECT a.PHONE FROM CrmLeadAddress a JOIN CrmLeadDetails d ON d.LEADID = a.LEADADDRESSID WHERE d.EMAIL = ?";
        assertEquals("0800123", queryValue(phone, "ada@example.com"));
        assertEquals("12.5", queryValue(phone, "bo@example.com"));
        // The mapping used is kept as the Leads import settings: the file's Email column for the
        // EMAIL field.
        assertEquals("Email", queryValue("SELECT m.SRCCOLUMN FROM CrmImportMappings m JOIN CrmImportSettings s"
                + " ON s.IMPORTSETTINGSID = m.IMPORTMAPPINGSID WHERE s.SETYPE = 'Leads' AND m.DESTINATION_COLUMN = 'EMAIL'"));
        // a file without the vendor column imports its products
        assertTrue(importFile("Products", "products.csv", csv("Product Name\nCsv Widget\n")).body().contains("1 Products Added."));
    }

    @Test
    public void excelSheetIsImportedAndRowsWithoutMandatoryValuesAreIgnored() throws Exception {
        // POI's HSSF classes build a legacy .xls workbook in memory.
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet("Leads");
        String[][] cells = {{"First Name", "Last Name", "Company", "Annual Revenue"},
            {"Xena", "Xlsimport", "Sheet Co", null}, {"Nobody", "", "No Name Co", null}};
        for (int r = 0; r < cells.length; r++) {
            HSSFRow row = sheet.createRow(r);
            for (int c = 0; c < cells[r].length; c++) {
                // A null entry creates no cell at all, leaving it absent rather than empty.
                if (cells[r][c] != null) {
                    row.createCell((short) c).setCellValue(cells[r][c]);
                }
            }
        }
        // Annual revenue is set as a numeric cell, so the import must read a number rather than
        // text.
        sheet.getRow(1).createCell((short) 3).setCellValue(12000.0);
        ByteArrayOutputStream xls = new ByteArrayOutputStream();
        workbook.write(xls);

        HttpResponse<String> result = importFile("Leads", "sheet.xls", xls.toByteArray());
        // Row numbers count the header as row 1, so the skipped row "Nobody" is reported as row 3.
        assertTrue(result.body(), result.body().contains("1 Leads Added.") && result.body().contains("Row Numbers: 3"));
        assertEquals("Sheet Co", queryValue("SELECT COMPANY FROM CrmLeadDetails WHERE LASTNAME = ?", "Xlsimport"));
        assertEquals("Xena", queryValue("SELECT FIRSTNAME FROM CrmLeadDetails WHERE LASTNAME = ?", "Xlsimport"));
        assertEquals(12000.0, ((Number) queryValue("SELECT ANNUALREVENUE FROM CrmLeadDetails WHERE LASTNAME = ?", "Xlsimport")).doubleValue(), 0.001);
        assertNull(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE COMPANY = ?", "No Name Co"));
    }

    @Test
    public void importedContactsAreLinkedToTheirAccountsWhichAreCreatedWhenMissing() throws Exception {
        // Importing Holding Account as a parent name creates that account, as the check below
        // shows.
        importFile("Accounts", "accounts.csv", csv("Account Name,Phone,Parent Account\nKnown Account,555 0199,Holding Account\nBinned Account,,\n"));
        // an account in the recycle bin is not linked: a new one is made
        Object binned = queryValue("SELECT ACCOUNTID FROM CrmAccount WHERE ACCOUNTNAME = ?", "Binned Account");
        // The account is deleted through the list's delete link, which moves it to the recycle
        // bin.
        Object cvid = queryValue("SELECT CVID FROM CrmCustomView WHERE CVMODULE = 'Accounts' AND SYSTEMCVNAME = 'ALLVIEWS'");
        get("/DeleteFromCV.do?module=Accounts&cvid=" + cvid + "&start_index=1&end_index=10&deleteEntityID=" + binned);
        assertEquals(Boolean.FALSE, queryValue("SELECT PRESENCE FROM CrmSalesEntity WHERE SEID = ?", binned));
        Object known = queryValue("SELECT ACCOUNTID FROM CrmAccount WHERE ACCOUNTNAME = ?", "Known Account");
        assertNotNull(known);
        assertEquals(queryValue("SELECT ACCOUNTID FROM CrmAccount WHERE ACCOUNTNAME = ?", "Holding Account"),
                queryValue("SELECT PARENTACCOUNTID FROM CrmAccount WHERE ACCOUNTID = ?", known));
        // Five rows: one links to an existing account, two name the same missing account, one has
        // no account name, and one names the account in the bin.
        HttpResponse<String> result = importFile("Contacts", "contacts.csv", csv("Last Name,Account Name\n"
                + "Linked,Known Account\nFounder,Unknown Account\nCofounder,Unknown Account\nLoner,\nRevived,Binned Account\n"));
        // The row without an account name ("Loner", fifth row counting the header) is skipped; the
        // other four are added.
        assertTrue(result.body(), result.body().contains("4 Contacts Added.") && result.body().contains("Row Numbers: 5"));
        Object revived = queryValue("SELECT ACCOUNTID FROM CrmContactDetails WHERE LASTNAME = ?", "Revived");
        assertNotNull(revived);
        // The account in the bin is not reused: the contact gets a newly made account of the same
        // name.
        assertNotEquals(binned, revived);
        assertNull(queryValue("SELECT CONTACTID FROM CrmContactDetails WHERE LASTNAME = ?", "Loner"));
        assertEquals(known, queryValue("SELECT ACCOUNTID FROM CrmContactDetails WHERE LASTNAME = ?", "Linked"));
        Object created = queryValue("SELECT ACCOUNTID FROM CrmAccount WHERE ACCOUNTNAME = ?", "Unknown Account");
        assertNotNull(created);
        assertEquals(created, queryValue("SELECT ACCOUNTID FROM CrmContactDetails WHERE LASTNAME = ?", "Founder"));
        assertEquals(created, queryValue("SELECT ACCOUNTID FROM CrmContactDetails WHERE LASTNAME = ?", "Cofounder"));
        // Two rows naming the missing account create it only once.
        assertEquals(1L, ((Number) queryValue("SELECT COUNT(*) FROM CrmAccount WHERE ACCOUNTNAME = ?", "Unknown Account")).longValue());
    }

    @Test
    public void importHistoryRollsBackOrConfirmsAnImport() throws Exception {
        importFile("Leads", "rollback.csv", csv("Last Name,Company\nRollback,Gone Co\n"));
        importFile("Leads", "confirm.csv", csv("Last Name,Company\nConfirmed,Kept Co\n"));
        Object rolledBack = queryValue("SELECT IMPORTID FROM CrmImportInfo WHERE FILENAME = ?", "rollback.csv");
        Object confirmed = queryValue("SELECT IMPORTID FROM CrmImportInfo WHERE FILENAME = ?", "confirm.csv");
        String history = get("/ImportHistory.do").body();
        // The history page lists each import with a checkbox named import_ plus the import's id.
        assertTrue(history, history.contains("name=\"import_" + rolledBack + "\"") && history.contains("confirm.csv"));

        // Rolling back removes the import's leads and its history record.
        post("/ImportHistory.do", "actionName", "rollBack", "import_" + rolledBack, "on");
        // Confirming keeps the leads and marks the import confirmed; after both actions neither
        // file is listed.
        history = post("/ImportHistory.do", "actionName", "confirm", "import_" + confirmed, "on").body();
        assertNull(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", "Rollback"));
        assertNull(queryValue("SELECT IMPORTID FROM CrmImportInfo WHERE IMPORTID = ?", rolledBack));
        assertNotNull(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", "Confirmed"));
        assertEquals(Boolean.TRUE, queryValue("SELECT ISCONFIRMED FROM CrmImportInfo WHERE IMPORTID = ?", confirmed));
        assertFalse(history, history.contains("confirm.csv") || history.contains("rollback.csv"));
    }

    @Test
    public void reimportedRowsAreFoundAsDuplicatesAndSkippedOrOverwritten() throws Exception {
        importFile("Leads", "first.csv", csv("Last Name,Company,Email\nTwice,Dup Co,old@example.com\nThrice,Dup Co,old3@example.com\n"));
        // Same names and company as the first import but new emails, so the duplicate check can
        // match these rows on name and company.
        HttpResponse<String> mapping = upload("Leads", "second.csv", csv("Last Name,Company,Email\nTwice,Dup Co,new@example.com\nThrice,Dup Co,new3@example.com\n"));
        HttpResponse<String> run = submit(submit(mapping));
        // The run page lists one operation field per duplicate row, op:1 and op:2.
        assertTrue(run.body(), run.body().contains("name=\"op:1\"") && run.body().contains("name=\"op:2\""));
        // operationString holds "row:operation;" pairs: row 1 is skipped, row 2 overwrites the
        // existing lead.
        HttpResponse<String> result = submit(run, "operationString", "1:skip;2:overwrite;");
        assertTrue(result.body(), result.body().contains("1 Leads Skipped.") && result.body().contains("1 Leads Updated."));
        assertEquals(2L, ((Number) queryValue("SELECT COUNT(*) FROM CrmLeadDetails WHERE LASTNAME IN ('Twice', 'Thrice')")).longValue());
        // The skipped row leaves the old email, the overwritten row has the new one, and no third
        // lead is added.
        assertEquals("old@example.com", queryValue("SELECT EMAIL FROM CrmLeadDetails WHERE LASTNAME = ?", "Twice"));
        assertEquals("new3@example.com", queryValue("SELECT EMAIL FROM CrmLeadDetails WHERE LASTNAME = ?", "Thrice"));
    }

    @Test
    public void unreadableOrTooLongFilesAreRefused() throws Exception {
        // CSV bytes under an .xls name are refused, and the upload form is shown again.
        HttpResponse<String> notExcel = upload("Leads", "fake.xls", csv("Last Name,Company\nFake,Fake Co\n"));
        assertTrue(notExcel.body(), notExcel.body().contains("The file is not a proper Excel file.")
                && notExcel.body().contains("name=\"theFile\""));

        StringBuilder rows = new StringBuilder("Last Name,Company\n");
        // 1001 data rows plus the header are refused as too many.
        for (int i = 0; i < 1001; i++) {
            rows.append("Many").append(i).append(",Bulk Co\n");
        }
        HttpResponse<String> tooLong = upload("Leads", "many.csv", csv(rows.toString()));
        assertTrue(tooLong.body(), tooLong.body().contains("The file has too many rows."));
        assertNull(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE COMPANY IN ('Fake Co', 'Bulk Co')"));
    }

    /** Upload and mapping of a data migration, as the upload page (its address carries toolType) posts them. */
    private static HttpResponse<String> migrate(String module, String fileName, String content) throws Exception {
        // Here toolType travels in the address's query string, not in the form body.
        HttpResponse<String> mapping = multipart("/ImportWizard.do?toolType=datamigration", new String[] {"module", module,
            "dataScope", "myData", "curStep", "1", "step", "2"}, "theFile", fileName, csv(content));
        // The mapping page carries the field for CrmIdMappings IDENTIFIER, where the ids from the
        // file are kept.
        assertTrue(mapping.body(), mapping.body().contains("name=\"map:CrmIdMappings:IDENTIFIER\""));
        return submit(mapping);
    }

    @Test
    public void dataMigrationKeepsTheFileIdsThatLinkItsRecords() throws Exception {
        String page = get("/DataMigration.do").body();
        assertTrue(page, page.contains("action=\"/crm/ImportWizard.do\"") && page.contains("name=\"toolType\" value=\"datamigration\"")
                && page.contains("<option>Accounts</option>"));
        String form = get("/ImportWizard.do?toolType=datamigration&step=1&dataScope=myData&module=Accounts").body();
        assertTrue(form, form.contains("action=\"/crm/ImportWizard.do?toolType=datamigration\""));
        // The child's Parent Account column holds the file id OLD-1 rather than a name, and it is
        // resolved to the parent made from the row above.
        HttpResponse<String> accounts = migrate("Accounts", "accounts.csv",
                "Account Id,Account Name,Parent Account,Phone\nOLD-1,Migrated Parent,,0800123\nOLD-2,Migrated Child,OLD-1,\n");
        assertTrue(accounts.body(), accounts.body().contains("2 Accounts Added."));
        Object parent = queryValue("SELECT ACCOUNTID FROM CrmAccount WHERE ACCOUNTNAME = ?", "Migrated Parent");
        Object child = queryValue("SELECT ACCOUNTID FROM CrmAccount WHERE ACCOUNTNAME = ?", "Migrated Child");
        assertEquals(parent, queryValue("SELECT PARENTACCOUNTID FROM CrmAccount WHERE ACCOUNTID = ?", child));
        // a number in a text column keeps its leading zero
        assertEquals("0800123", queryValue("SELECT PHONE FROM CrmAccount WHERE ACCOUNTID = ?", parent));

        // a later file names its account by the id of the first
        HttpResponse<String> deals = migrate("Potentials", "deals.csv",
                "Potential Id,Potential Name,Account Name,Closing Date,Stage\nOLD-3,Migrated Deal,OLD-2,12/31/2030,Qualification\n");
        assertTrue(deals.body(), deals.body().contains("1 Potentials Added."));
        assertEquals(child, queryValue("SELECT ACCOUNTID FROM CrmPotential WHERE POTENTIALNAME = ?", "Migrated Deal"));
    }

    @Test
    public void tasksWithoutARelatedRecordAreMigrated() throws Exception {
        // Here toolType is sent in the multipart body, and the final submit sends it again.
        HttpResponse<String> mapping = multipart("/ImportWizard.do", new String[] {"module", "Tasks", "dataScope", "myData",
                "curStep", "1", "step", "2", "toolType", "datamigration"}, "theFile", "tasks.csv",
                csv("Subject,Status\r\nMigrated call,Not Started\r\n"));
        // no duplicate step: no operations on the rows (the session's form keeps an earlier import's)
        String result = submit(mapping, "toolType", "datamigration", "operationString", "").body();
        assertTrue(result, result.contains("1 Tasks Added."));
        // A task's row shares its id with the activity row that holds the subject.
        assertEquals("Not Started", queryValue("SELECT t.STATUS FROM CrmTask t JOIN CrmActivity a ON a.ACTIVITYID = t.TASKID"
                + " WHERE a.SUBJECT = 'Migrated call'"));
    }

    @Test
    public void leadsAreExportedAsCsv() throws Exception {
        importFile("Leads", "export.csv", csv("First Name,Last Name,Company\nEve,Exported,\"Comma, Inc\"\n"));
        HttpResponse<String> export = get("/ExportEntity.do?module=Leads");
        // The file name is Leads_ followed by digits, with a .csv extension.
        assertTrue(export.headers().firstValue("Content-Disposition").orElse("").matches("attachment;filename=\"Leads_\\d+\\.csv\""));
        // The export uses CRLF between lines.
        String[] lines = export.body().split("\r\n");
        // The header begins with the lead id and owner id columns, then the field labels.
        assertTrue(lines[0], lines[0].startsWith("Lead Id,Lead Owner Id,First Name,Last Name,Company,"));
        Object id = queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", "Exported");
        boolean found = false;
        for (int i = 1; i < lines.length; i++) {
            // A line matches when it starts with the lead's id, owner 1 and its values; the
            // company is quoted because it contains a comma. |= keeps any earlier match.
            found |= lines[i].startsWith(id + ",1,Eve,Exported,\"Comma, Inc\",");
        }
        assertTrue(export.body(), found);
    }

    @Test
    public void webToLeadFormCreatesLeadsWithoutSignIn() throws Exception {
        // The return URL is an image served by the application, so following the receiver's
        // redirect ends on a page that exists.
        String returnUrl = base + "/images/loginlogo.gif";
        // Enables web-to-lead with user 1 as the fixed owner; the returned page echoes the return
        // URL.
        String settings = post("/WebToLeadSet.do", "operation", "save", "webleadenabled", "on", "returnURL", returnUrl,
                "emailTemplateId", "", "modeofowner", "owner", "salesManId", "1").body();
        assertTrue(settings, settings.contains(returnUrl));
        assertEquals(Boolean.TRUE, queryValue("SELECT ISENABLED FROM CrmWebLeadSettings"));

        assertTrue(get("/Setup.do").body().contains("/Web2EntityWizard.do?module=Leads"));
        assertTrue(get("/Web2EntityWizard.do?module=Leads").body().contains("name=\"Last Name\""));
        // Fields posted as "on" are put into the generated form; the generated HTML posts to the
        // lead receiver.
        String html = post("/GenerateHtml.do", "module", "Leads", "webPassword", "admin",
                "Last Name", "on", "Company", "on", "Email", "on").body();
        assertTrue(html, html.contains("/crm/WebtoLeadServlet?encoding=UTF-8") && html.contains("name='Email'"));
        // Generating the form marks each chosen field as a web-to-lead field.
        assertEquals(Boolean.TRUE, queryValue("SELECT f.WEBTOLEAD FROM CrmField f JOIN CrmTab t ON t.TABID = f.TABID"
                + " WHERE t.NAME = 'Leads' AND f.FIELDLABEL = 'Email'"));

        // The response's URI equals the return URL only if the client followed the receiver's
        // redirect.
        HttpResponse<String> sent = post(newClient(), "/WebtoLeadServlet?encoding=UTF-8", "orgId", "1",
                "Last Name", "Webform", "Company", "Web Co", "Email", "webform@example.com");
        assertEquals(returnUrl, sent.uri().toString());
        assertEquals("Web Download", queryValue("SELECT LEADSOURCE FROM CrmLeadDetails WHERE LASTNAME = ?", "Webform"));
        assertEquals(1L, ((Number) queryValue("SELECT s.SMOWNERID FROM CrmSalesEntity s JOIN CrmLeadDetails l"
                + " ON l.LEADID = s.SEID WHERE l.LASTNAME = ?", "Webform")).longValue());

        // the relay signs in with the form's hidden values, as a browser reads them (unquoted: value=YWRtaW4=/>)
        Matcher hidden = Pattern.compile("name='(\\w+)' value=(?:'([^']*)'|([^\\s&]*))").matcher(html);
        // The lead's own fields come first, followed by every hidden pair of the generated form.
        List<String> relayed = new ArrayList<String>(List.of("Last Name", "Relayed", "Company", "Relay Co"));
        while (hidden.find()) {
            relayed.add(hidden.group(1));
            relayed.add(hidden.group(2) != null ? hidden.group(2) : hidden.group(3));
        }
        // Asserts that the unquoted value was read with its trailing slash, as the existing
        // comment above describes.
        assertTrue(relayed.toString(), relayed.contains("YWRtaW4=/"));
        assertEquals(returnUrl, post(newClient(), "/WebAuthenticationServlet", relayed.toArray(new String[0])).uri().toString());
        assertEquals("Web Download", queryValue("SELECT LEADSOURCE FROM CrmLeadDetails WHERE LASTNAME = ?", "Relayed"));

        // a lead that cannot be made is not shown as made
        assertEquals(500, post(newClient(), "/WebtoLeadServlet", "orgId", "x", "returnURL", "/crm/images/loginlogo.gif").statusCode());

        // blank names are filled in; a disabled form creates nothing
        post(newClient(), "/WebtoLeadServlet", "orgId", "1", "Email", "noname@example.com");
        // With no last name or company posted, the lead is still made, with the company set to
        // "not provided".
        assertEquals("not provided", queryValue("SELECT COMPANY FROM CrmLeadDetails WHERE EMAIL = ?", "noname@example.com"));
        // Saving without webleadenabled switches the form off.
        post("/WebToLeadSet.do", "operation", "save", "returnURL", returnUrl, "modeofowner", "owner", "salesManId", "1");
        post(newClient(), "/WebtoLeadServlet", "orgId", "1", "Last Name", "Disabled", "Company", "Off Co");
        // The form is switched on again before the checks, so the settings do not stay disabled.
        post("/WebToLeadSet.do", "operation", "save", "webleadenabled", "on", "returnURL", returnUrl,
                "modeofowner", "owner", "salesManId", "1");
        assertNull(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", "Disabled"));
        boolean alerted = false;
        // While the form is off, the submission is reported by a mail whose subject ends with "Web
        // To Lead Disabled Alert" and whose raw data contains the posted company.
        for (org.subethamail.wiser.WiserMessage m : mail.getMessages()) {
            alerted |= String.valueOf(m.getMimeMessage().getSubject()).endsWith("Web To Lead Disabled Alert")
                    && new String(m.getData(), StandardCharsets.UTF_8).contains("Off Co");
        }
        assertTrue(alerted);
    }

    @Test
    public void webToCaseFormCreatesCaseAndReportingContactWithoutSignIn() throws Exception {
        String returnUrl = base + "/images/loginlogo.gif";
        // webcontactenabled makes the receiver create a contact for the reporter, shown by
        // CREATECONTACT true.
        post("/WebToCaseSet.do", "operation", "save", "webleadenabled", "on", "webcontactenabled", "on",
                "returnURL", returnUrl, "emailTemplateId", "", "salesManId", "1");
        assertEquals(Boolean.TRUE, queryValue("SELECT CREATECONTACT FROM CrmWebCaseSettings"));
        String html = post("/GenerateHtml.do", "module", "Cases", "webPassword", "secret",
                "Subject", "on", "Reported By", "on", "Email", "on").body();
        assertTrue(html, html.contains("/crm/WebtoCaseServlet?encoding=UTF-8"));

        // The reporter's email becomes a new contact, and the case is linked to it through WHOID
        // with origin Web.
        HttpResponse<String> sent = post(newClient(), "/WebtoCaseServlet?encoding=UTF-8", "orgId", "1",
                "Subject", "Paper jam", "Reported By", "Rita Reporter", "Email", "rita@example.com");
        assertEquals(returnUrl, sent.uri().toString());
        Object contact = queryValue("SELECT CONTACTID FROM CrmContactDetails WHERE EMAIL = ?", "rita@example.com");
        assertNotNull(contact);
        assertEquals(contact, queryValue("SELECT WHOID FROM CrmCase WHERE CASESUBJECT = ?", "Paper jam"));
        assertEquals("Web", queryValue("SELECT CASEORIGIN FROM CrmCase WHERE CASESUBJECT = ?", "Paper jam"));
        // a case that cannot be made is not shown as made
        assertEquals(500, post(newClient(), "/WebtoCaseServlet", "orgId", "x", "returnURL", "/crm/images/loginlogo.gif").statusCode());
    }
}
