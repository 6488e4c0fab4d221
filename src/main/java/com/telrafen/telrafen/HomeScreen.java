/*
 * Shows the home menu with the app version, sends the user to login when no organization is
 * stored, and starts a background version check against a JSON file. The buttons open the download
 * screen or the song list, or log out by clearing the stored organization before returning to
 * login. The check's response is compared part by part with the local version, and only a required
 * newer version opens the update screen.
 */
package com.telrafen.telrafen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class HomeScreen extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        GetShowResponse.Organization org = NetworkHelper.getLastFetchedOrganization(this);
        if (org == null) {
            //If there is no current set show for the rehearsal code
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        //Show which version of the app you are running

        String versionName = BuildConfig.VERSION_NAME.split("-")[0]; // removes flavor
        versionName = "Version: " + versionName + " (" + BuildConfig.VERSION_CODE + ")";

        TextView versionTextView = findViewById(R.id.versionTextView);
        versionTextView.setText(versionName);

        checkForAppUpdate();
    }

    public void downloadsBtnTouched(View view) { //Clicking from home screen to download songs
        //a page that is not backed up (downloaded and where to store the files)
        Intent intent = new Intent(this, DownloadSongs.class);
        startActivity(intent);
    }

    public void showsBtnTouched(View view) { //Clicking from home screen to show songs
        //a page where songs are played
        Intent intent = new Intent(this, SongListActivity.class);
        startActivity(intent);
    }

    public void logoutTouched(View view) { //Clicking from home screen to logout
        SharedPrefsHelper.setOrganization(this, null);

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void checkForAppUpdate() {
        // The system property telrafen.update_url points the check at another host.
        String url = System.getProperty("telrafen.update_url", "https://s3-us-west-2.amazonaws.com/example-apps/AndroidVersions.json");

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                this::handleAppUpdateResponse,
                error -> {});

        NetworkRestSingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest, BuildConfig.APPLICATION_ID);
    }

    /**
     * Expects an object keyed by this application id, holding a "version" string and a "required"
     * boolean; any missing key or unparsable part ends the check with no action.
     */
    private void handleAppUpdateResponse(JSONObject response) {
        try {
            JSONObject versionData = response.getJSONObject(BuildConfig.APPLICATION_ID);
            String serverVersion = versionData.getString("version");
            boolean requiredUpdate = versionData.getBoolean("required");

            String currentVersion = BuildConfig.VERSION_NAME;
            // Strips every character but digits and dots, so "1.6.5-mti" becomes "1.6.5".
            currentVersion = currentVersion.replaceAll("[^\\d.]", "");

            ArrayList<String> currentVersionArray = new ArrayList<>(Arrays.asList(currentVersion.split("\\.")));
            ArrayList<String> serverVersionArray = new ArrayList<>(Arrays.asList(serverVersion.split("\\.")));

            // Pads the local version with zeros so a shorter one still compares: local "1.6"
            // against server "1.6.1" becomes 1.6.0 and is behind.
            while(currentVersionArray.size() < serverVersionArray.size()) {
                currentVersionArray.add("0");
            }

            boolean upToDate = true;
            // Compares left to right and stops at the first differing part: 1.6.5 against 1.7 is
            // equal at 1, then 6 is below 7, so it is not up to date; a higher local part counts
            // as up to date.
            for (int i = 0; i < currentVersionArray.size(); i++) {
                int current = Integer.parseInt(currentVersionArray.get(i));
                int server = Integer.parseInt(serverVersionArray.get(i));
                if (current > server) {
                    break;
                }
                if (current < server) {
                    upToDate = false;
                    break;
                }
            }
            if (!upToDate && requiredUpdate) {
                Intent intent = new Intent(this, AppUpdateActivity.class);
                // The clear-task flag leaves the update screen as the only one in the task, so
                // back does not return here.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } catch (Exception e) {
        }
    }
}
