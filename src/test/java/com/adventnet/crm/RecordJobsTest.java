/*
 * Drives the CRM web application over HTTP, one test per record job, and checks each outcome
 * twice: in the returned HTML and directly in the database. Records are made through the same form
 * posts a browser sends. Their ids are read back with SQL and fed into later requests and queries,
 * so each step of a test depends on the ones before it. Deletion is mostly judged by the PRESENCE
 * flag in CrmSalesEntity and by rows in CrmRecycleBin, because deleted rows stay in place until
 * they are purged from the bin. Each test uses its own company names and subjects and looks its
 * rows up by them, so rows left by other tests do not match.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/** The jobs done on a record: clone, inline edit, delete and the recycle bin, custom views, search,
 *  notes, attachments, lead conversion, duplicate leads, tasks and events. */
public class RecordJobsTest extends WebAppTestBase {

    /**
     * Posts the lead form and returns the new lead's id. MAX(LEADID) picks the newest of several
     * leads with the same last name and company, which the clone and duplicate tests make on
     * purpose. If the post saved nothing, MAX over no rows is SQL NULL.
     */
    private static Object createLead(String first, String last, String company, String email) throws Exception {
        // Each form field goes as a property(Label) name followed by its value, the names the lead
        // form uses.
        post("/CreateLead.do", "module", "Leads", "property(First Name)", first, "property(Last Name)", last,
                "property(Company)", company, "property(Email)", email);
        return queryValue("SELECT MAX(LEADID) FROM CrmLeadDetails WHERE LASTNAME = ? AND COMPANY = ?", last, company);
    }

    /**
     * Same pattern as createLead for an account: post the form, then read back the highest
     * ACCOUNTID with that name, so a repeated name yields the newest account.
     */
    private static Object createAccount(String name) throws Exception {
        post("/CreateAccount.do", "module", "Accounts", "property(Account Name)", name);
        return queryValue("SELECT MAX(ACCOUNTID) FROM CrmAccount WHERE ACCOUNTNAME = ?", name);
    }

    /**
     * Reads the PRESENCE flag that the tests check for leads, tasks, events, notes and
     * attachments. Callers compare it with Boolean.TRUE or Boolean.FALSE, so a soft-deleted record
     * is one whose flag is false.
     */
    private static Object present(Object seid) throws Exception {
        return queryValue("SELECT PRESENCE FROM CrmSalesEntity WHERE SEID = ?", seid);
    }

    /**
     * The clone page must be the create form prefilled with the source lead's company. Posting it
     * again must add a second row rather than overwrite the first, which gives a count of two for
     * that company and email.
     */
    @Test
    public void leadIsCloned() throws Exception {
        Object id = createLead("Mary", "Somerville", "Orbit Tables", "mary@example.com");
        String form = get("/Clone.do?module=Leads&id=" + id).body();
        assertTrue(form, form.contains("action=\"/crm/CreateLead.do\"") && form.contains("value=\"Orbit Tables\""));
        // The values are sent by hand instead of being parsed from the form. This checks that
        // create accepts a repeat of the same lead, not that every field was prefilled.
        post("/CreateLead.do", "module", "Leads", "property(First Name)", "Mary", "property(Last Name)", "Somerville",
                "property(Company)", "Orbit Tables", "property(Email)", "mary@example.com");
        assertEquals(2L, queryValue("SELECT COUNT(*) FROM CrmLeadDetails WHERE COMPANY = 'Orbit Tables' AND EMAIL = 'mary@example.com'"));
    }

    /**
     * Inline editing writes one column of one record through SaveField and answers with the stored
     * value as plain text.
     */
    @Test
    public void fieldIsEditedInPlace() throws Exception {
        Object id = createLead("Emmy", "Noether", "Rings Ltd", "emmy@example.com");
        // The inline-edit view must name the database column that the save will write, COMPANY
        // here.
        assertTrue(get("/ShowEntityInfo.do?module=Leads&inlineEdit=true&id=" + id).body().contains("name=\"columnName\" value=\"COMPANY\""));
        // SaveField takes the target table, column, label and uitype from the request, so the test
        // sends them as the inline form would.
        HttpResponse<String> saved = post("/SaveField.do", "module", "Leads", "moduleid", id.toString(), "fieldLabel", "Company",
                "fieldValue", "Ideals GmbH", "uitype", "1", "tableName", "CrmLeadDetails", "columnName", "COMPANY");
        assertEquals("Ideals GmbH", saved.body().trim());
        assertEquals("Ideals GmbH", queryValue("SELECT COMPANY FROM CrmLeadDetails WHERE LEADID = ?", id));

        // without a value nothing is saved and nothing is answered
        HttpResponse<String> refused = post("/SaveField.do", "module", "Leads", "moduleid", id.toString(), "fieldLabel", "Company",
                "uitype", "1", "tableName", "CrmLeadDetails", "columnName", "COMPANY");
        assertEquals("", refused.body().trim());
        assertEquals("Ideals GmbH", queryValue("SELECT COMPANY FROM CrmLeadDetails WHERE LEADID = ?", id));

        // a table and column that are no field of the module are not written
        post("/SaveField.do", "module", "Leads", "moduleid", "1", "fieldLabel", "Company", "fieldValue", "Renamed",
                "uitype", "1", "tableName", "AaaOrganization", "columnName", "NAME");
        // Organization 1 must still be named Default, so a table and column pair outside the
        // module's fields is rejected rather than written as given.
        assertEquals("Default", queryValue("SELECT NAME FROM AaaOrganization WHERE ORG_ID = 1"));
    }

