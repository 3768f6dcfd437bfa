/*
 * Drives the running web application over HTTP and checks each outcome twice: in the HTML
 * returned, and in database rows read back with queryValue or in mail captured by the Wiser test
 * server. Helpers create and sign in users, look up ids by name, create contacts and call the XML
 * API. A typical test fetches a page, scrapes field names, values or ids from its HTML with
 * regular expressions, posts them back, then checks rows and mail. Later steps in a test read what
 * earlier steps wrote, so the order of steps within each test matters.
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
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.subethamail.wiser.WiserMessage;

/**
 * My account and preferences, the licence pages, the customer portal settings and users, the lists of all
 * tasks and events, the calendar, the XML API of the mail-client plug-in, the "tell a friend" mail and the
 * organization logo.
 */
public class AccountAndApiTest extends WebAppTestBase {

    /** Creates a user with the given role (1 administrator, 2 standard user) and signs him in. */
    private static HttpClient signedInUser(String login, String role) throws Exception {
        // Optional fields are posted blank; the password is derived from the login, so the sign-in
        // below can rebuild it.
        post("/Security.do", "actionName", "createUser", "j_username", login, "j_password", login + "-pw1",
                "firstName", "Test", "lastName", login, "email", login + "@example.com", "role", role,
                "status", "ACTIVE", "phone", "", "mobile", "", "fax", "", "street", "", "city", "",
                "state", "", "country", "", "zip", "");
        // A separate client lets the new user sign in and keep his own session.
        HttpClient browser = newClient();
        // Sign-in success is judged by the final URL after redirects: only a successful login
        // lands on /Home.do, so a refused login fails this assertion.
        assertTrue(post(browser, "/zohologin", "j_username", login, "j_password", login + "-pw1").uri().getPath().endsWith("/Home.do"));
        return browser;
    }

    private static Object userId(String login) throws Exception {
        return queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", login);
    }

    /** The text of the last mail sent to the address, or null. */
    private static String lastMailTo(String address) throws Exception {
        // Every message is scanned and a later match overwrites an earlier one, so the most recent
        // mail to the exact envelope address wins.
        String text = null;
        for (WiserMessage m : mail.getMessages()) {
            if (m.getEnvelopeReceiver().equals(address)) {
                // The subject comes first, then the whole raw message, headers included, decoded
                // as UTF-8, so callers can search both with contains.
                text = m.getMimeMessage().getSubject() + "\n" + new String(m.getData(), StandardCharsets.UTF_8);
            }
        }
        return text;
    }

    private static Object contactId(String lastName) throws Exception {
        // Looked up by last name, so each test gives its contacts a distinct last name.
        return queryValue("SELECT CONTACTID FROM CrmContactDetails WHERE LASTNAME = ?", lastName);
    }

    private static Object createContact(String lastName, String email) throws Exception {
        // The create page's answer is not parsed; the id is read back from the database by last
        // name instead.
        post("/CreateContact.do", "module", "Contacts", "property(First Name)", "Test", "property(Last Name)", lastName,
                "property(Email)", email);
        Object id = contactId(lastName);
        assertNotNull(id);
        return id;
    }

    private static String api(String... nameValues) throws Exception {
        // Status 200 is required even for refused calls, because the API reports failures inside
        // the body as an error element.
        HttpResponse<String> answer = post("/XmlApi", nameValues);
        assertEquals(200, answer.statusCode());
        return answer.body();
    }

