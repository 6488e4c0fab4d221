package com.telrafen.telrafen;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.File;

public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory. The given
     * directory itself is removed last.
     */
    void DeleteRecursive(File fileOrDirectory) { // This function will delete the files from the folder when a diff rehearsal code is logged in
        // This function will look through directories recursively to find out what the files are and will delete them one by one
        // After that, the folder itself is deleted too
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files != null) {
                for (File child : files) {
                    DeleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    public void loginTouched(View view) { //When a user logs in with a rehearsal code
        EditText codeTextView = findViewById(R.id.rehearsalCodeEditText);
        String rehearsalCode = codeTextView.getText().toString();

        // Only an empty field is rejected; spaces are passed on to the server.
        if (rehearsalCode.equalsIgnoreCase("")) {

            new AlertDialog.Builder(this)
                    .setTitle("Enter Rehearsal Code")
                    .setMessage("Please enter a valid Rehearsal Code.")
                    .setNegativeButton(android.R.string.ok, (dialog, which) -> {
                        // do nothing
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } else {
            login(rehearsalCode);
        }
    }

    private void login(String rehearsalCode) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Logging in");
        progress.setIndeterminate(true);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
        NetworkHelper.logInWithRehearsalCode(response -> {
            // On a failed or empty response nothing is stored and the user stays on this screen.
            if (response != null && response.success && response.result != null && !response.result.isEmpty()) {
                // The comparison ignores case, so the same code typed in a different case keeps
                // the downloaded files.
                if (!rehearsalCode.equalsIgnoreCase(SharedPrefsHelper.getLastRehearsalCode(this))) {
                    // The user either logged in for the first time OR
                    // The user logged in with new Rehearsal Code ==> Delete the previous code's files from folder
                    SharedPrefsHelper.setOrganization(this, null); //If old share pref exists, it is set to null initially

                    // Removes the whole download directory along with its files.
                    File path = NetworkHelper.getDirectory(this);
                    DeleteRecursive(path);
                }
                // Stored here so refreshShow can log in again with the same code.
                SharedPrefsHelper.setLastRehearsalCode(this, rehearsalCode);

                //After deleting, put in user public code and active show object
                String json = new Gson().toJson(response.result.get(0));
                SharedPrefsHelper.setOrganization(this, json);

                Intent intent = new Intent(this, HomeScreen.class);
                startActivity(intent);
                finish();
            }
            progress.dismiss();
        }, rehearsalCode, this);
    }
}
