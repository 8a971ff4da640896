/*
 * Shows the portal's radio channels in a list and plays the one the user clicks, with a waveform
 * display driven by an Android Visualizer. onCreate wires the views and starts a background thread
 * that fetches the list and hands it to a main-thread Handler, which fills the adapter and focuses
 * the list. Each click releases the current player, makes a new one and prepares the stream on its
 * own thread. The playback state callback then attaches a fresh Visualizer to that player's audio
 * session and switches it on or off. selectedChannel is shared by the list listeners and the D-pad
 * handling, so focus comes back to the last row.
 */
package com.mironor.stb;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.ArrayList;

public class RadioActivity extends ActivityTemplate {

    CustomPlayerInterface customMediaPlayer;

    AudioVisualizer audioVisualizer;

    /**
     * Row index of the last clicked or highlighted channel, restored whenever the list regains
     * focus, whether by a focus change or by D-pad right.
     */
    int selectedChannel;

    ImageButton exitBtn;

    ListView radioList;

    StalkerAPI tvapi;

    /**
     * Written by the loader thread, then read by the main-thread Handler and the click listener;
     * null or empty when the fetch gave nothing, in which case the list never gets an adapter.
     */
    ArrayList<StalkerAPI.RRadioChannel> radioChannelArrayList;
    RadioListAdapter radioListAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate so the value is already in place when the base class's
        // onCreate runs; the view lookups come after it.
        res_layout = R.layout.activity_radio;
        super.onCreate(savedInstanceState);

        GlobalVars.setPref(mContext, "PLAYER", 0);

        audioVisualizer = findViewById(R.id.audioVisualView);

        exitBtn = findViewById(R.id.radioPowerBtn);
        exitBtn.setOnFocusChangeListener(onFocusListener);
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        radioList = findViewById(R.id.radioChannelsList);
        radioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StalkerAPI.RRadioChannel selectedChannel = radioChannelArrayList.get(position);
                // Clicking starts playback and records the row; moving the highlight, in the
                // listener below, only records it.
                playChannel(selectedChannel.url);
                RadioActivity.this.selectedChannel = position;
            }
        });
        radioList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedChannel = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        radioList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Swaps the selector drawable so the highlighted row looks active only while
                    // the list holds focus, and jumps back to the remembered row.
                    radioList.setSelector(R.drawable.item_selected);
                    radioList.setSelection(selectedChannel);
                } else {
                    radioList.setSelector(R.drawable.item_unselected);
                }
            }
        });


        // A player exists from the start, so playChannel and onStop have one to release; this
        // first one is made without the playbackHandler that playChannel passes.
        customMediaPlayer = new CustomMediaPlayerNew(mContext).getPlayer();

        tvapi = new StalkerAPI();
        // The network fetch runs off the main thread; its result comes back through the Handler
        // inside getChannelsThread.
        new Thread(getChannelsThread).start();
    }

    @SuppressLint("HandlerLeak")
    protected Runnable getChannelsThread = new Runnable() {
        // Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends
        // the message; the views are touched only here.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                radioListAdapter.clear();
                radioListAdapter.notifyDataSetChanged();
                radioListAdapter.addAll(radioChannelArrayList);
                radioList.setAdapter(radioListAdapter);
                radioList.setSelection(0);
                radioList.requestFocus();
            }
        };

        @Override
        public void run() {
            radioChannelArrayList = tvapi.getRadioList();
            // A failed or empty fetch returns before any adapter is made, leaving the list empty
            // with no retry.
            if (radioChannelArrayList == null || radioChannelArrayList.size() == 0) {
                return;
            }
            // Created here but filled only in handleMessage, on the main thread.
            radioListAdapter = new RadioListAdapter(mContext, R.layout.radio_channel_item_layout);
            handler.sendMessage(handler.obtainMessage());
        }
    };

    protected void playChannel(final String url) {
        try {
            // The earlier player is let go before the next one is made; a NullPointerException
            // from a missing player is logged and ignored.
            customMediaPlayer.release();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Unlike the first player made in onCreate, this one gets playbackHandler.
        customMediaPlayer = new CustomMediaPlayerNew(mContext, playbackHandler).getPlayer();
        final CustomPlayerInterface player = customMediaPlayer;

        // Prepare the stream off the main thread, on the player made for it
        new Thread(new Runnable() {
            @Override
            public void run() {
                player.prepare(url);
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // D-pad left from the list moves focus to the exit button and right from the button moves
        // it back to the remembered row; the same key pressed anywhere else is consumed by
        // returning true, and all other keys go to the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (radioList.isFocused()) {
                    exitBtn.requestFocus();
                } else return true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (exitBtn.isFocused()) {
                    radioList.requestFocus();
                    radioList.setSelection(selectedChannel);
                } else return true;
                break;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    final int MY_PERMISSIONS_REQUEST_REQUEST_RECORD_AUDIO = 1;

    private Visualizer mVisualizer;


    private void setupVisualizerFxAndUI() {
        // The previous Visualizer is kept until a new one exists, so a failed construction leaves
        // the old reference in place.
        Visualizer previousVisualizer = mVisualizer;

        try {
            // The permission request is asynchronous, so the Visualizer below is created right
            // away whether or not access is granted yet; a failure there is caught by the
            // RuntimeException handler and logged.
            if (ContextCompat.checkSelfPermission(RadioActivity.this,
                    Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(RadioActivity.this,
                        Manifest.permission.RECORD_AUDIO)) {
                    // No explanation is shown and the permission is not requested again.

                } else {

                    // No explanation needed, we can request the permission.

                    ActivityCompat.requestPermissions(RadioActivity.this,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            MY_PERMISSIONS_REQUEST_REQUEST_RECORD_AUDIO);

                    // MY_PERMISSIONS_REQUEST_REQUEST_RECORD_AUDIO is an
                    // app-defined int constant. The callback method gets the
                    // result of the request.
                }
            }

            // Create the Visualizer object and attach it to our media player.
            this.mVisualizer = new Visualizer(customMediaPlayer.getAudioSessionId());
            // The one made for an earlier playback is released once this one replaces it.
            if (previousVisualizer != null) previousVisualizer.release();
            // The largest capture size the device allows, element 1 of the [min, max] range.
            this.mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            // Waveform only: captures at half the maximum rate, which the platform gives in
            // milliHertz, with FFT off, so onFftDataCapture stays empty.
            this.mVisualizer.setDataCaptureListener(
                    new Visualizer.OnDataCaptureListener() {
                        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                          int samplingRate) {
                            // The raw 8-bit waveform bytes go straight to the view on each
                            // capture.
                            audioVisualizer.updateVisualizer(bytes);
                        }

                        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                        }
                    }, Visualizer.getMaxCaptureRate() / 2, true, false);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playBackProgress(int state) {
        // State 0 builds a new Visualizer for the current player and enables it, state 2 disables
        // the current one, and any other state is ignored.
        switch (state) {
            case 0:
                setupVisualizerFxAndUI();
                try {
                    // If no Visualizer could be created, the NullPointerException is logged and
                    // playback goes on without the display.
                    mVisualizer.setEnabled(true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;

            case 2:
                try {
                    mVisualizer.setEnabled(false);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            // The player is released on stop, while the Visualizer is left for onDestroy.
            customMediaPlayer.release();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mVisualizer != null) mVisualizer.release();
    }
}
