package com.evvenix.android.evvenix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginJobTest extends AppTestBase {

    @Test
    public void loginStoresUserAndOpensHome() {
        login();
        assertEquals("5", context.getSharedPreferences("UserDetails", 0).getString("uid", ""));
        assertEquals(server.getDomain(), context.getSharedPreferences("UserDetails", 0).getString("domain", ""));
    }
}
