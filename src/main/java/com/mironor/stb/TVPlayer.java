/*
 * Plays one program's stream on a full-screen surface, with an on-screen seek readout and an info
 * panel. onCreate decodes the program from the JSON "params" extra and looks up its stream URL on
 * a worker thread. It then wires the buttons and three main-looper handlers that show or hide the
 * progress spinner, seek readout and info panel, and calls startPlayback, which prepares the
 * TVPlayerTemplate's player off the main thread. Each seek goes through seekTimeOSD for the
 * readout and through archivePlayer.seekDelta for the player. customMediaPlayer and
 * archivePlayer.player point to the same player, and onResume replaces both together after a
 * return from the background.
 */
package com.mironor.stb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

public class TVPlayer extends ActivityTemplate {

    LinearLayout archiveInfoProgramLayout;
    TextView tvPlayerControl, tvPause;
    /**
     * seek_start_time holds the wall-clock time of the latest seek and seek_time the running total
     * in milliseconds that seekTimeOSD shows. Presses closer together than seek_waiting_time add
     * to that total.
     */
    long seek_start_time, seek_time = 0;
    long seek_waiting_time = 1000;
    /**
     * Seek steps in milliseconds: 30 seconds for the short step and 5 minutes for the long one.
     */
    final int seek_fwd_delta = 30000;
    final int seek_ffwd_delta = 300000;
    SurfaceView tvPlayerView;
    ProgressBar tvProgress;
    String osd_minutes;
    SurfaceHolder sh;
    ImageButton btnPause, btnRew, btnFwd, btnCC, btnAspect, btnLanguage;
    TextView textAspect, textSoundLanguage;
    String prg_id, prg_name, starttime, mediaUri;
    /**
     * Stays true only until the first onPause, which lets onResume tell the first start from a
     * return to the foreground.
     */
    boolean initstarted = true;
    boolean paused = false;
    final String TAG = "PLAYER_ACTIVITY";

    public int info_layout_res;
    public CustomPlayerInterface customMediaPlayer;
    Intent intent;
    StalkerAPI tvapi;
    Handler tvProgressH, tvControlsH, tvDescH;
    TVPlayerTemplate archivePlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalVars.setPref(mContext, "PLAYER", 0);

        intent = getIntent();
        Gson gson = new Gson();
        // The extra holds JSON for a StalkerAPI.RTVEPGItem. Only id, name and start are copied,
        // and id is also the key for the URL lookup below.
        StalkerAPI.RTVEPGItem epgitem = gson.fromJson(intent.getStringExtra("params"), StalkerAPI.RTVEPGItem.class);
        prg_id = String.valueOf(epgitem.id);
        prg_name = epgitem.name;
        starttime = String.valueOf(epgitem.start);
        tvapi = new StalkerAPI();

        Log.d(TAG, "onCreate: " + prg_id);
        Log.d(TAG, "onCreate: " + prg_name);

        // The URL lookup runs off the main thread. The loop below holds onCreate until it ends, so
        // mediaUri is set before startPlayback and onResume read it.
        Thread waitforstream = new Thread(new Runnable() {
            @Override
            public void run() {
                mediaUri = tvapi.GetTVProgramURL(prg_id);
            }
        });
        waitforstream.start();
        while (waitforstream.isAlive()) {
            // wait
        }
        tvPlayerControl = findViewById(R.id.tvPlayerControl);
        tvPlayerView = findViewById(R.id.tvPlayerView);
        tvProgress = findViewById(R.id.tvProgress);
        osd_minutes = getResources().getString(R.string.minutes);
        archiveInfoProgramLayout = findViewById(R.id.archiveInfoProgramLayout);
        tvPause = findViewById(R.id.tvPause);

