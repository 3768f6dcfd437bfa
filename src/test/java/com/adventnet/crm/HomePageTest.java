/*
 * Creates a high-priority task that is not started, through the task form, then fetches the home
 * page and checks that the task's subject appears there, showing the page body if the check fails.
 */
package com.adventnet.crm;

import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;

import org.junit.Test;

public class HomePageTest extends WebAppTestBase {

    @Test
    public void homePageListsAnOpenTask() throws Exception {
        post("/CreateTask.do", "property(module)", "Home", "property(subject)", "Call the printer",
                "property(salesManId)", "1", "property(status)", "Not Started", "property(priority)", "High",
                "saveType", "save");
        HttpResponse<String> home = get("/Home.do");
        assertTrue(home.body(), home.body().contains("Call the printer"));
    }
}