    /**
     * Quick create offers a reduced form with its own action and must end on the module's list
     * with the new potential shown.
     */
    @Test
    public void quickCreateSavesThroughItsMapping() throws Exception {
        // The view whose system name is ALLVIEWS is looked up per module; both the quick-create
        // link and its post carry this CVID.
        Object cvid = queryValue("SELECT CVID FROM CrmCustomView WHERE CVMODULE = 'Potentials' AND SYSTEMCVNAME = 'ALLVIEWS'");
        assertTrue(get("/ShowDetails.do?module=Potentials").body().contains("/crm/QuickCreate.do?module=Potentials&cvid=" + cvid));
        String form = get("/QuickCreate.do?module=Potentials&cvid=" + cvid).body();
        // The quick form must include Probability but not Next Step, so only part of the full
        // potential form is offered.
        assertTrue(form, form.contains("action=\"/crm/QuickCreatePotential.do\"") && form.contains("name=\"isQuickCreate\" value=\"true\"")
                && form.contains("name=\"property(Probability)\"") && !form.contains("name=\"property(Next Step)\""));
        // The account is given only by name, with an empty actName id. The save therefore has to
        // make or find an account of that name, and the last assertion ties the potential to it.
        HttpResponse<String> list = post("/QuickCreatePotential.do", "module", "Potentials", "isQuickCreate", "true", "cvid", cvid.toString(),
                "property(Potential Name)", "Loom order", "property(Amount)", "1200", "property(Account Name)", "Quick Looms",
                "property(actName:Account Name)", "", "property(Closing Date)", "6/30/2031", "property(Stage)", "10:Qualification",
                "property(Probability)", "");
        // The response's final URI is checked, so the post must end on the module's list page
        // marked from=quickcreate, whatever redirects happen on the way.
        assertTrue(list.uri().toString(), list.uri().toString().contains("/ShowDetails.do?module=Potentials&from=quickcreate"));
        assertTrue(list.body(), list.body().contains("Loom order"));
        // Both sides are looked up by name, so they match only if the potential's ACCOUNTID points
        // at the account called Quick Looms.
        assertEquals(queryValue("SELECT ACCOUNTID FROM CrmAccount WHERE ACCOUNTNAME = 'Quick Looms'"),
                queryValue("SELECT ACCOUNTID FROM CrmPotential WHERE POTENTIALNAME = 'Loom order'"));
    }

    /**
     * Deleting two ticked rows from a list must soft-delete exactly those two and leave a third
     * lead of the same company alone.
     */
    @Test
    public void twoSelectedRecordsAreDeleted() throws Exception {
        Object first = createLead("Ida", "Tarbell", "Standard Press", "ida@example.com");
        Object second = createLead("Nellie", "Bly", "Standard Press", "nellie@example.com");
        Object kept = createLead("Lincoln", "Steffens", "Standard Press", "lincoln@example.com");
        Object cvid = queryValue("SELECT CVID FROM CrmCustomView WHERE CVMODULE = 'Leads' AND SYSTEMCVNAME = 'ALLVIEWS'");
        // The list page must carry a checkbox per row, named chk with the lead id as its value,
        // and a Delete selected button posting to DeleteFromCV.
        String list = get("/ShowSelectedCustomView.do?module=Leads&cvid=" + cvid).body();
        assertTrue(list, list.contains("action=\"/crm/DeleteFromCV.do\"") && list.contains("name=\"chk\" value=\"" + first + "\"")
                && list.contains("value=\"Delete selected\""));

        // The ids go twice, the way the list form sends them: as a semicolon-terminated list in
        // deleteEntityID and as ticked chk boxes. For ids 7 and 8 the list is "7;8;". start_index
        // and end_index give the page of the list to show afterwards.
        HttpResponse<String> shown = post("/DeleteFromCV.do", "module", "Leads", "cvid", cvid.toString(), "start_index", "1", "end_index", "10",
                "deleteEntityID", first + ";" + second + ";", "chk", first.toString(), "chk", second.toString());
        // The answer is the refreshed list, so only the unselected lead's last name may appear in
        // it.
        assertTrue(shown.body(), shown.body().contains("Steffens") && !shown.body().contains("Tarbell") && !shown.body().contains("Bly"));
        // Deletion clears PRESENCE instead of removing rows, so the flag is read back for each of
        // the three leads.
        assertEquals(Boolean.FALSE, present(first));
        assertEquals(Boolean.FALSE, present(second));
        assertEquals(Boolean.TRUE, present(kept));
    }

