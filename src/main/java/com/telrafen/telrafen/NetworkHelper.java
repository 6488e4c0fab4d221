/*
 * Logs in to the show service and looks up what earlier logins and downloads left on the device.
 * logInWithRehearsalCode builds a fresh Retrofit client through getNetwork, sends the platform id,
 * client id and rehearsal code, and calls the FutureAction once per request, with either the
 * parsed GetShowResponse or null. When it passes null for a rejected login or a network failure,
 * it first shows an alert on the given Activity. getLastFetchedOrganization parses the
 * organization JSON kept by SharedPrefsHelper, and getDirectory gives the folder whose files the
 * song list and player read.
 */
package com.telrafen.telrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.io.File;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class NetworkHelper {

    /**
     * Sent as the first argument of every login request, ahead of the build's client id.
     */
    private static final String PLATFORM_ID = "YOUR_PLATFORM_ID";

    /**
     * A new client and Retrofit instance are built on every call. Only debug builds log, at BODY
     * level: full requests and responses, with the ids and the rehearsal code. The system property
     * telrafen.api_url, read on every call, points the app at another show service.
     */
    private static Network getNetwork() {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(BuildConfig.DEBUG ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("telrafen.api_url", BuildConfig.API_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                // Callbacks run on the main thread, which hosts the dialogs, on every host.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();

        return retrofit.create(Network.class);
    }

    static void logInWithRehearsalCode(@NonNull final FutureAction<GetShowResponse> onResponse, @NonNull String rehearsalCode, @NonNull Activity context) {
        // enqueue returns at once; the callback later runs on the main thread through the executor
        // set in getNetwork.
        getNetwork().logInWithRehearsalCode(PLATFORM_ID, BuildConfig.CLIENT_ID, rehearsalCode).enqueue(new Callback<GetShowResponse>() {
            @Override
            public void onResponse(@NonNull Call<GetShowResponse> call, @NonNull Response<GetShowResponse> response) {
                if (response == null) {
                    Log.e("NetworkHelper", "error logging in");
                    onResponse.run(null);
                }
                else if (response.body() != null) {
                    onResponse.run(response.body());
                }
                else {
                    // This default stays if there is no error body, it cannot be read or parsed,
                    // or it has no message field.
                    String errorMessage = "An unexpected error occurred.";
                    if (response.errorBody() != null) {
                        Gson gson = new Gson();
                        try {
                            // The error body is read as text and parsed with the same
                            // GetShowResponse shape, so a server-sent message can be shown; any
                            // exception here keeps the default message.
                            GetShowResponse result = gson.fromJson(response.errorBody().string(), GetShowResponse.class);
                            if (result.message != null) {
                                errorMessage = result.message;
                            }
                        }
                        catch (Exception e) {}
                    }
                    // The dialog is shown before the callback runs, so a caller receiving null can
                    // rely on the user already having seen the reason.
                    new AlertDialog.Builder(context).setTitle("Login Error")
                            .setMessage(errorMessage)
                            .setNegativeButton(android.R.string.ok, (dialog, which) -> {})
                            .setIcon(android.R.drawable.ic_dialog_alert).show();
                    onResponse.run(null);
                }
            }

            @Override
            public void onFailure(@NonNull Call<GetShowResponse> call, @NonNull Throwable t) {
                // Retrofit calls onFailure when no usable response arrived, such as a failed
                // connection or a body that could not be converted, so the text points at
                // connectivity.
                new AlertDialog.Builder(context).setTitle("Login Error")
                        .setMessage("Please check your internet connection and try again.")
                        .setNegativeButton(android.R.string.ok, (dialog, which) -> {})
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
                onResponse.run(null);
            }
        });
    }

    /**
     *
     * Returns null if the fetch has not been done yet. Returns the last fetched value otherwise.
     */
    static @Nullable GetShowResponse.Organization getLastFetchedOrganization(Context context) {
        // SharedPrefsHelper returns an empty string when no organization was ever saved, which the
        // first case maps to null.
        String gsonString = SharedPrefsHelper.getOrganization(context);
        switch(gsonString) {
            case "": {
                return null;
            }
            default: {
                Gson gson = new Gson();
                // Any other stored text is parsed as Organization JSON; Gson throws on malformed
                // JSON.
                return gson.fromJson(gsonString, GetShowResponse.Organization.class);
            }
        }
    }

    /**
     * Gets the download directory, creating it if needed.
     */
    static File getDirectory(Context context) {
        // Songs live in the app's own external Music folder, in a TelraFen subfolder; both
        // activities list this folder and build file paths from it.
        File directory = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "TelraFen");
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                // A failed creation is only logged and the File is still returned; listing a
                // missing directory then gives null, which callers check.
                Log.e("NetworkHelper", "failed to create directory");
            }
        }
        return directory;
    }
}
