package com.telrafen.telrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends StandInTestCase {

    private static String startedClass(HomeScreen home) {
        // Each call takes the next recorded intent, so back-to-back calls see successive starts in
        // order.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void showsTheVersionAndOpensDownloadsAndSongs() {
        // Started with the intent logIn returns, as after a real log-in.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, logIn("GALA")).setup().get();

        // Version name and code as the build gives them.
        assertEquals("Version: 1.6.5 (12)", ((TextView) home.findViewById(R.id.versionTextView)).getText().toString());
        home.downloadsBtnTouched(null);
        assertEquals(DownloadSongs.class.getName(), startedClass(home));
        home.showsBtnTouched(null);
        assertEquals(SongListActivity.class.getName(), startedClass(home));
    }

    @Test
    public void withNothingStoredGoesBackToLogin() {
        // No log-in, so no organization is stored.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();

        assertEquals(LoginActivity.class.getName(), startedClass(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void logoutClearsTheOrganizationAndOpensLogin() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, logIn("GALA")).setup().get();

        home.logoutTouched(null);

        // Logout leaves no stored organization.
        assertNull(NetworkHelper.getLastFetchedOrganization(context));
        assertEquals(LoginActivity.class.getName(), startedClass(home));
    }

    @Test
    public void aNewerRequiredVersionOpensTheUpdateScreen() throws IOException {
        // 1.6.10 is newer than 1.6.5 only when the parts compare as numbers.
        write("versions.json", "{\"" + BuildConfig.APPLICATION_ID + "\": {\"version\": \"1.6.10\", \"required\": true}}");
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class, logIn("GALA")).setup().get();

        // Peeking leaves the intent in place for getNextStartedActivity below.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);

        Intent update = shadowOf(home).getNextStartedActivity();
        assertEquals(AppUpdateActivity.class.getName(), update.getComponent().getClassName());
        AppUpdateActivity screen = Robolectric.buildActivity(AppUpdateActivity.class, update).setup().get();
        // The message is the first child of the update screen's content view.
        TextView message = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.update_required), message.getText().toString());
    }

    @Test
    public void olderOrOptionalVersionsKeepTheHomeScreen() throws Exception {
        Intent home = logIn("GALA");
        // One entry is older but required, the other newer but optional; neither may open the
        // update screen.
        for (String entry : new String[] {"{\"version\": \"1.6.4\", \"required\": true}", "{\"version\": \"1.7\", \"required\": false}"}) {
            write("versions.json", "{\"" + BuildConfig.APPLICATION_ID + "\": " + entry + "}");
            // Reuses the same log-in intent for each run.
            HomeScreen screen = Robolectric.buildActivity(HomeScreen.class, home).setup().get();

            // Nothing signals that the check has ended, so the answer gets two seconds to arrive.
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // The entry doubles as the failure message, telling which case started a screen.
            assertNull(entry, shadowOf(screen).getNextStartedActivity());
        }
    }
}
