package com.telrafen.telrafen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerScreenActivity extends AppCompatActivity {

    Boolean playerIsPlaying = false;
    MediaPlayer mp;
    int indexOfCurrentSong;
    Timer t;
    TimerTask task;

    GetShowResponse.Organization organization;
    GetShowResponse.Show show;
    ArrayList<GetShowResponse.Song> arrayOfSongs; // This array is from the Server for repertoire songs on the server
    ArrayList<String> listOfSongs; // This array is for repertoire songs downloaded. This array is used for next and previous buttons

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_screen);
        // hide the action bar so there's more room for the player
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // prevent the screen from going to sleep while on this screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // get passed in variables from previous screen
        Intent intentStartedActivity = getIntent();
        String currentSongName = intentStartedActivity.getStringExtra("fileName");

        Button repeatBtn = findViewById(R.id.repeatBtnTouched);
        repeatBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat_btn_background));

        organization = NetworkHelper.getLastFetchedOrganization(this);
        // populate the show and its songs from the last fetched organization
        if (organization != null) {
            // Only the first show of the organization is used.
            show = organization.organizationShows.get(0);
            arrayOfSongs = show.songs;
        } else {
            // With no stored organization there is no show, so the screen closes.
            finish();
            return;
        }

        File directory = NetworkHelper.getDirectory(this);
        String[] fileNames = directory.list();
        if (fileNames != null) {
            if (fileNames.length == 0) {
                Log.d("mtpit", "The directory is empty");
            } else {
                for (String fileName : fileNames) {
                    Log.d("mtpit", fileName);
                }
            }

            listOfSongs = new ArrayList<>();
            Collections.addAll(listOfSongs, fileNames);

            //listOfSongs --> all downloaded files in directory, sorted alphabetically
            Collections.sort(listOfSongs, String::compareToIgnoreCase);
        }

        // The result is -1 when the name is not in the list. Next then moves to index 0.
        indexOfCurrentSong = listOfSongs.indexOf(currentSongName);

        //Title
        SpannableString showLabel = new SpannableString(this.show.showName);
        TextView showhead = findViewById(R.id.show_title);
        showhead.setText(showLabel);

        TextView songHead = findViewById(R.id.song_title);
        songHead.setText(currentSongName);

        String filepath = NetworkHelper.getDirectory(this).getPath() + "/" + currentSongName;
        Log.d("PlayerScreenActivity", "file path: " + filepath);
        mp = new MediaPlayer();
        mediaPlayerCompletion(mp);
        // A failed setDataSource is only printed. prepare then throws and the total time label is
        // left unset.
        try {
            mp.setDataSource(filepath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            mp.prepare();

            // set the size of the total seek time
            int duration = mp.getDuration();
            TextView rightSeekTime = findViewById(R.id.rightSeekTimeTextView);
            String formattedDuration = calculateTime(duration);
            rightSeekTime.setText(formattedDuration);

        } catch (Exception e) {
            e.printStackTrace();
        }
        SeekBar sb_seek = findViewById(R.id.seekBar1);
        sb_seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Progress is treated as a percentage of the track. For example, 25 on a
                    // 200000 ms track seeks to 50000 ms and shows "00:50".
                    double mprogress = (progress / 100.0) * mp.getDuration();
                    int i = (int) (mprogress);

                    TextView leftSeekTime = findViewById(R.id.leftSeekTimeTextView);
                    String formattedDuration = calculateTime(i);
                    leftSeekTime.setText(formattedDuration);

                    mp.seekTo(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // pause the player while the user is moving the slider
                if (playerIsPlaying && t != null) {
                    mp.pause();
                    t.cancel();
                    t.purge();
                    t = null;
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // resume the player when the user lets go of the slider
                if (playerIsPlaying) {
                    mp.start();
                    // startTimer must run first because it creates both the Timer and the task. A
                    // TimerTask can only be scheduled once.
                    startTimer();
                    t.scheduleAtFixedRate(task, 0, 1000);
                }

            }
        });

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // pause the player while there are phone calls, and restart the player when the calls end
        if (telephonyManager != null) {
            // From API 31 the callback API is used, and only when READ_PHONE_STATE is granted.
            // Calls pause and resume the player without changing playerIsPlaying, so the slider
            // timer keeps running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                CallStateListener callStateListener = new CallStateListener() {
                    @Override
                    public void onCallStateChanged(int state) {

                        if (state == TelephonyManager.CALL_STATE_RINGING && playerIsPlaying) {
                            mp.pause();
                        }
                        if ( state == TelephonyManager.CALL_STATE_OFFHOOK && playerIsPlaying) {
                            mp.pause();
                        }

                        if ( state == TelephonyManager.CALL_STATE_IDLE && playerIsPlaying) {
                            mp.start();
                        }

                    }
                };
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    telephonyManager.registerTelephonyCallback(getMainExecutor(), callStateListener);
                }

            }
            else {
                PhoneStateListener phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {

                        if (state == TelephonyManager.CALL_STATE_RINGING && playerIsPlaying) {
                            mp.pause();
                        }
                        if ( state == TelephonyManager.CALL_STATE_OFFHOOK && playerIsPlaying) {
                            mp.pause();
                        }

                        if ( state == TelephonyManager.CALL_STATE_IDLE && playerIsPlaying) {
                            mp.start();
                        }


                    }
                };
                telephonyManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_CALL_STATE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // stop the audio so that it doesn't continue to play while we're back on the main screen
        mp.stop();
        this.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Free the player and stop the slider timer, so that nothing plays on after Back or
        // alongside the new screen after a rotation. Cleared play state keeps the call listener
        // from restarting it.
        playerIsPlaying = false;
        if (t != null) {
            t.cancel();
        }
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    /**
     * Play state lives in playBtn's tag, "0" paused and "1" playing, and is mirrored in
     * playerIsPlaying. The view argument may be null because only playBtn is read.
     */
    public void playBtnTouched(@Nullable View view) {
        ImageButton currentButton = findViewById(R.id.playBtn);
        String tag = currentButton.getTag().toString();
        if (tag.equals("0")) {
            currentButton.setImageResource(R.drawable.pause_btn);
            currentButton.setTag("1");
            playerIsPlaying = true;

            mp.start();
            startTimer();
            // Ticks every 1000 ms, starting immediately.
            t.scheduleAtFixedRate(task, 0, 1000);
        } else {
            currentButton.setImageResource(R.drawable.play_btn);
            currentButton.setTag("0");
            playerIsPlaying = false;

            mp.pause();
            t.cancel();
            t.purge();
            t = null;

        }
    }


    // this is what creates the timer for the slider to move along with the song
    public void startTimer() {
        t = new Timer();

        task = new TimerTask() {

            @Override
            public void run() {
                // Run on UI Thread is required in order to update the UI from this TimerTask
                PlayerScreenActivity.this.runOnUiThread(() -> {
                    TextView leftSeekTime = findViewById(R.id.leftSeekTimeTextView);

                    if (mp != null) {
                        int currentTime = mp.getCurrentPosition();
                        int totalTime = mp.getDuration();
                        String formattedDuration = calculateTime(mp.getCurrentPosition());
                        leftSeekTime.setText(formattedDuration);

                        SeekBar seekBar = findViewById(R.id.seekBar1);
                        // The division is done in double so it does not truncate to 0. For
                        // example, 45000 of 180000 ms gives 25. A duration of 0 gives NaN, which
                        // casts to 0.
                        int progress = (int) ((double)currentTime / totalTime * 100);
                        seekBar.setProgress(progress);
                    }
                });

            }
        };
    }

    /**
     * Formats milliseconds as mm:ss. Hours are not shown and minutes wrap every hour, so 185000
     * gives "03:05" and 3725000 gives "02:05".
     */
    public String calculateTime(int value) {
        int seconds = (value / 1000) % 60 ;
        int minutes = (value / (1000*60)) % 60;
        return String.format(Locale.getDefault(),"%02d:%02d", minutes, seconds);
    }

    public void previousBtnTouched(View view) {
        // Within the first 3000 ms, previous moves to the prior song. Later it restarts the
        // current one. At index 0 inside that window it does nothing.
        if (mp.getCurrentPosition() < 3000) {
            if (indexOfCurrentSong > 0) {
                indexOfCurrentSong -= 1;
                // loads previous song and resets playback
                loadNewSong();
            }

        } else {
            mp.seekTo(0);
        }
    }

    public void nextBtnTouched(View view) {
        if (indexOfCurrentSong < listOfSongs.size() - 1) {
            indexOfCurrentSong += 1;
            // loads next song and resets playback
            loadNewSong();
        }
    }

    public void loadNewSong() {
        String currentSongName = listOfSongs.get(indexOfCurrentSong);
        //Split the String using delimiter .mp3
        String[] songName = currentSongName.split("\\.mp3");
        // We have file name that is .mp3: Jupiter.mp3 we need "Jupiter"
        for (int i=0; i<arrayOfSongs.size(); i++) {
            if (songName[0].equalsIgnoreCase(arrayOfSongs.get(i).songName)) {
                break;
            }
        }
        TextView songTitleLabel = findViewById(R.id.song_title);
        songTitleLabel.setText(songName[0]);

        // The path is rebuilt as songName[0] plus ".mp3", so it only names the listed file when
        // the listed name has that form.
        String filepath = NetworkHelper.getDirectory(this).getPath() + "/" + songName[0]+".mp3";
        Log.d("PlayerScreenActivity", "file path: " + filepath);

        boolean restartWhenReady = false;
        // pause player if playing
        ImageButton playerBtn = findViewById(R.id.playBtn);
        String playBtnTag = playerBtn.getTag().toString();
        // Pausing through playBtnTouched also cancels the timer and resets the button, so the new
        // song always starts paused.
        if (playBtnTag.equals("1")) {
            playBtnTouched(playerBtn);
        }
        // turn off looping if looping
        Button repeatBtn = findViewById(R.id.repeatBtnTouched);
        String repeatBtnTag = repeatBtn.getTag().toString();
        // Looping belongs to the old MediaPlayer, so it is switched off here and toggled back on
        // for the new player after prepare succeeds.
        if (repeatBtnTag.equals("1")) {
            restartWhenReady = true;
            repeatButtonTouched(repeatBtn);
        }
        // get media player ready
        mp.stop();
        mp.reset();
        mp.release();
        mp = new MediaPlayer();
        mediaPlayerCompletion(mp);
        try {
            mp.setDataSource(filepath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If prepare fails, duration stays 0 and the total time shows "00:00".
        int duration = 0;
        try {
            mp.prepare();
            duration = mp.getDuration();

            if (restartWhenReady) {
                // turn on looping if looping was on before loading new file
                repeatButtonTouched(repeatBtn);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set the size of the total seek time
        TextView rightSeekTime = findViewById(R.id.rightSeekTimeTextView);
        String formattedDuration = calculateTime(duration);
        rightSeekTime.setText(formattedDuration);

        TextView leftSeekTime = findViewById(R.id.leftSeekTimeTextView);
        leftSeekTime.setText("00:00");

        SeekBar seekBar = findViewById(R.id.seekBar1);
        seekBar.setProgress(0);
    }

    /**
     * The parameter shadows the field, so the listeners act on the player they were attached to.
     */
    public void mediaPlayerCompletion (MediaPlayer mp) {
        // Set the listener inside the function
        mp.setOnCompletionListener(mediaPlayer -> {
            // The following will cause it to skip if they're not looping and the song ends
            if (!mp.isLooping()) {
                // Reaching the end of the last song does nothing, because nextBtnTouched stops at
                // the final index.
                nextBtnTouched(null);
            }
        });
        // log playback errors and report them as handled
        mp.setOnErrorListener((mp1, what, extra) -> {
            Log.e(getPackageName(), String.format("Error(%s%s)", what, extra));
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion, which would skip to the next song.
            return true;
        });
    }


    public void repeatButtonTouched(View view) {
        Button repeatBtn = findViewById(R.id.repeatBtnTouched);
        String tag = repeatBtn.getTag().toString();
        if (tag.equals("0")) {
            // make the button show that it is on
            repeatBtn.setTag("1");
            repeatBtn.setBackgroundColor(getResources().getColor(R.color.highlightButtonColor));
            repeatBtn.setTextColor(Color.WHITE);
            // turn on looping for media player
            mp.setLooping(true);
        } else {
            // make the button show that it is off
            repeatBtn.setTag("0");
            repeatBtn.setBackground(ContextCompat.getDrawable(this, R.drawable.repeat_btn_background));
            repeatBtn.setTextColor(Color.WHITE);
            // turn off looping for media player
            mp.setLooping(false);
        }
    }

}
