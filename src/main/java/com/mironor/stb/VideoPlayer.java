/*
 * Plays one video that arrives as JSON in the "object" intent extra, which Gson turns into an
 * RVideoMovie. startPlayback finds the media URL on a background thread, prepares archivePlayer,
 * and then calls playBackProgress(0) on the main thread. That call reads the media tracks and sets
 * up the audio-language and subtitle controls. The on-screen buttons seek, pause and cycle through
 * audio tracks, subtitle tracks and aspect modes, and a timer hides the info overlay. On lifecycle
 * changes, onPause pauses, onStop releases the player, and onResume builds a new player from the
 * stored mediaUri once the first start is over.
 */
package com.mironor.stb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer extends ActivityTemplate {

    SurfaceHolder sh;
    SurfaceView videoPlayerView;
    TextView videoPlayerControl;

    ImageButton btnAspect, btnCC, btnLanguage, btnRew, btnFwd, btnPause;

    TextView textAspect, textAudioLanguage, textSubtitleLanguage;

    LinearLayout archiveInfoProgramLayout;
    TVPlayerTemplate archivePlayer;
    /**
     * The same object as archivePlayer.player; onResume replaces both at once so they keep
     * pointing at one player.
     */
    CustomPlayerInterface customMediaPlayer;

    final String TAG = "PLAYER_ACTIVITY";
    Intent intent;

    TextView videoPause;

    String intentExtra;
    ProgressBar videoProgress;
    StalkerAPI.RVideoMovie movieObj;
    /**
     * mediaUri is written by the background thread in startPlayback and read by onResume to
     * prepare a new player.
     */
    String mediaUri, osd_minutes, prg_name;

    StalkerAPI tvapi;

    Timer infoTimer;

    int info_layout_res;

    /**
     * Stays null until playBackProgress(0) runs; the track-switching and focus-wiring methods
     * return early while it is null.
     */
    CustomPlayerInterface.MediaTracks mediaTracks;
    FrameLayout subtitleViewLayout;
    SubtitleView subtitleView;

    /**
     * The summed seek offset in milliseconds that the OSD shows; seek_start_time is the time of
     * the latest seek.
     */
    long seek_time = 0;
    long seek_start_time;
    long seek_waiting_time = 1000;
    final int seek_fwd_delta = 30000;
    /**
     * 5 * 60000 = 300000 ms, or five minutes; both the rewind and forward buttons use this value.
     */
    final int seek_ffwd_delta = 5 * 60000;

    /**
     * Stays true until the first onPause, which tells onResume whether the startPlayback
     * preparation is still current.
     */
    boolean initstarted = true;
    /**
     * Follows only the pause button's own toggles; it is not read back from the player.
     */
    boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();
        intentExtra = intent.getStringExtra("object");
        GlobalVars.setPref(mContext, "PLAYER", 0);

        videoProgress = findViewById(R.id.tvProgress);

        Gson gson = new Gson();
        // movieObj.name is read right after this, so the intent must carry a parsable "object"
        // extra.
        movieObj = gson.fromJson(intentExtra, StalkerAPI.RVideoMovie.class);
        tvapi = new StalkerAPI();

        prg_name = movieObj.name;

        videoPlayerControl = findViewById(R.id.tvPlayerControl);
        videoPlayerView = findViewById(R.id.tvPlayerView);
        osd_minutes = getResources().getString(R.string.minutes);

        archiveInfoProgramLayout = findViewById(R.id.archiveInfoProgramLayout);

        videoPause = findViewById(R.id.tvPause);

        btnPause = findViewById(R.id.btnPause);
        btnPause.setOnFocusChangeListener(btnFocusListener);
        btnPause.setOnClickListener(pauseClick);

        btnRew = findViewById(R.id.btnREW);
        btnRew.setOnFocusChangeListener(btnFocusListener);

        textAudioLanguage = findViewById(R.id.textAudioLanguage);
        textSubtitleLanguage = findViewById(R.id.textSubtitleLanguage);
        // Hidden until the CC button shows it through buttonTextOnClick.
        textSubtitleLanguage.setVisibility(View.INVISIBLE);
        textSubtitleLanguage.setOnFocusChangeListener(textOnFocusListener);
        textSubtitleLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loopSwitchTextTrack();
            }
        });
        subtitleViewLayout = findViewById(R.id.subtitleViewLayout);
        // The subtitle view is built in code and set to a text size of 20% of its height. The same
        // instance is passed to every player that onResume creates.
        subtitleView = new SubtitleView(mContext, null);
        subtitleView.setEnabled(true);
        subtitleView.setFractionalTextSize(0.20f);
        subtitleViewLayout.addView(subtitleView);

        btnRew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The OSD is updated before the seek, with a negative delta of -300000 ms for
                // rewind.
                seekTimeOSD(-1 * seek_ffwd_delta);
                archivePlayer.seekDelta(-1 * seek_ffwd_delta);
            }
        });

        btnFwd = findViewById(R.id.btnFWD);
        btnFwd.setOnFocusChangeListener(btnFocusListener);
        btnFwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                seekTimeOSD(seek_ffwd_delta);
                archivePlayer.seekDelta(seek_ffwd_delta);
            }
        });

        btnCC = findViewById(R.id.btnCC);
        btnCC.setOnFocusChangeListener(btnFocusListener);
        btnCC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonTextOnClick();
            }
        });

        btnLanguage = findViewById(R.id.btnLang);
        btnLanguage.setOnFocusChangeListener(btnFocusListener);
        btnLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loopSwitchAudioTrack();
            }
        });

        btnAspect = findViewById(R.id.btnAspect);
        btnAspect.setOnFocusChangeListener(btnFocusListener);
        btnAspect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loopSwitchAspect();
            }
        });

        textAspect = findViewById(R.id.textImageAspect);


        // seek_time starts at 0, so a first seek that comes within a second of this still shows
        // just its own delta.
        seek_start_time = System.currentTimeMillis();
        sh = videoPlayerView.getHolder();

        videoPlayerControl.setVisibility(View.GONE);
        archiveInfoProgramLayout.setVisibility(View.GONE);

        // Playback events come back through playbackHandler; customMediaPlayer is taken from this
        // template's player.
        archivePlayer = new TVPlayerTemplate(mContext, archiveInfoProgramLayout, sh, playbackHandler);

        customMediaPlayer = archivePlayer.player;
        customMediaPlayer.setSubtitleView(subtitleView);

        // The surface can appear after startPlayback begins, so the holder and size are attached
        // when it is created. Destroying the surface releases the player.
        sh.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                archivePlayer.setSurfaceHolder(sh);
                archivePlayer.setSize(videoPlayerView.getWidth(), videoPlayerView.getHeight());
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                archivePlayer.setSize(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                customMediaPlayer.release();
            }
        });
        startPlayback(movieObj);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Sets the spinner's top padding. For example, a 1080-pixel-high view gives 540 - 50 =
        // 490, and half of that sets a padding of 245.
        int height = videoPlayerView.getHeight() / 2 - 50;
        videoProgress.setPadding(0, height / 2, 0, 0);
    }

    @Override
    public void onBackPressed() {
        // When the overlay is visible, Back closes it and leaves the activity open.
        if (archiveInfoProgramLayout.getVisibility() == View.VISIBLE)
            archiveInfoProgramLayout.setVisibility(View.GONE);
        else
            super.onBackPressed();

    }

    /**
     * Always refreshes the duration. The overlay is shown, the pause button focused and the hide
     * timer started only when the overlay is hidden; if it is already visible, nothing else
     * changes.
     */
    protected void delayedInfo() {
        archivePlayer.updateDuration();
        if (archiveInfoProgramLayout.getVisibility() == View.GONE) {
            archiveInfoProgramLayout.setVisibility(View.VISIBLE);

            btnPause.requestFocus();
            btnPause.requestFocusFromTouch();

            setTimerInfo();
        }
    }

    // Hides the info overlay after 10 seconds, restarting the countdown on each call
    protected void setTimerInfo() {
        // Cancelling the earlier Timer keeps only one hide pending, so each call starts a fresh
        // 10-second wait.
        if (infoTimer != null) {
            infoTimer.cancel();
            infoTimer = null;
        }
        infoTimer = new Timer();
        infoTimer.schedule(new TimerTask() {
            // The TimerTask runs on the Timer's own thread, so the view change is sent to a
            // main-looper Handler.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    archiveInfoProgramLayout.setVisibility(View.GONE);
                }
            };

            public void run() {
                handler.sendMessage(handler.obtainMessage());
            }
        }, 10000);
    }

    private View.OnClickListener pauseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Swaps the icon to show the next action, then starts or pauses the player.
            if (paused) {
                btnPause.setImageDrawable(getDrawable(R.drawable.ic_pause));
                customMediaPlayer.start();
                paused = false;
            } else {
                btnPause.setImageDrawable(getDrawable(R.drawable.ic_play));
                customMediaPlayer.pause();
                paused = true;
            }
        }
    };

    View.OnFocusChangeListener btnFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Marks the focused button with a selected background for D-pad navigation.
                v.setBackground(getDrawable(R.drawable.item_selected));
            } else {
                v.setBackground(getDrawable(R.drawable.item_unselected));
            }
        }
    };

    private View.OnFocusChangeListener textOnFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                v.setBackgroundResource(R.drawable.item_unselected);
            } else {
                v.setBackgroundResource(R.color.black);
            }
        }
    };


    private void setOSDText(String text) {
        videoPlayerControl.setText(text);
        // The hide is scheduled only when the label goes from gone to visible. New text while it
        // is showing does not add time, so it disappears 5 s after it first appeared.
        if (videoPlayerControl.getVisibility() == View.GONE) {
            videoPlayerControl.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    videoPlayerControl.setVisibility(View.GONE);
                }
            }, 5000);
        }
    }

    // Seeks made within seek_waiting_time of each other are summed in the OSD
    protected void seekTimeOSD(int delta) {
        long timenow = System.currentTimeMillis();
        // For example, two forward presses 400 ms apart give 300000 + 300000 = 600000 ms, shown as
        // "+10:00". A rewind 2 s later starts over and shows "-05:00".
        if (timenow - seek_start_time < seek_waiting_time) {
            seek_time += delta;
        } else
            seek_time = delta;
        seek_start_time = timenow;
        // The sign is split off and the absolute value converted to seconds, because
        // formatElapsedTime takes seconds and the sign is added in front.
        long seek_abs_time = seek_time >= 0 ? seek_time : -seek_time;
        String symbol = seek_time >= 0 ? "+" : "-";
        setOSDText(symbol + DateUtils.formatElapsedTime(seek_abs_time / 1000));
    }

    protected void startPlayback(StalkerAPI.RVideoMovie movieObj) {

        // State 1 shows the loading spinner until the handler below calls playBackProgress(0).
        playBackProgress(1);
        tvapi = new StalkerAPI();
        // GetVideoURL is called here on a worker thread; only the Handler's message touches views,
        // and that runs on the main thread.
        new Thread(new Runnable() {
            String newName = movieObj.name;
            String mediaUrl;
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    archivePlayer.setDesc(newName);
                    playBackProgress(0);
                }
            };

            @Override
            public void run() {
                // For a series, the episode URL is fetched and the title gets the episode and
                // count, for example "Name (3 from 10)".
                if (movieObj.series != null && movieObj.series.size() > 0) {
                    mediaUrl = tvapi.GetVideoURL(movieObj.id, movieObj.episode);
                    newName = String.format("%s (%s from %s)", movieObj.name, movieObj.episode, String.valueOf(movieObj.series.size()));
                } else {
                    // For anything else, a non-empty url already in the object is used, and the
                    // API is asked only when it is missing or empty.
                    if (movieObj.url == null || movieObj.url.length() == 0)
                        mediaUrl = tvapi.GetVideoURL(movieObj.id);
                    else
                        mediaUrl = movieObj.url;
                }
                mediaUri = mediaUrl;
                archivePlayer.prepare(mediaUrl);
                // Prepare runs first, so by the time playBackProgress(0) reads the media tracks,
                // the player has a source.
                handler.sendMessage(handler.obtainMessage());
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending hide so the timer does not fire after the activity has gone.
        customMediaPlayer.release();
        if (infoTimer != null) infoTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        customMediaPlayer.pause();
        // Clearing this makes the next onResume build and prepare a new player instead of using
        // the one onStop released.
        initstarted = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        customMediaPlayer.release();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first start is prepared by startPlayback. A return gets a new player, since onStop
        // released the old one, which is prepared again from the stored mediaUri.
        if (!initstarted) {
            customMediaPlayer.release();
            archivePlayer.player = customMediaPlayer = new CustomMediaPlayerNew(mContext, playbackHandler).getPlayer();
            customMediaPlayer.setSubtitleView(subtitleView);
            archivePlayer.prepare(mediaUri);
        }
        // Runs on every resume, including the first, so the player, which may be a new one, draws
        // to the current surface.
        archivePlayer.setSurfaceHolder(sh);
    }

    protected void loopSwitchAudioTrack() {
        if (mediaTracks == null)
            return;
        int total_tracks = mediaTracks.audioLanguages.size();
        // indexOf gives -1 when the preferred language is not in the list, which makes the next
        // pick index 0. For example, with [en, ru, de], ru moves to de and de wraps to en. The
        // language button is shown only when there is more than one audio language.
        int track = mediaTracks.audioLanguages.indexOf(mediaTracks.preferredAudioLanguages);
        if (track < total_tracks - 1) track++;
        else
            track = 0;
        mediaTracks.preferredAudioLanguages = mediaTracks.audioLanguages.get(track);
        // setTrack receives both preferences, so changing the audio keeps the current subtitle
        // choice.
        customMediaPlayer.setTrack(mediaTracks.preferredAudioLanguages, mediaTracks.preferredTextLanguages);
        textAudioLanguage.setText(mediaTracks.preferredAudioLanguages);
    }

    protected void loopSwitchTextTrack() {
        if (mediaTracks == null)
            return;
        int total_tracks = mediaTracks.textLanguages.size();
        int track = mediaTracks.textLanguages.indexOf(mediaTracks.preferredTextLanguages);
        if (track < total_tracks - 1) track++;
        else
            track = 0;
        // Cycles the same way as the audio tracks, wrapping to index 0 after the last one and
        // keeping the audio preference.
        mediaTracks.preferredTextLanguages = mediaTracks.textLanguages.get(track);
        customMediaPlayer.setTrack(mediaTracks.preferredAudioLanguages, mediaTracks.preferredTextLanguages);
        textSubtitleLanguage.setText(mediaTracks.preferredTextLanguages);
    }

    // Toggles between scaling to fit and scaling to fit with cropping
    private void loopSwitchAspect() {
        // Any other scaling mode leaves the aspect unchanged.
        switch (customMediaPlayer.getAspect()) {
            case C.VIDEO_SCALING_MODE_SCALE_TO_FIT:
                customMediaPlayer.setAspect(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                break;
            case C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING:
                customMediaPlayer.setAspect(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                break;
        }
    }

    /**
     * Shows the language button when there are at least two audio languages, and the CC button
     * when there is any text language. It then links the D-pad focus chain Fwd → CC → (subtitle
     * label) → Aspect → Lang → Pause, including each optional control only when it is shown.
     */
    protected void createLanguageSwitch() {

        if (mediaTracks == null)
            return;

        if (mediaTracks.audioLanguages.size() > 1) {
            btnLanguage.setVisibility(View.VISIBLE);
            textAudioLanguage.setText(mediaTracks.preferredAudioLanguages);

            btnAspect.setNextFocusRightId(R.id.btnLang);
            btnLanguage.setNextFocusLeftId(R.id.btnAspect);

            btnLanguage.setNextFocusRightId(R.id.btnPause);
            btnPause.setNextFocusLeftId(R.id.btnLang);
        }

        if (mediaTracks.textLanguages.size() > 0) {
            btnCC.setVisibility(View.VISIBLE);
            btnFwd.setNextFocusRightId(R.id.btnCC);
            btnCC.setNextFocusLeftId(R.id.btnFWD);
            textSubtitleLanguage.setText(mediaTracks.preferredTextLanguages);
            if (textSubtitleLanguage.getVisibility() == View.VISIBLE) {
                btnCC.setNextFocusRightId(R.id.textSubtitleLanguage);
                textSubtitleLanguage.setNextFocusRightId(R.id.btnAspect);
                textSubtitleLanguage.setNextFocusLeftId(R.id.btnCC);
                btnAspect.setNextFocusLeftId(R.id.textSubtitleLanguage);
            } else {
                btnCC.setNextFocusRightId(R.id.btnAspect);
                btnAspect.setNextFocusLeftId(R.id.btnCC);
            }
        }
    }

    public void buttonTextOnClick() {
        if (textSubtitleLanguage.getVisibility() == View.VISIBLE) {
            // Making the label unfocusable as well as invisible keeps D-pad focus from landing on
            // it; the focus links then skip straight from CC to Aspect.
            textSubtitleLanguage.setFocusable(false);
            textSubtitleLanguage.setVisibility(View.INVISIBLE);
            btnCC.setNextFocusRightId(R.id.btnAspect);
            btnAspect.setNextFocusLeftId(R.id.btnCC);
            subtitleView.setVisibility(View.INVISIBLE);

        } else {
            textSubtitleLanguage.setFocusable(true);
            textSubtitleLanguage.setVisibility(View.VISIBLE);
            subtitleView.setVisibility(View.VISIBLE);
            btnCC.setNextFocusRightId(R.id.textSubtitleLanguage);
            textSubtitleLanguage.setNextFocusRightId(R.id.btnAspect);
            textSubtitleLanguage.setNextFocusLeftId(R.id.btnCC);
            btnAspect.setNextFocusLeftId(R.id.textSubtitleLanguage);
        }
    }

    @Override
    public void playBackProgress(int state) {
        super.playBackProgress(state);

        // State 0 means the source is ready: the tracks are read, the language controls set up and
        // the spinner hidden. State 1 shows the spinner; any other value is passed only to the
        // superclass.
        switch (state) {
            case 0:
                mediaTracks = customMediaPlayer.getMediaTracks();
                createLanguageSwitch();
                videoProgress.setVisibility(View.GONE);
                break;

            case 1:
                videoProgress.setVisibility(View.VISIBLE);
                break;
        }
    }
}
