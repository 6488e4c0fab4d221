/*
 * Checks the song list and the player under Robolectric once GALA is logged in: how the list sorts
 * and opens the player, its download hint, closing when no show is stored, and the player's play,
 * pause, seek, back, previous, next, repeat and phone-call handling. Songs are empty files in the
 * app's song directory with durations registered with ShadowMediaPlayer, and time is moved by
 * advancing the main looper's clock rather than waiting.
 */
package com.telrafen.telrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SongListAndPlayerTest extends StandInTestCase {
    /**
     * The app's song directory after log-in, where storeSongs puts its files.
     */
    private File directory;

    @Before
    public void logInToTheShow() {
        logIn("GALA");
        directory = NetworkHelper.getDirectory(context);
    }

    private void storeSongs() throws IOException {
        // One name is lower-case, so sorting shows whether case is ignored.
        String[] names = {"Overture.mp3", "ballad.mp3", "Finale.mp3"};
        // Durations in milliseconds: Overture 2:00, ballad 3:05, Finale 1:00.
        int[] durations = {120000, 185000, 60000};
        for (int i = 0; i < names.length; i++) {
            File song = new File(directory, names[i]);
            assertTrue(song.createNewFile());
            // Without this media info the shadow player has no duration for the file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(durations[i], 0));
        }
    }

    private PlayerScreenActivity play(String fileName) {
        // The player finds its song through the "fileName" extra.
        Intent intent = new Intent(context, PlayerScreenActivity.class).putExtra("fileName", fileName);
        return Robolectric.buildActivity(PlayerScreenActivity.class, intent).setup().get();
    }

    private static String text(PlayerScreenActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, running any task due within that time, such as a
        // song's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void songListSortsIgnoringCaseUnderTheShowAndATapOpensThePlayer() throws IOException {
        storeSongs();
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();

        assertEquals("Spring Gala", list.getSupportActionBar().getTitle().toString());
        ListView songs = list.findViewById(R.id.listView2);
        // Case-insensitive order: ballad, Finale, Overture.
        assertEquals("ballad.mp3", songs.getItemAtPosition(0));
        assertEquals("Finale.mp3", songs.getItemAtPosition(1));
        assertEquals("Overture.mp3", songs.getItemAtPosition(2));
        // With songs stored the download hint is hidden.
        assertEquals(View.GONE, list.findViewById(R.id.download_songs_textview).getVisibility());

        shadowOf(songs).performItemClick(1);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayerScreenActivity.class.getName(), opened.getComponent().getClassName());
        // The tap passes the full file name, with its extension.
        assertEquals("Finale.mp3", opened.getStringExtra("fileName"));
    }

    @Test
    public void withNoSongStoredTheSongListShowsTheDownloadHint() {
        SongListActivity list = Robolectric.buildActivity(SongListActivity.class).setup().get();

        assertEquals(View.VISIBLE, list.findViewById(R.id.download_songs_textview).getVisibility());
    }

    @Test
    public void withNoStoredShowTheSongListAndThePlayerClose() throws IOException {
        storeSongs();
        // The files stay, but no show is stored.
        SharedPrefsHelper.setOrganization(context, null);

        assertTrue(Robolectric.buildActivity(SongListActivity.class).setup().get().isFinishing());
        // The player closes too, even for a stored file.
        assertTrue(play("ballad.mp3").isFinishing());
    }

    @Test
    public void playPausesSeeksAndBackStops() throws IOException {
        storeSongs();
        PlayerScreenActivity player = play("ballad.mp3");
        ImageButton playButton = player.findViewById(R.id.playBtn);
        assertEquals("Spring Gala", text(player, R.id.show_title));
        // 185000 ms shown as minutes and seconds.
        assertEquals("03:05", text(player, R.id.rightSeekTimeTextView));

        player.playBtnTouched(playButton);
        // The button's tag records the state: "1" playing, "0" paused.
        assertEquals("1", playButton.getTag());
        assertTrue(player.mp.isPlaying());
        player.playBtnTouched(playButton);
        assertEquals("0", playButton.getTag());
        assertFalse(player.mp.isPlaying());

        SeekBar seekBar = player.findViewById(R.id.seekBar1);
        // Progress 50 maps to 92500 ms, half of 185000, which the label truncates to 01:32.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
        assertEquals("01:32", text(player, R.id.leftSeekTimeTextView));
        // Runs pending main-looper tasks so the seek reaches the player.
        idleFor(0);
        assertEquals(92500, player.mp.getCurrentPosition());

        player.playBtnTouched(playButton);
        // Back stops a playing song as well as closing the screen.
        player.onBackPressed();
        assertFalse(player.mp.isPlaying());
        assertTrue(player.isFinishing());
    }

    @Test
    public void nextAndPreviousMoveThroughTheSortedSongs() throws IOException {
        storeSongs();
        // Finale sits in the middle of the sorted list.
        PlayerScreenActivity player = play("Finale.mp3");

        // After three seconds, previous restarts the song.
        player.playBtnTouched(player.findViewById(R.id.playBtn));
        // Four seconds in, past the three-second mark.
        idleFor(4);
        player.previousBtnTouched(null);
        idleFor(0);
        assertEquals("Finale.mp3", text(player, R.id.song_title));
        // Still Finale, but back near the start.
        assertTrue(player.mp.getCurrentPosition() < 3000);

        // Now under three seconds, previous moves to the song before, shown without its extension.
        player.previousBtnTouched(null);
        assertEquals("ballad", text(player, R.id.song_title));
        // The right label switches to ballad's length.
        assertEquals("03:05", text(player, R.id.rightSeekTimeTextView));
        player.previousBtnTouched(null);
        // The first song has nothing before it, so it stays.
        assertEquals("ballad", text(player, R.id.song_title));
        player.nextBtnTouched(null);
        player.nextBtnTouched(null);
        assertEquals("Overture", text(player, R.id.song_title));
        player.nextBtnTouched(null);
        // The last song has nothing after it, so it stays.
        assertEquals("Overture", text(player, R.id.song_title));
    }

    @Test
    public void repeatLoopsAcrossASongChangeAndAFinishedSongMovesOn() throws IOException {
        storeSongs();
        PlayerScreenActivity player = play("ballad.mp3");
        Button repeat = player.findViewById(R.id.repeatBtnTouched);

        // Repeat is turned on while ballad is loaded.
        player.repeatButtonTouched(repeat);
        player.nextBtnTouched(null);
        // The setting carries over to Finale after next.
        assertEquals("1", repeat.getTag());
        assertTrue(player.mp.isLooping());
        player.repeatButtonTouched(repeat);
        assertEquals("0", repeat.getTag());
        assertFalse(player.mp.isLooping());

        player.playBtnTouched(player.findViewById(R.id.playBtn));
        // Repeat off: 61 seconds passes Finale's 60-second length, so its end moves on to the next
        // song.
        idleFor(61);
        assertEquals("Overture", text(player, R.id.song_title));
    }

    @Test
    public void aCallPausesAPlayingSongAndItsEndResumesIt() throws IOException {
        storeSongs();
        // The permission is granted before the player is built.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        PlayerScreenActivity player = play("ballad.mp3");
        player.playBtnTouched(player.findViewById(R.id.playBtn));
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Idling delivers the call-state change to the player.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.mp.isPlaying());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Back to idle, the paused song plays again.
        assertTrue(player.mp.isPlaying());
    }
}
