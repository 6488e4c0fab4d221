package com.telrafen.telrafen;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;

import stubs.ShowServiceStub;

/**
 * Starts the app in its host, as the README's start command does: Robolectric launches the
 * manifest's launcher against the stand-in in stubs/ serving stubs/data, logs in with the
 * rehearsal code in -Dtelrafen.code (SPRING24, the code in stubs/data, by default), downloads
 * the show's songs and prints what the screens show. The test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        try (ShowServiceStub server = new ShowServiceStub(Paths.get("stubs", "data"))) {
            System.setProperty("telrafen.api_url", server.url());
            System.setProperty("telrafen.update_url", server.url() + "versions.json");
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            System.out.println("Launcher: " + launch.getComponent().getClassName() + ", show service at " + server.url());

            String code = System.getProperty("telrafen.code", "SPRING24");
            Intent opened = StandInTestCase.logIn(code);
            if (opened == null) {
                System.out.println("Log-in with " + code + " failed: see the Login Error dialog above");
                return;
            }

            HomeScreen home = Robolectric.buildActivity(HomeScreen.class, opened).setup().get();
            System.out.println("HomeScreen: " + ((TextView) home.findViewById(R.id.versionTextView)).getText());
            GetShowResponse.Show show = NetworkHelper.getLastFetchedOrganization(home).organizationShows.get(0);
            System.out.println("Show \"" + show.showName + "\", " + show.songs.size() + " songs:");
            for (GetShowResponse.Song song : show.songs) {
                System.out.println("  " + song.songName + " <- " + song.songUrl);
            }

            DownloadSongs downloads = Robolectric.buildActivity(DownloadSongs.class).setup().get();
            shadowOf(downloads).clickMenuItem(R.id.download_all_songs);
            StandInTestCase.waitUntil(() -> !downloads.downloadAll);
            File directory = NetworkHelper.getDirectory(downloads);
            System.out.println("Download all songs stored in " + directory + ": " + Arrays.toString(directory.list()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
