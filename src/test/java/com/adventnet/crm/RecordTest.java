package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class RecordTest extends WebAppTestBase {

    @Test
    public void leadIsCreatedEditedListedAndShown() throws Exception {
        assertTrue(get("/CreateEntity.do?module=Leads").body().contains("name=\"property(Last Name)\""));
        post("/CreateLead.do", "module", "Leads", "property(First Name)", "Grace",
                "property(Last Name)", "Hopper", "property(Company)", "Compilers Inc", "property(Lead Source)", "Cold Call");
        Object id = queryValue("SELECT LEADID FROM CrmLeadDetails WHERE LASTNAME = ?", "Hopper");
        assertNotNull(id);
        assertEquals("Leads", queryValue("SELECT SETYPE FROM CrmSalesEntity WHERE SEID = ?", id));
        assertEquals("Compilers Inc", queryValue("SELECT COMPANY FROM CrmLeadDetails WHERE LEADID = ?", id));

        String form = get("/Edit.do?module=Leads&id=" + id).body();
        assertTrue(form, form.contains("value=\"Grace\""));
        post("/CreateLead.do", "module", "Leads", "ActionType", "Edit", "property(id)", id.toString(),
                "property(ownerId)", "1", "property(First Name)", "Grace", "property(Last Name)", "Hopper",
                "property(Company)", "Navy Labs");
        assertEquals("Navy Labs", queryValue("SELECT COMPANY FROM CrmLeadDetails WHERE LEADID = ?", id));

        assertTrue(get("/ShowDetails.do?module=Leads").body().contains("Navy Labs"));
        HttpResponse<String> record = get("/ShowEntityInfo.do?module=Leads&id=" + id);
        assertTrue(record.body(), record.body().contains("Navy Labs") && record.body().contains("Hopper"));
    }

    @Test
    public void accountIsCreated() throws Exception {
        HttpResponse<String> saved = post("/CreateAccount.do", "module", "Accounts",
                "property(Account Name)", "Difference Engines", "property(Phone)", "555 0100");
        Object id = queryValue("SELECT ACCOUNTID FROM CrmAccount WHERE ACCOUNTNAME = ?", "Difference Engines");
        assertNotNull(saved.body(), id);
        assertTrue(saved.body(), saved.body().contains("Difference Engines"));
        assertTrue(get("/ShowDetails.do?module=Accounts").body().contains("Difference Engines"));
    }
}
