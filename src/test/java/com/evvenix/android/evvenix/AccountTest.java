/*
 * End-to-end Robolectric tests of registration and password reset against the test server. Each
 * test walks the real screens from LoginActivity and reads the OTP the server recorded for the
 * phone number. It ends with a login through the shared helper, then checks the stored user
 * details or uid.
 */
package com.evvenix.android.evvenix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

/** Register and forgot password, each from LoginActivity back to a working login. */
public class AccountTest extends AppTestBase {

    @Test
    public void registerThenLogIn() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_register);
        Register1Activity register = follow(waitForStarted(login, Register1Activity.class));
        type(register, R.id.register1_username, "Ravi Kumar");
        type(register, R.id.register1_userphone, "9123456780");
        type(register, R.id.register1_countrycode, "91");
        type(register, R.id.register1_email, "ravi@example.com");
        type(register, R.id.register1_xtag, "!ravi");
        // Values with a slash, such as this password and the door number, must come through the
        // round trip unchanged.
        type(register, R.id.register1_password, "ravi/pass");
        click(register, R.id.register1_next);

        RegisterAddress1Activity address = follow(waitForStarted(register, RegisterAddress1Activity.class));
        Spinner state = address.findViewById(R.id.state);
        // The state spinner is filled from the server, and the form cannot be sent before a state
        // is selected.
        waitFor("geography data", () -> state.getSelectedItem() != null);
        type(address, R.id.door_no, "12/3");
        type(address, R.id.address1, "MG Road");
        type(address, R.id.city, "Mysuru");
        type(address, R.id.pin, "570001");
        click(address, R.id.next);

        OTP2Activity otp = follow(waitForStarted(address, OTP2Activity.class));
        // Uses the code the server recorded for this number, so the test never has to guess it.
        typeOtp(otp, server.lastOtp("9123456780"));
        waitForStarted(otp, LoginActivity.class);
        waitForToast("You have successfully registered.");

        login("!ravi", "ravi/pass");
        SharedPreferences user = context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE);
        assertEquals("Ravi Kumar", user.getString("name", ""));
        assertEquals("12/3", user.getString("door_no", ""));
        assertEquals("9123456780", user.getString("mobile", ""));
        assertEquals("MG Road", user.getString("address1", ""));
        assertEquals("Mysuru", user.getString("city", ""));
        // No state was picked, so this is the spinner's selection after loading.
        assertEquals("KARNATAKA", user.getString("state", ""));
        // The new account must get its own uid, not 5, which belongs to !buyer.
        assertNotEquals("5", user.getString("uid", ""));
    }

    @Test
    public void forgotPasswordChangesIt() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_xtag, "!buyer");
        type(login, R.id.login_password, "fresh/one");
        click(login, R.id.login_forgot);

        Otp_forgot_password otp = follow(waitForStarted(login, Otp_forgot_password.class));
        // Resend is tapped and its task drained first, so the code typed below is the latest one
        // sent.
        click(otp, R.id.resend);
        drainTasks();
        typeOtp(otp, server.lastOtp("9876543210"));
        waitForStarted(otp, LoginActivity.class);
        waitForToast("Your password has been changed");
        // The failure toast must not also have been shown.
        assertFalse(ShadowToast.showedToast("Your password can not changed. Please contact !Evvenix"));

        // A fresh login screen must now refuse the old password.
        LoginActivity old = start(LoginActivity.class);
        type(old, R.id.login_xtag, "!buyer");
        type(old, R.id.login_password, "secret");
        click(old, R.id.login_button);
        waitForToast("Invalid !Tag or password");

        login("!buyer", "fresh/one");
        // 5 is the uid of !buyer, so the login with the new password reached that account.
        assertEquals("5", context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getString("uid", ""));
    }

    /** The fourth digit sets off the check, as on the phone. */
    static void typeOtp(Activity screen, String otp) {
        // Each box gets one character. A code shorter than four characters makes substring throw.
        int[] digits = {R.id.otp_dig1, R.id.otp_dig2, R.id.otp_dig3, R.id.otp_dig4};
        for (int i = 0; i < 4; i++) {
            type(screen, digits[i], otp.substring(i, i + 1));
        }
    }
}
