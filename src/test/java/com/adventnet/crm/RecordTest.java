/*
 * Saves records through the web app's form actions as a signed-in browser would, then checks the
 * stored rows with queryValue and the pages that list and show them. Each test posts form fields
 * as name-value pairs and finds the new row's id by a value it chose, such as a last name. It then
 * reuses that id in later edit and show requests, so the steps must run in order: create, look up
 * the id, then edit or show. The lead test ends by signing in a second user who lacks a role and
 * checking which saves that user's posts leave behind.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.Test;

public class RecordTest extends WebAppTestBase {

    @Test
    public void leadIsCreatedEditedListedAndShown() throws Exception {
        // The create form must name its inputs property(Last Name) and so on, because the save
        // below posts those same names; a mismatch shows up here rather than as a missing row
        // later.
        assertTrue(get("/CreateEntity.do?module=Leads").body().contains("name=\"property(Last Name)\""));
        post("/CreateLead.do", "module", "Leads", "property(First Name)", "Grace",
                "property(Last Name)", "Hopper", "property(Company)", "Compilers Inc", "property(Lead Source)", "Cold Call");
        // No other test in this class saves a lead named Hopper, so the id found here belongs to
        // this test and keys every later query and request.
        Object id = queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", "Hopper");
        assertNotNull(id);
        // The lead's id also keys a CrmSalesEntity row whose SETYPE names the module.
        assertEquals("Leads", queryValue("SELECT SETYPE FROM CrmSalesEntity WHERE SEID = ?", id));
        assertEquals("Compilers Inc", queryValue("SELECT COMPANY FROM CrmLeadDetails WHERE LEADID = ?", id));

        String form = get("/Edit.do?module=Leads&id=" + id).body();
        assertTrue(form, form.contains("value=\"Grace\""));
        // An edit goes through the same save action with ActionType Edit and the record's id. The
        // company changes from Compilers Inc to Navy Labs, which the next query reads back.
        post("/CreateLead.do", "module", "Leads", "ActionType", "Edit", "property(id)", id.toString(),
                "property(ownerId)", "1", "property(First Name)", "Grace", "property(Last Name)", "Hopper",
                "property(Company)", "Navy Labs");
        assertEquals("Navy Labs", queryValue("SELECT COMPANY FROM CrmLeadDetails WHERE LEADID = ?", id));

        assertTrue(get("/ShowDetails.do?module=Leads").body().contains("Navy Labs"));
        HttpResponse<String> record = get("/ShowEntityInfo.do?module=Leads&id=" + id);
        assertTrue(record.body(), record.body().contains("Navy Labs") && record.body().contains("Hopper"));

        // a user who may create contacts but not leads saves a contact, and no lead through the contact save
        HttpClient cora = signedInUserWithout("Crm_Implied_Create_Leads", "cora");
        // The contact save with module Contacts must store a row. This proves the user can save at
        // all, so the null results below come from the module the post names and not from a failed
        // sign-in.
        post(cora, "/CreateContact.do", "module", "Contacts", "property(Last Name)", "Frontdoor");
        assertNotNull(queryValue("SELECT CONTACTID FROM CrmContactDetails WHERE LASTNAME = ?", "Frontdoor"));
        // The same contact action posted with module Leads must store no lead for a user without
        // the lead-creating role.
        post(cora, "/CreateContact.do", "module", "Leads", "property(Last Name)", "Sideways", "property(Company)", "Side Door");
        assertNull(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", "Sideways"));
        // Each of the other three save actions is tried with module Leads. All three share the
        // last name Backdoor, so one assertion after the loop covers them together.
        for (String save : new String[] {"/CreateAccount.do", "/CreatePotential.do", "/CreateCampaign.do"}) {
            post(cora, save, "module", "Leads", "property(Last Name)", "Backdoor", "property(Company)", "Side Door");
        }
        assertNull(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", "Backdoor"));
    }

    @Test
    public void accountIsCreated() throws Exception {
        HttpResponse<String> saved = post("/CreateAccount.do", "module", "Accounts",
                "property(Account Name)", "Difference Engines", "property(Phone)", "555 0100");
        Object id = queryValue("SELECT ACCOUNTID FROM CrmAccount WHERE ACCOUNTNAME = ?", "Difference Engines");
        // The saved page's body is passed as the assertion message, so a refused save shows what
        // the server returned.
        assertNotNull(saved.body(), id);
        assertTrue(saved.body(), saved.body().contains("Difference Engines"));
        assertTrue(get("/ShowDetails.do?module=Accounts").body().contains("Difference Engines"));
    }

    /** The case form takes a new comment ("Add Comment"); the comments made ("Comment", another table) are not a field to fill. */
    @Test
    public void caseIsCreatedWithAComment() throws Exception {
        String form = get("/CreateEntity.do?module=Cases").body();
        assertTrue(form, form.contains("name=\"property(Add Comment)\"") && !form.contains("name=\"property(Comment)\""));
        // Internal Comments and Description are sent empty, as a browser sends untouched fields.
        // The case must still be stored, with Floor wiped in ADDCOMMENT.
        post("/CreateCommonModule.do", "module", "Cases", "property(Subject)", "Toner spilt",
                "property(Internal Comments)", "", "property(Add Comment)", "Floor wiped", "property(Description)", "");
        Object id = queryValue("SELECT CASEID FROM CrmCase WHERE CASESUBJECT = ?", "Toner spilt");
        assertNotNull(id);
        assertEquals("Floor wiped", queryValue("SELECT ADDCOMMENT FROM CrmCase WHERE CASEID = ?", id));
        assertTrue(get("/ShowEntityInfo.do?module=Cases&id=" + id).body().contains("Toner spilt"));
    }
}
