/*
 * Lists the songs of the first show of the stored organization, marks which ones already exist as
 * .mp3 files in the download directory, and downloads them on tap or in a chain started from the
 * menu. loadData rescans the directory, deletes stored files that match no song of the show, and
 * rebuilds the checkbox list; it runs on start, after a refresh, and after every finished or
 * cancelled download. Each download is a DownloadTask whose result comes back through
 * downloadComplete or downloadCanceled, which move the chain on using downloadAll,
 * downloadAllMissing and downloadShowProgress.
 */
package com.telrafen.telrafen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class DownloadSongs extends AppCompatActivity {
    /**
     * Set while a download-all chain runs; downloadComplete checks it to start the next song at
     * downloadShowProgress.
     */
    Boolean downloadAll = false;
    /**
     * Set while a download-missing chain runs; downloadComplete then looks for the next song that
     * has no file.
     */
    Boolean downloadAllMissing = false;
    GetShowResponse.Show show;
    GetShowResponse.Organization organization;
    /**
     * Songs of the current show; its positions match the list rows and downloadShowProgress.
     */
    ArrayList<GetShowResponse.Song> arrayOfSongs;
    DownloadSongsModel[] modelItems;
    /**
     * Stored file names as of the last loadData, sorted without regard to case;
     * songAlreadyDownloaded reads only this snapshot.
     */
    ArrayList<String> names;
    /**
     * Set after a download so the next loadData puts back the scroll position saved in index and
     * top.
     */
    boolean finishedDownloading;
    /**
     * First visible row and its pixel offset from the list's top padding, saved when a row is
     * tapped.
     */
    int index, top;
    View v;
    /**
     * Index into arrayOfSongs of the song a chain is on; the menu resets it to 0 before starting a
     * chain.
     */
    int downloadShowProgress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_songs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        organization = NetworkHelper.getLastFetchedOrganization(this);
        startLoadingProcess();
    }

    public void startLoadingProcess() {
        if (organization != null) {
            // Only the first show of the organization is used.
            show = organization.organizationShows.get(0);
            arrayOfSongs = show.songs;
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(show.showName);
            }
        } else {
            // With no stored organization there is no show, so the screen closes.
            finish();
            return;
        }
        loadData();
    }

    public void loadData() {
        File path = NetworkHelper.getDirectory(this);

        if (!path.exists()) {
            Toast.makeText(this, "Cannot store downloads", Toast.LENGTH_LONG).show(); //we cannot access any internal storage
            return;
        }

        names = new ArrayList<>();

        // File.list returns null when the directory cannot be read, and then names stays empty and
        // every song shows as missing.
        String[] files = path.list();
        if (files != null) {
            if (files.length == 0) {
                Log.d("mtpit", "The directory is empty");
            } else {
                for (String file : files) {
                    Log.d("mtpit", file);
                }
            }
            Collections.addAll(names, files);
            Collections.sort(names, String::compareToIgnoreCase);
        }

        ArrayList<String> showSongs = new ArrayList<>();

        for (GetShowResponse.Song s : arrayOfSongs) {
            String name = s.songName + ".mp3";
            // Lower-cased with Locale.ROOT so the match does not depend on the device language.
            showSongs.add(name.toLowerCase(Locale.ROOT));
        }

        // Any stored file whose name is not a song of this show plus ".mp3", in any case, is
        // removed, including files left from an earlier show.
        for (String name : names) {
            if (!showSongs.contains(name.toLowerCase(Locale.ROOT))) {
                findAndDeleteFile(path, name);
            }
        }

        ListView listView = findViewById(R.id.listView); //The dynamic listview where we will update the songs

        modelItems = new DownloadSongsModel[arrayOfSongs.size()];

        for (int i = 0; i < arrayOfSongs.size(); i++) {
            GetShowResponse.Song s = arrayOfSongs.get(i);
            // Each row gets 1 when a file for the song exists and 0 otherwise; the adapter ticks
            // the box for 1.
            int isAvailable = (songAlreadyDownloaded(s) ? 1 : 0);
            modelItems[i] = new DownloadSongsModel(s.songName, isAvailable);
        }

        CustomAdapter customAdapter = new CustomAdapter(this, modelItems);
        listView.setAdapter(customAdapter);

        // Setting a new adapter resets the scroll, so after a download the saved position is
        // applied once and the flag cleared.
        if (finishedDownloading) {
            finishedDownloading = false;
            listView.setSelectionFromTop(index, top);
        }

        // A tap starts a single download; position indexes arrayOfSongs directly because rows are
        // built in the same order.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            //Here is to download songs when something is clicked on
            downloadSong(arrayOfSongs.get(position));
            index = listView.getFirstVisiblePosition();
            View v = listView.getChildAt(0);
            this.v = v;
            // When the list has no child view the stored offset is 0.
            top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
        });
    }

    /**
     * The file name is the song name plus .mp3, the same form that loadData and
     * songAlreadyDownloaded compare against.
     */
    public void downloadSong(GetShowResponse.Song s) {
        //Function called when a song is touched
        File f = NetworkHelper.getDirectory(this);

        String songName = s.songName + ".mp3";
        File target = new File(f, songName);
        // A song name holding path parts such as "../" could resolve outside the download
        // directory; such names are refused with a toast.
        if (!isInsideDirectory(f, target)) {
            Toast.makeText(this, "Cannot store " + songName, Toast.LENGTH_LONG).show();
            return;
        }

        DownloadTask d = new DownloadTask(this, target, "Downloading " + songName, this);
        d.execute(s.songUrl);
    }

    /**
     * Compares canonical paths, which resolve "..", "." and links. The separator is appended so a
     * sibling such as /data/music2/a.mp3 is not taken as inside /data/music; an I/O error while
     * resolving counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    void findAndDeleteFile(File file, String name) {
        // Recursively deletes every file or directory with the given name
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    findAndDeleteFile(child, name);
                }
            }
        }
        if (file.getName().equalsIgnoreCase(name)) {
            file.delete();
        }
    }

    /**
     * Streams one URL into one file off the main thread. doInBackground returns null on success or
     * a message on HTTP or I/O failure, and onPostExecute uses that to choose between an error
     * toast and downloadComplete. Cancelling the dialog cancels the task, which then runs
     * onCancelled instead of onPostExecute.
     */
    public static class DownloadTask extends AsyncTask<String, Integer, String> {
        final DownloadSongs activity;
        private Context mContext;
        private PowerManager.WakeLock mWakeLock;
        private ProgressDialog mPDialog;
        private File mTargetFile;

        DownloadTask(Context context, File targetFile, String message, DownloadSongs a) {
            activity = a;
            mContext = context;
            mTargetFile = targetFile;

            mPDialog = new ProgressDialog(context);
            mPDialog.setMessage(message);
            mPDialog.setIndeterminate(true);
            mPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mPDialog.setCancelable(true);
            mPDialog.setOnCancelListener(dialog -> DownloadTask.this.cancel(true));

            Log.i("DownloadTask","Constructor done");
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Any status other than 200 ends the download with the status text as its error
                // message, before the output file is opened.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                Log.i("DownloadTask", "Response " + connection.getResponseCode());

                // Content length is -1 when the server does not send it; then no progress is
                // published and the dialog stays indeterminate.
                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                // Opened with append false, so an existing file of the same name is overwritten.
                output = new FileOutputStream(mTargetFile, false);

                byte[] data = new byte[4096];
                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    // Checked once per 4096-byte chunk, so a cancel stops within one read; the
                    // null returned here is not seen because a cancelled task gets onCancelled
                    // instead of onPostExecute.
                    if (isCancelled()) {
                        Log.i("DownloadTask","Cancelled");
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0)
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }

            } catch (Exception e) {
                Log.e("DownloadSongs", "error downloading songs", e);
                return e.toString();
            } finally {
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
                // The partial wake lock keeps the CPU running for up to ten minutes; it is
                // released in onPostExecute or onCancelled.
                mWakeLock.acquire(10 * 60 * 1000L /*10 minutes*/);
            }
            mPDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first progress value switches the bar from indeterminate to a 0 to 100 scale.
            mPDialog.setIndeterminate(false);
            mPDialog.setMax(100);
            mPDialog.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            mWakeLock.release();
            // The activity deletes the partial file and refreshes the list.
            activity.downloadCanceled(mTargetFile);
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("DownloadTask", "Work Done! PostExecute");
            mWakeLock.release();
            mPDialog.dismiss();
            // null means success; anything else is the error text from doInBackground.
            if (result != null) {
                Toast.makeText(mContext, "Download error: " + result, Toast.LENGTH_LONG).show();
            } else {
                activity.downloadComplete();
            }
        }
    }

    public class CustomAdapter extends ArrayAdapter<DownloadSongsModel>  { //This is adapter class which contains rows and how they are generated
        final Context context;
        final DownloadSongsModel[] modelItems;
        CustomAdapter(Context context, DownloadSongsModel[] resource) {
            super(context, R.layout.download_row, resource); //creates a row
            this.context = context;
            modelItems = resource;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Each call inflates a fresh row and does not reuse convertView.
            LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
            View customView = layoutInflater.inflate(R.layout.download_row, parent, false);
            TextView textView = customView.findViewById(R.id.download_textview);
            CheckBox checkbox = customView.findViewById(R.id.download_checkbox);

            textView.setText(modelItems[pos].getName());
            checkbox.setChecked(modelItems[pos].getValue() == 1);
            return customView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_song_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //These are the three options in the hidden menu
        int id = item.getItemId();

        if (id == R.id.download_all_songs) {
            // downloadAllSongs reads index 0 at once, so an empty show is skipped here; the
            // missing-songs path bounds its own loop.
            if (arrayOfSongs.size() > 0) {
                downloadShowProgress = 0;
                downloadAllSongs();
            }
            return true;
        }

        if (id == R.id.download_missing_songs) {
            downloadShowProgress = 0;
            downloadMissingSongs();
            return true;
        }

        if (id == R.id.refresh_show) {
            refreshShow();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs in again with the last stored rehearsal code, stores the first organization of the
     * result, and reloads the screen; on failure the current data stays and only the dialog
     * closes.
     */
    public void refreshShow() {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Refreshing show");
        progress.setIndeterminate(true);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();

        String rehearsalCode = SharedPrefsHelper.getLastRehearsalCode(this);
        NetworkHelper.logInWithRehearsalCode(response -> {
            if (response != null && response.success && response.result != null && !response.result.isEmpty()) {
                String json = new Gson().toJson(response.result.get(0));
                SharedPrefsHelper.setOrganization(this, json);
                organization = NetworkHelper.getLastFetchedOrganization(this);
                startLoadingProcess();
            }
            progress.dismiss();
        }, rehearsalCode, this);
    }

    public void downloadAllSongs() { //Deletes old files with same name and replaces them (this is method to download all songs)
        downloadAll = true;
        // The song at downloadShowProgress is fetched whether or not a file exists;
        // downloadComplete calls this again for the next index until the end of the list.
        GetShowResponse.Song current = arrayOfSongs.get(downloadShowProgress);
        downloadSong(current);
    }

    public void downloadMissingSongs() { //This option will only download songs that are missing from the folder
        downloadAllMissing = true;
        GetShowResponse.Song current = null;
        // Scans forward from downloadShowProgress. With songs A (stored) and B (missing) and
        // progress 0, it stops at 1 and downloads B. When every remaining song is stored, current
        // ends as the last, stored song and nothing starts; with no songs left current stays null.
        for (; downloadShowProgress < arrayOfSongs.size(); downloadShowProgress++) {
            current = arrayOfSongs.get(downloadShowProgress);
            if (!songAlreadyDownloaded(current)) { //Stops the loop at the first song not yet downloaded
                break;
            }
        }
        if (current != null && !songAlreadyDownloaded(current)) {
            downloadSong(current);
        }
    }

    /**
     * Moves a running chain on to its next song, then refreshes the list. A chain that reaches the
     * end of the list clears its flag, so later downloads do not go on with it.
     */
    public void downloadComplete() {
        //function called when a download is completed
        if (downloadAll) {
            // The index moves past the song just finished before the next lookup; reaching the
            // list size ends the chain.
            downloadShowProgress += 1;
            if (downloadShowProgress < arrayOfSongs.size()) {
                downloadAllSongs();
            } else {
                downloadAll = false;
            }
        } else if (downloadAllMissing) {
            downloadShowProgress += 1;
            if (downloadShowProgress < arrayOfSongs.size()) {
                downloadMissingSongs();
            } else {
                downloadAllMissing = false;
            }
        }
        // The list is rebuilt after any next step has started, so the new file shows as ticked and
        // the scroll position is restored.
        finishedDownloading = true;
        loadData();
    }

    public void downloadCanceled(File targetFile) { //When user cancels, delete the partly downloaded file
        Toast.makeText(this, "Download canceled", Toast.LENGTH_SHORT).show();
        // Clearing both flags first makes the downloadComplete call below only refresh the list,
        // with no next song.
        downloadAll = false;
        downloadAllMissing = false;
        boolean deleted = targetFile.delete();
        if (!deleted) {
            Log.w("DownloadSong", "failed to delete file");
        }
        downloadComplete();
    }

    /**
     * Matches song name plus .mp3 without regard to case; before the first scan names is null and
     * every song counts as missing.
     */
    public boolean songAlreadyDownloaded(GetShowResponse.Song song) {
        if (names == null) {
            return false;
        }
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(song.songName + ".mp3")) {
                return true;
            }
        }
        return false;
    }
} //end of activity class
