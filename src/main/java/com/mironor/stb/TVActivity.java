/*
 * Runs a set-top-box TV screen that lists channels by genre, previews the chosen channel in a
 * SurfaceView, shows the nearby program guide and can switch the video to full screen. onResume
 * creates the player and, while no list is loaded, runs buildTVList on a background thread; that
 * fetches channels and genres from StalkerAPI, restores the last channel and posts to the main
 * thread to fill the lists and start the preview. Moving through channels goes through
 * makeCurrentEPG, whose Timer delays the guide fetch and playback, then startPlayChannel, which
 * either calls mpStart or asks for the parental code. Background threads hand results to
 * main-looper Handlers, and both sides share tvListArr, selectedChannel, playingChannel and
 * curChannelID.
 */
package com.mironor.stb;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Uses mContext, playbackHandler and onFocusChangeListener from its parent types, and
 * playBackProgress overrides a parent callback.
 */
public class TVActivity extends ActivityTemplate {
    final String TAG = "TVACTIVITY";
    /**
     * Pattern is two-digit day, two-digit month and four-digit year joined by dots, in the
     * device's default locale.
     */
    public SimpleDateFormat apiDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
    LinearLayout tvLinearChannels;
    RelativeLayout tvFrameChannels;
    ListView tvChannelsList;
    ListView tvGenreList;
    LinearLayout tvLinearPreview;
    LinearLayout tvLinearVideo;
    SurfaceView tvVideoView;
    public LinearLayout tvCurProgramLayout;
    ListView tvCurEPGList;
    LinearLayout tvBottomBar;
    TextView tvChName;
    TextView tvTextGenre;
    Button tvEPGBtn;
    ImageButton tvPowerBtn;
    public SurfaceHolder sh;
    Class tvPlayerClass;
    Class videoActivityClass;
    CustomPlayerInterface customPlayer;
    private Thread infothread;
    private Thread mpthread;
    /**
     * True after showFullScreen(true). While it is set, mpStart shows the info overlay and
     * showParentCodeInput first returns to the normal layout.
     */
    protected boolean fullPreview = false;
    int curEPGHeight;
    int curEPGWidth;
    /**
     * playingChannel, selectedChannel and selectedChannelInList are positions in tvListArr, and -1
     * means nothing has played yet. curChannelID is the ID of the channel last started.
     */
    int playingChannel = -1;
    int selectedChannel = 0;
    /**
     * Index in genres that is restored whenever the genre list regains focus.
     */
    int selectedGenreInList = 0;
    int selectedChannelInList = 0;
    /**
     * Recorded on each channel selection from the list's first visible row.
     */
    int firstVisibleChannel = 0;
    int curChannelID = 0;
    int mpWidth;
    /**
     * Set in onCreate to 70% of the screen, so a 1920x1080 screen gives 1344x756.
     */
    int mpHeight;
    int sfWidth;
    /**
     * Last surface size passed to surfaceChanged.
     */
    int sfHeight;
    /**
     * The video view's LayoutParams object, which switchAspect edits and reapplies to resize the
     * view.
     */
    private ViewGroup.LayoutParams lpFull;
    Point screenSize;
    CustomEPG currentepg;
    private Handler tvProgressH;
    int tvLayoutRes;
    int curEpgLayoutRes;
    int epgHeaderRes;
    int epgShift;
    TVPlayerTemplate tvplayer;
    EPGCustomAdapter epgnowadapter;
    EPGCustomAdapter epgcuradapter;
    View curEPGHeaderView;
    RelativeLayout parentCodeLayout;
    EditText inputParentCode;
    KeyButton mKeyboard;
    private Handler parentCheckHandler;
    ProgressBar tvProgressBar;
    LinearLayout tvMainLayout;
    /**
     * Holds the single pending guide task. makeCurrentEPG cancels it and replaces it on each call.
     */
    Timer timer;
    /**
     * Delay in milliseconds before makeCurrentEPG fetches the guide and may start playback.
     */
    long timerPeriod;
    InputConnection ic;
    StalkerAPI tvapi;
    View clickedItem;
    View selectedItem;
    /**
     * Filled by makeInfo's worker thread and read later by its main-thread handler.
     */
    ArrayList<StalkerAPI.RTVEPGItem> epgcurarr;
    ArrayList<StalkerAPI.RTVEPGItem> epgarr;
    /**
     * The list the channel ListView shows, either the whole of tvFullListArr or a genre's
     * channels. Every position field indexes into it.
     */
    ArrayList<StalkerAPI.RTVChannel> tvListArr;
    ArrayList<StalkerAPI.RTVChannel> tvFullListArr;
    /**
     * Genre labels: "All" first, then each distinct genre_id from the full channel list.
     */
    ArrayList genres;
    /**
     * Genre records from the API. Each has an "id" and a "name" that setGenreArray(int) looks up.
     */
    ArrayList<HashMap<String, String>> genresArray;
    int genresLayoutRes;
    TVListAdapter tvListAdapter;
    ArrayAdapter genreAdapter;
    /**
     * Fetches the guide for selectedChannel on whichever thread runs it, then refills
     * epgnowadapter on the main thread. tvListArr must already hold selectedChannel.
     */
    protected Runnable updateEPGArray = new Runnable() {
        @Override
        public void run() {
            epgarr = tvapi.GetTVEPG(tvListArr.get(selectedChannel).id);
            myH.sendMessage(myH.obtainMessage());
        }

        // Bound to the main Looper so the adapter is only changed on the UI thread, whatever
        // thread sent the message.
        Handler myH = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                epgnowadapter.clear();
                epgnowadapter.addAll(epgarr);
                epgnowadapter.notifyDataSetChanged();
            }
        };
    };
    int curGenreNum = 0;
    /**
     * Name of the genre chosen last. setGenreArray(String) keeps a fetched list only while its
     * genre still matches this.
     */
    String curGenre = "All";
    /**
     * Set by checkParentPass. startPlayChannel clears it whenever an uncensored channel starts, so
     * the next censored channel asks for the code again.
     */
    boolean adult_allowed = false;
    /**
     * Current full-screen aspect. switchAspect() toggles it between FILL and CROP.
     */
    protected Aspect screenratio = Aspect.FILL;
    /**
     * Started on a background thread by onResume while tvListArr is null or empty.
     */
    protected Runnable buildTVList = new Runnable() {
        @Override
        public void run() {
            tvFullListArr = tvapi.GetTVList();
            // No list, as when the portal can't be reached, closes the screen before anything
            // reads it.
            if (tvFullListArr == null) {
                finish();
                return;
            }
            // Both fields point to the same list, so the shown list is the whole list until a
            // genre filter replaces tvListArr.
            tvListArr = tvFullListArr;

            // The first API genre entry is renamed to the localized "All" label. A null result
            // lands in the catch, and finish there only schedules closing, so the steps below
            // still run.
            try {
                genresArray = tvapi.GenresTVList();
                genresArray.get(0).put("name", getString(R.string.All));
            }
            catch(NullPointerException e){
                e.printStackTrace();
                finish();
            }
            // Надо убрать дублирования жанров
            GenresGenerate();
            epgarr = new ArrayList<>();
            // Restores the channel ID saved by mpStart or showFullScreen(false) and turns it into
            // a position in tvListArr through getChannelPosition.
            curChannelID = GlobalVars.getInt(mContext, "LastChannel");
            selectedChannel = getChannelPosition(tvListArr, curChannelID);
            // The adapter is built here but attached to tvGenreList only on the main thread in the
            // handler below.
            genreAdapter = new ArrayAdapter(mContext, android.R.layout.simple_list_item_1, genres);
            genreAdapter.notifyDataSetChanged();
            myHandler.sendMessage(myHandler.obtainMessage());
        }

        // On the main thread this fills the lists, hides the progress bar, schedules the guide,
        // puts focus on the genre list and starts the preview.
        Handler myHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                // curGenreNum is still 0 here, so the full list is shown. That overload fills the
                // adapter from its own thread, after this handler has returned.
                setChannelsView(tvChannelsList, curGenreNum);
                // Index 0 of genres is always the "All" entry added by GenresGenerate.
                tvTextGenre.setText(genres.get(0).toString());
                genreAdapter.notifyDataSetChanged();
                tvGenreList.setAdapter(genreAdapter);
                epgnowadapter.clear();
                epgnowadapter.addAll(epgarr);
                epgnowadapter.notifyDataSetChanged();
                tvProgressBar.setVisibility(View.GONE);
                tvChannelsList.setSelection(selectedChannel);
                makeCurrentEPG(selectedChannel,tvCurEPGList);
                tvGenreList.requestFocus();
                tvGenreList.requestFocusFromTouch();
                tvGenreList.setSelection(selectedGenreInList);
                // Запуск превьюшки
                startPlayChannel(selectedChannel);

            }
        };
    };
    /**
     * A click on the channel already playing opens full screen. Any other channel is marked, its
     * guide is scheduled and it is started.
     */
    public AdapterView.OnItemClickListener tvChannelClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            selectedChannelInList = position;

            // Compares channel IDs, not positions, so the check still holds after a genre filter
            // has changed the positions.
            if (customPlayer.isPlaying() && customPlayer.getChannelID() == tvListArr.get(position).id) {
                showFullScreen(true);
            } else {
                v.setActivated(true);
                tvListAdapter.notifyDataSetChanged();
                makeCurrentEPG(position,tvCurEPGList);
                startPlayChannel(position);
            }
            // The player's ID is set by mpStart's thread after prepare, so this can still be the
            // earlier channel's position until mpStart's handler updates playingChannel.
            playingChannel = getChannelPosition(tvListArr, customPlayer.getChannelID());
        }
    };
    /**
     * Moving the selection also starts playback, through makeCurrentEPG, once its timer fires,
     * unless that channel was the last one started.
     */
    public AdapterView.OnItemSelectedListener tvSelectedItemListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            selectedChannelInList = position;
            selectedChannel = position;
            // Saves the scroll position together with the selection.
            firstVisibleChannel = tvChannelsList.getFirstVisiblePosition();
            tvListAdapter.notifyDataSetChanged();
            // A new channel starts with no guide offset.
            epgShift = 0;
            makeCurrentEPG(position,tvCurEPGList);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * A click applies the genre and moves focus to the channel list. A mere selection in
     * tvGenreSelect keeps focus on the genres.
     */
    public AdapterView.OnItemClickListener tvGenreClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            selectedGenreInList = position;
            String str = genres.get(position).toString();
            tvTextGenre.setText(str);
            // curGenre must be set before setChannelsView, because setGenreArray(String) drops any
            // result whose genre differs from curGenre.
            curGenre = str;
            setChannelsView(tvChannelsList, curGenre);
            tvChannelsList.requestFocus();
            tvChannelsList.requestFocusFromTouch();
        }
    };
    public AdapterView.OnItemSelectedListener tvGenreSelect = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            selectedGenreInList = position;
            // Only selection updates curGenreNum. A click leaves it unchanged.
            curGenreNum = position;
            String str = genres.get(position).toString();
            tvTextGenre.setText(str);
            curGenre = str;
            setChannelsView(tvChannelsList, curGenre);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Centers the progress bar vertically over the video. For example, a 720-pixel view and an
        // 80-pixel bar give a top padding of 320.
        int newpos = (tvVideoView.getHeight() / 2) - (tvProgressBar.getHeight() / 2);
        tvProgressBar.setPadding(0, newpos, 0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Records the TV app as current and resets the "PLAYER" preference to 0.
        GlobalVars.setCurApp(mContext, GlobalVars.localApps.TV);
        GlobalVars.setPref(mContext, "PLAYER", 0);
        // Placeholder views, so these fields are never null before any item is clicked or
        // selected.
        clickedItem = new View(mContext);
        selectedItem = new View(mContext);

        // Класс API
        tvapi = new StalkerAPI();

        tvLinearChannels = findViewById(R.id.tvLinearChannels);
        tvFrameChannels = findViewById(R.id.tvFrameChannels);
        tvChannelsList = findViewById(R.id.tvChannelsList);
        tvGenreList = findViewById(R.id.tvGenreList);
        tvLinearPreview = findViewById(R.id.tvLinearPreview);
        tvLinearVideo = findViewById(R.id.tvLinearVideo);
        tvVideoView = findViewById(R.id.tvVideoView);
        tvCurEPGList = findViewById(R.id.curEPGlist);
        tvCurEPGList.setFocusable(false);
        tvCurEPGList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                startEPGActivity();
            }
        });
        // The header takes position 0 in tvCurEPGList. The click listener ignores positions and
        // only opens the guide screen.
        curEPGHeaderView = getLayoutInflater().inflate(epgHeaderRes, null);
        tvCurEPGList.addHeaderView(curEPGHeaderView);
        tvChName = findViewById(R.id.tvChName);
        tvProgressBar = findViewById(R.id.tvProgressBar);
        tvTextGenre = findViewById(R.id.tvTextGenre);

        parentCodeLayout = findViewById(R.id.parentCodeLayout);
        mKeyboard = findViewById(R.id.tvKeyBoardView);
        mKeyboard.setFocusable(true);

        inputParentCode = findViewById(R.id.inputParentCode);
        // The field cannot take focus, so digits reach it only through mKeyboard via the
        // InputConnection made in showParentCodeInput.
        inputParentCode.setFocusable(false);
        inputParentCode.setFocusableInTouchMode(false);
        inputParentCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        inputParentCode.setTextIsSelectable(true);

        tvListAdapter = new TVListAdapter(mContext, tvLayoutRes);
        epgnowadapter = new EPGCustomAdapter(mContext, curEpgLayoutRes);
        epgcuradapter = new EPGCustomAdapter(mContext, curEpgLayoutRes);

        // mKeyboard sends what == 1 when entry is done, which checks the code on the main thread.
        parentCheckHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what == 1)
                    checkParentPass(inputParentCode);
            }
        };
        mKeyboard.setHandler(parentCheckHandler);

        tvPowerBtn = findViewById(R.id.tvPowerBtn);
        tvPowerBtn.setOnFocusChangeListener(onFocusChangeListener);
        tvPowerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvEPGBtn = findViewById(R.id.tvEPGBtn);
        tvEPGBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEPGActivity();
            }
        });

        tvMainLayout = findViewById(R.id.tvMainLayout);
        tvCurProgramLayout = findViewById(R.id.tvCurProgramLayout);

        // The system keyboard stays hidden because code entry uses the on-screen mKeyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Read before the first layout pass, when both sizes are 0.
        curEPGHeight = tvCurEPGList.getHeight();
        curEPGWidth = tvCurEPGList.getWidth();
        sh = tvVideoView.getHolder();
        screenSize = new Point();
        // Any thread may send 1 to show the progress bar or 0 to hide it. Other values do nothing.
        tvProgressH = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    tvProgressBar.setVisibility(View.VISIBLE);
                } else if (msg.what == 0) {
                    tvProgressBar.setVisibility(View.GONE);
                }
                super.handleMessage(msg);
            }
        };
        // The bar stays visible until buildTVList's handler hides it.
        tvProgressH.sendEmptyMessage(1);
        currentepg = new CustomEPG(mContext, curEpgLayoutRes);

        // The callbacks act on whatever customPlayer holds when they fire, which is the player
        // onResume created, not necessarily tvplayer's.
        sh.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                customPlayer.setDisplay(sh);
                customPlayer.setSize(tvVideoView.getWidth(), tvVideoView.getHeight());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                sfWidth = width;
                sfHeight = height;
                customPlayer.setSize(width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                customPlayer.release();
            }
        });

        screenSize = new Point();
        // Replaces the empty Point with the display size that mpWidth, mpHeight and switchAspect
        // use.
        getWindowManager().getDefaultDisplay().getSize(screenSize);

        // tvplayer draws the info overlay into tvCurProgramLayout. Its player is used only until
        // onResume replaces customPlayer.
        tvplayer = new TVPlayerTemplate(mContext, tvCurProgramLayout, sh, playbackHandler);
        customPlayer = tvplayer.player;
        lpFull = tvVideoView.getLayoutParams();
        mpWidth = (int) (screenSize.x * 0.7);
        mpHeight = (int) (screenSize.y * 0.7);
        // Empty until buildTVList loads the full list.
        tvFullListArr = new ArrayList<StalkerAPI.RTVChannel>();
        tvGenreList.setOnItemClickListener(tvGenreClick);
        tvGenreList.setOnItemSelectedListener(tvGenreSelect);

        // Focus swaps the selector drawable and restores the remembered genre row. The channel
        // list below does the same with selectedChannelInList.
        tvGenreList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (tvGenreList.isFocused()) {
                    tvGenreList.setSelector(R.drawable.item_selected);
                    tvGenreList.setSelection(selectedGenreInList);
                } else {
                    tvGenreList.setSelector(R.drawable.item_unselected);
                }
            }
        });
        tvChannelsList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (tvChannelsList.isFocused()) {
                    tvChannelsList.setSelector(R.drawable.item_selected);
                    tvChannelsList.setSelection(selectedChannelInList);
                } else {
                    tvChannelsList.setSelector(R.drawable.item_unselected);
                }
            }
        });
        tvChannelsList.setOnItemClickListener(tvChannelClickListener);
        tvChannelsList.setOnItemSelectedListener(tvSelectedItemListener);
    }

