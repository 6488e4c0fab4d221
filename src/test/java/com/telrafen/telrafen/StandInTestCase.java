package com.telrafen.telrafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.ShowServiceStub;

/**
 * What the tests share: the stand-in in stubs/ serving a data folder of the test's own, the
 * settings that point the app at it, and the log-in a user goes through first.
 */
abstract class StandInTestCase {
    @Rule
    public final TemporaryFolder data = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    ShowServiceStub server;

    @Before
    public void startServer() throws IOException {
        write("shows.json", "{\"GALA\": {\"showName\": \"Spring Gala\", \"songs\": [\"Overture\", \"Ballad\", \"Finale\"]}}");
        for (String song : new String[] {"Overture", "Ballad", "Finale"}) {
            write("songs/" + song + ".mp3", song + " audio");
        }
        server = new ShowServiceStub(data.getRoot().toPath());
        System.setProperty("telrafen.api_url", server.url());
        System.setProperty("telrafen.update_url", server.url() + "versions.json");
    }

    @After
    public void stopServer() {
        server.close();
    }

    void write(String name, String text) throws IOException {
        Path file = data.getRoot().toPath().resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Runs the main looper until done holds, for at most about ten seconds. */
    static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Types the code on the log-in screen and taps log in; returns the screen it opens, or null. */
    static Intent logIn(String code) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.rehearsalCodeEditText)).setText(code);
        login.loginTouched(null);
        waitUntil(() -> login.isFinishing() || "Login Error".equals(latestDialogTitle()));
        return shadowOf(login).getNextStartedActivity();
    }
}