    @Test
    public void userChangesHisNameSkinAndLanguage() throws Exception {
        HttpClient grace = signedInUser("prefgrace", "1");
        // One space-separated name is split into first and last name, as the two queries below
        // show.
        assertEquals(200, post(grace, "/ChangeUserName.do", "userName", "Grace Hopper").statusCode());
        assertEquals("Grace", queryValue("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", userId("prefgrace")));
        assertEquals("Hopper", queryValue("SELECT LAST_NAME FROM AaaUser WHERE USER_ID = ?", userId("prefgrace")));

        // A new user starts with the metallic skin, and choosing a skin rewrites his CrmUserSkin
        // row.
        assertEquals("metallic", queryValue("SELECT CSSNAME FROM CrmUserSkin WHERE USERID = ?", userId("prefgrace")));
        assertEquals(200, get(grace, "/ShowSelectedSkin.do?skintype=blue").statusCode());
        assertEquals("blue", queryValue("SELECT CSSNAME FROM CrmUserSkin WHERE USERID = ?", userId("prefgrace")));

        assertTrue(get(grace, "/Lang.do?language=ja_JP").body().contains("<html lang=\"ja\">"));
        // Home.do still renders in Japanese, so the language chosen sticks to the session and not
        // only to the Lang.do answer.
        assertTrue(get(grace, "/Home.do").body().contains("<html lang=\"ja\">"));
        assertTrue(get(grace, "/Lang.do?language=en_US").body().contains("<html lang=\"en\">"));
    }

    @Test
    public void nameIsNotChangedByAStandardUserNorToThreeWords() throws Exception {
        HttpClient alan = signedInUser("prefalan", "2");
        // A standard user (role 2) is refused and his name stays as created.
        String refused = post(alan, "/ChangeUserName.do", "userName", "Alan Turing").body();
        assertTrue(refused, refused.contains("You do not have permission to do this."));
        assertEquals("prefalan", queryValue("SELECT LAST_NAME FROM AaaUser WHERE USER_ID = ?", userId("prefalan")));

        HttpClient barbara = signedInUser("prefbarbara", "1");
        // Three words are not accepted: the last name keeps its old value.
        post(barbara, "/ChangeUserName.do", "userName", "Barbara Jane Liskov");
        assertEquals("prefbarbara", queryValue("SELECT LAST_NAME FROM AaaUser WHERE USER_ID = ?", userId("prefbarbara")));
        // A single word becomes the last name and clears the first name to null.
        post(barbara, "/ChangeUserName.do", "userName", "Liskov");
        assertNull(queryValue("SELECT FIRST_NAME FROM AaaUser WHERE USER_ID = ?", userId("prefbarbara")));
        assertEquals("Liskov", queryValue("SELECT LAST_NAME FROM AaaUser WHERE USER_ID = ?", userId("prefbarbara")));
    }

    @Test
    public void licencePagesShowTheRefusalAndNoLicenceIsGiven() throws Exception {
        // an administrator of his own: the request records the requester's details on his user
        HttpClient admin = signedInUser("licadmin", "1");
        String request = get(admin, "/License.do?actionType=LicenseReqPage").body();
        assertTrue(request, request.contains("License request") && request.contains("licadmin@example.com"));
        // the request form as served, with the number of users and the payment mode filled in
        Matcher field = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"(\\w+)\"(?: id=\"\\w+\")? value=\"([^\"]*)\">").matcher(request);
        // The list alternates name, value, name, value, which is the varargs form post expects.
        List<String> order = new ArrayList<String>();
        while (field.find()) {
            Collections.addAll(order, field.group(1), field.group(2));
        }
        // The value follows its name, so indexOf plus one is the slot to overwrite.
        order.set(order.indexOf("addUsersCount") + 1, "2");
        order.set(order.indexOf("paymentMode") + 1, "Cheque");
        // containsAll only checks that these strings appear, not that each value follows its own
        // name.
        assertTrue(order.toString(), order.containsAll(List.of("userId", userId("licadmin").toString(), "companyId", "1")));
        String confirmed = post(admin, "/License.do", order.toArray(new String[0])).body();
        assertTrue(confirmed, confirmed.contains("License request confirmation") && confirmed.contains("Cheque"));
        assertEquals(288L, ((Number) queryValue("SELECT AMOUNT FROM CrmLicenseOrderHistory WHERE MODE_PAYMENT = 'Cheque'")).longValue());
        // The licensing address receives a mail naming the requester's address.
        assertTrue(lastMailTo("licensing@vendor.example").contains("licadmin@example.com"));
        // the order waits for a licence that is never given: the paid order list stays empty
        assertNull(queryValue("SELECT ISLICENSEGIVEN FROM CrmLicenseOrderHistory WHERE MODE_PAYMENT = 'Cheque'"));
        String orders = get("/License.do?actionType=LicOrderList").body();
        assertTrue(orders, orders.contains("License order history") && !orders.contains("Cheque"));

