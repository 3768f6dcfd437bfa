/*
 * Tests users, roles, the organization and password pages the way a browser drives them. Requests
 * made without a client argument act for the administrator, while fresh clients sign in as the
 * users made here to show what those users may do. Results are checked in the returned pages and
 * in the authentication tables. PASSWORD_OF reads a login's stored password, which lets tests
 * compare a generated or changed password with what signs in. The sign-up test reads the picture
 * word from the server's session store and sets the crm.mode system property, clearing it in
 * finally so the other tests run in the default mode.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** Users, roles, the organization, passwords, the forgot-password servlet and sign-up, as a browser drives them. */
public class SecurityTest extends WebAppTestBase {

    /**
     * Joins a login name to its account, then to the account-password link, then to the password
     * row, yielding the PASSWORD column for the name given.
     */
    private static final String PASSWORD_OF =
            "SELECT p.PASSWORD FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID"
            + " JOIN AaaAccPassword ap ON ap.ACCOUNT_ID = a.ACCOUNT_ID"
            + " JOIN AaaPassword p ON p.PASSWORD_ID = ap.PASSWORD_ID WHERE l.NAME = ?";

    private static HttpResponse<String> createUser(String login, String password, String lastName) throws Exception {
        // Role 2 is the default; the first test shows a user with this role listed as Standard
        // User.
        return createUser(login, password, lastName, "2");
    }

    private static HttpResponse<String> createUser(String login, String password, String lastName, String role) throws Exception {
        // The new-user form is fetched first and must post createUser. The save then sends every
        // contact field, blank ones as empty strings, with an email built from the login.
        assertTrue(get("/Security.do?actionName=newUser").body().contains("value=\"createUser\""));
        return post("/Security.do", "actionName", "createUser", "j_username", login, "j_password", password,
                "firstName", "Test", "lastName", lastName, "email", login + "@example.com", "role", role,
                "status", "ACTIVE", "phone", "555 0101", "mobile", "", "fax", "", "street", "", "city", "Leeds",
                "state", "", "country", "", "zip", "");
    }

    /**
     * Each call uses a new client with no session of its own. Success is judged by the path of the
     * response's URI ending in /Home.do.
     */
    private static boolean signsIn(String login, String password) throws Exception {
        return post(newClient(), "/zohologin", "j_username", login, "j_password", password)
                .uri().getPath().endsWith("/Home.do");
    }

