package com.telrafen.telrafen;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue, made from the application context on first use.
 */
class NetworkRestSingleton {
    private static NetworkRestSingleton instance;
    private final RequestQueue requestQueue;

    private NetworkRestSingleton(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    static synchronized NetworkRestSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkRestSingleton(context);
        }
        return instance;
    }

    /**
     * Tags the request, so requests of one tag can be told apart, and queues it.
     */
    <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }
}
