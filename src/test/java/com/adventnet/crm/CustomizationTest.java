/*
 * Exercises module customization through the web pages: each test posts forms, then checks rows
 * read back with queryValue and what the rebuilt pages show. Helpers add a custom field in one
 * post, pull the decoded text of a textarea from a page, write a row directly over JDBC, and point
 * the mail settings back at the test mail server. Tests that change shared settings run their
 * checks inside try/finally, so the undo runs even when an assertion fails, and several assert
 * after the finally that the undo took effect.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Module customization: custom fields, pick-list values, page layout, related lists, tabs, terms and
 * conditions, audit trail and login history, mail server settings and feedback. Tab, layout and mail
 * settings are global, so each test changes them on Vendors / Sales Orders and puts them back.
 */
public class CustomizationTest extends WebAppTestBase {

    private static Object addCustomField(String module, String type, String label, String length, String options)
            throws Exception {
        // Posts the wizard's last step directly, skipping the type and details pages.
        post("/CreateCustomField.do", "module", module, "fldType", type, "fldLabel", label, "fldLength", length,
                "fldPickList", options);
        // Found by label, so each test uses a label no other test uses; null means the field was
        // not created.
        return queryValue("SELECT FIELDID FROM CrmField WHERE FIELDLABEL = ? AND GENERATEDTYPE = 2", label);
    }