    /**
     * A deleted lead must take its linked task into the soft-deleted state. Restoring it from the
     * recycle bin must bring both back and clear the bin entry.
     */
    @Test
    public void deletedRecordGoesToTheRecycleBinWithItsTasksAndIsRestored() throws Exception {
        Object id = createLead("Sophie", "Germain", "Elastic Plates", "sophie@example.com");
        // The task is linked to the lead through leContModId and actId. That link is what makes
        // the lead's deletion reach the task.
        post("/CreateTask.do", "actType", "Task", "property(salesManId)", "1", "property(module)", "Leads",
                "property(actModule)", "Leads", "property(leContModId)", id.toString(), "property(actId)", id.toString(),
                "property(subject)", "Send the plates", "property(duedate)", "1/15/2031", "property(status)", "Not Started",
                "property(priority)", "High");
        Object task = queryValue("SELECT ACTIVITYID FROM CrmActivity WHERE SUBJECT = 'Send the plates'");
        assertNotNull(task);
        Object cvid = queryValue("SELECT CVID FROM CrmCustomView WHERE CVMODULE = 'Leads' AND SYSTEMCVNAME = 'ALLVIEWS'");
        // Besides the ticked-row form, the list page offers a per-row delete link that goes by
        // GET.
        assertTrue(get("/ShowSelectedCustomView.do?module=Leads&cvid=" + cvid).body().contains("/DeleteFromCV.do?module=Leads"));

        // The same DeleteFromCV action is reached by GET with a single id, still terminated by a
        // semicolon.
        HttpResponse<String> list = get("/DeleteFromCV.do?module=Leads&cvid=" + cvid + "&start_index=1&end_index=10&deleteEntityID=" + id + ";");
        assertFalse(list.body(), list.body().contains("Elastic Plates"));
        assertEquals(Boolean.FALSE, present(id));
        assertEquals(Boolean.FALSE, present(task));
        // The bin row records the module the entry came from, Leads here.
        assertEquals("Leads", queryValue("SELECT TYPE FROM CrmRecycleBin WHERE SEID = ?", id));
        String bin = get("/ViewRecycleBin.do").body();
        // Bin entries are addressed as id$Module; and arrive URL-encoded as %24 and %3B. For lead
        // 42 the parameter is 42%24Leads%3B, and Restore.do below is called with that same form.
        assertTrue(bin, bin.contains("Sophie Germain") && bin.contains("idlist=" + id + "%24Leads%3B"));

        get("/Restore.do?actionperform=Restore&idlist=" + id + "%24Leads%3B");
        // Restore sets PRESENCE back on both the lead and the task it took along.
        assertEquals(Boolean.TRUE, present(id));
        assertEquals(Boolean.TRUE, present(task));
        // A null result means the lead's bin row is gone after restoring.
        assertNull(queryValue("SELECT SEID FROM CrmRecycleBin WHERE SEID = ?", id));
        assertTrue(get("/ShowSelectedCustomView.do?module=Leads&cvid=" + cvid).body().contains("Elastic Plates"));
    }

