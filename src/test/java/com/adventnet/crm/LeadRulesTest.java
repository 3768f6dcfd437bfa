/*
 * Drives the CRM web application over HTTP and checks each outcome in the returned pages and
 * directly in the database through queryValue. Private helpers build the form posts the pages
 * expect. They create users and assignment rules, add single-criterion rule entries, and switch
 * web-to-lead between rule-based and fixed-owner assignment. They also send web leads from a fresh
 * client and replay the import wizard's hidden fields page by page. Tests that point web leads at
 * a rule restore the fixed owner in a finally block, so an assertion failure does not leak the
 * setting into later tests.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.junit.Test;

/**
 * Lead assignment rules (for web-to-lead and the import), the lead custom field mapping used by the
 * conversion, approval of web leads, documents and folders, and the mail-to-case settings. The
 * web-to-lead settings are global: the tests that change them put back the owner mode the other
 * tests use.
 */
public class LeadRulesTest extends WebAppTestBase {

    /**
     * Matches hidden inputs written in exactly this attribute order and quoting: group 1 is the
     * name and group 2 the still-escaped value. A hidden input with other attributes or spacing is
     * not picked up.
     */
    private static final Pattern HIDDEN = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">");

    /**
     * Creates an active user with role 2 through the security form and leaves the optional address
     * fields empty. It returns the new user's id, read back from AaaLogin by login name, so the
     * result is null if the user was not stored.
     */
    private static Object createUser(String login, String password, String lastName) throws Exception {
        post("/Security.do", "actionName", "createUser", "j_username", login, "j_password", password,
                "firstName", "Test", "lastName", lastName, "email", login + "@example.com", "role", "2",
                "status", "ACTIVE", "phone", "555 0102", "mobile", "", "fax", "", "street", "", "city", "",
                "state", "", "country", "", "zip", "");
        return queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", login);
    }

    /**
     * Asserts that the reply names the new rule and links to adding its first entry, then returns
     * the rule's id looked up by name. Names are unique, as the refusal test shows, so the lookup
     * finds a single row.
     */
    private static Object createRule(String name) throws Exception {
        String page = post("/LAR.do", "action", "createEmptyRule", "ruleName", name).body();
        assertTrue(page, page.contains(name) && page.contains("action=createRuleEntry"));
        return queryValue("SELECT LARID FROM CrmLAR WHERE NAME = ?", name);
    }

    /** One text criterion, as the entry form posts it (the other two rows left at none). */
    private static HttpResponse<String> addEntry(Object rule, String field, String condition, String text, Object user)
            throws Exception {
        // The shared part of the form: all criteria must hold, matching leads go to the given
        // user, and the task field is left empty.
        List<String> values = new ArrayList<String>(List.of("action", "addRuleEntry", "ruleId", rule.toString(),
                "booleanoperator", "and", "assignToId", user.toString(), "assignTaskId", ""));
        // The form has three criterion rows numbered 1 to 3. Only row 1 carries the field, text
        // condition and text, and rows 2 and 3 are set to none. Every row's numeric and date
        // conditions are None, so the entry is a single text test.
        for (int i = 1; i <= 3; i++) {
            values.addAll(List.of("searchfield" + i, i == 1 ? field : "none", "searchfieldtype" + i, "T",
                    "textcondition" + i, i == 1 ? condition : "None", "searchtext" + i, i == 1 ? text : "",
                    "numcondition" + i, "None", "searchnum" + i, "", "datecondition" + i, "None", "searchdate" + i, ""));
        }
        // The alternating names and values become the post's varargs. The reply is the rule's
        // entry list, which callers search for the entry's readable form, such as City is Seattle.
        return post("/LAR.do", values.toArray(new String[0]));
    }

    /**
     * Finds the entry whose stored query definition contains the given fragment, with LIKE
     * wildcards on both sides. Callers pass the criterion as it is stored, such as *Harbour* for a
     * contains condition or Bost* for starts with.
     */
    private static Object entry(Object rule, String criteria) throws Exception {
        return queryValue("SELECT e.ENTRYID FROM CrmLAREntry e JOIN SelectQuery q ON q.QUERYID = e.QUERYID"
                + " WHERE e.LARID = ? AND q.QUERYDEF LIKE ?", rule, "%" + criteria + "%");
    }

    /**
     * Enables web-to-lead with owner mode lar, so incoming leads are assigned by the given rule,
     * and sets the return page to the logo image. It then generates the Leads capture form with
     * Last Name, Company, Email and City. The setting stays until webLeadsToAdmin runs.
     */
    private static void webLeadsByRule(Object rule) throws Exception {
        post("/WebToLeadSet.do", "operation", "save", "webleadenabled", "on", "returnURL", base + "/images/loginlogo.gif",
                "emailTemplateId", "", "modeofowner", "lar", "larId", rule.toString());
        post("/GenerateHtml.do", "module", "Leads", "webPassword", "secret",
                "Last Name", "on", "Company", "on", "Email", "on", "City", "on");
    }

    /**
     * Restores a fixed owner, user 1, which the other tests expect for web leads. Web-to-lead
     * stays enabled.
     */
    private static void webLeadsToAdmin() throws Exception {
        post("/WebToLeadSet.do", "operation", "save", "webleadenabled", "on", "returnURL", base + "/images/loginlogo.gif",
                "emailTemplateId", "", "modeofowner", "owner", "salesManId", "1");
    }

    /**
     * Posts a lead for organisation 1 from a fresh client rather than the test's session, as an
     * outside web form would. It returns the lead's id found by last name, so each test needs last
     * names that no other test uses.
     */
    private static Object webLead(String lastName, String company, String city) throws Exception {
        post(newClient(), "/WebtoLeadServlet", "orgId", "1", "Last Name", lastName, "Company", company, "City", city);
        return queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", lastName);
    }

    /**
     * Reads the owner from the sales entity row keyed by the lead id and widens it to long,
     * because the driver may return any Number type. Tests compare it with user ids and with 1 for
     * the fixed owner.
     */
    private static long owner(Object lead) throws Exception {
        return ((Number) queryValue("SELECT SMOWNERID FROM CrmSalesEntity WHERE SEID = ?", lead)).longValue();
    }

    /** Submits the import wizard page's form with its hidden values, as a browser without scripts does. */
    private static HttpResponse<String> submitImport(HttpResponse<String> page, String... extra) throws Exception {
        String html = page.body();
        // Only the wizard's own form is scanned, from its opening tag to the next closing form
        // tag, so hidden fields elsewhere on the page are not sent.
        int start = html.indexOf("<form method=\"post\" action=\"/crm/ImportWizard.do\"");
        // Fails with the whole page as the message when the wizard form is missing, for example
        // when a step answered with an error page.
        assertTrue(html, start >= 0);
        Matcher m = HIDDEN.matcher(html.substring(start, html.indexOf("</form>", start)));
        List<String> values = new ArrayList<String>();
        while (m.find()) {
            values.add(m.group(1));
            // Undoes the HTML escaping so the server gets the raw text. &amp; is replaced last, so
            // an escaped &amp;lt; becomes &lt; and not <.
            values.add(m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        }
        // Extra pairs follow the hidden ones; the final step uses this to choose the assignment
        // rule.
        values.addAll(List.of(extra));
        return post("/ImportWizard.do", values.toArray(new String[0]));
    }

    @Test
    public void webAndImportedLeadsGoToTheUserTheirAssignmentRuleGives() throws Exception {
        // The user the rule sends Seattle leads to; its id is compared with lead owners below.
        Object wes = createUser("larwes", "west1", "Westward");
        // The new-rule page offers the create action before the rule exists.
        assertTrue(get("/LAR.do?action=newRule").body().contains("value=\"createEmptyRule\""));
        Object rule = createRule("Seattle leads");
        // The rule list links to the rule's entries by id, with the ampersand escaped as the page
        // writes it.
        assertTrue(get("/LAR.do?action=viewRules").body().contains("action=viewRuleEntries&amp;ruleId=" + rule + "\">Seattle leads</a>"));
        // The entry form must offer lead city as a field and list the new user by first and last
        // name as an assignee.
        String form = get("/LAR.do?action=createRuleEntry&ruleName=Seattle+leads&ruleId=" + rule).body();
        assertTrue(form, form.contains("value=\"addRuleEntry\"") && form.contains("value=\"CrmLeadAddress:CITY:City")
                && form.contains("<option value=\"" + wes + "\">Test Westward</option>"));
        String entries = addEntry(rule, "CrmLeadAddress:CITY:City", "is", "Seattle", wes).body();
        assertTrue(entries, entries.contains("City is Seattle") && entries.contains("Test Westward"));

        // The try restores the fixed owner even if an assertion fails, because the setting is
        // shared with every other test.
        try {
            webLeadsByRule(rule);
            assertEquals(rule, queryValue("SELECT LARID FROM CrmWebLeadSettings"));
            // A Seattle lead matches the single entry and goes to the new user, while a Phoenix
            // lead matches nothing and ends up with user 1.
            assertEquals(((Number) wes).longValue(), owner(webLead("Rainer", "Wet Goods", "Seattle")));
            assertEquals(1L, owner(webLead("Sonne", "Dry Goods", "Phoenix")));
        } finally {
            webLeadsToAdmin();
        }

        // Two CSV rows with a header line and CRLF endings, one in Seattle and one in Phoenix,
        // mirroring the web leads above.
        byte[] csv = "First Name,Last Name,Company,City\r\nIda,Importseattle,Rain Co,Seattle\r\nOtto,Importphoenix,Sun Co,Phoenix\r\n"
                .getBytes(StandardCharsets.UTF_8);
        // Uploads the file as step 1 of the wizard for the Leads module; the reply is the next
        // page of the wizard.
        HttpResponse<String> mapping = multipart("/ImportWizard.do",
                new String[]{"module", "Leads", "dataScope", "myData", "curStep", "1", "step", "2"}, "theFile", "lar.csv", csv);
        // Three submissions walk the remaining wizard pages using each page's own hidden values.
        // Only the last one adds the rule id, so the import assigns owners by that rule.
        HttpResponse<String> run = submitImport(submitImport(submitImport(mapping)), "lar", rule.toString());
        // Both rows must be added, and each owner must match what the rule gave the web leads.
        assertTrue(run.body(), run.body().contains("2 Leads Added."));
        assertEquals(((Number) wes).longValue(), owner(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = 'Importseattle'")));
        assertEquals(1L, owner(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = 'Importphoenix'")));
    }

    @Test
    public void theFirstMatchingEntryInTheRulesOrderWinsAsEntriesAreReorderedEditedAndDeleted() throws Exception {
        Object kim = createUser("larkim", "order1", "Ordway");
        Object rule = createRule("Ordered leads");
        // The company entry sends leads whose company contains Harbour to the new user, and the
        // city entry sends leads whose city starts with Bost to user 1. A Harbour Freight lead in
        // Boston matches both, so its owner shows which entry comes first.
        addEntry(rule, "CrmLeadDetails:COMPANY:Company", "contains", "Harbour", kim);
        addEntry(rule, "CrmLeadAddress:CITY:City", "starts with", "Bost", 1);
        // Each entry id is found by the wildcard form its condition takes in the stored query.
        Object byCompany = entry(rule, "*Harbour*");
        Object byCity = entry(rule, "Bost*");
        try {
            webLeadsByRule(rule);
            // In the order the entries were added, the company entry is first and wins.
            assertEquals(((Number) kim).longValue(), owner(webLead("Firstwins", "Harbour Freight", "Boston")));

            // changeOrder takes each entry id as a field name with its new position as the value;
            // here the two entries swap places.
            String reordered = post("/LAR.do", "action", "changeOrder", "ruleId", rule.toString(),
                    byCompany.toString(), "2", byCity.toString(), "1").body();
            // The list is shown in the new order, with the city entry above the company entry.
            assertTrue(reordered, reordered.indexOf("City starts with Bost") < reordered.indexOf("Company contains Harbour"));
            // With the city entry first, the same kind of lead now goes to user 1.
            assertEquals(1L, owner(webLead("Citywins", "Harbour Freight", "Boston")));

            // the edited entry keeps its place; an entry that no longer matches lets the next one decide
            String edit = get("/LAR.do?action=editRuleEntry&ruleName=Ordered+leads&ruleId=" + rule + "&entryId=" + byCity).body();
            assertTrue(edit, edit.contains("value=\"updateRuleEntry\"") && edit.contains("name=\"searchtext1\" value=\"Bost\""));
            // The update resends all three rows, with rows 2 and 3 set to none, and changes the
            // city condition to is Denver.
            post("/LAR.do", "action", "updateRuleEntry", "ruleId", rule.toString(), "entryId", byCity.toString(),
                    "booleanoperator", "and", "assignToId", "1", "assignTaskId", "",
                    "searchfield1", "CrmLeadAddress:CITY:City", "searchfieldtype1", "T", "textcondition1", "is",
                    "searchtext1", "Denver", "searchfield2", "none", "searchfieldtype2", "T", "searchfield3", "none",
                    "searchfieldtype3", "T");
            Object denver = entry(rule, "Denver");
            // The rewritten entry is still at position 1 after the swap.
            assertEquals(1, queryValue("SELECT ENTRYORDER FROM CrmLAREntry WHERE ENTRYID = ?", denver));
            // The update stores the entry under a new id and drops the old row, which is why the
            // entry was looked up again by its Denver text.
            assertNull(queryValue("SELECT ENTRYID FROM CrmLAREntry WHERE ENTRYID = ?", byCity));
            // A Boston lead no longer matches the first entry, so the company entry decides and
            // the new user gets it.
            assertEquals(((Number) kim).longValue(), owner(webLead("Companywins", "Harbour Freight", "Boston")));

            // Deleting the company entry leaves only the Denver entry.
            post("/LAR.do", "action", "deleteRuleEntry", "ruleId", rule.toString(), "entryId", byCompany.toString(),
                    "ruleName", "Ordered leads");
            // the entry before the deleted one keeps its place, though its id is the newer
            assertEquals(1, queryValue("SELECT ENTRYORDER FROM CrmLAREntry WHERE ENTRYID = ?", denver));
            // A Boston lead now matches no entry and ends up with user 1.
            assertEquals(1L, owner(webLead("Nobodywins", "Harbour Freight", "Boston")));
        } finally {
            webLeadsToAdmin();
        }
        get("/LAR.do?action=deleteRule&ruleId=" + rule);
        // Deleting the rule removes its row and every one of its entries. The count comes back as
        // a Long, hence 0L.
        assertNull(queryValue("SELECT LARID FROM CrmLAR WHERE LARID = ?", rule));
        assertEquals(0L, queryValue("SELECT COUNT(*) FROM CrmLAREntry WHERE LARID = ?", rule));
    }

    @Test
    public void aTakenRuleNameIsRefusedAndUsersWithoutTheRoleChangeNoRulesAndApproveNoLeads() throws Exception {
        createRule("Taken name");
        Object other = createRule("Other name");
        // A second rule with a taken name is refused, and the create form is shown again with an
        // error.
        HttpResponse<String> again = post("/LAR.do", "action", "createEmptyRule", "ruleName", "Taken name");
        assertTrue(again.body(), again.body().contains("A rule with this name already exists.")
                && again.body().contains("value=\"createEmptyRule\""));
        // No second row is stored.
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM CrmLAR WHERE NAME = 'Taken name'"));
        // Renaming another rule to the taken name is refused the same way, and that rule keeps its
        // name.
        HttpResponse<String> rename = post("/LAR.do", "action", "updateRuleName", "ruleId", other.toString(),
                "ruleName", "Taken name", "target", "ViewRules");
        assertTrue(rename.body(), rename.body().contains("A rule with this name already exists.")
                && rename.body().contains("value=\"updateRuleName\""));
        assertEquals("Other name", queryValue("SELECT NAME FROM CrmLAR WHERE LARID = ?", other));

        // A user with the role createUser assigns; on its own client it is refused both rule
        // changes and lead approval.
        createUser("larstd", "plain1", "Standard");
        HttpClient standard = newClient();
        // Logs in on a separate client, so the refusals below apply to this user and not to the
        // test's own session.
        post(standard, "/zohologin", "j_username", "larstd", "j_password", "plain1");
        String refused = post(standard, "/LAR.do", "action", "createEmptyRule", "ruleName", "Not allowed").body();
        assertTrue(refused, refused.contains("You do not have permission to do this."));
        // The refused request leaves no rule behind.
        assertNull(queryValue("SELECT LARID FROM CrmLAR WHERE NAME = 'Not allowed'"));

        // Web leads get the fixed owner here, and each new web lead starts unapproved.
        webLeadsToAdmin();
        Object lead = webLead("Unapproved", "Waiting Co", "");
        // The standard user's approval request is refused, and the lead stays unapproved.
        String denied = get(standard, "/ConfirmApproval.do?idlist=" + lead).body();
        assertTrue(denied, denied.contains("You do not have permission to do this."));
        assertEquals(Boolean.FALSE, queryValue("SELECT ISAPPROVED FROM CrmLeadDetails WHERE LEADID = ?", lead));
    }

    @Test
    public void webLeadsWaitForApprovalAndApprovedOnesJoinTheLeads() throws Exception {
        webLeadsToAdmin();
        Object first = webLead("Pending", "Queue One", "");
        Object second = webLead("Waiting", "Queue Two", "");
        // A web lead is stored unapproved.
        assertEquals(Boolean.FALSE, queryValue("SELECT ISAPPROVED FROM CrmLeadDetails WHERE LEADID = ?", first));
        // The id of the Leads module's all-views system view.
        Object cvid = queryValue("SELECT CVID FROM CrmCustomView WHERE CVMODULE = 'Leads' AND SYSTEMCVNAME = 'ALLVIEWS'");
        // That view leaves unapproved leads out.
        assertFalse(get("/ShowSelectedCustomView.do?module=Leads&cvid=" + cvid).body().contains("Pending"));

        // The approval list for rows 1 to 500, wide enough to show both waiting leads on one page.
        String all = "/WebLeadApproval.do?mod=Leads&FROM_INDEX=1&TO_INDEX=500";
        String waiting = get(all).body();
        // Both waiting leads are listed, and the first one links to its own approval.
        assertTrue(waiting, waiting.contains(">Pending</a>") && waiting.contains("/ConfirmApproval.do?idlist=" + first + "\"")
                && waiting.contains(">Waiting</a>"));
        HttpResponse<String> approved = get("/ConfirmApproval.do?idlist=" + first + ";");
        // The response's final URI is the approval list, so approving returns the user to the
        // list.
        assertTrue(approved.uri().getPath().endsWith("/WebLeadApproval.do"));
        waiting = get(all).body();
        // Only the approved lead leaves the list and is marked approved; the other one still
        // waits.
        assertTrue(waiting, !waiting.contains(">Pending</a>") && waiting.contains(">Waiting</a>"));
        assertEquals(Boolean.TRUE, queryValue("SELECT ISAPPROVED FROM CrmLeadDetails WHERE LEADID = ?", first));
        assertEquals(Boolean.FALSE, queryValue("SELECT ISAPPROVED FROM CrmLeadDetails WHERE LEADID = ?", second));
        // The approved lead now appears in the all-views list of leads.
        assertTrue(get("/ShowSelectedCustomView.do?module=Leads&cvid=" + cvid).body().contains("Pending"));
    }

    @Test
    public void aMappedLeadCustomFieldIsCopiedToTheAccountAndContactOnConversion() throws Exception {
        // The same text field, Sales Region of length 20, is created for leads, accounts and
        // contacts, so the lead's field can be mapped to the other two.
        for (String module : new String[]{"Leads", "Accounts", "Contacts"}) {
            post("/CreateCustomField.do", "module", module, "fldType", "Text", "fldLabel", "Sales Region", "fldLength", "20");
        }
        // Finds each module's new field by its tab name, its label and GENERATEDTYPE 2.
        String fieldOf = "SELECT f.FIELDID FROM CrmField f JOIN CrmTab t ON t.TABID = f.TABID"
                + " WHERE t.NAME = ? AND f.FIELDLABEL = 'Sales Region' AND f.GENERATEDTYPE = 2";
        Object leadField = queryValue(fieldOf, "Leads");
        Object accountField = queryValue(fieldOf, "Accounts");
        Object contactField = queryValue(fieldOf, "Contacts");
        assertNotNull(contactField);

        // The mapping page has one select per lead field and target module, named like
        // property(leadFieldId_Accounts), whose options are the target module's fields by id.
        String page = get("/CustomFieldMapping.do").body();
        assertTrue(page, page.contains("name=\"property(" + leadField + "_Accounts)\"")
                && page.contains("<option value=\"" + accountField + "\">Sales Region</option>"));
        // the page's choices as they stand, with this field mapped to the account's and the contact's
        List<String> values = new ArrayList<String>();
        // Collects every select with its currently selected option, or 0 when none is selected, so
        // the post resends the page's whole mapping. Only the two entries set below change. DOTALL
        // lets a select's options span lines.
        Matcher select = Pattern.compile("<select name=\"(property\\([^)]*\\))\">(.*?)</select>", Pattern.DOTALL).matcher(page);
        while (select.find()) {
            Matcher chosen = Pattern.compile("<option value=\"([^\"]*)\" selected>").matcher(select.group(2));
            values.add(select.group(1));
            values.add(chosen.find() ? chosen.group(1) : "0");
        }
        // Each value sits right after its select name in the list, hence the index plus one.
        values.set(values.indexOf("property(" + leadField + "_Accounts)") + 1, accountField.toString());
        values.set(values.indexOf("property(" + leadField + "_Contacts)") + 1, contactField.toString());
        // The saved page shows the account field as selected, and the map table holds both
        // targets.
        String saved = post("/UpdateCustomFieldMapping.do", values.toArray(new String[0])).body();
        assertTrue(saved, saved.contains("<option value=\"" + accountField + "\" selected>"));
        assertEquals(accountField, queryValue("SELECT ACCOUNTCUSTOMFIELDID FROM CrmLeadConvertMap WHERE LEADCUSTOMFIELDID = ?", leadField));
        assertEquals(contactField, queryValue("SELECT CONTACTCUSTOMFIELDID FROM CrmLeadConvertMap WHERE LEADCUSTOMFIELDID = ?", leadField));

        // Creates a lead with the custom field filled in, posted under its label.
        post("/CreateLead.do", "module", "Leads", "property(First Name)", "Mira", "property(Last Name)", "Mapworth",
                "property(Company)", "Region Maps", "property(Sales Region)", "North-West");
        Object lead = queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = 'Mapworth'");
        // Converts without a potential, with user 1 as owner. The conversion records the new
        // account and contact in the two relation tables read below.
        post("/ConvertLead.do", "leadid", lead.toString(), "SalesManId", "1", "NoPotential", "NoPotential");
        Object account = queryValue("SELECT ACCOUNTID FROM CrmLeadAcctRel WHERE LEADID = ?", lead);
        Object contact = queryValue("SELECT CONTACTID FROM CrmLeadContRel WHERE LEADID = ?", lead);
        // Custom values live in generated columns, so the column name is read from the field's row
        // before the value is queried.
        String accountColumn = (String) queryValue("SELECT COLUMNNAME FROM CrmField WHERE FIELDID = ?", accountField);
        String contactColumn = (String) queryValue("SELECT COLUMNNAME FROM CrmField WHERE FIELDID = ?", contactField);
        // The lead's value reached both the account and the contact.
        assertEquals("North-West", queryValue("SELECT " + accountColumn + " FROM CrmAccountsNewCF WHERE ACCOUNTID = ?", account));
        assertEquals("North-West", queryValue("SELECT " + contactColumn + " FROM CrmContactsNewCF WHERE CONTACTID = ?", contact));
    }

    @Test
    public void aDocumentIsUploadedIntoANewFolder() throws Exception {
        // The documents page carries a multipart form, which the upload below relies on.
        assertTrue(get("/Documents.do").body().contains("enctype=\"multipart/form-data\""));
        // Creating the folder returns a page that lists it as an option.
        String folders = post("/CreateNewFolder.do", "foldername", "Tenders").body();
        assertTrue(folders, folders.contains("<option>Tenders</option>"));
        assertNotNull(queryValue("SELECT FOLDERID FROM FOLDERS WHERE FOLDERNAME = 'Tenders'"));

        byte[] content = "tender terms, page one".getBytes(StandardCharsets.UTF_8);
        // pid names the target folder by its name, not by an id.
        String listed = multipart("/StoreNewDocument.do", new String[]{"docName", "Bridge tender", "pid", "Tenders",
                "desc", "first draft"}, "theFile", "tender.txt", content).body();
        // The listing shows name, folder, size and description. 22 bytes is the UTF-8 length of
        // the uploaded text.
        assertTrue(listed, listed.contains("<td>Bridge tender</td><td>Tenders</td><td>22 bytes</td><td>first draft</td>"));
        // The stored bytes are the uploaded content, unchanged.
        assertEquals("tender terms, page one", new String((byte[]) queryValue(
                "SELECT CONTENTS FROM CrmDocuments WHERE DOCUMENTNAME = 'Bridge tender'"), StandardCharsets.UTF_8));
    }

    @Test
    public void mailToCaseSettingsAreSavedAsAMailFetcherScheduleAndChanged() throws Exception {
        // Before any setting exists, the form is blank, with an empty support id and the submit
        // action.
        String blank = get("/MailToCase.do?actionName=mailtocase").body();
        assertTrue(blank, blank.contains("value=\"submailcase\"") && blank.contains("name=\"supportId\" id=\"supportId\" value=\"\""));
        // Saves support id help, owner user 1, enabled, a custom repeat of 2 hours 30 minutes, and
        // a start date and time.
        String shown = post("/MailToCase.do", "actionName", "submailcase", "supportId", "help", "supportOwnerId", "1",
                "status", "true", "repeatRate", "Custom", "hours", "2", "minutes", "30",
                "startDate", "12/31/2030", "startTime", "09:45").body();
        // The page shows the full mail address built from the support id, and the interval as
        // every 2 h 30 min.
        assertTrue(shown, shown.contains("help@helpdesk.example") && shown.contains("every 2 h 30 min"));
        assertEquals("help@helpdesk.example", queryValue("SELECT SUPPORTMAIL FROM CrmSupport WHERE ORG_ID = 1"));
        assertEquals(Boolean.TRUE, queryValue("SELECT ISENABLED FROM CrmSupport WHERE ORG_ID = 1"));
        // The interval is kept in minutes on the periodic schedule reached through the task input:
        // 2 × 60 + 30 = 150.
        assertEquals(150L, queryValue("SELECT p.TIME_PERIOD FROM CrmSupport s JOIN Task_Input t ON t.INSTANCE_ID = s.INSTANCE_ID"
                + " JOIN Periodic p ON p.SCHEDULE_ID = t.SCHEDULE_ID"));
        // The posted date and time are combined into one start timestamp.
        assertEquals(java.sql.Timestamp.valueOf("2030-12-31 09:45:00"), queryValue("SELECT p.START_DATE FROM Periodic p"
                + " JOIN Task_Input t ON t.SCHEDULE_ID = p.SCHEDULE_ID JOIN CrmSupport s ON s.INSTANCE_ID = t.INSTANCE_ID"));

        // Once saved, the page shows the setting with a link to edit it.
        String view = get("/MailToCase.do?actionName=mailtocase").body();
        assertTrue(view, view.contains("help@helpdesk.example") && view.contains("actionName=mailtocaseedit"));
        String edit = get("/MailToCase.do?actionName=mailtocaseedit").body();
        // The edit form is marked with actionType edit and holds the bare support id, without the
        // address part.
        assertTrue(edit, edit.contains("name=\"actionType\" value=\"edit\"") && edit.contains("id=\"supportId\" value=\"help\""));
        // Posting with actionType edit changes the existing setting to support id cases, repeating
        // every hour.
        post("/MailToCase.do", "actionName", "submailcase", "actionType", "edit", "supportId", "cases", "supportOwnerId", "1",
                "status", "true", "repeatRate", "Custom", "hours", "1", "minutes", "0",
                "startDate", "1/15/2031", "startTime", "07:00");
        // There is still one support row and one mail schedule, so the edit replaced the schedule
        // instead of adding a second one.
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM CrmSupport"));
        assertEquals("cases@helpdesk.example", queryValue("SELECT SUPPORTMAIL FROM CrmSupport"));
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM Schedule WHERE SCHEDULE_NAME LIKE 'Mail_Sch_%'"));
        // 1 × 60 + 0 = 60 minutes.
        assertEquals(60L, queryValue("SELECT p.TIME_PERIOD FROM CrmSupport s JOIN Task_Input t ON t.INSTANCE_ID = s.INSTANCE_ID"
                + " JOIN Periodic p ON p.SCHEDULE_ID = t.SCHEDULE_ID"));
    }
}