    private static String textarea(String page, String name) {
        // The lazy group stops at the first closing textarea, and DOTALL lets the content span
        // lines.
        Matcher m = Pattern.compile("name=\"" + name + "\"[^>]*>(.*?)</textarea>", Pattern.DOTALL).matcher(page);
        assertTrue(page, m.find());
        // The ampersand entity is decoded last, so a literal "&amp;lt;" becomes "&lt;" and not
        // "<".
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    /** Puts a global row back the way the seed had it (the program itself offers no way to). */
    private static void restore(String sql, Object... params) throws Exception {
        // Connects with the URL from system properties, falling back to fixed defaults for user
        // and password.
        try (Connection c = DriverManager.getConnection(System.getProperty("crm.db.url"),
                System.getProperty("crm.db.user", "crm"), System.getProperty("crm.db.password", "crm"));
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, hence i + 1.
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }

    @Test
    public void customFieldIsAddedThroughTheWizardShownOnTheFormSavedEditedAndDeleted() throws Exception {
        // the new-field wizard starts from a module's field page; activities keep no custom fields and do not offer it
        assertTrue(get("/EntityFieldCustomize.do?module=Vendors").body().contains("action=\"/crm/DataTypePopulate.do\""));
        // Activities keep no custom fields, so their page offers no wizard link.
        assertFalse(get("/EntityFieldCustomize.do?module=Activities").body().contains("/crm/DataTypePopulate.do"));
        assertTrue(get("/DataTypePopulate.do?module=Vendors").body().contains("Picklist"));
        // Each wizard step answers with a page whose form posts to the next step.
        String typeStep = post("/FieldType.do", "module", "Vendors", "datatypelist", "Text", "method", "Next").body();
        assertTrue(typeStep, typeStep.contains("fldLength") && typeStep.contains("/crm/FieldDetails.do"));
        String detailsStep = post("/FieldDetails.do", "module", "Vendors", "datatypelist", "Text", "label", "Rating Code",
                "fieldlength", "40", "method", "Next").body();
        assertTrue(detailsStep, detailsStep.contains("/crm/CreateCustomField.do") && detailsStep.contains("value=\"Rating Code\""));
        HttpResponse<String> created = post("/CreateCustomField.do", "module", "Vendors", "fldType", "Text",
                "fldLabel", "Rating Code", "fldLength", "40", "fldPickList", "", "SaveAndNew", "");
        Object fieldId = queryValue("SELECT FIELDID FROM CrmField WHERE FIELDLABEL = ?", "Rating Code");
        assertNotNull(created.body(), fieldId);
        String column = (String) queryValue("SELECT COLUMNNAME FROM CrmField WHERE FIELDID = ?", fieldId);
        // Creating the field takes a column from the module's pool and marks it assigned.
        assertEquals(Boolean.TRUE, queryValue("SELECT ASSIGNED FROM CrmCFPool WHERE SETYPE = 'Vendors' AND COLUMNNAME = ?", column));
        assertTrue(created.body().contains("Rating Code"));

        // The new field appears on the create form named after its label.
        assertTrue(get("/CreateEntity.do?module=Vendors").body().contains("name=\"property(Rating Code)\""));
        post("/CreateCommonModule.do", "module", "Vendors", "property(Vendor Name)", "Rated Supplies", "property(Rating Code)", "AA");
        Object vendorId = queryValue("SELECT VENDORID FROM CrmVendors WHERE VENDORNAME = ?", "Rated Supplies");
        // The value is stored in the module's custom-field table, under the column taken from the
        // pool.
        assertEquals("AA", queryValue("SELECT " + column + " FROM CrmVendorsNewCF WHERE VENDORID = ?", vendorId));

        String edit = get("/DBtoSession.do?module=Vendors&actionType=edit&fieldLength=40&fieldName=Rating+Code&fieldId=" + fieldId).body();
        assertTrue(edit, edit.contains("/crm/EditCustomField.do"));
        // Editing renames the label and raises the length from 40 to 60.
        post("/EditCustomField.do", "module", "Vendors", "fieldId", fieldId.toString(), "fieldName", "Rating Grade", "fieldLength", "60");
        assertEquals("Rating Grade", queryValue("SELECT FIELDLABEL FROM CrmField WHERE FIELDID = ?", fieldId));
        assertEquals(60L, queryValue("SELECT MAXIMUMLEN FROM CrmField WHERE FIELDID = ?", fieldId));

        get("/DeleteCustomField.do?module=Vendors&id=" + fieldId);
        assertNull(queryValue("SELECT FIELDID FROM CrmField WHERE FIELDID = ?", fieldId));
        // Deleting frees the pool column and removes the field's stored value.
        assertEquals(Boolean.FALSE, queryValue("SELECT ASSIGNED FROM CrmCFPool WHERE SETYPE = 'Vendors' AND COLUMNNAME = ?", column));
        assertNull(queryValue("SELECT " + column + " FROM CrmVendorsNewCF WHERE VENDORID = ?", vendorId));
        assertFalse(get("/CreateEntity.do?module=Vendors").body().contains("Rating"));
    }

    @Test
    public void aLabelTheModuleAlreadyHasIsRefused() throws Exception {
        String details = post("/FieldDetails.do", "module", "Vendors", "datatypelist", "Text", "label", "Email",
                "fieldlength", "40", "method", "Next").body();
        assertTrue(details, details.contains("A field with this label already exists."));
        // Lowercase with a trailing space is still a duplicate of Email, so the label comparison
        // ignores case and that space.
        String created = post("/CreateCustomField.do", "module", "Vendors", "fldType", "Text", "fldLabel", "email ",
                "fldLength", "40").body();
        assertTrue(created, created.contains("A field with this label already exists."));
        // Still exactly one such label on tab 12, the Vendors tab.
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM CrmField WHERE TABID = 12 AND UPPER(FIELDLABEL) = 'EMAIL'"));
    }

    @Test
    public void deletingAFieldFreesThePoolColumnOfItsOwnModuleOnly() throws Exception {
        Object solutionsField = addCustomField("Solutions", "Number", "Review Score", "5", "");
        Object vendorsField = addCustomField("Vendors", "Number", "Audit Score", "5", "");
        String solutionsColumn = (String) queryValue("SELECT COLUMNNAME FROM CrmField WHERE FIELDID = ?", solutionsField);
        String vendorsColumn = (String) queryValue("SELECT COLUMNNAME FROM CrmField WHERE FIELDID = ?", vendorsField);
        // Each pool row is keyed by module, so freeing the Vendors column must leave the Solutions
        // row assigned even if both hold the same column name.
        try {
            get("/DeleteCustomField.do?module=Vendors&id=" + vendorsField);
            assertEquals(Boolean.FALSE, queryValue("SELECT ASSIGNED FROM CrmCFPool WHERE SETYPE = 'Vendors' AND COLUMNNAME = ?", vendorsColumn));
            assertEquals(Boolean.TRUE, queryValue("SELECT ASSIGNED FROM CrmCFPool WHERE SETYPE = 'Solutions' AND COLUMNNAME = ?", solutionsColumn));
        } finally {
            get("/DeleteCustomField.do?module=Solutions&id=" + solutionsField);
        }
    }

    @Test
    public void picklistValuesAreEditedAndAValueIsReplacedInTheRecords() throws Exception {
        // The blank line between the options is dropped.
        Object fieldId = addCustomField("Vendors", "Picklist", "Tier", "", "Gold\n\nSilver");
        assertNotNull(fieldId);
        try {
            // Three rows: -None- at sort order 1, then Gold and Silver.
            assertEquals(3L, queryValue("SELECT COUNT(*) FROM CrmPickListValues WHERE FIELDID = ?", fieldId));
            assertEquals("-None-", queryValue("SELECT VALUE FROM CrmPickListValues WHERE FIELDID = ? AND SORTORDERID = 1", fieldId));
            String values = get("/DBtoSession.do?module=Vendors&fieldName=Tier&fieldId=" + fieldId).body();
            // The edit text lists the values without -None-, one per line.
            assertEquals("Gold\nSilver\n", textarea(values, "listarea"));

            // Platinum goes first, so it gets sort order 2 after -None-; isDefaultValue 1 marks it
            // the default.
            post("/UpdateDB.do", "module", "Vendors", "fieldId", fieldId.toString(), "listarea", "Platinum\nGold\nSilver",
                    "isDefaultValue", "1");
            assertEquals("Platinum", queryValue("SELECT VALUE FROM CrmPickListValues WHERE FIELDID = ? AND SORTORDERID = 2", fieldId));
            assertEquals(Boolean.TRUE, queryValue("SELECT ISDEFAULT FROM CrmPickListValues WHERE FIELDID = ? AND VALUE = 'Platinum'", fieldId));
            assertTrue(get("/CreateEntity.do?module=Vendors").body().contains("<option >Platinum</option>"));

            post("/CreateCommonModule.do", "module", "Vendors", "property(Vendor Name)", "Golden Goods", "property(Tier)", "Gold");
            Object vendorId = queryValue("SELECT VENDORID FROM CrmVendors WHERE VENDORNAME = ?", "Golden Goods");
            String column = (String) queryValue("SELECT COLUMNNAME FROM CrmField WHERE FIELDID = ?", fieldId);
            assertEquals("Gold", queryValue("SELECT " + column + " FROM CrmVendorsNewCF WHERE VENDORID = ?", vendorId));

            String replace = get("/ReplaceComboValue.do?option=Edit&module=Vendors&comboName=Tier&fieldId=" + fieldId).body();
            assertTrue(replace, replace.contains("name=\"originalStr\"") && replace.contains("<option>Gold</option>"));
            // Replacing rewrites Gold to Bronze in each record using it; isNew true adds Bronze as
            // a value.
            post("/ReplaceComboValue.do", "module", "Vendors", "fieldId", fieldId.toString(), "comboName", "Tier",
                    "originalStr", "Gold", "replaceStr", "Bronze", "isNew", "true");
            assertEquals("Bronze", queryValue("SELECT " + column + " FROM CrmVendorsNewCF WHERE VENDORID = ?", vendorId));
            // The rewritten record's version goes up to 2.
            assertEquals(2L, queryValue("SELECT VERSION FROM CrmSalesEntity WHERE SEID = ?", vendorId));
            // Bronze is appended after -None-, Platinum, Gold and Silver (1 to 4), so its sort
            // order is 5.
            assertEquals(5L, queryValue("SELECT SORTORDERID FROM CrmPickListValues WHERE FIELDID = ? AND VALUE = 'Bronze'", fieldId));
        } finally {
            get("/DeleteCustomField.do?module=Vendors&id=" + fieldId);
        }
        // Deleting the field removes its pick-list values too.
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM CrmPickListValues WHERE FIELDID = ?", fieldId));
    }

    @Test
    public void pageLayoutHidesAFieldAndRenamesASection() throws Exception {
        String page = get("/PageLayout.do?module=Vendors").body();
        String layout = textarea(page, "xmlcontent1");
        // Finds the GL Account field element with its leading whitespace, so removing it leaves no
        // blank line.
        Matcher gl = Pattern.compile("\\s*<field id=\"\\d+\" name=\"GL Account\"[^>]*/>").matcher(layout);
        assertTrue(layout, gl.find());
        String changed = layout.replace(gl.group(), "").replace("name=\"Address Information\"", "name=\"Postal Address\"");
        // The removed field goes into the second layout document, the hidden fields, with a
        // section id added.
        String hidden = "<layout>" + gl.group().trim().replace("/>", " sectionid=\"35\"/>") + "</layout>";
        try {
            post("/SaveLayout.do", "module", "Vendors", "pcId", "12", "xmlcontent1", changed, "xmlcontent2", hidden);
            assertEquals(0L, queryValue("SELECT PRESENCE FROM CrmField WHERE TABID = 12 AND FIELDLABEL = 'GL Account'"));
            String form = get("/CreateEntity.do?module=Vendors").body();
            assertFalse(form.contains("property(GL Account)"));
            assertTrue(form.contains("Postal Address"));
            assertTrue(form.contains("property(Vendor Name)"));
        } finally {
            // The original layout with an empty hidden list restores the seed.
            post("/SaveLayout.do", "module", "Vendors", "pcId", "12", "xmlcontent1", layout, "xmlcontent2", "<layout/>");
        }
        // Both PRESENCE values return to their seed values.
        assertEquals(1L, queryValue("SELECT PRESENCE FROM CrmField WHERE TABID = 12 AND FIELDLABEL = 'GL Account'"));
        assertEquals(2L, queryValue("SELECT PRESENCE FROM CrmField WHERE TABID = 12 AND FIELDLABEL = 'Vendor Name'"));
        assertTrue(get("/CreateEntity.do?module=Vendors").body().contains("Address Information"));
    }

    @Test
    public void relatedListsFollowTheChosenOrderAndVisibility() throws Exception {
        assertTrue(get("/FetchRelatedList.do?module=Vendors").body().contains("VISIBLEMODULES"));
        post("/CreateCommonModule.do", "module", "Vendors", "property(Vendor Name)", "Listed Vendor");
        Object vendorId = queryValue("SELECT VENDORID FROM CrmVendors WHERE VENDORNAME = ?", "Listed Vendor");
        try {
            // sellist sets the order of the shown lists, and unsellist hides the rest.
            post("/SubmitRelatedListSequence.do", "module", "Vendors", "sellist", "Purchase Orders;Products", "unsellist", "Contacts");
            assertEquals(0L, queryValue("SELECT PRESENCE FROM CrmListsRelation WHERE TABID = 12 AND LISTLABEL = 'Contacts'"));
            String record = get("/ShowEntityInfo.do?module=Vendors&id=" + vendorId).body();
            // Purchase Orders must come before Products on the record page.
            int orders = record.indexOf("<h3>Purchase Orders</h3>"), products = record.indexOf("<h3>Products</h3>");
            assertTrue(record, orders >= 0 && products > orders);
            assertFalse(record.contains("<h3>Contacts</h3>"));
        } finally {
            // Posting the seed order with nothing hidden puts Products back first.
            post("/SubmitRelatedListSequence.do", "module", "Vendors", "sellist", "Products;Contacts;Purchase Orders", "unsellist", "");
        }
        assertEquals(1L, queryValue("SELECT LISTSEQUENCE FROM CrmListsRelation WHERE TABID = 12 AND LISTLABEL = 'Products'"));
        assertEquals(1L, queryValue("SELECT PRESENCE FROM CrmListsRelation WHERE TABID = 12 AND LISTLABEL = 'Contacts'"));
    }

    @Test
    public void theTabBarFollowsTheTabOrderAndVisibility() throws Exception {
        assertTrue(get("/CustomizeTab.do").body().contains("SelectedTabMap"));
        try {
            // Tab 9 is left out and 12 is moved ahead of 10 and 11.
            post("/UpdateTabCustomization.do", "sellist", "1;2;3;4;5;6;7;8;12;10;11;13;14;15;16;17;18;19");
            String home = get("/Home.do").body();
            assertFalse(home.contains("module=Solutions\""));
            assertTrue(home, home.indexOf("module=Vendors\"") < home.indexOf("module=Products\""));
            assertEquals(0L, queryValue("SELECT PRESENCE FROM CrmTab WHERE NAME = 'Solutions'"));
        } finally {
            post("/UpdateTabCustomization.do", "sellist", "1;2;3;4;5;6;7;8;9;10;11;12;13;14;15;16;17;18;19");
            // The posted list stops at 19, so tabs 20 and 21 get their sequence restored directly.
            restore("UPDATE CrmTab SET TABSEQUENCE = TABID WHERE TABID IN (20, 21)");
        }
        String home = get("/Home.do").body();
        assertTrue(home, home.indexOf("module=Solutions\"") < home.indexOf("module=Products\"")
                && home.indexOf("module=Products\"") < home.indexOf("module=Vendors\""));
    }

    @Test
    public void aTabIsRenamedAndALabelInUseIsRefused() throws Exception {
        assertTrue(get("/ViewTabList.do").body().contains("Price Books"));
        assertTrue(get("/EditTabName.do?tabid=12").body().contains("/crm/UpdateTabName.do"));
        try {
            // tablabel is the current label and tabName the new one.
            post("/UpdateTabName.do", "tabid", "12", "tablabel", "Vendors", "tabName", "Suppliers");
            assertEquals("Suppliers", queryValue("SELECT TABLABEL FROM CrmTab WHERE TABID = 12"));
            assertTrue(get("/Home.do").body().contains(">Suppliers</a>"));

            // the refusal redirects to the edit page with "lname=Duplicate Tab Label Name" unencoded, which a
            // browser sends on but this client can't follow: read the Location instead
            HttpClient noRedirects = HttpClient.newBuilder().cookieHandler(client.cookieHandler().get()).build();
            // Suppliers is now in use, so renaming to it again is refused and the label is
            // unchanged.
            HttpResponse<String> taken = post(noRedirects, "/UpdateTabName.do", "tabid", "12", "tablabel", "Suppliers", "tabName", "leads");
            String location = taken.headers().firstValue("Location").orElse("");
            assertTrue(location, location.contains("/EditTabName.do?tabid=12") && location.contains("Duplicate Tab Label Name"));
            assertEquals("Suppliers", queryValue("SELECT TABLABEL FROM CrmTab WHERE TABID = 12"));
        } finally {
            post("/UpdateTabName.do", "tabid", "12", "tablabel", "Suppliers", "tabName", "Vendors");
        }
        assertEquals("Vendors", queryValue("SELECT TABLABEL FROM CrmTab WHERE TABID = 12"));
    }

    @Test
    public void termsAndConditionsFillTheNewOrderForm() throws Exception {
        assertTrue(get("/EditTCValue.do?module=SalesOrders").body().contains("name=\"terms\""));
        try {
            post("/UpdateTCValue.do", "module", "SalesOrders", "terms", "Payment within 30 days.");
            assertEquals("Payment within 30 days.", queryValue("SELECT TERMSANDCONDITIONS FROM CrmSOTC"));
            assertTrue(get("/EditTCValue.do?module=SalesOrders").body().contains("Payment within 30 days."));
            // The new sales order form opens with the saved terms in its textarea.
            assertTrue(get("/CreateInventory.do?module=SalesOrders").body().contains(">Payment within 30 days.</textarea>"));
        } finally {
            // Restored to an empty text.
            post("/UpdateTCValue.do", "module", "SalesOrders", "terms", "");
        }
    }

    @Test
    public void loginHistoryListsTheSignInsAndTheAuditTrailAnswers() throws Exception {
        Object before = queryValue("SELECT COUNT(*) FROM AaaAccSession");
        post(newClient(), "/zohologin", "j_username", "admin", "j_password", "admin");
        // One sign-in adds exactly one session row; the count arrives as a Long.
        assertEquals(((Long) before).longValue() + 1, queryValue("SELECT COUNT(*) FROM AaaAccSession"));
        String history = get("/LoginHistory.do").body();
        assertTrue(history, history.contains("<td>admin</td>") && history.contains("OPENTIME"));
        assertTrue(get("/ViewAuditTrail.do").body().contains("Audit trail"));
    }

    @Test
    public void mailServerSettingsAreSavedAndShown() throws Exception {
        assertTrue(get("/MailServerConfig.do?action=edit").body().contains("name=\"smtpServerName\""));
        try {
            post("/MailServerConfig.do", "action", "save", "smtpServerName", "mail.example.test", "smtpPortNo", "2525",
                    "smtpAuthenticated", "true", "smtpUserName", "mailer", "smtpPassword", "secret",
                    "popServerName", "pop.example.test", "popPortNo", "995", "popAuthenticated", "false");
            assertEquals("mail.example.test", queryValue("SELECT SMTP_SERVERNAME FROM CrmMailServerConfig"));
            assertEquals(2525L, queryValue("SELECT SMTP_PORTNO FROM CrmMailServerConfig"));
            assertEquals(Boolean.TRUE, queryValue("SELECT ISSMTPAUTHENTICATED FROM CrmMailServerConfig"));
            String view = get("/MailServerConfig.do?action=view").body();
            assertTrue(view, view.contains("value=\"mail.example.test\"") && view.contains("value=\"995\""));
            // The view shows the settings but never echoes the stored password.
            assertFalse(view.contains("value=\"secret\""));
        } finally {
            restoreTestMailServer();
        }
        // After the restore, the port points back at the test mail server.
        assertEquals((long) mail.getServer().getPort(), queryValue("SELECT SMTP_PORTNO FROM CrmMailServerConfig"));
    }

    @Test
    public void feedbackIsMailed() throws Exception {
        int before = mail.getMessages().size();
        HttpResponse<String> sent = post("/SendFeedback.do", "name", "Ada", "email", "ada@example.test",
                "subject", "Hello", "message", "Nice tool");
        assertTrue(sent.body(), sent.body().contains("Your feedback has been sent"));
        assertEquals(before + 1, mail.getMessages().size());
        // Messages are appended in order, so index before is the one just sent.
        assertTrue(mail.getMessages().get(before).getMimeMessage().getSubject().contains("Hello"));
    }

    @Test
    public void feedbackIsNotReportedSentWhenTheMailServerCannotBeReached() throws Exception {
        int closedPort;
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // mail send is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try {
            post("/MailServerConfig.do", "action", "save", "smtpServerName", "127.0.0.1", "smtpPortNo", String.valueOf(closedPort),
                    "smtpAuthenticated", "false", "popServerName", "127.0.0.1", "popPortNo", "110", "popAuthenticated", "false");
            HttpResponse<String> sent = post("/SendFeedback.do", "name", "Ada", "email", "ada@example.test",
                    "subject", "Hello", "message", "Nice tool");
            // The page still answers 200 but does not claim that the mail was sent.
            assertEquals(200, sent.statusCode());
            assertFalse(sent.body(), sent.body().contains("Your feedback has been sent"));
        } finally {
            restoreTestMailServer();
        }
    }

    /**
     * Points the mail settings back at the Wiser server the other tests read from.
     */
    private static void restoreTestMailServer() throws Exception {
        post("/MailServerConfig.do", "action", "save", "smtpServerName", "127.0.0.1", "smtpPortNo",
                String.valueOf(mail.getServer().getPort()), "smtpAuthenticated", "false",
                "popServerName", "127.0.0.1", "popPortNo", "110", "popAuthenticated", "false");
    }
}
