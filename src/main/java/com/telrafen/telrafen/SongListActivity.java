package com.telrafen.telrafen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SongListActivity extends AppCompatActivity {

    GetShowResponse.Organization organization;
    GetShowResponse.Show show;
    ArrayList<GetShowResponse.Song> arrayOfSongs;
    ArrayList<String> names;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_song_list);

        organization = NetworkHelper.getLastFetchedOrganization(this);

        // populate the show and its songs from the last fetched organization
        if (organization != null) {
            show = organization.organizationShows.get(0);
            arrayOfSongs = show.songs;
        } else {
            // With no stored organization there is no show, so the screen closes.
            finish();
            return;
        }

        SpannableString showLabel = new SpannableString(this.show.showName);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(showLabel);
        }

        File directory = NetworkHelper.getDirectory(this);
        String[] fileNames = directory.list();

        // list() returns null when the directory cannot be listed. Then, as for an empty directory,
        // the download hint shows instead of the list.
        if (fileNames != null) {
            if (fileNames.length == 0) {
                Log.d("mtpit", "The directory is empty");
            } else {
                for (String fileName : fileNames) {
                    Log.d("mtpit", fileName);
                }
            }
            // if the directory is not empty then populate the list view with the songs from this array of strings
            if (fileNames.length > 0) {
                names = new ArrayList<>();
                Collections.addAll(names, fileNames);
                // This order must match the sort in PlayerScreenActivity, which looks up the
                // tapped name in its own list to find next and previous.
                Collections.sort(names, String::compareToIgnoreCase);

                final ListView listview = findViewById(R.id.listView2);

                StableArrayAdapter adapter = new StableArrayAdapter(this, android.R.layout.simple_list_item_1, names);

                listview.setAdapter(adapter);
                listview.setOnItemClickListener((parent, view, position, id) -> {

                    final String item = (String) parent.getItemAtPosition(position);

                    Intent intent = new Intent(this, PlayerScreenActivity.class);
                    // The exact file name, extension included, is passed. The player builds its
                    // path from this name.
                    intent.putExtra("fileName", item);
                    startActivity(intent);
                });

            }
        }
        if (names == null) {
            // no song is stored or the directory could not be listed, so show the download hint
            TextView downloadHere = findViewById(R.id.download_songs_textview);
            downloadHere.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ids come from each name's position when the adapter is built. File names in one directory
     * are unique, so every id is distinct, which hasStableIds relies on.
     */
    private class StableArrayAdapter extends ArrayAdapter<String> {

        final HashMap<String, Integer> mIdMap = new HashMap<>();

        StableArrayAdapter(Context context, int textViewResourceId, List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
