/*
 * Shows a video catalogue as two lists side by side, the categories and the movies of the selected
 * category, plus a preview panel for the selected movie. Both lists are fetched from StalkerAPI on
 * background threads. Each thread posts to a Handler on the main looper, which fills the adapters,
 * because views may only be changed on the UI thread. Moving the selection to a category reloads
 * the movie list, and moving it to a movie fills the preview. Clicking a movie opens the player
 * class in videoPlayerClass, which is never assigned here, so a subclass must set it before any
 * movie is opened.
 */
package com.mironor.stb;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

public class VideoActivity extends ActivityTemplate {
    StalkerAPI tvapi;
    /**
     * Written by the category loader thread and read on the main thread only after its Handler
     * message arrives.
     */
    ArrayList<StalkerAPI.RVideoCategory> categoryArray;
    ArrayList<StalkerAPI.RVideoMovie> movieArray;
    /**
     * The most recently started movie loader, kept so the next call to makeMoviesList can
     * interrupt it.
     */
    Thread movieListThread;
    VideoGenresAdapter categoriesadapter;
    VideoMoviesAdapter moviesadapter;
    Class TVActivityClass;
    ListView videoGenreList;
    ListView videoMoviesList;
    ImageView videoSmallPoster;
    TextView videoShortDesc;
    RelativeLayout videoInfoFrame;
    TextView videoName;
    TextView videoStars;
    TextView videoDirector;
    TextView videoYear;
    /**
     * Remembered positions, restored whenever a list regains focus. selectedMovieinList also picks
     * the movie that a click on the description opens.
     */
    int selectedCategoryInList = 0;
    int selectedMovieinList = 0;
    Class videoPlayerClass;
    ImageButton powerBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GlobalVars.setPref(mContext, "PLAYER", 2);