    /**
     * Purging from the bin must remove the lead's rows for good, together with the linked task's
     * rows and both bin entries.
     */
    @Test
    public void recordDeletedForGoodFromTheRecycleBinIsGoneWithItsTasks() throws Exception {
        Object id = createLead("Ada", "Bin", "Waste Paper", "bin@example.com");
        post("/CreateTask.do", "actType", "Task", "property(salesManId)", "1", "property(module)", "Leads",
                "property(actModule)", "Leads", "property(leContModId)", id.toString(), "property(actId)", id.toString(),
                "property(subject)", "Shred it", "property(duedate)", "1/16/2031", "property(status)", "Not Started",
                "property(priority)", "High");
        Object task = queryValue("SELECT ACTIVITYID FROM CrmActivity WHERE SUBJECT = 'Shred it'");
        get("/MassDelete.do?module=Leads&id=" + id);
        // MassDelete soft-deletes like DeleteFromCV and also puts the linked task into the bin
        // under its own type, Task.
        assertEquals(Boolean.FALSE, present(id));
        assertEquals("Task", queryValue("SELECT TYPE FROM CrmRecycleBin WHERE SEID = ?", task));
        assertTrue(get("/ViewRecycleBin.do").body().contains("Ada Bin"));

        get("/Restore.do?actionperform=Delete&idlist=" + id + "%24Leads%3B");
        // Restore.do with actionperform=Delete purges instead of restoring. Rows vanish from
        // CrmSalesEntity and from the lead table.
        assertNull(queryValue("SELECT SEID FROM CrmSalesEntity WHERE SEID = ?", id));
        assertNull(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LEADID = ?", id));
        // The linked task's own row must be purged along with the lead.
        assertNull(queryValue("SELECT SEID FROM CrmSalesEntity WHERE SEID = ?", task));
        // With IN over both ids, a null result means neither the lead nor the task keeps a bin
        // row.
        assertNull(queryValue("SELECT SEID FROM CrmRecycleBin WHERE SEID IN (?, ?)", id, task));
        assertFalse(get("/ViewRecycleBin.do").body().contains("Ada Bin"));
    }

    /**
     * Covers a custom view's whole life: create with a filter, edit the filter, make it the
     * default, refuse deletion by another user, delete by its owner and reuse its name.
     */
    @Test
    public void customViewIsCreatedEditedMadeDefaultAndDeleted() throws Exception {
        createLead("Hedy", "Lamarr", "Frequency Hopping", "hedy@example.com");
        createLead("Hertha", "Ayrton", "Arc Lamps", "hertha@example.com");
        String page = get("/CustomView.do?module=Leads").body();
        // The view designer lists filter fields as Table:COLUMN option values, which the post
        // below uses.
        assertTrue(page, page.contains("action=\"/crm/CreateCustomView.do\"") && page.contains("value=\"CrmLeadDetails:COMPANY\""));
        // A condition is sent as numbered fields (searchfield1, searchfieldtype1, textcondition1,
        // searchtext1, match1), and shown columns as col1, col2 in Table:COLUMN:Label form.
        // Company contains Hopping, so only the first lead matches.
        post("/CreateCustomView.do", "module", "Leads", "category", "1", "tablename", "CrmLeadDetails",
                "customviewname", "HoppingLeads", "allowedUsers", "allUsers", "searchfield1", "CrmLeadDetails:COMPANY",
                "searchfieldtype1", "T", "textcondition1", "contains", "searchtext1", "Hopping", "match1", "and",
                "col1", "CrmLeadDetails:LASTNAME:Last Name", "col2", "CrmLeadDetails:COMPANY:Company");
        Object cvid = queryValue("SELECT CVID FROM CrmCustomView WHERE DISPLAYNAME = 'HoppingLeads'");
        assertNotNull(cvid);
        // The finally block deletes the view even when an assertion fails, so the name
        // HoppingLeads is free for the checks after the block.
        try {
            String list = get("/ShowSelectedCustomView.do?module=Leads&cvid=" + cvid).body();
            assertTrue(list, list.contains("Frequency Hopping") && !list.contains("Arc Lamps"));

            // The edit page must come back prefilled with the saved search text.
            String edit = get("/EditCustomView.do?module=Leads&category=1&display_cust_view_name=HoppingLeads&cvid=" + cvid).body();
            assertTrue(edit, edit.contains("name=\"searchtext1\" value=\"Hopping\""));
            // Passing cvid and hidden_customviewname turns the create action into an update of
            // this view. The filter becomes company starts with Arc, so the list flips to the
            // other lead.
            post("/CreateCustomView.do", "module", "Leads", "category", "1", "tablename", "CrmLeadDetails", "cvid", cvid.toString(),
                    "hidden_customviewname", "HoppingLeads_Leads", "customviewname", "HoppingLeads", "allowedUsers", "allUsers",
                    "searchfield1", "CrmLeadDetails:COMPANY", "searchfieldtype1", "T", "textcondition1", "starts with",
                    "searchtext1", "Arc", "match1", "and", "col1", "CrmLeadDetails:LASTNAME:Last Name");
            list = get("/ShowSelectedCustomView.do?module=Leads&cvid=" + cvid).body();
            assertTrue(list, list.contains("Ayrton") && !list.contains("Lamarr"));

            assertTrue(get("/ViewAllCustomView.do?module=Leads").body().contains("<option>HoppingLeads</option>"));
            // Making the view the default stores its CVID in CrmDefaultCV for user 1 and module
            // Leads. The next query checks that row.
            post("/EditDefaultCustomView.do", "module", "Leads", "display_cust_view_name", "All Leads", "CVName", "HoppingLeads");
            assertEquals(cvid, queryValue("SELECT CVID FROM CrmDefaultCV WHERE USERID = 1 AND MODULE = 'Leads'"));

            // another user does not delete the administrator's view
            post("/Security.do", "actionName", "createUser", "j_username", "cvuser", "j_password", "cvuser1", "firstName", "Cv",
                    "lastName", "User", "email", "cvuser@example.com", "role", "2", "status", "ACTIVE", "phone", "", "mobile", "",
                    "fax", "", "street", "", "city", "", "state", "", "country", "", "zip", "");
            // A second client sends the login and delete below, so the delete request comes as the
            // new user rather than as the session used elsewhere.
            HttpClient other = newClient();
            post(other, "/zohologin", "j_username", "cvuser", "j_password", "cvuser1");
            get(other, "/DeleteCustomView.do?module=Leads&cvid=" + cvid);
            // The view must still exist after the other user's delete request.
            assertEquals(cvid, queryValue("SELECT CVID FROM CrmCustomView WHERE CVID = ?", cvid));
        } finally {
            get("/DeleteCustomView.do?module=Leads&cvid=" + cvid);
        }
        // After the owner's delete the view row is gone.
        assertNull(queryValue("SELECT CVID FROM CrmCustomView WHERE CVID = ?", cvid));
        // User 1's default for Leads falls back to the module's ALLVIEWS view once the chosen
        // default is deleted.
        assertEquals(queryValue("SELECT CVID FROM CrmCustomView WHERE CVMODULE = 'Leads' AND SYSTEMCVNAME = 'ALLVIEWS'"),
                queryValue("SELECT CVID FROM CrmDefaultCV WHERE USERID = 1 AND MODULE = 'Leads'"));
        // the deleted view's name is free again
        post("/CreateCustomView.do", "module", "Leads", "category", "1", "tablename", "CrmLeadDetails", "customviewname", "HoppingLeads",
                "allowedUsers", "allUsers", "col1", "CrmLeadDetails:LASTNAME:Last Name");
        // A view with the deleted name can be created again, so deletion leaves nothing that
        // blocks the name. The new view is then removed too.
        Object again = queryValue("SELECT CVID FROM CrmCustomView WHERE DISPLAYNAME = 'HoppingLeads'");
        assertNotNull(again);
        get("/DeleteCustomView.do?module=Leads&cvid=" + again);
    }

    /**
     * Global search must return present records of every module, narrow to one module when asked,
     * and drop soft-deleted records.
     */
    @Test
    public void searchFindsPresentRecordsOfEveryModule() throws Exception {
        Object lead = createLead("Zebulon", "Pike", "Peaks Survey", "zeb@example.com");
        createAccount("Zebulon Mapping");
        // The AllEntities category searches every module, so both the lead's last name and the
        // account's name appear for one word.
        String found = get("/GSearch.do?searchCategory=AllEntities&searchword=Zebulon").body();
        assertTrue(found, found.contains("Pike") && found.contains("Zebulon Mapping"));

        // A module name as the category limits hits to that module, so the account with the same
        // word is left out.
        String leadsOnly = get("/GSearch.do?searchCategory=Leads&searchword=Zebulon").body();
        assertTrue(leadsOnly, leadsOnly.contains("Pike") && !leadsOnly.contains("Zebulon Mapping"));

        get("/MassDelete.do?module=Leads&id=" + lead);
        // After MassDelete clears the lead's presence, search no longer lists it, although its row
        // still exists.
        assertFalse(get("/GSearch.do?searchCategory=AllEntities&searchword=Zebulon").body().contains("Pike"));
    }

    /**
     * A note hangs on a record through a link table and is created, edited and deleted through the
     * same NoteAttach action family.
     */
    @Test
    public void noteIsAddedViewedEditedAndDeleted() throws Exception {
        Object account = createAccount("Jacquard Looms");
        // The note is attached to the account by its id in the id field.
        post("/NoteAttach.do", "module", "Accounts", "id", account.toString(), "returnAnchor", "notes",
                "subject", "Punched cards", "description", "Wants a thousand");
        Object note = queryValue("SELECT NOTESID FROM CrmNotes WHERE TITLE = 'Punched cards'");
        // CrmSalesEntityNotes ties the note to the account's SEID, and the record page links to
        // the note by notesid.
        assertEquals(account, queryValue("SELECT SEID FROM CrmSalesEntityNotes WHERE NOTESID = ?", note));
        assertTrue(get("/ShowEntityInfo.do?module=Accounts&id=" + account).body().contains("notesid=" + note));
        assertTrue(get("/ViewNote.do?module=Accounts&id=" + account + "&notesid=" + note).body().contains("Wants a thousand"));

        // The edit form carries actionType Edit. Posting it to NoteAttach with notesid updates
        // that note instead of adding a new one.
        assertTrue(get("/EditNote.do?module=Accounts&id=" + account + "&notesid=" + note).body().contains("name=\"actionType\" value=\"Edit\""));
        HttpResponse<String> shown = post("/NoteAttach.do", "module", "Accounts", "id", account.toString(), "entityid", account.toString(),
                "notesid", note.toString(), "actionType", "Edit", "subject", "Punched cards", "description", "Wants two thousand");
        assertTrue(shown.body(), shown.body().contains("Wants two thousand"));
        assertEquals("Wants two thousand", queryValue("SELECT NOTECONTENT FROM CrmNotes WHERE NOTESID = ?", note));

        get("/DeleteNote.do?module=Accounts&id=" + account + "&notesid=" + note + "&returnAnchor=notes");
        // Notes are soft-deleted like records and land in the bin under the type Notes.
        assertEquals(Boolean.FALSE, present(note));
        assertEquals("Notes", queryValue("SELECT TYPE FROM CrmRecycleBin WHERE SEID = ?", note));
    }

    /**
     * An attachment is uploaded as a multipart form, linked to its lead, served back byte for byte
     * and soft-deleted.
     */
    @Test
    public void attachmentIsUploadedDownloadedAndDeleted() throws Exception {
        Object lead = createLead("Charles", "Babbage", "Difference Works", "charles@example.com");
        // The array holds the plain fields as name/value pairs. The file goes as field theFile,
        // named plan.txt, with UTF-8 bytes.
        multipart("/FileAttach.do", new String[] {"module", "Leads", "id", lead.toString(), "returnAnchor", "attachments"},
                "theFile", "plan.txt", "the analytical engine".getBytes("UTF-8"));
        // The attachment is found through its CrmSeAttachmentsRel link to this lead, so a
        // same-named file on another record cannot match.
        Object file = queryValue("SELECT a.ATTACHMENTSID FROM CrmAttachments a JOIN CrmSeAttachmentsRel r ON r.ATTACHMENTSID = a.ATTACHMENTSID"
                + " WHERE r.SEID = ? AND a.NAME = 'plan.txt'", lead);
        assertNotNull(file);
        String record = get("/ShowEntityInfo.do?module=Leads&id=" + lead).body();
        // The download link is HTML-escaped in the page, hence &amp; between its parameters.
        assertTrue(record, record.contains("/ViewAttachmentServlet?creatorId=1&amp;parentId=" + lead + "&amp;name=plan.txt"));

        // The download must return exactly the uploaded text as its body and name the file in the
        // Content-Disposition header.
        HttpResponse<String> download = get("/ViewAttachmentServlet?creatorId=1&parentId=" + lead + "&name=plan.txt&id=" + file + "&module=Leads");
        assertEquals("the analytical engine", download.body());
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("plan.txt"));

        get("/DeleteAttachment.do?attachmentid=" + file + "&id=" + lead + "&module=Leads&returnAnchor=attachments");
        // After deletion the attachment's PRESENCE is false and the record page no longer links to
        // it.
        assertEquals(Boolean.FALSE, present(file));
        assertFalse(get("/ShowEntityInfo.do?module=Leads&id=" + lead).body().contains("name=plan.txt"));
    }