        btnPause = findViewById(R.id.btnPause);
        btnPause.setOnFocusChangeListener(btnFocusListener);
        btnPause.setOnClickListener(pauseClick);
        btnRew = findViewById(R.id.btnREW);
        btnRew.setOnFocusChangeListener(btnFocusListener);
        btnRew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekTimeOSD(-seek_ffwd_delta);
                archivePlayer.seekDelta(-seek_ffwd_delta);
            }
        });
        btnFwd = findViewById(R.id.btnFWD);
        btnFwd.setOnFocusChangeListener(btnFocusListener);
        btnFwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekTimeOSD(seek_ffwd_delta);
                archivePlayer.seekDelta(seek_ffwd_delta);
            }
        });
        btnCC = findViewById(R.id.btnCC);
        btnCC.setOnFocusChangeListener(btnFocusListener);
        btnLanguage = findViewById(R.id.btnLang);
        btnLanguage.setOnFocusChangeListener(btnFocusListener);
        btnLanguage.setOnClickListener(switchAudioTrack);
        btnAspect = findViewById(R.id.btnAspect);
        btnAspect.setOnFocusChangeListener(btnFocusListener);
        textAspect = findViewById(R.id.textImageAspect);
        textSoundLanguage = findViewById(R.id.textAudioLanguage);

        btnRew.setVisibility(View.INVISIBLE);
        btnFwd.setVisibility(View.INVISIBLE);
        // TODO: implement controls
        btnCC.setVisibility(View.INVISIBLE);
        btnAspect.setVisibility(View.INVISIBLE);
        btnLanguage.setVisibility(View.INVISIBLE);
        textSoundLanguage.setVisibility(View.INVISIBLE);
        // TODO: implement controls
        seek_start_time = System.currentTimeMillis();
        sh = tvPlayerView.getHolder();

        // Handlers
        tvProgressH = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage.what == 1) {
                    tvProgress.setVisibility(View.VISIBLE);
                } else if (inputMessage.what == 0) {
                    tvProgress.setVisibility(View.GONE);
                }
            }
        };
        tvControlsH = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case 1:
                        tvPlayerControl.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        tvPlayerControl.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        };
        tvDescH = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                switch (inputMessage.what) {
                    case 1:
                        archiveInfoProgramLayout.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        archiveInfoProgramLayout.setVisibility(View.GONE);
                        break;
                    default:
                        break;
                }
            }
        };

        // Both start hidden. The info panel is shown later by delayedInfo or tvDescH, and the seek
        // readout by setOSDText.
        tvPlayerControl.setVisibility(View.GONE);
        archiveInfoProgramLayout.setVisibility(View.GONE);

        // The template builds its own player bound to tvProgressH, and customMediaPlayer is only a
        // second reference to that player.
        archivePlayer = new TVPlayerTemplate(mContext, archiveInfoProgramLayout, sh, tvProgressH);
        customMediaPlayer = archivePlayer.player;

        // The surface may appear after onCreate, so the holder and the view size are passed on
        // again when it is created. Destroying it releases the player, which onResume replaces on
        // return.
        sh.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                archivePlayer.setSurfaceHolder(sh);
                archivePlayer.setSize(tvPlayerView.getWidth(), tvPlayerView.getHeight());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                archivePlayer.setSize(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                customMediaPlayer.release();
            }
        });

        startPlayback();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Places the spinner roughly mid-screen. For a height of 1080, y = 540 - 50 = 490, and the
        // top padding is 490 / 2 = 245.
        int y = tvPlayerView.getHeight() / 2 - 50;
        tvProgress.setPadding(0, y / 2, 0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open info panel and leaves the activity only when the panel is
        // already hidden.
        if (archiveInfoProgramLayout.getVisibility() == View.VISIBLE) {
            tvDescH.sendEmptyMessage(0);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Refreshes the time labels and progress bar on every call. The panel is shown, the pause
     * button focused and a 15-second hide scheduled only when the panel was hidden, so calls made
     * while it is open do not push the hide back.
     */
    protected void delayedInfo() {
        archivePlayer.updateDuration();
        if (archiveInfoProgramLayout.getVisibility() == View.GONE) {
            archiveInfoProgramLayout.setVisibility(View.VISIBLE);
            btnPause.requestFocus();
            btnPause.requestFocusFromTouch();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    archiveInfoProgramLayout.setVisibility(View.GONE);
                }
            }, 15000);
        }
    }

    /**
     * The text is replaced on every call, but the 5-second hide is scheduled only when the view
     * goes from hidden to shown, so a later update does not extend it.
     */
    private void setOSDText(String seek) {
        tvPlayerControl.setText(seek);
        if (tvPlayerControl.getVisibility() == View.GONE) {
            tvPlayerControl.setVisibility(View.VISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvPlayerControl.setVisibility(View.GONE);
                }
            }, 5000);
        }
    }

    /**
     * Shared by the control buttons. It swaps between the selected and unselected backgrounds as
     * focus moves.
     */
    View.OnFocusChangeListener btnFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                view.setBackground(getDrawable(R.drawable.item_selected));
            } else {
                view.setBackground(getDrawable(R.drawable.item_unselected));
            }
        }
    };

    View.OnClickListener switchAudioTrack = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // TODO: implement
        }
    };

    /**
     * Seeks within seek_waiting_time of the last one add up. For example, two 30000 ms steps 400
     * ms apart give 60000 and show "+01:00". A step 2 seconds later starts a new total.
     */
    protected void seekTimeOSD(int seek_delta) {
        long current_time = System.currentTimeMillis();
        if (current_time - seek_start_time < seek_waiting_time) {
            seek_time += seek_delta;
        } else {
            seek_time = seek_delta;
        }
        seek_start_time = current_time;
        String seek_prefix = "+";
        long seek_abs_time = seek_time;
        if (seek_time < 0) {
            seek_prefix = "-";
            seek_abs_time = -seek_time;
        }
        // formatElapsedTime takes seconds, so the absolute total is divided by 1000. For example,
        // a total of -90000 becomes "-01:30".
        String seek_message = seek_prefix + DateUtils.formatElapsedTime(seek_abs_time / 1000);
        setOSDText(seek_message);
    }

    /**
     * Toggles between start and pause, keeping the paused flag and the button icon in step. The
     * icon shows the action the next click will take.
     */
    private View.OnClickListener pauseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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

    /**
     * Shows the spinner and then prepares the stored mediaUri on a new thread. The program name is
     * shown and the spinner hidden only after prepare returns.
     */
    protected void startPlayback() {
        tvProgressH.sendEmptyMessage(1);
        tvapi = new StalkerAPI();
        Thread prepareThread = new Thread(new Runnable() {
            // Created together with the Runnable but bound to the main looper, so setDesc changes
            // the view on the UI thread even though the worker sends the message.
            Handler desc = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    archivePlayer.setDesc(prg_name);
                }
            };

            @Override
            public void run() {
                archivePlayer.prepare(mediaUri);
                desc.sendMessage(desc.obtainMessage());
                tvProgressH.sendEmptyMessage(0);
            }
        });
        prepareThread.start();
    }

    @Override
    protected void onDestroy() {
        customMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Clearing initstarted here makes the next onResume build and prepare a fresh player.
        customMediaPlayer.pause();
        initstarted = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The release here is why onResume cannot reuse the old player after the activity comes
        // back.
        customMediaPlayer.release();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the foreground. The first start is prepared
        // by startPlayback. A return gets a new player, since onStop released the old one, which is
        // prepared again from the stored mediaUri. Either is given the current surface holder.
        if (!initstarted) {
            customMediaPlayer.release();
            // The new player goes into both fields, so the listeners, lifecycle methods and
            // template all act on the same instance.
            archivePlayer.player = customMediaPlayer = new CustomMediaPlayerNew(mContext, tvProgressH).getPlayer();
            archivePlayer.prepare(mediaUri);
        }
        archivePlayer.setSurfaceHolder(sh);
    }
}
