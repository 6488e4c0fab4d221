package com.telrafen.telrafen;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by HomeScreen when a newer version is required. It only tells the user to update.
 */
public class AppUpdateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_update);
    }
}
