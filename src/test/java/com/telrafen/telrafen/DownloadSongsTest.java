package com.telrafen.telrafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadSongsTest extends StandInTestCase {
    /**
     * The app's song directory as NetworkHelper reports it once a show is stored.
     */
    private File directory;

    @Before
    public void logInToTheShow() {
        // The log-in must come first: it stores the organization that the screen reads when it
        // opens and that the directory belongs to.
        logIn("GALA");
        directory = NetworkHelper.getDirectory(context);
    }

    private DownloadSongs open() {
        return Robolectric.buildActivity(DownloadSongs.class).setup().get();
    }

    /**
     * True when no dialog was ever shown or the latest one is closed, so a test does not assert
     * while a download's dialog is still up.
     */
    private static boolean idle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing();
    }

    /**
     * Copies each row's value in list order; with Ballad stored this gives {0, 1, 0}.
     */
    private static int[] checked(DownloadSongs screen) {
        int[] values = new int[screen.modelItems.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = screen.modelItems[i].getValue();
        }
        return values;
    }

    private String stored(String song) throws IOException {
        return Files.readString(new File(directory, song + ".mp3").toPath());
    }

    @Test
    public void tappingARowDownloadsThatSongAndChecksIt() throws IOException {
        DownloadSongs screen = open();
        assertEquals("Spring Gala", screen.getSupportActionBar().getTitle().toString());
        // Rows follow the order of songs in shows.json (Overture, Ballad, Finale), and none is
        // stored yet.
        assertArrayEquals(new int[] {0, 0, 0}, checked(screen));

        ListView list = screen.findViewById(R.id.listView);
        shadowOf(list).performItemClick(1);
        // The wait needs both the row turning to 1 and the dialog closing.
        waitUntil(() -> checked(screen)[1] == 1 && idle());

        assertEquals("Ballad audio", stored("Ballad"));
        assertArrayEquals(new int[] {0, 1, 0}, checked(screen));
    }

    @Test
    public void aSongTheServerLacksGivesAnErrorAndNoFile() {
        new File(data.getRoot(), "songs/Finale.mp3").delete();
        DownloadSongs screen = open();

        shadowOf((ListView) screen.findViewById(R.id.listView)).performItemClick(2);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Download error: Server returned HTTP 404"));
        // A failed download leaves no file behind.
        assertFalse(new File(directory, "Finale.mp3").exists());
    }

    @Test
    public void downloadAllFetchesEverySongAndDownloadMissingOnlyTheMissing() throws IOException {
        DownloadSongs screen = open();
        shadowOf(screen).clickMenuItem(R.id.download_all_songs);
        // Waiting for the last row, index 2, and no open dialog stands for the whole list being
        // done.
        waitUntil(() -> checked(screen)[2] == 1 && idle());
        assertEquals("Overture audio", stored("Overture"));
        assertEquals("Finale audio", stored("Finale"));

        // On the same screen, after that chain has ended: the show gains a song and every file
        // changes on the server, but only the new song is fetched.
        write("shows.json", "{\"GALA\": {\"showName\": \"Spring Gala\", \"songs\": [\"Overture\", \"Encore\", \"Ballad\", \"Finale\"]}}");
        // Every file changes, including the three already stored, so old text afterwards proves a
        // song was not fetched again.
        for (String song : new String[] {"Overture", "Ballad", "Finale", "Encore"}) {
            write("songs/" + song + ".mp3", song + " new audio");
        }
        shadowOf(screen).clickMenuItem(R.id.refresh_show);
        // Refresh is done once the fourth row, Encore at index 1, is listed.
        waitUntil(() -> screen.modelItems.length == 4);
        shadowOf(screen).clickMenuItem(R.id.download_missing_songs);
        waitUntil(() -> checked(screen)[1] == 1 && idle());

        assertEquals("Encore new audio", stored("Encore"));
        // Overture and Finale keep their first download's text.
        assertEquals("Overture audio", stored("Overture"));
        assertEquals("Finale audio", stored("Finale"));
    }

    @Test
    public void withNoStoredShowTheScreenCloses() {
        // Clearing the stored organization leaves the screen no show to list.
        SharedPrefsHelper.setOrganization(context, null);

        // The screen finishes during setup.
        assertTrue(open().isFinishing());
    }

    @Test
    public void refreshLogsInAgainAndListsTheShowTheServerNowAnswers() throws IOException {
        DownloadSongs screen = open();
        // The server now answers a one-song show under a new name; the open screen keeps the old
        // list until refreshed.
        write("shows.json", "{\"GALA\": {\"showName\": \"Spring Gala II\", \"songs\": [\"Encore\"]}}");

        shadowOf(screen).clickMenuItem(R.id.refresh_show);
        waitUntil(() -> screen.modelItems.length == 1);

        assertEquals("Encore", screen.modelItems[0].getName());
        // The action bar title follows the refreshed show as well.
        assertEquals("Spring Gala II", screen.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aStoredFileThatIsNoSongOfTheShowIsDeleted() throws IOException {
        File stray = new File(directory, "Old Show Song.mp3");
        File song = new File(directory, "Ballad.mp3");
        // Both files exist before the screen opens, so opening the screen alone does the scan.
        assertTrue(stray.createNewFile() && song.createNewFile());

        DownloadSongs screen = open();

        assertFalse(stray.exists());
        assertTrue(song.exists());
        // The empty Ballad file counts as stored: presence alone sets the row to 1.
        assertArrayEquals(new int[] {0, 1, 0}, checked(screen));
    }

    @Test
    public void aCanceledDownloadDeletesItsPartialFile() throws Exception {
        // A song server of this test's own sends half the song, then waits, so the cancel comes
        // while the download runs.
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        slow.createContext("/", exchange -> {
            // The header promises 8 bytes but only 4 are sent before the wait, so the app's
            // download stays open mid-file.
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("half".getBytes());
            exchange.getResponseBody().flush();
            try {
                // Held for up to ten seconds, until the test releases it after the cancel.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.getResponseBody().write("rest".getBytes());
            exchange.close();
        });
        slow.start();
        SharedPrefsHelper.setOrganization(context, "{\"organizationShows\": [{\"showName\": \"Spring Gala\", \"songs\":"
                + " [{\"songName\": \"Overture\", \"songUrl\": \"http://127.0.0.1:" + slow.getAddress().getPort() + "/\"}]}]}");
        DownloadSongs screen = open();
        File partial = new File(directory, "Overture.mp3");

        shadowOf((ListView) screen.findViewById(R.id.listView)).performItemClick(0);
        // Some bytes have reached the file, so the cancel hits a running download.
        waitUntil(() -> partial.length() > 0);
        ShadowDialog.getLatestDialog().cancel();
        // Runs the cancel's handling on the main looper before the server lets the download go on.
        shadowOf(Looper.getMainLooper()).idle();
        // Lets the handler finish so the server can be stopped.
        release.countDown();
        waitUntil(() -> "Download canceled".equals(ShadowToast.getTextOfLatestToast()));
        slow.stop(0);

        assertFalse(partial.exists());
        // The canceled song's row stays 0.
        assertArrayEquals(new int[] {0}, checked(screen));
    }
}