    /**
     * Conversion turns one lead into an account, a contact and a potential, all tied together and
     * recorded against the lead.
     */
    @Test
    public void leadIsConvertedToAccountContactAndPotential() throws Exception {
        Object lead = createLead("Katherine", "Johnson", "Orbital Mechanics", "kj@example.com");
        String form = get("/Convert.do?module=Leads&id=" + lead).body();
        assertTrue(form, form.contains("action=\"/crm/ConvertLead.do\"") && form.contains("name=\"leadid\" value=\"" + lead + "\""));
        // The account takes the lead's company, the contact its name and email, and the potential
        // is named by oppName. CrmLeadAcctRel and CrmLeadContRel record which account and contact
        // came from the lead.
        HttpResponse<String> done = post("/ConvertLead.do", "leadid", lead.toString(), "SalesManId", "1", "oppName", "Trajectory Deal",
                "closedate", "3/31/2031", "oppStage", "Qualification", "probability", "10");
        Object account = queryValue("SELECT ACCOUNTID FROM CrmLeadAcctRel WHERE LEADID = ?", lead);
        // The answer must link to the new account's record page, which is found through the
        // relation table.
        assertTrue(done.body(), done.body().contains("/ShowEntityInfo.do?module=Accounts&id=" + account));
        assertEquals("Orbital Mechanics", queryValue("SELECT ACCOUNTNAME FROM CrmAccount WHERE ACCOUNTID = ?", account));
        Object contact = queryValue("SELECT CONTACTID FROM CrmLeadContRel WHERE LEADID = ?", lead);
        assertEquals("Johnson", queryValue("SELECT LASTNAME FROM CrmContactDetails WHERE CONTACTID = ?", contact));
        assertEquals("kj@example.com", queryValue("SELECT EMAIL FROM CrmContactDetails WHERE CONTACTID = ?", contact));
        // The contact and the potential must both point at the new account.
        assertEquals(account, queryValue("SELECT ACCOUNTID FROM CrmContactDetails WHERE CONTACTID = ?", contact));
        assertEquals(account, queryValue("SELECT ACCOUNTID FROM CrmPotential WHERE POTENTIALNAME = 'Trajectory Deal'"));
        // The lead row stays in place, with CONVERTED set to true.
        assertEquals(Boolean.TRUE, queryValue("SELECT CONVERTED FROM CrmLeadDetails WHERE LEADID = ?", lead));
    }