    @Test
    public void userIsCreatedWithAGeneratedPasswordAndSignsIn() throws Exception {
        // With an empty password, the stored password has eight characters, and that value signs
        // the new user in.
        HttpResponse<String> shown = createUser("ada", "", "Lovelace");
        assertTrue(shown.body(), shown.body().contains("ada@example.com") && shown.body().contains("Standard User"));
        Object userId = queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "ada");
        assertNotNull(userId);
        assertEquals("ACTIVE", queryValue("SELECT STATUS FROM AaaUserStatus WHERE USER_ID = ?", userId));
        // ORG_ID is compared through Number.longValue, so any numeric type the query returns
        // passes if it equals organization 1.
        assertEquals(1L, ((Number) queryValue("SELECT ORG_ID FROM AaaOrgUser WHERE USER_ID = ?", userId)).longValue());
        String password = (String) queryValue(PASSWORD_OF, "ada");
        assertEquals(8, password.length());
        assertTrue(signsIn("ada", password));
        assertTrue(get("/Security.do?actionName=viewAllUsers").body().contains("ada@example.com"));
    }

    @Test
    public void roleIsCreatedFromAnExistingOne() throws Exception {
        assertTrue(get("/Security.do?actionName=newRole").body().contains("name=\"existingRoleId\""));
        // A role copied from role 2 is stored with the Crm_Custom_ prefix before its typed name.
        // It gets as many implied roles as role 2 has.
        HttpResponse<String> shown = post("/Security.do", "actionName", "createNewRole", "roleName", "Sales Rep",
                "existingRoleId", "2");
        assertTrue(shown.body(), shown.body().contains("Sales Rep"));
        Object roleId = queryValue("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "Crm_Custom_Sales Rep");
        assertNotNull(roleId);
        assertEquals(queryValue("SELECT COUNT(*) FROM AaaImpliedRole WHERE ROLE_ID = 2"),
                queryValue("SELECT COUNT(*) FROM AaaImpliedRole WHERE ROLE_ID = ?", roleId));
        assertTrue(get("/Security.do?actionName=viewAllRoles").body().contains("Sales Rep"));
    }

    @Test
    public void userOfAnOwnRecordsOnlyRoleSeesOnlyHisLeadsInTheList() throws Exception {
        post("/Security.do", "actionName", "createNewRole", "roleName", "Own Leads", "existingRoleId", "2");
        Object roleId = queryValue("SELECT ROLE_ID FROM AaaRole WHERE NAME = ?", "Crm_Custom_Own Leads");
        // The edit page is scraped so the update keeps the permissions it shows as checked and
        // adds the radio value labelled only own records as data_level_permission.
        String edit = get("/Security.do?actionName=editRole&roleId=" + roleId).body();
        // saved as the browser sends the form: the permissions left checked and "only own records"
        List<String> form = new ArrayList<>(List.of("actionName", "updateRole", "roleId", roleId.toString()));
        // Each match captures the numeric input name of one checked permission box, which is
        // posted back as name=on, as a browser would send it.
        Matcher m = Pattern.compile("name=\"(\\d+)\" id=\"perm\\d+\" value=\"on\" checked").matcher(edit);
        while (m.find()) {
            form.addAll(List.of(m.group(1), "on"));
        }
        m = Pattern.compile("name=\"data_level_permission\" value=\"(\\d+)\" *> only own records").matcher(edit);
        assertTrue(edit, m.find());
        form.addAll(List.of("data_level_permission", m.group(1)));
        assertTrue(post("/Security.do", form.toArray(new String[0])).body().contains("Records: only own records"));

        // The administrator and olive each save one lead, olive on her own signed-in client. Her
        // lead list must show only her own lead.
        createUser("olive", "olive1", "Owens", roleId.toString());
        post("/CreateLead.do", "module", "Leads", "property(Last Name)", "Adminslead", "property(Company)", "Admin Co");
        HttpClient olive = newClient();
        post(olive, "/zohologin", "j_username", "olive", "j_password", "olive1");
        post(olive, "/CreateLead.do", "module", "Leads", "property(Last Name)", "Oliveslead", "property(Company)", "Olive Co");
        String list = get(olive, "/ShowDetails.do?module=Leads").body();
        assertTrue(list, list.contains("Oliveslead") && !list.contains("Adminslead"));
        // nor does she read the file the administrator attached to his lead, which he reads
        Object lead = queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", "Adminslead");
        // The administrator uploads a file to his lead as a multipart post. The view URL names
        // creator 1, the parent lead and the attachment id, and only the administrator's request
        // returns the text admin only.
        multipart("/FileAttach.do", new String[] {"module", "Leads", "id", lead.toString(), "returnAnchor", "attachments"},
                "theFile", "terms.txt", "admin only".getBytes(StandardCharsets.UTF_8));
        String file = "/ViewAttachmentServlet?creatorId=1&parentId=" + lead + "&name=terms.txt&module=Leads&id="
                + queryValue("SELECT ATTACHMENTSID FROM CrmAttachments WHERE NAME = ?", "terms.txt");
        assertEquals("admin only", get(file).body());
        assertTrue(!get(olive, file).body().contains("admin only"));
        // the administrator, whose role implies the same data level, still sees every lead
        list = get("/ShowDetails.do?module=Leads").body();
        assertTrue(list, list.contains("Oliveslead") && list.contains("Adminslead"));
    }

    @Test
    public void organizationIsEdited() throws Exception {
        String form = get("/Security.do?actionName=editOrg").body();
        assertTrue(form, form.contains("enctype=\"multipart/form-data\"") && form.contains("name=\"orgId\" value=\"1\""));
        // The organization form is multipart, so the fields go out with an empty companyLogo file
        // part. The saved description, phone and city are then read from the organization, contact
        // and postal tables for organization 1.
        String[] fields = {"actionName", "updateOrg", "orgId", "1", "organizationName", "Default",
                "description", "Makers of engines", "url", "http://example.com", "phone", "555 0199", "mobile", "",
                "fax", "", "street", "1 High Street", "city", "Springfield", "state", "", "country", "UK", "zip", ""};
        HttpResponse<String> shown = multipart("/Security.do?actionName=updateOrg", fields, "companyLogo", "", new byte[0]);
        assertEquals(200, shown.statusCode());
        assertTrue(shown.body(), shown.body().contains("Makers of engines") && shown.body().contains("Springfield"));
        assertEquals("Makers of engines", queryValue("SELECT DESCRIPTION FROM AaaOrganization WHERE ORG_ID = 1"));
        assertEquals("555 0199", queryValue("SELECT c.RES_PHONE FROM AaaOrgContactInfo o JOIN AaaContactInfo c"
                + " ON c.CONTACTINFO_ID = o.CONTACTINFO_ID WHERE o.ORG_ID = 1"));
        assertEquals("Springfield", queryValue("SELECT p.CITY FROM AaaOrgPostalAddr o JOIN AaaPostalAddress p"
                + " ON p.POSTALADDR_ID = o.POSTALADDR_ID WHERE o.ORG_ID = 1"));
    }

    @Test
    public void userChangesHisPassword() throws Exception {
        createUser("grace", "first1", "Hopper");
        HttpClient browser = newClient();
        post(browser, "/zohologin", "j_username", "grace", "j_password", "first1");
        assertTrue(get(browser, "/Security.do?actionName=changePassword").body().contains("name=\"j_oldpassword\""));
        // grace's own client first tries a wrong old password, which is refused. The right one
        // then changes the password to second2, after which only second2 signs in.
        HttpResponse<String> refused = post(browser, "/Security.do", "actionName", "updatePassword",
                "j_oldpassword", "wrong", "j_password", "second2", "retypedPassword", "second2");
        assertTrue(refused.body(), refused.body().contains("The old password is incorrect"));
        HttpResponse<String> done = post(browser, "/Security.do", "actionName", "updatePassword",
                "j_oldpassword", "first1", "j_password", "second2", "retypedPassword", "second2");
        assertTrue(done.body(), done.body().contains("Your password has been changed"));
        assertEquals("second2", queryValue(PASSWORD_OF, "grace"));
        assertTrue(signsIn("grace", "second2"));
        assertTrue(!signsIn("grace", "first1"));
    }

    @Test
    public void forgotPasswordGivesANewPasswordForTheRightAnswer() throws Exception {
        createUser("alan", "old1", "Turing");
        HttpClient browser = newClient();
        assertTrue(get(browser, "/jsp/forgotpass.jsp").body().contains("name=\"j_answer\""));
        // The first answer, Church, is refused and leaves the stored password at old1. The second
        // answer is accepted and replaces it.
        HttpResponse<String> refused = post(browser, "/ForgotPasswordServlet", "j_username", "alan",
                "j_question", "What is your pet name?", "j_answer", "Church");
        assertTrue(refused.body(), refused.body().contains("Authentication Failed"));
        assertEquals("old1", queryValue(PASSWORD_OF, "alan"));

        HttpResponse<String> given = post(browser, "/ForgotPasswordServlet", "j_username", "alan",
                "j_question", "What is your pet name?", "j_answer", "turing");
        // The new password is read from the strong tag of the page. It must equal the stored one
        // and sign in, while old1 no longer does.
        Matcher m = Pattern.compile("your new password is <strong>([^<]+)</strong>").matcher(given.body());
        assertTrue(given.body(), m.find());
        assertEquals(m.group(1), queryValue(PASSWORD_OF, "alan"));
        assertTrue(signsIn("alan", m.group(1)));
        assertTrue(!signsIn("alan", "old1"));
    }

    /** Sign-up: refused in the default mode "Product" once a user exists; mode "SAS" takes new accounts. */
    @Test
    public void signUpIsRefusedInProductModeAndTakenInSasMode() throws Exception {
        // In the default mode, with users already present, sign-up shows the account-limit message
        // and makes no login.
        HttpResponse<String> refused = signUp("founder", "Founders Ltd");
        assertTrue(refused.body(), refused.body().contains("The number of accounts allowed has been reached"));
        assertNull(queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "founder"));

        // Setting the property to SAS lets sign-up make accounts. finally clears it even when an
        // assertion fails, so later tests see the default mode.
        System.setProperty("crm.mode", "SAS");
        try {
            // a word the form brings along with its answer is not the picture's
            HttpResponse<String> forged = signUp("forger", "Forgers Ltd", "ABC");
            assertTrue(forged.body(), forged.body().contains("The text does not match the image."));
            HttpResponse<String> made = signUp("founder", "Founders Ltd");
            assertTrue(made.body(), made.body().contains("has been created"));
        } finally {
            System.clearProperty("crm.mode");
        }
        Object userId = queryValue("SELECT USER_ID FROM AaaLogin WHERE NAME = ?", "founder");
        assertNotNull(userId);
        assertEquals(queryValue("SELECT ORG_ID FROM AaaOrganization WHERE NAME = ?", "Founders Ltd"),
                queryValue("SELECT ORG_ID FROM AaaOrgUser WHERE USER_ID = ?", userId));
        // signUp posts sign6 as the password in every call, so the new login must have it stored
        // and sign in with it.
        assertEquals("sign6", queryValue(PASSWORD_OF, "founder"));
        assertTrue(signsIn("founder", "sign6"));
    }

    private static HttpResponse<String> signUp(String login, String organization) throws Exception {
        return signUp(login, organization, null);
    }

    /** Signs up with the typed word, or else with the picture's word as the server keeps it (the browser's session). */
    private static HttpResponse<String> signUp(String login, String organization, String typed) throws Exception {
        // A client with its own cookie store keeps the session that holds the picture word, so the
        // later post reaches that same session.
        CookieManager cookies = new CookieManager();
        HttpClient browser = HttpClient.newBuilder().cookieHandler(cookies).followRedirects(HttpClient.Redirect.NORMAL).build();
        String page = get(browser, "/Security.do?actionName=signUp").body();
        // The page must point at SecureServlet for the picture and must not contain imageWord, so
        // the word is not sent in the page itself.
        assertTrue(page, page.contains("/crm/SecureServlet") && !page.contains("imageWord"));
        // The session is found through the server's WebAppContext. The first cookie's value is
        // turned into a session id by the id manager, and that session's imageWord attribute gives
        // the word unless the caller typed one.
        SessionHandler sessions = ((WebAppContext) server.getHandler()).getSessionHandler();
        String session = sessions.getSessionIdManager().getId(cookies.getCookieStore().getCookies().get(0).getValue());
        String word = typed != null ? typed : (String) sessions.getSession(session).getAttribute("imageWord");
        // imageWord goes out Base64-encoded and secureWord as plain text, both carrying the same
        // word.
        return post(browser, "/Security.do", "actionName", "createAccount",
                "imageWord", Base64.getEncoder().encodeToString(word.getBytes(StandardCharsets.UTF_8)), "secureWord", word,
                "j_username", login, "j_password", "sign6", "firstName", "Fred",
                "lastName", "Founder", "email", login + "@example.com", "organizationName", organization);
    }
}
