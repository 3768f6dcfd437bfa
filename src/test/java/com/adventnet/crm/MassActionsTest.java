/*
 * Drives the CRM web application over HTTP the way a browser would. It fetches the pages, follows
 * the links they show and posts their forms, then checks the outcome in the rendered HTML, in the
 * database through queryValue and in the mail captured by the test SMTP server. Small helpers
 * create a lead, a task or the second user and return the stored ids. findLeads posts the
 * mass-records wizard's company search, and field reads hidden input values from the page it
 * returns, so each mass-action test posts back the ids that page listed. The second user is
 * created once and its id is kept in a static field that every test reuses.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.subethamail.wiser.WiserMessage;

/** Mass actions on records found by criteria (transfer, delete, e-mail, status), changing the owner of a
 *  record or a task, one task for many records, and the lookup popups and autocomplete. */
public class MassActionsTest extends WebAppTestBase {

    /**
     * Id of the second user. It stays null until secondUser first runs, and because the field is
     * static it outlives the fresh instance JUnit builds for each test.
     */
    private static Long secondUser;

    /** A standard user to hand records to, created as the users page does. */
    private static long secondUser() throws Exception {
        // Only the first call posts the user form; later calls return the id read back after that
        // post.
        if (secondUser == null) {
            // Each optional contact field is posted as an empty string rather than left out, so
            // the request carries every field the form sends.
            post("/Security.do", "actionName", "createUser", "j_username", "mia", "j_password", "secret7",
                    "firstName", "Mia", "lastName", "Owens", "email", "mia@example.com", "role", "2",
                    "status", "ACTIVE", "phone", "", "mobile", "", "fax", "", "street", "", "city", "",
                    "state", "", "country", "", "zip", "");
            // The id is read back by login name rather than taken from the response. Casting
            // through Number accepts whichever integer type the driver returns for the column.
            secondUser = ((Number) queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "mia")).longValue();
        }
        return secondUser.longValue();
    }

    /**
     * Posts the lead form and returns the new LEADID. MAX keeps the result to a single value even
     * if leads with the same last name and company already exist.
     */
    private static Object createLead(String first, String last, String company, String email) throws Exception {
        post("/CreateLead.do", "module", "Leads", "property(First Name)", first, "property(Last Name)", last,
                "property(Company)", company, "property(Email)", email);
        return queryValue("SELECT MAX(LEADID) FROM CrmLeadDetails WHERE LASTNAME = ? AND COMPANY = ?", last, company);
    }

    /**
     * Creates a Task for the given lead, owned by user 1 and due in 2031, and returns its
     * ACTIVITYID. The lead id is sent both as leContModId and as actId. The id is found by
     * subject, so each task's subject must differ from every other task's.
     */
    private static Object createTask(Object lead, String subject) throws Exception {
        post("/CreateTask.do", "actType", "Task", "property(salesManId)", "1", "property(module)", "Leads",
                "property(actModule)", "Leads", "property(leContModId)", lead.toString(), "property(actId)", lead.toString(),
                "property(subject)", subject, "property(duedate)", "1/15/2031", "property(status)", "Not Started",
                "property(priority)", "High");
        return queryValue("SELECT ACTIVITYID FROM CrmActivity WHERE SUBJECT = ?", subject);
    }

    /**
     * Reads the owner of any sales entity by SEID, so leads, accounts and tasks are all checked
     * through this one helper.
     */
    private static long owner(Object seid) throws Exception {
        return ((Number) queryValue("SELECT SMOWNERID FROM CrmSalesEntity WHERE SEID = ?", seid)).longValue();
    }

    /**
     * Id of the Leads module's all-records system view, which the wizard and list URLs need as
     * cvid. It is queried again on each call.
     */
    private static String leadsView() throws Exception {
        return queryValue("SELECT CVID FROM CrmCustomView WHERE CVMODULE = 'Leads' AND SYSTEMCVNAME = 'ALLVIEWS'").toString();
    }

    /** The wizard's search for the leads of one company, as its criteria form posts it. */
    private static HttpResponse<String> findLeads(String actiontype, String company, String... more) throws Exception {
        // The search field packs table, column and label into the colon-separated value that the
        // criteria page offers as an option. textcondition1 "is" asks for an exact company match.
        List<String> p = new ArrayList<String>(List.of("actiontype", actiontype, "module", "Leads", "operation_mode", "search",
                "cvid", leadsView(), "display_cust_view_name", "", "booleanoperator", "and",
                "searchfield1", "CrmLeadDetails:COMPANY:Company:2", "searchfieldtype1", "T", "textcondition1", "is",
                "searchtext1", company));
        // Extra name/value pairs such as fromUserId or emailTemplateId are appended after the
        // search fields, so they must come in pairs like the rest.
        p.addAll(List.of(more));
        return post("/ShowMassRecordsWizard.do", p.toArray(new String[0]));
    }

    /**
     * Finds an input written as name="x" id="f_x" value="..." and returns its value. Quoting the
     * name keeps characters such as parentheses literal. For example, markup name="id" id="f_id"
     * value="7;8;" gives 7;8;.
     */
    private static String field(String page, String name) {
        Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\" id=\"f_" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(page);
        // The whole page is passed as the assertion message, so a missing field fails with the
        // HTML shown.
        assertTrue(page, m.find());
        return m.group(1);
    }

    /**
     * Keeps the captured messages whose envelope recipient equals the address exactly, in the
     * server's order. Callers take the last element as the most recent notice.
     */
    private static List<WiserMessage> mailsTo(String address) {
        List<WiserMessage> to = new ArrayList<WiserMessage>();
        for (WiserMessage m : mail.getMessages()) {
            if (m.getEnvelopeReceiver().equals(address)) to.add(m);
        }
        return to;
    }

    @Test
    public void ownerOfALeadIsChangedWithItsTaskAndTheNewOwnerIsTold() throws Exception {
        // The new owner must exist before the lead and task are made.
        long mia = secondUser();
        Object lead = createLead("Rosalind", "Franklin", "Helix Labs", "rosalind@example.com");
        Object task = createTask(lead, "Send the photographs");
        // The record page must offer the change-owner link with target=viewentity; the form is
        // then fetched along that path.
        String record = get("/ShowEntityInfo.do?module=Leads&id=" + lead).body();
        assertTrue(record, record.contains("/crm/ChangeOwner.do?module=Leads&id=" + lead + "&target=viewentity"));
        String form = get("/ChangeOwner.do?module=Leads&id=" + lead + "&target=viewentity&firstname=Rosalind&lastname=Franklin").body();
        // The form must post to ChangeOwnership and offer the owner lookup.
        assertTrue(form, form.contains("action=\"/crm/ChangeOwnership.do\"") && form.contains("searchmodule=ownername"));

        // notify=true is posted along with the new owner's id; the response page shows the new
        // owner and the company.
        HttpResponse<String> shown = post("/ChangeOwnership.do", "module", "Leads", "id", lead.toString(), "target", "viewentity",
                "notify", "true", "SalesManId", String.valueOf(mia), "firstname", "Rosalind", "lastname", "Franklin");
        assertTrue(shown.body(), shown.body().contains("Mia Owens") && shown.body().contains("Helix Labs"));
        assertEquals(mia, owner(lead));
        // Only the lead's id was posted, yet the lead's task is expected to move to the new owner
        // as well.
        assertEquals(mia, owner(task));
        List<WiserMessage> told = mailsTo("mia@example.com");
        assertFalse(told.isEmpty());
        // Earlier tests may already have mailed the same address, so the last captured message is
        // the one checked.
        assertEquals("The Lead Rosalind Franklin is Assigned to You", told.get(told.size() - 1).getMimeMessage().getSubject());
    }

    @Test
    public void theChangeOwnerMailNamesTheAccount() throws Exception {
        long mia = secondUser();
        post("/CreateAccount.do", "module", "Accounts", "property(Account Name)", "Analytical Engines");
        // An account with this name may already exist, so the highest id is taken.
        Object account = queryValue("SELECT MAX(ACCOUNTID) FROM CrmAccount WHERE ACCOUNTNAME = 'Analytical Engines'");
        // The change-owner link is read from the record page rather than built by hand. Its &amp;
        // entities are turned back into & before the link is requested.
        Matcher link = Pattern.compile("href=\"/crm(/ChangeOwner\\.do\\?[^\"]*)\"").matcher(get("/ShowEntityInfo.do?module=Accounts&id=" + account).body());
        assertTrue(link.find());
        String form = get(link.group(1).replace("&amp;", "&")).body();
        // The form carries the account name as a hidden field; the post below repeats it, and the
        // mail subject names the account.
        assertTrue(form, form.contains("name=\"name\" value=\"Analytical Engines\"") && form.contains("searchmodule=ownername"));

        post("/ChangeOwnership.do", "module", "Accounts", "id", account.toString(), "target", "viewentity", "name", "Analytical Engines",
                "notify", "true", "SalesManId", String.valueOf(mia));
        assertEquals(mia, owner(account));
        List<WiserMessage> told = mailsTo("mia@example.com");
        assertEquals("The Account Analytical Engines is Assigned to You", told.get(told.size() - 1).getMimeMessage().getSubject());
    }

    @Test
    public void massTransferMovesOnlyTheFromUsersRecordsThatMatch() throws Exception {
        long mia = secondUser();
        Object first = createLead("Alan", "Turing", "Bletchley Ltd", "");
        Object second = createLead("Joan", "Clarke", "Bletchley Ltd", "");
        Object miaOwns = createLead("Gordon", "Welchman", "Bletchley Ltd", "");
        Object other = createLead("Tommy", "Flowers", "Dollis Hill", "");
        // Hands one lead of the same company to the second user first, so the search can show that
        // only user 1's matches move. The id ends in ';', the list format the mass actions use.
        post("/ChangeOwnership.do", "module", "Leads", "id", miaOwns + ";", "target", "viewentity", "notify", "",
                "SalesManId", String.valueOf(mia));
        assertEquals(mia, owner(miaOwns));

        // The list view must link to the wizard with actiontype=mass_transfer, the entry point a
        // user follows.
        String step = get("/ShowSelectedCustomView.do?module=Leads&cvid=" + leadsView()).body();
        assertTrue(step, step.contains("/crm/ShowMassRecordsWizard.do?actiontype=mass_transfer&module=Leads&cvid=" + leadsView()));
        String criteria = get("/ShowMassRecordsWizard.do?actiontype=mass_transfer&module=Leads&cvid=" + leadsView()).body();
        assertTrue(criteria, criteria.contains("name=\"fromUserId\"") && criteria.contains("value=\"CrmLeadDetails:COMPANY:Company:2\""));

        // fromUserId 1 limits the move to records owned by user 1, and SalesManId names the
        // receiver. The result page lists the matches and a confirm form.
        String found = findLeads("mass_transfer", "Bletchley Ltd", "fromUserId", "1", "SalesManId", String.valueOf(mia)).body();
        assertTrue(found, found.contains("Turing") && found.contains("Clarke") && !found.contains("Welchman"));
        assertTrue(found, found.contains("action=\"/crm/ChangeOwnership.do\""));
        String ids = field(found, "id");
        // Hidden ids come as each id followed by ';' in creation order; for leads 41 and 42 that
        // is 41;42;. The second user's lead and the other company's lead are left out.
        assertEquals(first + ";" + second + ";", ids);

        // Posts the confirm form with its own hidden target and SalesManId values. The final URI
        // shows the client ended on the list page after the redirect.
        HttpResponse<String> list = post("/ChangeOwnership.do", "module", "Leads", "cvid", leadsView(), "display_cust_view_name", "",
                "id", ids, "target", field(found, "target"), "notify", "", "SalesManId", field(found, "SalesManId"));
        assertTrue(list.uri().toString(), list.uri().getPath().endsWith("/ShowSelectedCustomView.do"));
        assertEquals(mia, owner(first));
        assertEquals(mia, owner(second));
        // A lead of another company keeps user 1 as its owner.
        assertEquals(1L, owner(other));
    }

    @Test
    public void massDeleteSendsTheMatchingRecordsToTheRecycleBin() throws Exception {
        Object first = createLead("Ada", "Byron", "Closing Shop", "");
        Object second = createLead("Charles", "Babbage", "Closing Shop", "");
        Object kept = createLead("Mary", "Shelley", "Open House", "");

        // mass_delete needs no extra parameters. Its confirm form names the id list idlist rather
        // than id.
        String found = findLeads("mass_delete", "Closing Shop").body();
        assertTrue(found, found.contains("action=\"/crm/MassDelete.do\"") && found.contains("Babbage"));
        String ids = field(found, "idlist");
        assertEquals(first + ";" + second + ";", ids);

        // The empty paging and search fields match what the list page posts back.
        HttpResponse<String> list = post("/MassDelete.do", "module", "Leads", "idlist", ids, "cvid", leadsView(),
                "display_cust_view_name", "", "searchString", "", "range_value", "", "searchletter", "", "returnAnchor", "");
        assertTrue(list.uri().toString(), list.uri().getPath().endsWith("/ShowSelectedCustomView.do"));
        // Deleted leads stay in CrmSalesEntity with PRESENCE set to false, and each gains a
        // CrmRecycleBin row typed by module.
        assertEquals(Boolean.FALSE, queryValue("SELECT PRESENCE FROM CrmSalesEntity WHERE SEID = ?", first));
        assertEquals(Boolean.FALSE, queryValue("SELECT PRESENCE FROM CrmSalesEntity WHERE SEID = ?", second));
        // The lead of another company stays present.
        assertEquals(Boolean.TRUE, queryValue("SELECT PRESENCE FROM CrmSalesEntity WHERE SEID = ?", kept));
        assertEquals("Leads", queryValue("SELECT TYPE FROM CrmRecycleBin WHERE SEID = ?", second));
    }

    @Test
    public void massEmailSendsTheTemplateToEachFoundLeadThatHasAnAddress() throws Exception {
        // The template goes into the public folder. Its subject and body use ${Leads.Field Name}
        // placeholders, which are filled per lead when the mail is sent.
        Object folder = queryValue("SELECT FOLDERID FROM CrmTemplateFolder WHERE FOLDERNAME = 'Public Email Templates'");
        post("/Template.do", "step", "createEmailTemplate", "name", "Launch invitation", "folderId", folder.toString(),
                "recordType", "Leads", "fromId", "events@example.com", "subject", "Hello ${Leads.First Name}",
                "body", "Dear ${Leads.First Name} ${Leads.Last Name}, you are invited.");
        Object template = queryValue("SELECT EMAILTEMPLATEID FROM CrmEmailTemplate WHERE NAME = 'Launch invitation'");
        assertNotNull(template);
        Object grace = createLead("Grace", "Hopper", "Mailing House", "grace.hopper@example.com");
        Object edsger = createLead("Edsger", "Dijkstra", "Mailing House", "edsger@example.com");
        // This lead has no address: the search still finds it, but no mail is sent to it.
        Object silent = createLead("Niklaus", "Wirth", "Mailing House", "");

        String criteria = get("/ShowMassRecordsWizard.do?actiontype=mass_email&module=Leads&cvid=" + leadsView()).body();
        // The criteria page must offer the new template as an option before it can be chosen.
        assertTrue(criteria, criteria.contains("<option value=\"" + template + "\">Launch invitation</option>"));
        // val=search and the template id ride along with the search, so the result form keeps the
        // chosen template in a hidden field.
        String found = findLeads("mass_email", "Mailing House", "val", "search", "emailTemplateId", template.toString()).body();
        assertTrue(found, found.contains("action=\"/crm/MassEmail.do\""));
        String ids = field(found, "id");
        assertEquals(grace + ";" + edsger + ";" + silent + ";", ids);
        assertEquals(template.toString(), field(found, "emailTemplateId"));

        // Counting messages before the post keeps mail from earlier tests out of the check. Three
        // leads are found and two have addresses, so exactly two new messages are expected.
        int before = mail.getMessages().size();
        HttpResponse<String> sent = post("/MassEmail.do", "module", "Leads", "id", ids, "emailTemplateId", template.toString(),
                "display_cust_view_name", "", "cvid", leadsView());
        assertTrue(sent.body(), sent.body().contains("Email sent"));
        assertEquals(before + 2, mail.getMessages().size());
        WiserMessage toGrace = mailsTo("grace.hopper@example.com").get(0);
        assertEquals("Hello Grace", toGrace.getMimeMessage().getSubject());
        // The raw data is quoted-printable. Its soft line breaks, "=" followed by CRLF, are
        // removed first so that a wrapped greeting still matches.
        assertTrue(new String(toGrace.getData()).replace("=\r\n", "").contains("Dear Grace Hopper, you are invited."));
        assertEquals("Hello Edsger", mailsTo("edsger@example.com").get(0).getMimeMessage().getSubject());
    }

    @Test
    public void leadStatusIsChangedOnOneLeadAndOnAllFoundLeads() throws Exception {
        Object one = createLead("Hedy", "Lamarr", "Spread Spectrum", "");
        String record = get("/ShowEntityInfo.do?module=Leads&id=" + one).body();
        assertTrue(record, record.contains("/crm/MassChangeStatusLead.do?module=Leads&id=" + one + "&target=viewentity"));
        String form = get("/MassChangeStatusLead.do?module=Leads&id=" + one + "&target=viewentity").body();
        assertTrue(form, form.contains("action=\"/crm/ChangeStatus.do\"") && form.contains("name=\"leadstatus\""));
        // For one record the id is sent and listofids is left empty; the mass case below swaps the
        // two.
        post("/ChangeStatus.do", "id", one.toString(), "target", "viewentity", "module", "Leads", "leadstatus", "Contacted",
                "listofids", "", "cvid", "", "range_value", "", "display_cust_view_name", "");
        assertEquals("Contacted", queryValue("SELECT STATUS FROM CrmLeadDetails WHERE LEADID = ?", one));

        Object first = createLead("Katherine", "Johnson", "Orbit Maths", "");
        Object second = createLead("Dorothy", "Vaughan", "Orbit Maths", "");
        String found = findLeads("mass_changestatus", "Orbit Maths").body();
        // The mass status form names its hidden id list listofids.
        assertEquals(first + ";" + second + ";", field(found, "listofids"));
        // id is sent empty, so only the listed leads are changed. The response is the list page,
        // which shows them.
        HttpResponse<String> list = post("/ChangeStatus.do", "listofids", field(found, "listofids"), "target", field(found, "target"),
                "module", "Leads", "leadstatus", "Qualified", "id", "", "cvid", leadsView(), "range_value", "", "display_cust_view_name", "");
        assertTrue(list.body(), list.body().contains("Katherine"));
        assertEquals("Qualified", queryValue("SELECT STATUS FROM CrmLeadDetails WHERE LEADID = ?", first));
        assertEquals("Qualified", queryValue("SELECT STATUS FROM CrmLeadDetails WHERE LEADID = ?", second));
        // The lead changed on its own earlier belongs to another company, so it keeps its status.
        assertEquals("Contacted", queryValue("SELECT STATUS FROM CrmLeadDetails WHERE LEADID = ?", one));
    }

    @Test
    public void oneTaskIsCreatedForEachRecordListed() throws Exception {
        Object first = createLead("Barbara", "Liskov", "Substitution Inc", "");
        Object second = createLead("Frances", "Allen", "Substitution Inc", "");
        String list = get("/ShowSelectedCustomView.do?module=Leads&cvid=" + leadsView()).body();
        // The list page must offer bulk task creation with an idlist parameter.
        assertTrue(list, list.contains("/crm/CreateActivity.do?actType=Task&module=Leads&bulkCreate=true&idlist="));
        // The ids are joined in the same "id;" format the mass actions use.
        String ids = first + ";" + second + ";";
        String form = get("/CreateActivity.do?actType=Task&module=Leads&bulkCreate=true&cvid=" + leadsView() + "&idlist=" + ids).body();
        assertTrue(form, form.contains("action=\"/crm/MassCreateTask.do\"") && form.contains("value=\"" + ids + "\""));

        // bulkIds carries the listed ids; one task per lead is expected, all owned by user 1.
        HttpResponse<String> back = post("/MassCreateTask.do", "actType", "Task", "bulkCreate", "true", "property(bulkIds)", ids,
                "cvid", leadsView(), "display_cust_view_name", "", "range_value", "", "property(salesManId)", "1",
                "property(module)", "Leads", "property(actModule)", "Leads", "property(subject)", "Review the abstractions",
                "property(duedate)", "2/1/2031", "property(status)", "Not Started", "property(priority)", "Normal");
        assertTrue(back.uri().toString(), back.uri().getPath().endsWith("/ShowSelectedCustomView.do"));
        // Exactly two tasks with this subject must exist, one for each listed lead.
        assertEquals(2L, queryValue("SELECT COUNT(*) FROM CrmActivity WHERE SUBJECT = 'Review the abstractions'"));
        // Each lead must be linked through CrmSeActivityRel to exactly one of the new tasks, which
        // rules out both tasks being tied to the same record.
        for (Object lead : new Object[]{first, second}) {
            assertEquals(1L, queryValue("SELECT COUNT(*) FROM CrmActivity a JOIN CrmSeActivityRel r ON r.ACTIVITYID = a.ACTIVITYID"
                    + " WHERE a.SUBJECT = 'Review the abstractions' AND r.SEID = ?", lead));
        }
    }

    @Test
    public void ownerOfATaskIsChanged() throws Exception {
        long mia = secondUser();
        Object lead = createLead("Margaret", "Hamilton", "Apollo Code", "");
        Object task = createTask(lead, "Check the guidance listing");
        String shown = get("/ShowActivityInfo.do?activityId=" + task).body();
        // The task page must offer an owner-change link for this activity.
        assertTrue(shown, shown.contains("/crm/ChangeActivityOwner.do?activitytype=Task&activityId=" + task));
        String form = get("/ChangeActivityOwner.do?activitytype=Task&activityId=" + task).body();
        assertTrue(form, form.contains("action=\"/crm/ChangeActivityOwnership.do\""));
        // The form's hidden actType carries the activity type given in the link.
        assertEquals("Task", field(form, "actType"));

        HttpResponse<String> back = post("/ChangeActivityOwnership.do", "actType", "Task", "activityId", task.toString(),
                "SalesManId", String.valueOf(mia), "notify", "true");
        assertTrue(back.body(), back.body().contains("Check the guidance listing"));
        assertEquals(mia, owner(task));
        List<WiserMessage> told = mailsTo("mia@example.com");
        // Task notices use a different subject wording from record notices, with the task subject
        // in parentheses.
        assertEquals("A New Task (Subject: Check the guidance listing) is assigned to you",
                told.get(told.size() - 1).getMimeMessage().getSubject());
    }

    @Test
    public void lookupsListUsersSubjectsAndRecordsAndAutocompleteMatchesAccountNames() throws Exception {
        long mia = secondUser();
        String users = get("/Search.do?searchmodule=ownername&fldName=owner&fldId=ownerId").body();
        // The owner lookup writes each user as a choose(name, id) call and fills the field named
        // by fldId.
        assertTrue(users, users.contains("choose('Mia Owens', '" + mia + "')") && users.contains("getElementsByName('ownerId')"));

        String subjects = get("/Search.do?searchmodule=subjname&fldName=subject&fldId=subjectId&fldValue=Lett").body();
        // fldValue filters the subject list, so "Lett" must match Send Letter and not Send Quote.
        assertTrue(subjects, subjects.contains("Send Letter") && !subjects.contains("Send Quote"));

        post("/CreateAccount.do", "module", "Accounts", "property(Account Name)", "Northwind Traders");
        // A lowercase name and a name without "north" let the checks below show case-insensitive
        // matching and filtering.
        post("/CreateAccount.do", "module", "Accounts", "property(Account Name)", "north star");
        post("/CreateAccount.do", "module", "Accounts", "property(Account Name)", "Southwind Mills");
        Object northwind = queryValue("SELECT ACCOUNTID FROM CrmAccount WHERE ACCOUNTNAME = 'Northwind Traders'");
        String accounts = get("/Search.do?searchmodule=Accounts&fldName=account&fldId=accountId&fldValue=Northwind").body();
        assertTrue(accounts, accounts.contains("choose('Northwind Traders', '" + northwind + "')") && !accounts.contains("Southwind"));

        String completed = get("/AutoCompleteFetch.do?srchValue=NORTH").body();
        // The autocomplete is given an uppercase term and must still return both north names, each
        // as an li whose id is the account id.
        assertTrue(completed, completed.contains("<li id=\"" + northwind + "\">Northwind Traders</li>")
                && completed.contains("north star") && !completed.contains("Southwind"));
    }

    /** Of two accounts of one name, the contact is linked to the one chosen in the lookup. */
    @Test
    public void theAccountChosenByLookupIsLinked() throws Exception {
        post("/CreateAccount.do", "module", "Accounts", "property(Account Name)", "Twin Looms");
        post("/CreateAccount.do", "module", "Accounts", "property(Account Name)", "Twin Looms");
        // MAX picks the later of two accounts with the same name. A contact linked to it shows
        // that the hidden id posted from the lookup decided the link, since the name alone fits
        // both accounts.
        Object chosen = queryValue("SELECT MAX(ACCOUNTID) FROM CrmAccount WHERE ACCOUNTNAME = 'Twin Looms'");
        String form = get("/CreateEntity.do?module=Contacts").body();
        assertTrue(form, form.contains("/crm/Search.do?searchmodule=Accounts&fldName=property") && form.contains("/AutoCompleteFetch.do?srchValue="));
        // The lookup URL carries, encoded, the contact form's field names property(Account Name)
        // and property(actName:Account Name).
        String lookup = "/Search.do?searchmodule=Accounts&fldName=property%28Account+Name%29&fldId=property%28actName%3AAccount+Name%29";
        assertTrue(get(lookup + "&fldValue=Twin").body().contains("choose('Twin Looms', '" + chosen + "')"));

        // Both the visible name and the hidden actName id are posted, as the form fills them after
        // a choice is made.
        post("/CreateContact.do", "module", "Contacts", "property(First Name)", "Ada", "property(Last Name)", "Weaver",
                "property(Account Name)", "Twin Looms", "property(actName:Account Name)", chosen.toString());
        assertEquals(chosen, queryValue("SELECT ACCOUNTID FROM CrmContactDetails WHERE LASTNAME = 'Weaver'"));
    }

    @Test
    public void aStandardUserIsRefusedTheMassActionsAndOwnerChanges() throws Exception {
        // Only the second user's existence is needed here; the id is read again below.
        secondUser();
        Object lead = createLead("Claude", "Shannon", "Entropy Ltd", "");
        // A separate client keeps the second user's session apart from the one used by the other
        // helpers.
        HttpClient mia = newClient();
        post(mia, "/zohologin", "j_username", "mia", "j_password", "secret7");

        String wizard = get(mia, "/ShowMassRecordsWizard.do?actiontype=mass_delete&module=Leads&cvid=" + leadsView()).body();
        // A user without the right sees a denial page instead of the delete form.
        assertTrue(wizard, wizard.contains("Mass action - Leads - access denied") && !wizard.contains("/crm/MassDelete.do"));

        String refused = post(mia, "/ChangeOwnership.do", "module", "Leads", "id", lead.toString(), "target", "viewentity",
                "SalesManId", String.valueOf(secondUser())).body();
        assertTrue(refused, refused.contains("access denied"));
        // The refused change leaves the lead with user 1.
        assertEquals(1L, owner(lead));
    }
}
