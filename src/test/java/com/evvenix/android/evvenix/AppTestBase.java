package com.evvenix.android.evvenix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a fresh stand-in shop server, with the app's two settings pointing at it: the
 * "domain" key of the "UserDetails" preferences and the JVM's http proxy for the legacy hosts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ShopServer server;
    protected Context context;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port; the proxy settings below read the real one back
        // from getPort.
        server = ShopServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // commit writes before returning, so the domain is in place before any screen under test
        // reads it.
        context.getSharedPreferences("UserDetails", Context.MODE_PRIVATE).edit()
                .putString("domain", server.getDomain()).commit();
        // These send the JVM's plain http connections to the server whatever host a URL names.
        // https traffic is not covered.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    /** Lets the requests a test started end before the server stops, so none is left hanging. */
    @After
    public void stopServer() {
        // Run twice: a result delivered by the first pass can queue another task, which lands
        // behind the first pass's marker.
        drainTasks();
        drainTasks();
        server.stop();
        // Cleared so the proxy of one test never reaches the next.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Runs the main looper until the condition holds, so AsyncTask and Volley replies land. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall time, because the server answers on real threads while this loop
        // runs.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling before the check delivers any reply already posted, so the condition is tried
            // once more after the deadline before failing.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep gives background threads time to finish between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until every AsyncTask queued so far has run and its result has reached the main looper. */
    protected static void drainTasks() {
        AtomicBoolean done = new AtomicBoolean();
        // The serial executor runs in order, so this marker runs only after every task queued
        // before it. Tasks sent to THREAD_POOL_EXECUTOR are not covered.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        waitFor("queued tasks", done::get);
        // A result posted between the last poll and the marker is delivered here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the activity starts another one, and returns that intent. */
    protected static Intent waitForStarted(Activity activity, Class<?> target) {
        Intent[] started = new Intent[1];
        waitFor(target.getSimpleName(), () -> {
            // getNextStartedActivity consumes each intent; intents for other classes are dropped,
            // and the one returned will not be seen by a later call.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getClassName().equals(target.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context, type));
    }

    /** Starts the next screen from the intent the previous one sent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Intent intent) {
        try {
            // The intent needs an explicit component; the class is loaded from its name.
            return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A missing id fails here with a clear assertion rather than a NullPointerException.
        assertNotNull(view);
        view.performClick();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Logs the seeded buyer in through the launcher, as a person would, and lands on HomeActivity. */
    protected HomeActivity login() {
        return login("!buyer", "secret");
    }

    protected HomeActivity login(String xtag, String password) {
        LoginActivity loginActivity = start(LoginActivity.class);
        type(loginActivity, R.id.login_xtag, xtag);
        type(loginActivity, R.id.login_password, password);
        click(loginActivity, R.id.login_button);
        // The home screen is built from the intent login sent, so whatever login put in it reaches
        // HomeActivity.
        return follow(waitForStarted(loginActivity, HomeActivity.class));
    }

    /** Asks the stand-in server directly, to check what it now holds. */
    protected String serverGet(String path) throws IOException {
        // Paths are given without a leading slash and appended straight to the domain.
        try (InputStream in = new URL(server.getDomain() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
