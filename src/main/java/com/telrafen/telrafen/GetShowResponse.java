/*
 * Holds the login response: status fields plus organizations, each holding shows, each holding
 * songs with a name and URL.
 */
package com.telrafen.telrafen;

import java.util.ArrayList;

class GetShowResponse {
    int statusCode;
    boolean success;
    String message;
    String error;
    ArrayList<Organization> result;

    class Organization {
        ArrayList<Show> organizationShows;
    }

    class Show {
        String showName;
        ArrayList<Song> songs;
    }

    class Song {
        String songName;
        String songUrl;
    }
}
