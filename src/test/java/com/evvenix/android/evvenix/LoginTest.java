/*
 * Checks that logging in the seeded buyer stores uid "5" in the UserDetails preferences and keeps
 * the domain that AppTestBase set there.
 */
package com.evvenix.android.evvenix;

import android.content.Context;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LoginTest extends AppTestBase {

    @Test
    public void loginStoresUserAndOpensHome() {
        login();
        assertEquals("5", context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getString("uid", ""));
        assertEquals(server.getDomain(), context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getString("domain", ""));
    }
}