        String users = get("/License.do?actionType=LicenseUsersEdit").body();
        // (?s) lets the dot cross line breaks; the page reports an allowed-user count of 0 and
        // shows the new administrator's check box ticked.
        assertTrue(users, users.matches("(?s).*allowedUsers</th><td>0</td>.*")
                && users.contains("name=\"user_" + userId("licadmin") + "\" id=\"user_" + userId("licadmin") + "\" checked>"));

        // A licence file holding only an empty License element is rejected with a message, not an
        // error page.
        String upgrade = multipart("/License.do", new String[]{"actionType", "LicenseUpdating"}, "licenseFile", "license.xml",
                "<License/>".getBytes(StandardCharsets.UTF_8)).body();
        assertTrue(upgrade, upgrade.contains("The license could not be updated."));
        assertTrue(api("olAction", "LICENSECHECK").contains("<licensecheck>NOTALLOWED</licensecheck>"));

        // A standard user's session gets the permission refusal for the same page.
        String denied = get(signedInUser("licuser", "2"), "/License.do?actionType=LicenseReqPage").body();
        assertTrue(denied, denied.contains("You do not have permission to do this."));
    }

    @Test
    public void portalSettingsAreSavedAndShown() throws Exception {
        // Tabs are sent as the strings true and false; the checks below show that false is stored
        // as a real false and not left out.
        String saved = post("/PortalSetUp.do", "step", "save", "enablePortal", "true", "enableSolTab", "true",
                "enableLogCaseTab", "false", "enableViewCaseTab", "true").body();
        assertTrue(saved, saved.contains("Back to the portal settings"));
        // Exactly one portal settings row exists after saving.
        assertEquals(1L, ((Number) queryValue("SELECT COUNT(*) FROM CrmWebPortal")).longValue());
        assertEquals(Boolean.FALSE, queryValue("SELECT ENABLELOGCASETAB FROM CrmWebPortal"));
        assertEquals(Boolean.TRUE, queryValue("SELECT ENABLEVIEWCASETAB FROM CrmWebPortal"));
        String edit = get("/PortalSetUp.do?step=edit").body();
        // The edit page echoes each stored value back into its form field.
        assertTrue(edit, edit.contains("name=\"enableLogCaseTab\" id=\"f_enableLogCaseTab\" value=\"false\"")
                && edit.contains("name=\"enablePortal\" id=\"f_enablePortal\" value=\"true\""));
    }

    private static String searchPortalUsers(String lastName) throws Exception {
        // The search condition is starts with on last name, so the text Portal matches both
        // Portalann and Portalbob.
        return post("/ShowMassRecordsWizard.do", "actiontype", "PortalSearchUsers", "module", "Contacts", "operation_mode", "search",
                "booleanoperator", "and", "searchfield1", "CrmContactDetails:LASTNAME:Last Name:2", "searchfieldtype1", "T",
                "textcondition1", "starts with", "searchtext1", lastName).body();
    }

    @Test
    public void contactsBecomePortalUsersAndGetNewPasswords() throws Exception {
        Object ann = createContact("Portalann", "ann.portal@example.com");
        // Bob has no address, so he takes the extra step that asks for one.
        Object bob = createContact("Portalbob", "");
        // the first step, from the Setup page: the contacts not yet portal users, found by name
        assertTrue(get("/Setup.do").body().contains("/ShowMassRecordsWizard.do?actiontype=PortalSearchUsers&amp;module=Contacts"));
        String found = searchPortalUsers("Portal");
        // a search that finds no contact offers no next step (which would enable every contact)
        assertFalse(searchPortalUsers("Nobody by this name").contains("<input type=\"submit\" value=\"Submit\">"));
        // Pulls the semicolon-joined contact ids from the hidden id field of the form that posts
        // to PortalNewUsers; DOTALL lets the match span lines.
        Matcher ids = Pattern.compile("<form method=\"post\" action=\"/crm/PortalNewUsers.do\">.*name=\"id\" id=\"f_id\" value=\"([0-9;]+)\"",
                Pattern.DOTALL).matcher(found);
        assertTrue(found, ids.find());
        // Compared as sets because the order of the ids is not fixed.
        assertEquals(Set.of(ann.toString(), bob.toString()), Set.of(ids.group(1).split(";")));
        String asked = post("/PortalNewUsers.do", "id", ids.group(1)).body();
        // the contact without an address is listed, by its id, to be given one
        assertTrue(asked, asked.contains("Portalbob") && asked.contains("<option selected>emailUpdate</option>")
                && asked.contains("<input type=\"hidden\" name=\"contactIds\" value=\"" + bob + "\"></td><td><input type=\"text\" name=\"emails\""));
        // Ann had an address, so she was given a password and mailed it at once.
        String first = (String) queryValue("SELECT PASSWORD FROM CrmPortalUsers WHERE CONTACTID = ?", ann);
        assertNotNull(first);
        assertTrue(lastMailTo("ann.portal@example.com").contains("Password :" + first));
        // Bob gets no password until an address is supplied.
        assertNull(queryValue("SELECT PASSWORD FROM CrmPortalUsers WHERE CONTACTID = ?", bob));

        // The address step makes Bob a portal user whose user name is the address just given.
        String listed = post("/PortalNewUsers.do", "step", "emailUpdate", "contactIds", bob.toString(),
                "emails", "bob.portal@example.com").body();
        assertTrue(listed, listed.contains("Portalann") && listed.contains("bob.portal@example.com"));
        assertEquals(Boolean.TRUE, queryValue("SELECT ISPORTALUSER FROM CrmContactDetails WHERE CONTACTID = ?", bob));
        assertTrue(lastMailTo("bob.portal@example.com").contains("UserName :bob.portal@example.com"));

        // A trailing semicolon is accepted after the last id.
        String reset = post("/PortalResetPassword.do", "contactIds", ann + ";").body();
        assertTrue(reset, reset.contains("ann.portal@example.com"));
        String second = (String) queryValue("SELECT PASSWORD FROM CrmPortalUsers WHERE CONTACTID = ?", ann);
        // The reset stores a new password, and lastMailTo returns the newest mail, which carries
        // the new password.
        assertFalse(first.equals(second));
        assertTrue(lastMailTo("ann.portal@example.com").contains("Password :" + second));
    }

    @Test
    public void allTasksAndAllEventsAreListed() throws Exception {
        post("/CreateTask.do", "property(module)", "Home", "property(subject)", "Wind the clock",
                "property(salesManId)", "1", "property(status)", "Not Started", "property(priority)", "High",
                "property(duedate)", "3/4/2031", "saveType", "save");
        post("/CreateEvent.do", "actType", "Event", "property(module)", "Home", "property(subject)", "Harvest tea",
                "property(salesManId)", "1", "property(date)", "6/7/2031", "property(time)", "14:00",
                "property(durationhrs)", "1", "property(durationmins)", "0");
        Object task = queryValue("SELECT ACTIVITYID FROM CrmActivity WHERE SUBJECT = 'Wind the clock'");
        // Sorting is asked by subject, ascending.
        String tasks = get("/ViewAllTasks.do?sortTaskColumnString=SUBJECT&sortTaskOrderString=sort_asc").body();
        assertTrue(tasks, tasks.contains("View all tasks")
                && tasks.contains("href=\"/crm/tasks/ShowTaskInfo.do?activityId=" + task + "\">Wind the clock</a>"));
        // The Closed filter leaves out the Not Started task.
        assertFalse(get("/ViewAllTasks.do?searchCr=Closed").body().contains("Wind the clock"));
        for (int i = 1; i <= 21; i++) {
            // %02d zero-pads, so text order matches number order: Chime 01 through Chime 21.
            post("/CreateTask.do", "property(module)", "Home", "property(subject)", String.format("Chime %02d", i),
                    "property(salesManId)", "1", "property(status)", "Completed", "property(priority)", "High",
                    "property(duedate)", "3/4/2031", "saveType", "save");
        }
        // With 21 matches sorted ascending, the page from index 21 holds Chime 21, while Chime 01
        // stays on the first page.
        String second = get("/ViewAllTasks.do?searchString=Chime&sortTaskColumnString=SUBJECT&sortTaskOrderString=sort_asc"
                + "&mod=true&FROM_INDEX=21&TO_INDEX=40").body();
        assertTrue(second, second.contains(">Chime 21</a>") && !second.contains(">Chime 01</a>"));
        String events = get("/ViewAllEvents.do").body();
        // An event's date and time appear as year-month-day hours:minutes.
        assertTrue(events, events.contains("View all events") && events.contains("Harvest tea</a></td><td>2031-06-07 14:00"));
    }

    @Test
    public void calendarShowsTheEventsOfTheDayWeekAndMonth() throws Exception {
        post("/CreateEvent.do", "actType", "Event", "property(module)", "Home", "property(subject)", "Lunar eclipse",
                "property(salesManId)", "1", "property(date)", "8/20/2032", "property(time)", "09:30",
                "property(durationhrs)", "2", "property(durationmins)", "0");
        String day = get("/Calendar.do?type=dayview&obtaineddate=2032-08-20").body();
        assertTrue(day, day.contains("Calendar day view") && day.contains("Lunar eclipse"));
        // nextday with day=0 moves to the following day, which lacks the event.
        assertFalse(get("/Calendar.do?type=dayview&obtaineddate=2032-08-20&mode=nextday&day=0").body().contains("Lunar eclipse"));
        // The week view opened from 2032-08-22 still shows the event of the 20th.
        String week = get("/Calendar.do?type=weekview&obtaineddate=2032-08-22").body();
        assertTrue(week, week.contains("Calendar week view") && week.contains("Lunar eclipse"));
        String month = get("/Calendar.do?type=monthview&obtaineddate=2032-08-01").body();
        assertTrue(month, month.contains("Calendar month view") && month.contains("Lunar eclipse"));
        // nextmonth moves the view past August, so the event disappears.
        assertFalse(get("/Calendar.do?type=monthview&obtaineddate=2032-08-01&mode=nextmonth&month=0").body().contains("Lunar eclipse"));
    }

    @Test
    public void xmlApiAddsFindsUpdatesListsAndDeletesContacts() throws Exception {
        // entryid is the client's own key; the answer pairs it with the new contact id so the
        // client can map one to the other.
        String added = api("olAction", "ADDCONTACTS", "xmlCnts", "<contactitems entryid=\"E7\"><title>Dr</title>"
                + "<firstname>Mary</firstname><lastname>Somerville</lastname><accountname>Royal Society</accountname>"
                + "<emailaddress>mary@example.com</emailaddress><jobtitle>Scientist</jobtitle><officephone>555 1</officephone>"
                + "<reportsto></reportsto><mailingcity>Jedburgh</mailingcity><description>Physics</description></contactitems>");
        Object mary = contactId("Somerville");
        assertTrue(added, added.contains("<zohocrmcontacts entityid=\"" + mary + "\" entryid=\"E7\"/>"));
        // The account name in the XML becomes a linked account row.
        assertEquals("Royal Society", queryValue("SELECT a.ACCOUNTNAME FROM CrmContactDetails c JOIN CrmAccount a"
                + " ON a.ACCOUNTID = c.ACCOUNTID WHERE c.CONTACTID = ?", mary));

        String found = api("olAction", "SEARCHBYEMAIL", "emailId", "mary@example.com");
        assertTrue(found, found.contains("<entity id=\"" + mary + "\" type=\"Contact\">")
                && found.contains("<fullname>Mary Somerville</fullname>") && found.contains("<companyname>Royal Society</companyname>"));

        String updated = api("olAction", "UPDATECONTACTS", "xmlCnts", "<contactitems entityid=\"" + mary + "\"><title>Dr</title>"
                + "<firstname>Mary</firstname><lastname>Somerville</lastname><emailaddress>mary@example.org</emailaddress>"
                + "<jobtitle>Astronomer</jobtitle><mailingcity>Burntisland</mailingcity></contactitems>");
        assertTrue(updated, updated.contains("<zohocrmcontacts entityid=\"" + mary + "\"/>"));
        assertEquals("Astronomer", queryValue("SELECT TITLE FROM CrmContactDetails WHERE CONTACTID = ?", mary));
        // The mailing city is kept in the address table, keyed by the contact's id.
        assertEquals("Burntisland", queryValue("SELECT MAILINGCITY FROM CrmContactAddress WHERE CONTACTADDRESSID = ?", mary));

        String all = api("olAction", "GETCONTACTS");
        assertTrue(all, all.contains("<contactitems entityid=\"" + mary + "\">") && all.contains("<emailaddress>mary@example.org</emailaddress>"));

        assertTrue(api("olAction", "DELCONTACTS", "eid", mary.toString()).contains("<delcontacts>" + mary + "</delcontacts>"));
        // Deleting sets PRESENCE to false instead of removing the row, and GETCONTACTS then omits
        // the contact.
        assertEquals(Boolean.FALSE, queryValue("SELECT PRESENCE FROM CrmSalesEntity WHERE SEID = ?", mary));
        assertFalse(api("olAction", "GETCONTACTS").contains("<contactitems entityid=\"" + mary + "\">"));
    }

    @Test
    public void xmlApiFilesAMailAsACaseWithItsAttachment() throws Exception {
        Object contact = createContact("Mailer", "mailer@example.com");
        // A mail filed for an entity becomes a case with status On Hold and origin Email, and its
        // id is returned.
        String filed = api("olAction", "ADDMSGTOZOHOCRM", "xmlMsg", "<msg><entityId>" + contact + "</entityId>"
                + "<subject>Printer on fire</subject><from>mailer@example.com</from><body>Please help</body><date>today</date></msg>");
        Object caseId = queryValue("SELECT CASEID FROM CrmCase WHERE CASESUBJECT = 'Printer on fire'");
        assertTrue(filed, filed.contains("<addmsgtozohocrm>" + caseId + "</addmsgtozohocrm>"));
        assertEquals("On Hold", queryValue("SELECT STATUS FROM CrmCase WHERE CASEID = ?", caseId));
        assertEquals("Email", queryValue("SELECT CASEORIGIN FROM CrmCase WHERE CASEID = ?", caseId));
        // a subject and body with accented letters are filed as written
        String accented = api("olAction", "ADDMSGTOZOHOCRM", "xmlMsg", "<msg><entityId>" + contact + "</entityId>"
                + "<subject>Café printer</subject><from>mailer@example.com</from><body>Résumé lost</body><date>today</date></msg>");
        Object accentedId = queryValue("SELECT CASEID FROM CrmCase WHERE CASESUBJECT = 'Café printer'");
        assertTrue(accented, accented.contains("<addmsgtozohocrm>" + accentedId + "</addmsgtozohocrm>"));

        String content = Base64.getEncoder().encodeToString("smoke report".getBytes(StandardCharsets.UTF_8));
        // The content is Base64, and fsize is its decoded byte count: "smoke report" is 12 bytes.
        String attached = api("olAction", "ADDATTACHSTOCASE", "eid", caseId.toString(), "fname", "smoke.txt",
                "fsize", "12", "fcontent", content);
        // The attachment is tied to the case through the relation table, so the join confirms both
        // rows.
        Object attachment = queryValue("SELECT a.ATTACHMENTSID FROM CrmAttachments a JOIN CrmSeAttachmentsRel r"
                + " ON r.ATTACHMENTSID = a.ATTACHMENTSID WHERE r.SEID = ? AND a.NAME = 'smoke.txt'", caseId);
        assertTrue(attached, attached.contains("<addattachstocase>" + attachment + "</addattachstocase>"));
    }

    @Test
    public void xmlApiRefusesAnUnknownActionAndAFileNameWithAPath() throws Exception {
        // An unknown olAction and a call with no parameters both answer 200 with an error element.
        assertTrue(api("olAction", "DROPALL").contains("<return><error>java.lang.Exception: No proper olAction exist in the Request</error></return>"));
        assertTrue(api().contains("<error>"));
        Object contact = createContact("Pathless", "");
        // A file name holding a path is refused before any attachment row is linked to the record.
        String refused = api("olAction", "ADDATTACHSTOCASE", "eid", contact.toString(), "fname", "../escape.txt",
                "fsize", "1", "fcontent", "eA==");
        assertTrue(refused, refused.contains("<error>java.lang.IllegalArgumentException: Invalid file name</error>"));
        assertEquals(0L, ((Number) queryValue("SELECT COUNT(*) FROM CrmSeAttachmentsRel WHERE SEID = ?", contact)).longValue());
    }

    @Test
    public void aFriendIsToldAboutTheProgram() throws Exception {
        // Two comma-separated addresses are each mailed separately, with the sender's address in
        // the subject.
        String sent = post("/SendEmailServlet", "toAddress", "friend1@example.com, friend2@example.com",
                "fromAddress", "teller@example.com", "message", "Worth a look").body();
        assertTrue(sent, sent.contains("Mail has been sent successfully"));
        String mailed = lastMailTo("friend2@example.com");
        assertTrue(mailed, mailed.contains("About Acme CRM from teller@example.com") && mailed.contains("Worth a look"));
        assertNotNull(lastMailTo("friend1@example.com"));
    }

    @Test
    public void organizationLogoIsServedAndNoOtherFile() throws Exception {
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'};
        // The logo is uploaded as a multipart form, and its original file name is stored for the
        // organization.
        multipart("/Security.do?actionName=updateOrg", new String[]{"actionName", "updateOrg", "orgId", "1",
            "organizationName", "Default"}, "companyLogo", "emblem.gif", gif);
        assertEquals("emblem.gif", queryValue("SELECT FILENAME FROM CrmCompanyLogo WHERE COMPANYID = 1"));
        assertTrue(get("/Security.do?actionName=viewOrg").body().contains("/crm/ImageRenderer?orgId=1&amp;fileName=emblem.gif"));
        HttpResponse<byte[]> logo = client.send(HttpRequest.newBuilder(URI.create(base + "/ImageRenderer?orgId=1&fileName=emblem.gif"))
                .GET().build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, logo.statusCode());
        // ISO-8859-1 maps each byte to one character, so comparing the two strings compares the
        // bytes exactly.
        assertEquals(new String(gif, StandardCharsets.ISO_8859_1), new String(logo.body(), StandardCharsets.ISO_8859_1));
        // A file name reaching into another directory gets 404, not the file.
        assertEquals(404, get("/ImageRenderer?orgId=1&fileName=../1/emblem.gif").statusCode());
    }
}
