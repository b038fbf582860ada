/*
 * Robolectric tests of the checks that login, registration, the address form and both OTP screens
 * make before going further. Each test fills part of a form, taps a button, and checks which
 * fields carry an error. It then checks that no activity was started and that no OTP, uid or saved
 * form reached the test server or preferences. The OTP tests type a wrong or refused code. They
 * expect a dialog with the exact message, cleared digit boxes and no next screen.
 */
package com.evvenix.android.evvenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The checks that login, registration and the two OTP screens make before anything is sent. */
public class AccountRulesTest extends AppTestBase {

    @Test
    public void loginNeedsTagAndPassword() {
        LoginActivity login = start(LoginActivity.class);
        // With both fields empty, login must flag both of them.
        click(login, R.id.login_button);
        assertFlagged(login, R.id.login_xtag, R.id.login_password);
        type(login, R.id.login_xtag, "!buyer");
        // Forgot password needs only the tag and the new password. After typing the tag, only the
        // password stays flagged.
        click(login, R.id.login_forgot);
        assertFlagged(login, R.id.login_password);
        assertNull(((TextView) login.findViewById(R.id.login_xtag)).getError());
        assertNothingStarted(login);
        // No OTP recorded for the buyer's number shows that no reset request reached the server.
        assertNull(server.lastOtp("9876543210"));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_xtag, "!buyer");
        type(login, R.id.login_password, "wrong");
        click(login, R.id.login_button);
        waitForToast("Invalid !Tag or password");
        assertNothingStarted(login);
        // A failed login must store no uid, so the empty default is returned.
        assertEquals("", context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).getString("uid", ""));
    }

    @Test
    public void registrationNeedsEveryField() {
        Register1Activity register = start(Register1Activity.class);
        type(register, R.id.register1_username, "Ravi Kumar");
        // Clearing the country code leaves five fields empty. All five must be flagged while the
        // filled name passes.
        type(register, R.id.register1_countrycode, "");
        click(register, R.id.register1_next);
        assertFlagged(register, R.id.register1_userphone, R.id.register1_countrycode, R.id.register1_email,
                R.id.register1_xtag, R.id.register1_password);
        assertNull(((TextView) register.findViewById(R.id.register1_username)).getError());
        assertNothingStarted(register);
        // The Register1Activity preferences stay empty, so nothing from the refused form is kept.
        assertTrue(context.getSharedPreferences("Register1Activity", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void addressNeedsLineCityAndPin() {
        Intent intent = new Intent(context, RegisterAddress1Activity.class)
                .putExtra("userPhone", "9123456780").putExtra("countrycode", "91").putExtra("email", "ravi@example.com");
        RegisterAddress1Activity address = start(RegisterAddress1Activity.class, intent);
        // The state spinner is filled from the server. Waiting for a selection keeps the click
        // from landing before the form has loaded.
        waitFor("geography data", () -> ((Spinner) address.findViewById(R.id.state)).getSelectedItem() != null);
        // Only the door number is filled, so address line, city and pin must be flagged.
        type(address, R.id.door_no, "12");
        click(address, R.id.next);
        assertFlagged(address, R.id.address1, R.id.city, R.id.pin);
        assertNothingStarted(address);
        assertNull(server.lastOtp("9123456780"));
    }

    @Test
    public void registrationOtpMustMatch() throws Exception {
        // Asks the test server for a registration OTP directly and hands its reply to OTP2Activity
        // as the "json" extra.
        String reply = serverGet("backend/api/android/otp_android.php?mobile=9123456780&countrycode=91&email=r%40example.com");
        OTP2Activity otp = start(OTP2Activity.class, new Intent(context, OTP2Activity.class).putExtra("json", reply));
        typeWrongOtp(otp, server.lastOtp("9123456780"));
        assertRejected(otp, "OTP is incorrect");
    }

    @Test
    public void forgotPasswordOtpMustMatch() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_xtag, "!buyer");
        type(login, R.id.login_password, "fresh one");
        click(login, R.id.login_forgot);
        Otp_forgot_password otp = follow(waitForStarted(login, Otp_forgot_password.class));
        typeWrongOtp(otp, server.lastOtp("9876543210"));
        assertRejected(otp, "OTP is incorrect.");
        // The old password still works, which shows the wrong OTP left the password unchanged.
        login("!buyer", "secret");
    }

    @Test
    public void registrationRefusedByServerSaysWhy() throws Exception {
        // Prefills the Register1Activity preferences with the existing tag !buyer. The correct OTP
        // is therefore followed by the server's refusal.
        context.getSharedPreferences("Register1Activity", Context.MODE_PRIVATE).edit().putString("username", "Ravi Kumar")
                .putString("userphone", "9123456780").putString("xtag", "!buyer").putString("password", "pass").commit();
        String reply = serverGet("backend/api/android/otp_android.php?mobile=9123456780&countrycode=91&email=r%40example.com");
        OTP2Activity otp = start(OTP2Activity.class, new Intent(context, OTP2Activity.class).putExtra("json", reply));
        AccountTest.typeOtp(otp, server.lastOtp("9123456780"));
        assertRejected(otp, "!Tag !buyer is already taken");
    }

    @Test
    public void addressFormWithoutServer() {
        // With the server stopped, loading the geography data and submitting the form both end in
        // a Try Again toast.
        server.stop();
        Intent intent = new Intent(context, RegisterAddress1Activity.class)
                .putExtra("userPhone", "9123456780").putExtra("countrycode", "91").putExtra("email", "ravi@example.com");
        RegisterAddress1Activity address = start(RegisterAddress1Activity.class, intent);
        waitForToast("Try Again");
        // Clears the first toast so the second wait can only pass on a toast from the submit.
        ShadowToast.reset();
        type(address, R.id.address1, "MG Road");
        type(address, R.id.city, "Mysuru");
        type(address, R.id.pin, "570001");
        click(address, R.id.next);
        waitForToast("Try Again");
        // The latest dialog must be closed again once the submit has failed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNothingStarted(address);
    }

    private static void typeWrongOtp(Activity screen, String sent) {
        // Adds one to the sent code modulo 10000 and pads it to four digits, so the typed code
        // always differs. For example, 0427 gives 0428 and 9999 gives 0000.
        String wrong = String.format("%04d", (Integer.parseInt(sent) + 1) % 10000);
        int[] digits = {R.id.otp_dig1, R.id.otp_dig2, R.id.otp_dig3, R.id.otp_dig4};
        for (int i = 0; i < 4; i++) {
            type(screen, digits[i], wrong.substring(i, i + 1));
        }
    }

    private static void assertRejected(Activity screen, String message) {
        // The dialog comes after a server round trip, so the test waits for it before reading its
        // message.
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Every one of the four digit boxes must be emptied for the next try.
        for (int id : new int[]{R.id.otp_dig1, R.id.otp_dig2, R.id.otp_dig3, R.id.otp_dig4}) {
            assertEquals("", text(screen.getWindow().getDecorView(), id));
        }
        assertNothingStarted(screen);
    }

    /**
     * Only checks that an error is set on each field, not what it says.
     */
    private static void assertFlagged(Activity screen, int... ids) {
        for (int id : ids) {
            assertNotNull(((TextView) screen.findViewById(id)).getError());
        }
    }

    private static void assertNothingStarted(Activity screen) {
        // Runs pending main-thread work first so late starts are seen. An intent without a
        // component is allowed, and any explicit start fails the test.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent());
        }
    }
}