    /**
     * Converting a second lead of a company that was already converted must offer the existing
     * account and contact and link to them instead of making copies.
     */
    @Test
    public void convertingALeadOfAKnownCompanyReusesItsAccountAndContact() throws Exception {
        Object first = createLead("Grace", "Hopper", "Cobol Inc", "grace@example.com");
        // NoPotential skips the potential, so this conversion makes only an account and a contact.
        post("/ConvertLead.do", "leadid", first.toString(), "SalesManId", "1", "NoPotential", "NoPotential");
        Object account = queryValue("SELECT ACCOUNTID FROM CrmLeadAcctRel WHERE LEADID = ?", first);
        Object contact = queryValue("SELECT CONTACTID FROM CrmLeadContRel WHERE LEADID = ?", first);

        Object again = createLead("Grace", "Hopper", "Cobol Inc", "grace@example.com");
        // Because an account of that company exists, Convert.do now lists it and posts to
        // CheckMappingContacts instead of converting at once.
        String accounts = get("/Convert.do?module=Leads&id=" + again).body();
        assertTrue(accounts, accounts.contains("action=\"/crm/CheckMappingContacts.do\"") && accounts.contains("value=\"" + account + "\""));
        // Choosing the account with selectiontype MatchingAccountsFound leads to a form listing
        // that account's matching contacts.
        String contacts = post("/CheckMappingContacts.do", "leadid", again.toString(), "SalesManId", "1",
                "selectiontype", "MatchingAccountsFound", "accountname", account.toString()).body();
        assertTrue(contacts, contacts.contains("name=\"contactname\" value=\"" + contact + "\""));
        // The final post names both chosen ids with their selection types, so the second lead is
        // linked to them rather than to new rows.
        post("/ConvertLead.do", "leadid", again.toString(), "SalesManId", "1", "selectiontype", "MatchingAccountsFound",
                "accountname", account.toString(), "contactselectiontype", "MatchingContactsFound", "contactname", contact.toString(),
                "NoPotential", "NoPotential");
        assertEquals(account, queryValue("SELECT ACCOUNTID FROM CrmLeadAcctRel WHERE LEADID = ?", again));
        assertEquals(contact, queryValue("SELECT CONTACTID FROM CrmLeadContRel WHERE LEADID = ?", again));
        // Counts of one show that no second account or contact was made.
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM CrmAccount WHERE ACCOUNTNAME = 'Cobol Inc'"));
        assertEquals(1L, queryValue("SELECT COUNT(*) FROM CrmContactDetails WHERE LASTNAME = 'Hopper' AND ACCOUNTID = ?", account));
        // the account's and the contact's related lists show both converted leads
        String page = get("/ShowEntityInfo.do?module=Accounts&id=" + account).body();
        // The closing quote in each check keeps a lead id from matching a longer id that starts
        // with the same digits.
        assertTrue(page, page.contains("module=Leads&id=" + first + "\"") && page.contains("module=Leads&id=" + again + "\""));
        page = get("/ShowEntityInfo.do?module=Contacts&id=" + contact).body();
        assertTrue(page, page.contains("module=Leads&id=" + first + "\"") && page.contains("module=Leads&id=" + again + "\""));
    }

