package com.telrafen.telrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.OkHttpClient;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends StandInTestCase {

    @Test
    public void launcherAsksForACodeWhenTheFieldIsEmpty() {
        // The manifest's launcher must be the log-in screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        // Tapping log in with the field still empty.
        login.loginTouched(null);

        assertEquals("Enter Rehearsal Code", latestDialogTitle());
        // The prompt keeps the user on the log-in screen.
        assertFalse(login.isFinishing());
    }

    @Test
    public void knownCodeStoresTheCodeAndOrganizationAndOpensHome() {
        Intent next = logIn("GALA");

        assertEquals(HomeScreen.class.getName(), next.getComponent().getClassName());
        assertEquals("GALA", SharedPrefsHelper.getLastRehearsalCode(context));
        GetShowResponse.Show show = NetworkHelper.getLastFetchedOrganization(context).organizationShows.get(0);
        assertEquals("Spring Gala", show.showName);
        assertEquals(server.url() + "songs/Overture.mp3", show.songs.get(0).songUrl);
    }

    @Test
    public void aReleaseBuildLogsNeitherTheCodeNorTheClientId() {
        StringBuilder logged = new StringBuilder();
        // OkHttp's logger, found by its class name, collects whatever the client logs during
        // log-in.
        Logger okHttpLog = Logger.getLogger(OkHttpClient.class.getName());
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { logged.append(record.getMessage()).append('\n'); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        okHttpLog.addHandler(handler);
        // The handler is removed even when an assertion fails, so no later test keeps collecting
        // into it.
        try {
            // The test assumes a release build; it fails at once otherwise.
            assertFalse(BuildConfig.DEBUG);
            logIn("GALA");
        } finally {
            okHttpLog.removeHandler(handler);
        }

        // The collected log is the failure message, showing what leaked.
        assertFalse(logged.toString(), logged.toString().contains("GALA"));
        assertFalse(logged.toString(), logged.toString().contains(BuildConfig.CLIENT_ID));
    }

    @Test
    public void onlyANewCodeDeletesThePreviousDownloads() throws IOException {
        // Two codes, each with its own show.
        write("shows.json", "{\"GALA\": {\"showName\": \"Spring Gala\", \"songs\": [\"Overture\"]},"
                + " \"WINTER\": {\"showName\": \"Winter Revue\", \"songs\": [\"Snow\"]}}");
        logIn("GALA");
        File song = new File(NetworkHelper.getDirectory(context), "Overture.mp3");
        // An empty file stands in for a downloaded song.
        assertTrue(song.createNewFile());

        // Logging in again with the same code keeps it.
        logIn("GALA");
        assertTrue(song.exists());

        // A different code deletes it, and the new show is stored.
        logIn("WINTER");
        assertFalse(song.exists());
        assertEquals("Winter Revue", NetworkHelper.getLastFetchedOrganization(context).organizationShows.get(0).showName);
    }

    @Test
    public void unknownCodeShowsTheServersMessageAndStaysOnLogin() {
        // Null means the log-in screen opened no other screen.
        assertNull(logIn("NOPE"));

        assertEquals("No show uses the rehearsal code NOPE",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failed log-in the stored organization reads as an empty string.
        assertEquals("", SharedPrefsHelper.getOrganization(context));
    }

    @Test
    public void noConnectionAsksToCheckIt() {
        // With the server closed, the request cannot connect.
        server.close();

        assertNull(logIn("GALA"));

        assertEquals("Please check your internet connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