        tvapi = new StalkerAPI();
        powerBtn = findViewById(R.id.videoPowerBtn);
        videoGenreList = findViewById(R.id.videoGenreList);
        videoMoviesList = findViewById(R.id.videoMoviesList);
        videoSmallPoster = findViewById(R.id.videoSmallPoster);
        videoShortDesc = findViewById(R.id.videoShortDesc);
        videoInfoFrame = findViewById(R.id.videoInfoFrame);
        videoShortDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the movie at the last selected index rather than a clicked position, which
                // is the movie the preview is showing.
                makeInfoIntent(movieArray.get(selectedMovieinList));
            }

        });
        videoName = findViewById(R.id.videoName);
        videoStars = findViewById(R.id.videoStars);
        videoDirector = findViewById(R.id.videoDirector);
        videoYear = findViewById(R.id.videoYear);




        powerBtn.setOnFocusChangeListener(onFocusChangeListener);

        powerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        categoriesadapter = new VideoGenresAdapter(mContext,R.layout.video_categories_item);
        moviesadapter = new VideoMoviesAdapter(mContext,R.layout.video_movie_item);
        videoGenreList.setAdapter(categoriesadapter);
        videoMoviesList.setAdapter(moviesadapter);
        videoGenreList.setOnItemSelectedListener(categoryItemSelectedListener);
        videoGenreList.setOnItemClickListener(categoryItemClickListener);
        videoMoviesList.setOnItemSelectedListener(videoMovieItemSelectListener);
        videoMoviesList.setOnItemClickListener(videoMovieItemClickListener);

        // Swapping the selector drawable on focus change shows the highlight only in the focused
        // list. Restoring the remembered position on focus gain returns the user to the row they
        // left.
        videoGenreList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    videoGenreList.setSelector(R.drawable.item_selected);
                    videoGenreList.setSelection(selectedCategoryInList);
                } else {
                    videoGenreList.setSelector(R.drawable.item_unselected);
                }
            }
        });

        videoMoviesList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    videoMoviesList.setSelector(R.drawable.item_selected);
                    videoMoviesList.setSelection(selectedMovieinList);
                } else {
                    videoMoviesList.setSelector(R.drawable.item_unselected);
                }
            }
        });



        makeCategoriesList();

    }

    /**
     * The cover value is appended straight to the portal's host, so it has to start with "/".
     */
    void makeShortPreview(StalkerAPI.RVideoMovie video) {
        PicassoCache.getPicassoInstance(mContext)
                .load(GlobalVars.portal + video.cover)
                .into(videoSmallPoster);
        videoShortDesc.setText(video.description);
        videoName.setText(video.name);
        videoStars.setText(video.actors);
        videoDirector.setText(video.director);
        videoYear.setText(video.year);

        // The frame is shown only after every field has been filled, so old text never appears
        // next to a new poster.
        videoInfoFrame.setVisibility(View.VISIBLE);
    }

    void hideShortPreview() {
        videoInfoFrame.setVisibility(View.INVISIBLE);
    }

    void makeCategoriesList() {
        Thread t = new Thread(new Runnable() {
            // The Handler is built when the Runnable is constructed, but with the main looper, so
            // handleMessage always runs on the UI thread.
            Handler mh = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    // A null or empty category result closes the activity instead of showing empty
                    // lists.
                    if (categoryArray != null && categoryArray.size() != 0) {
                        selectedMovieinList = 0;
                        // The first category's movies are requested before the category list is
                        // filled, so they load alongside the UI setup.
                        makeMoviesList(categoryArray.get(0).id);
                        categoriesadapter.clear();
                        categoriesadapter.addAll(categoryArray);
                        categoriesadapter.notifyDataSetChanged();
                        videoGenreList.requestFocus();
                        videoGenreList.setSelection(0);
                    }
                    else {
                        finish();
                    }
                }
            };
            public void run() {
                categoryArray = tvapi.GetVideoCategories();
                mh.sendMessage(mh.obtainMessage());
            }
        });
        t.start();
    }

    /**
     * Only the latest loader is kept in movieListThread. The previous one is interrupted before it
     * is replaced, and an interrupted loader drops its answer.
     */
    void makeMoviesList(String category) {
        // interrupt only sets the thread's flag and does not cut short a fetch in progress. The
        // flag is checked after the fetch returns.
        if (movieListThread != null) {
            movieListThread.interrupt();
        }
        movieListThread = new Thread(new Runnable() {
            Handler mh = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message inputMessage) {
                    // The old rows and the preview are cleared first, so a failure below leaves an
                    // empty list rather than stale movies.
                    moviesadapter.clear();
                    moviesadapter.notifyDataSetChanged();
                    hideShortPreview();
                    // If the result is empty, get(0) throws and the catch leaves the list empty
                    // with the preview hidden.
                    try {
                        moviesadapter.addAll(movieArray);
                        moviesadapter.notifyDataSetChanged();
                        videoMoviesList.setSelection(0);
                        makeShortPreview(movieArray.get(0));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            };
            public void run() {
                ArrayList<StalkerAPI.RVideoMovie> movies = tvapi.GetVideoMoviesInCategory(category);
                // A loader that was replaced while it waited never overwrites movieArray. For
                // example, if the user scrolls from category A to B, A's late answer is discarded.
                if (Thread.currentThread().isInterrupted()) return;
                movieArray = movies;
                mh.sendMessage(mh.obtainMessage());
            }
        });
        movieListThread.start();
    }

    /**
     * Selection, such as D-pad movement, reloads the movie list, while a click (below) only
     * records the position.
     */
    AdapterView.OnItemSelectedListener categoryItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            selectedCategoryInList = pos;
            makeMoviesList(categoryArray.get(pos).id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    AdapterView.OnItemClickListener categoryItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            selectedCategoryInList = pos;
        }

    };

    AdapterView.OnItemClickListener videoMovieItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            openVideo(movieArray.get(pos));
        }
    };

    void openVideo(StalkerAPI.RVideoMovie movieObj) {
        // A movie with no series entries goes straight to the player. Otherwise the user picks an
        // entry first.
        if (movieObj.series.size() == 0) {
            makeInfoIntent(movieObj);
        } else {
            createFilesList(movieObj);
        }
    }

    AdapterView.OnItemSelectedListener videoMovieItemSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Stored before the preview is rebuilt, so the description click and focus restoration
            // use this row.
            selectedMovieinList = pos;
            StalkerAPI.RVideoMovie video = movieArray.get(pos);
            hideShortPreview();
            if (video != null) {
                makeShortPreview(video);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    /**
     * Builds a dialog listing the movie's series strings, with a centred white title.
     */
    void createFilesList(StalkerAPI.RVideoMovie movieObj) {
        ArrayList<String> episodes = movieObj.series;
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext,R.style.myAlertDialogTheme);

        LayoutInflater inflater = getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.menu_list_layout, null);
        ListView mList = alertLayout.findViewById(R.id.menuListView);
        alert.setView(alertLayout);

        TextView tv = new TextView(mContext);
        tv.setTextColor(Color.WHITE);
        tv.setText(R.string.videoFiles);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        alert.setCustomTitle(tv);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The chosen entry is written into the movie object itself, so it travels to the
                // player inside the JSON.
                movieObj.episode = episodes.get(pos);
                makeInfoIntent(movieObj);

            }
        });



        // menu_item_res is not set in this class; VideoActivitySTB sets it. Each string is shown
        // in the menu_item_name view of that layout.
        ArrayAdapter adapter = new ArrayAdapter<String> (mContext, menu_item_res,R.id.menu_item_name,episodes);
        mList.setSelector(R.drawable.item_selected);
        adapter.notifyDataSetChanged();
        mList.setAdapter(adapter);

        AlertDialog dialog = alert.create();

        // Display the dialog
        dialog.show();
    }

    /**
     * The whole object is serialized to JSON with Gson and passed under the "object" extra, so the
     * player must parse it back into the same structure.
     */
    void makeInfoIntent(Object object) {
        Gson gson = new Gson();
        String input = gson.toJson(object);
        Intent intent = new Intent(mContext, videoPlayerClass);
        intent.putExtra("object",input);
        startActivity(intent);
    }

}