// Метод переключения плеера между Full Preview

    protected void showFullScreen(boolean h) {
        fullPreview = h;

        // Если запущен на полный экран...
        if (h) {

            // Если плеер активен - включаем полноэкранное видео
            if (customPlayer.isPlaying()) {
                showFullScreenVideo(true);
                // Keeps lpFull as the view's current LayoutParams so switchAspect resizes that
                // same object.
                lpFull = tvVideoView.getLayoutParams();
                tvVideoView.invalidate();
                tvLinearPreview.setPadding(0, 0, 0, 0);
            } else {

                // иначе запускаем плеер
                customPlayer.start();
            }
        } else {
            // Перемещаемся на основной слой
            tvLinearPreview.setPadding(16, 16, 16, 16);
            showFullScreenVideo(false);

            int width = tvVideoView.getWidth();
            int height = tvVideoView.getHeight();
            tvChannelsList.requestFocus();
            tvChannelsList.setSelection(this.selectedChannelInList);
            tvChannelsList.requestFocusFromTouch();
            customPlayer.setSize(width, height);
            GlobalVars.setPref(mContext, "LastChannel", customPlayer.getChannelID());
        }
    }
    /**
     * Hides or shows the channel panel, the guide list and the bottom bar. The video view itself
     * is not resized here.
     */
    public void showFullScreenVideo(boolean h) {
        if (h) {
            tvLinearChannels.setVisibility(View.GONE);
            tvCurEPGList.setVisibility(View.GONE);
            tvBottomBar.setVisibility(View.GONE);
            tvLinearChannels.setVisibility(View.GONE);
        } else {
            tvLinearChannels.setVisibility(View.VISIBLE);
            tvCurEPGList.setVisibility(View.VISIBLE);
            tvBottomBar.setVisibility(View.VISIBLE);
            tvLinearChannels.setVisibility(View.VISIBLE);
            tvBottomBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Float division, so 1920x1080 video gives about 1.778. A zero height gives Infinity or NaN
     * instead of throwing.
     */
    private float getRatio() {
        return (float) customPlayer.getVideoWidth() / customPlayer.getVideoHeight();
    }

    // Изменение размера окна Full Preview
    protected void switchAspect() {
        switch (screenratio) {
            case CROP:
                switchAspect(Aspect.FILL);
                screenratio = Aspect.FILL;
                break;
            case FILL:
                switchAspect(Aspect.CROP);
                screenratio = Aspect.CROP;
                break;
            default:
                break;

        }
    }

    /**
     * CROP keeps the screen width and derives the height from the video ratio. On a 1920-wide
     * screen, 16:9 video gives 1080 and 4:3 gives 1440. FILL uses the whole screen. Any failure
     * leaves full preview.
     */
    private void switchAspect(Aspect aspect) {
        try {
            switch (aspect) {
                case CROP:
                    lpFull.width = screenSize.x;
                    lpFull.height = (int) (lpFull.width / getRatio());
                    tvVideoView.setLayoutParams(lpFull);
                    break;
                case FILL:
                    lpFull.width = screenSize.x;
                    lpFull.height = screenSize.y;
                    tvVideoView.setLayoutParams(lpFull);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            if (fullPreview) showFullScreen(false);
        }
    }

    /**
     * Sets the channel name at once, then fetches the current program off the main thread and
     * posts the logo, progress, name and description to tvplayer.
     */
    protected void makeInfo(final int position) {

        // interrupt only sets a flag, which run() checks before it posts its result.
        if (infothread != null && infothread.isAlive()) {
            infothread.interrupt();
        }

        tvplayer.setName(tvListArr.get(position).name);

        // These field initializers run when the Runnable is built on the calling thread, so the
        // logo path is read from tvListArr before the worker starts.
        infothread = new Thread(new Runnable() {
            long dur;
            long time_from;
            long time_to;
            String elogopath = tvListArr.get(position).logo;
            String prgName = "";
            String prgDescr = "";

            @Override
            public void run() {
                try {
                    // If getCurEPG throws, the handler sees this empty list and clears the program
                    // name and description.
                    epgcurarr = new ArrayList<>();
                    epgcurarr = tvapi.getCurEPG(tvListArr.get(position).id);
                    if (epgcurarr.size() > 0) {
                        prgName = epgcurarr.get(0).name;
                        prgDescr = epgcurarr.get(0).name;
                        // start and end are in seconds, since they are multiplied by 1000 below. A
                        // half-hour program gives dur 1800.
                        time_from = epgcurarr.get(0).start;
                        time_to = epgcurarr.get(0).end;
                        dur = time_to - time_from;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A thread replaced by a later makeInfo posts nothing.
                if (!Thread.currentThread().isInterrupted())
                    myHandle.sendMessage(myHandle.obtainMessage());
            }

            Handler myHandle = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    tvplayer.setLogopath(elogopath);
                    if (dur > 0) {
                        // Elapsed and total are in milliseconds. With start at 1000 s and the
                        // clock at 1,600,000 ms, this passes 600,000 of 1,800,000.
                        tvplayer.updateDuration(System.currentTimeMillis() - time_from * 1000, dur * 1000);
                    }

                    if (epgcurarr.size() > 0) {
                        tvplayer.setPrgName(prgName);
                        if (prgDescr.length()>0) {
                            tvplayer.setDesc(prgDescr);
                        } else {
                            tvplayer.setDesc(prgName);
                        }
                    } else {
                        tvplayer.setPrgName("");
                        tvplayer.setDesc("");
                    }
                }
            };
        });
        infothread.start();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending guide fetch before the player is released.
        if (timer != null) timer.cancel();
        customPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        customPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume gets a new player bound to the same surface holder. The list is only built
        // when nothing is loaded.
        customPlayer = new CustomMediaPlayerNew(mContext, playbackHandler).getPlayer();
        customPlayer.setSurfaceHolder(sh);
        if (tvListArr == null || tvListArr.size() == 0) {
            Thread thread = new Thread(buildTVList);
            thread.start();
        }
    }


    // Создание медиа-плеера
    protected void mpStart(final int ch_id) {
        // Set before the URL is fetched, so makeCurrentEPG's handler already treats this channel
        // as started.
        curChannelID = ch_id;
        try {
            if (mpthread != null && mpthread.isAlive()) {
                mpthread.interrupt();
                mpthread = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }finally {
            // Inside finally, a new worker starts even if stopping the old one threw.
            mpthread = new Thread(new Runnable() {
                String ch_url;

                // Runs after prepare. It turns the ID back into a position, makes it the selected
                // channel and saves it as LastChannel.
                Handler myH = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        playingChannel = getChannelPosition(tvListArr, ch_id);
                        selectedChannel = playingChannel;
                        GlobalVars.setPref(mContext, "LastChannel", ch_id);
                    }
                };

                @Override
                public void run() {
                    // The URL fetch and prepare run on this worker thread. The channel ID is set
                    // only after prepare returns.
                    ch_url = tvapi.GetTVURL(ch_id);
                    customPlayer.prepare(ch_url);
                    customPlayer.setChannelID(ch_id);
                    myH.sendEmptyMessage(0);
                }
            });

            mpthread.start();
        }

        // In full preview, a channel switch shows the info overlay for ten seconds.
        if (fullPreview) delayedInfo();
    }

    // Генерация массива жанров
    void GenresGenerate() {
        genres = new ArrayList();
        genres.add("All");

        if (tvFullListArr != null && tvFullListArr.size()>0) {
            for (StalkerAPI.RTVChannel channel : tvFullListArr) {
                String genre = channel.genre_id;

                if (genres.indexOf(genre) == -1)
                    genres.add(genre);
            }
        }
    }

    // Запуск канала с учетом детского замка
    protected void startPlayChannel(int position){
        try {
            int censored = tvListArr.get(position).censored;
            selectedChannelInList = position;
            if (censored == 0) {
                adult_allowed = false;
                selectedChannel = position;
                playingChannel = position;
                mpStart(tvListArr.get(position).id);
            } else if (censored == 1 && adult_allowed) {
                selectedChannel = position;
                playingChannel = position;
                mpStart(tvListArr.get(position).id);
            } else
            {
                showParentCodeInput(true);

            }
        }  catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the overlay for selectedChannel and shows it with the bottom bar, then hides both
     * after 10000 ms. Each call posts its own hide, so an earlier call's hide can fire sooner.
     */
    public void delayedInfo() {

        makeInfo(selectedChannel);
        tvCurProgramLayout.setVisibility(View.VISIBLE);
        tvBottomBar.setVisibility(View.VISIBLE);

        // new Handler() uses the calling thread's Looper, so this must be called on a thread that
        // has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvCurProgramLayout.setVisibility(View.GONE);
                tvBottomBar.setVisibility(View.GONE);
            }
        }, 10000);
    }


    // Установка листа каналов по жанру
    public void setChannelsView(ListView v, final String genre) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                tvProgressH.sendEmptyMessage(1);
                setGenreArray(genre);
                mH.sendMessage(mH.obtainMessage());
                tvProgressH.sendEmptyMessage(0);
            }

            Handler mH = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    tvListAdapter.clear();
                    // A null or empty result leaves the adapter cleared and keeps the old adapter
                    // and selection.
                    if (tvListArr !=null && tvListArr.size() != 0 ) {
                        tvListAdapter.addAll(tvListArr);
                        tvListAdapter.notifyDataSetChanged();
                        v.setAdapter(tvListAdapter);
                        // playingChannel is -1 before anything has played.
                        v.setSelection(playingChannel);
                    }
                }
            };
        }).start();
    }
    /**
     * Filters locally with no progress messages and no empty-list check.
     */
    public void setChannelsView(ListView v, final int num) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                setGenreArray(num);
                mH.sendMessage(mH.obtainMessage());
            }

            Handler mH = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    tvListAdapter.clear();
                    tvListAdapter.addAll(tvListArr);
                    tvListAdapter.notifyDataSetChanged();
                    v.setAdapter(tvListAdapter);
                    v.setSelection(playingChannel);
                }
            };
        }).start();
    }

    public void setGenreArray(final String g) {
        tvProgressH.sendEmptyMessage(1);
        // Each genre change starts the channel selection at the top.
        selectedChannelInList = 0;
        // Loads run one at a time, and one for a genre that is no longer chosen is dropped, so a
        // slower earlier load can't replace the chosen genre's channels.
        synchronized (this) {
            if (g.equals(curGenre)) tvListArr = tvapi.GetTVList(g);
        }
    }

    /**
     * num 0 shows the whole list. Otherwise it keeps the channels whose genre_id equals num as
     * text, so 5 keeps "5". The loop over genresArray only sets a local name.
     */
    public void setGenreArray(final int num) {
        String curGenre;
        tvListArr = new ArrayList<>();
        curGenre = getResources().getString(R.string.All);
        for (HashMap g : genresArray) {
            if (g.get("id").equals(String.valueOf(num))) {
                curGenre = g.get("name").toString();
                break;
            }
        }
        if (num == 0) {
            tvListArr = tvFullListArr;
        }
        else for (StalkerAPI.RTVChannel channel : tvFullListArr) {
            if (channel.genre_id.equals(String.valueOf(num))) tvListArr.add(channel);
        }
    }

    // Заполнение и перезаполнение листа ближайшего EPG
    public void makeCurrentEPG(final int chnum, final ListView v1) {

        // Убиваем текущий таймер
        try {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Создаем новый
        timer = new Timer();

        try {
            // A position outside tvListArr lands in the empty catch, leaving the new Timer with
            // nothing scheduled.
            final int ch_id = tvListArr.get(chnum).id;
            tvChName.setText(tvListArr.get(chnum).name);

            // After timerPeriod milliseconds the EPG is fetched on the timer thread. It is then
            // shown on the main thread, which also starts playback of the same position unless
            // that channel is the one last started.
            timer.schedule(new TimerTask() {
                final Handler myHandle = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message inputMessage) {
                        currentepg.ShowCurrentEPG(v1);
                        tvCurEPGList.setVisibility(View.VISIBLE);
                        // The guide button is hidden while the guide list is shown.
                        tvEPGBtn.setVisibility(View.GONE);
                        // A click or the start has already started this channel.
                        if (ch_id != curChannelID)
                            startPlayChannel(chnum);
                    }
                };

                @Override
                public void run() {
                    currentepg.GetEPG(ch_id);
                    myHandle.sendMessage(myHandle.obtainMessage());
                }
            }, timerPeriod);
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    // Проверка введенного пароля на совпадение с оригинальным
    public void checkParentPass(EditText in) {
        adult_allowed = in.getText().toString().equals(GlobalVars.parent_pass);
        showParentCodeInput(false);
        startPlayChannel(selectedChannelInList);
    }

    // Показ/скрытие окошка/клавиатуры ввода пароля для детского контента
    public void showParentCodeInput(boolean flag) {
        if (flag) {
            if (fullPreview) showFullScreen(false);
            tvMainLayout.setVisibility(View.GONE);
            parentCodeLayout.setVisibility(View.VISIBLE);
            inputParentCode.setRawInputType(InputType.TYPE_CLASS_NUMBER);
            inputParentCode.setTextIsSelectable(true);

            ic = inputParentCode.onCreateInputConnection(new EditorInfo());
            mKeyboard.setInputConnection(ic);
            mKeyboard.requestFocus();
            mKeyboard.requestFocusFromTouch();
            mKeyboard.selectZero();
        } else {
            inputParentCode.setText("");
            parentCodeLayout.setVisibility(View.GONE);
            tvMainLayout.setVisibility(View.VISIBLE);
            tvChannelsList.requestFocus();
            tvChannelsList.requestFocusFromTouch();
        }
    }

    // Проверка видимости окошка/клавы ввода . ВОзвращает true - видимо, false - невидимо
    public boolean parentCodeVisible() {
        return parentCodeLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void playBackProgress(int flag) {
        switch (flag) {
            case 0:
                tvProgressBar.setVisibility(View.GONE);
                break;
            case 1:
                tvProgressBar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void startEPGActivity() {

    }

    /**
     * The two full-screen sizings applied by switchAspect.
     */
    private enum Aspect {
        CROP, FILL
    }
}
