package com.adventnet.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.Test;

public class SignInTest extends WebAppTestBase {

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneSignsIn() throws Exception {
        HttpClient browser = newClient();
        HttpResponse<String> unsigned = get(browser, "/Home.do");
        assertTrue(unsigned.uri().getPath().endsWith("/jsp/login.jsp"));

        HttpResponse<String> refused = post(browser, "/zohologin", "j_username", "admin", "j_password", "wrong");
        assertTrue(refused.body(), refused.body().contains("Wrong login name or password"));
        assertTrue(get(browser, "/Home.do").uri().getPath().endsWith("/jsp/login.jsp"));

        HttpResponse<String> home = post(browser, "/zohologin", "j_username", "admin", "j_password", "admin");
        assertEquals(200, home.statusCode());
        assertTrue(home.uri().getPath().endsWith("/Home.do"));
        assertTrue(home.body(), home.body().contains("Open tasks"));
    }
}