    /**
     * Duplicate search finds leads by loose and by strict criteria, and merging keeps one master
     * lead with values picked field by field.
     */
    @Test
    public void duplicateLeadsAreFoundAndMerged() throws Exception {
        Object master = createLead("Lise", "Meitner", "Fission Lab", "lise@old.example");
        Object twin = createLead("Lise", "Meitner", "Fission Lab", "lise@new.example");
        createLead("Otto", "Hahn", "Fission Lab", "otto@example.com");
        // first name, last name or company like the lead's: the company brings in Otto
        String found = get("/DuplicateLeads.do?module=Leads&id=" + master).body();
        assertTrue(found, found.contains("name=\"chk\" value=\"" + twin + "\"") && found.contains("otto@example.com"));
        // Each field is sent with a _select operator, and -None- leaves that field out. With Match
        // at 100 the result must drop the third lead, which shares only the company.
        String allMatch = post("/FindDuplicateLeads.do", "module", "Leads", "property(First Name)", "", "property(FirstName_select)", "-None-",
                "property(Last Name)", "Meitner", "property(LastName_select)", "is", "property(Company)", "Fission", "property(Company_select)", "starts with",
                "property(Email)", "", "property(Email_select)", "-None-", "property(Phone)", "", "property(Phone_select)", "-None-",
                "property(Match)", "100").body();
        assertTrue(allMatch, allMatch.contains("value=\"" + twin + "\"") && !allMatch.contains("otto@example.com"));

        // merging with no lead ticked
        assertEquals(200, post("/Merge.do", "module", "Leads").statusCode());
        String merge = get("/Merge.do?module=Leads&chk=" + master + "&chk=" + twin).body();
        // In the merge form each field's choice is a radio whose value is the id of the lead to
        // take it from.
        assertTrue(merge, merge.contains("name=\"property(Email)\" value=\"" + twin + "\""));
        // property(Email) names the twin, so its email wins, and property(Company) names the
        // master. ld1 to ld3 list the merged leads, with ld3 sent as the string null since only
        // two are merged.
        post("/MergetoOneLead.do", "masterrecord", master.toString(), "ld1", master.toString(), "ld2", twin.toString(), "ld3", "null",
                "property(Email)", twin.toString(), "property(Company)", master.toString());
        // The master keeps its id and takes the twin's email, and the twin's row is removed
        // outright rather than soft-deleted.
        assertEquals("lise@new.example", queryValue("SELECT EMAIL FROM CrmLeadDetails WHERE LEADID = ?", master));
        assertNull(queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LEADID = ?", twin));
    }

    /**
     * A task is created on a lead, shown, completed through its edit form, and an event is created
     * and deleted on the same lead.
     */
    @Test
    public void taskAndEventOfARecordAreCreatedShownCompletedAndDeleted() throws Exception {
        Object lead = createLead("Rosalind", "Franklin", "Helix Imaging", "rf@example.com");
        assertTrue(get("/CreateActivity.do?actType=Task&module=Leads&id=" + lead).body().contains("action=\"/crm/CreateTask.do\""));
        post("/CreateTask.do", "actType", "Task", "property(salesManId)", "1", "property(module)", "Leads", "property(actModule)", "Leads",
                "property(leContModId)", lead.toString(), "property(actId)", lead.toString(), "property(subject)", "Photo 51",
                "property(duedate)", "5/6/2031", "property(status)", "Not Started", "property(priority)", "High");
        Object task = queryValue("SELECT ACTIVITYID FROM CrmActivity WHERE SUBJECT = 'Photo 51'");
        // CrmSeActivityRel links the new task to the lead's SEID, which makes it show on the
        // lead's page.
        assertEquals(lead, queryValue("SELECT SEID FROM CrmSeActivityRel WHERE ACTIVITYID = ?", task));
        assertTrue(get("/ShowEntityInfo.do?module=Leads&id=" + lead).body().contains("/ShowActivityInfo.do?activityId=" + task));
        String shown = get("/ShowActivityInfo.do?activityId=" + task).body();
        // The task page offers a complete link carrying statChange=Completed and
        // viewTransfer=AllModules, and the edit form passes these on.
        assertTrue(shown, shown.contains("Photo 51") && shown.contains("statChange=Completed&viewTransfer=AllModules"));

        String edit = get("/EditActivity.do?actType=Task&activityId=" + task + "&statChange=Completed&viewTransfer=AllModules").body();
        assertTrue(edit, edit.contains("name=\"viewTransfer\" value=\"AllModules\""));
        // preEntityId and leContModId both name the lead. Status Completed with saveType save must
        // mark the task done in CrmTask.
        HttpResponse<String> completed = post("/ModifyActivity.do", "actType", "Task", "activType", "Task", "saveType", "save",
                "statChange", "Completed", "viewTransfer", "AllModules", "property(activityId)", task.toString(),
                "property(preEntityId)", lead.toString(), "property(salesManId)", "1", "property(module)", "Leads",
                "property(actModule)", "Leads", "property(leContModId)", lead.toString(), "property(subject)", "Photo 51",
                "property(duedate)", "5/6/2031", "property(status)", "Completed", "property(priority)", "High");
        assertEquals("Completed", queryValue("SELECT STATUS FROM CrmTask WHERE TASKID = ?", task));
        // The final URI shows that the save ends on the lead's record page.
        assertTrue(completed.uri().toString(), completed.uri().toString().contains("/ShowEntityInfo.do?id=" + lead));

        // An event is created like a task but with a date, a start time and a duration split into
        // hours and minutes.
        post("/CreateEvent.do", "actType", "Event", "property(salesManId)", "1", "property(module)", "Leads", "property(actModule)", "Leads",
                "property(leContModId)", lead.toString(), "property(actId)", lead.toString(), "property(subject)", "Crystal talk",
                "property(date)", "6/7/2031", "property(time)", "14:00", "property(durationhrs)", "1", "property(durationmins)", "30",
                "property(location)", "King's College");
        Object event = queryValue("SELECT ACTIVITYID FROM CrmActivity WHERE SUBJECT = 'Crystal talk'");
        // The apostrophe is stored as typed and escaped as &#039; on the event page.
        assertEquals("King's College", queryValue("SELECT LOCATION FROM CrmEvent WHERE EVENTID = ?", event));
        assertTrue(get("/events/ShowEventInfo.do?activityId=" + event).body().contains("King&#039;s College"));

        get("/DeleteActivity.do?actType=Event&activityId=" + event + "&viewTransfer=AllModules&id=" + lead + "&module=Leads");
        // Deleting the event soft-deletes it and removes it from the lead's page.
        assertEquals(Boolean.FALSE, present(event));
        assertFalse(get("/ShowEntityInfo.do?module=Leads&id=" + lead).body().contains("activityId=" + event));
    }

    /**
     * Both creating and editing a task must refuse a blank subject, show the form again with an
     * error, and leave the stored activities unchanged.
     */
    @Test
    public void taskWithAnEmptySubjectComesBackToItsFormAndIsNotSaved() throws Exception {
        Object lead = createLead("Barbara", "McClintock", "Maize Genetics", "bm@example.com");
        // Counting all activities before and after shows that the refused post saved nothing,
        // whatever rows other tests left.
        Object before = queryValue("SELECT COUNT(*) FROM CrmActivity");
        // A subject of a single space counts as blank, and priority is left out.
        String refused = post("/CreateTask.do", "actType", "Task", "property(salesManId)", "1", "property(module)", "Leads",
                "property(actModule)", "Leads", "property(leContModId)", lead.toString(), "property(actId)", lead.toString(),
                "property(subject)", " ", "property(duedate)", "5/6/2031", "property(status)", "Not Started").body();
        // The form must come back with the error, its create action, and the posted actId still
        // filled in.
        assertTrue(refused, refused.contains("Subject is required.") && refused.contains("action=\"/crm/CreateTask.do\"")
                && refused.contains("name=\"property(actId)\" value=\"" + lead + "\""));
        assertEquals(before, queryValue("SELECT COUNT(*) FROM CrmActivity"));

        // an edit that empties the subject comes back to the edit form and keeps the task as it was
        post("/CreateTask.do", "actType", "Task", "property(salesManId)", "1", "property(module)", "Home", "property(subject)", "Jumping genes");
        Object task = queryValue("SELECT ACTIVITYID FROM CrmActivity WHERE SUBJECT = 'Jumping genes'");
        // ModifyActivity with an empty subject must show its own form again.
        refused = post("/ModifyActivity.do", "actType", "Task", "activType", "Task", "saveType", "save",
                "property(activityId)", task.toString(), "property(salesManId)", "1", "property(module)", "Home", "property(subject)", "").body();
        assertTrue(refused, refused.contains("Subject is required.") && refused.contains("action=\"/crm/ModifyActivity.do\""));
        // The stored subject must be unchanged after the refused edit.
        assertNotNull(queryValue("SELECT ACTIVITYID FROM CrmActivity WHERE SUBJECT = 'Jumping genes'"));
    }
}
