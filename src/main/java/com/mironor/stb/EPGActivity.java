/*
 * Shows a programme guide for the channel named in the launching intent, with a list of seven
 * dates and a list of the chosen day's programmes. Selecting or clicking a date runs showEPGDay.
 * It fetches that day through CustomEPG on a background thread and hands the display back to the
 * main thread. Clicking a programme whose R_symbol view is visible opens playerActivity with the
 * programme serialized as JSON. Both lists swap their selector drawable when focus changes.
 */
package com.mironor.stb;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class EPGActivity extends ActivityTemplate{
    final String TAG = "EPG_ACTIVITY";

    //Components
    ImageButton epgTVbtn;
    ListView epgCalendarList, epgDayList;

    //Data
    Intent intent;
    /**
     * Channel id from the prg_id extra, 0 when absent.
     */
    int chid;
    CustomEPG dayepg;
    /**
     * True only when the archive extra is 1; passed to CustomEPG each time a day is shown.
     */
    boolean in_archive;
    /**
     * selectedday is the calendar position of the latest requested day, which background fetches
     * check before running.
     */
    int selectedday, selectedprograminlist;

    //Layout ID passed to CustomEPG
    int epg_activity_layout;

    //For starting program view
    Class playerActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();
        chid = getIntent().getIntExtra("prg_id", 0);
        if(getIntent().getIntExtra("archive", 0) == 1) in_archive = true;

        epgTVbtn = findViewById(R.id.epgTVBtn);
        epgTVbtn.setFocusable(true);
        epgTVbtn.setOnFocusChangeListener(onFocusChangeListener);
        epgTVbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EPGActivity.this.finish();
            }
        });

        epgCalendarList = findViewById(R.id.epgCalendarList);
        epgDayList = findViewById(R.id.epgDayList);

        epgCalendarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showEPGDay(position);
            }
        });
        epgCalendarList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                itemChangeFocusSelection(epgCalendarList);
            }
        });
        epgCalendarList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                EPGActivity.this.selectedday = position;
                showEPGDay(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Replaces the click listener set above, since a ListView holds a single item-click
        // listener.
        epgCalendarList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EPGActivity.this.selectedday = position;
                showEPGDay(position);
            }
        });

        epgDayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EPGActivity.this.selectedprograminlist = position;
                TextView r = view.findViewById(R.id.R_symbol);
                // Only rows whose R_symbol marker is visible open the player; other clicks just
                // record the position.
                if(r.getVisibility() == View.VISIBLE)
                    startProgramView(position);
            }
        });
        epgDayList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                itemChangeFocusSelection(epgDayList);
            }
        });

        dayepg = new CustomEPG(mContext,epg_activity_layout);

        showEPGCalendar();

    }

    public void showEPGDay(int calnum){
        this.selectedday = calnum;
        // Position p is shifted by -p, matching showEPGCalendar, which lists dates for shifts 0
        // down to -6.
        final long startepg = dayepg.getEpochTimeShifted(-calnum);
        new Thread(new Runnable() {
            // Bound to the main looper so ShowDayEPG updates the ListView on the UI thread.
            Handler mh = new Handler(Looper.getMainLooper()){
                @Override
                public void handleMessage(Message msg) {
                    dayepg.ShowDayEPG(epgDayList, in_archive);
                }
            };
            @Override
            public void run() {

                // The window is start to start + 86400, which is 24 × 3600. Fetches run one at a
                // time, and one for a day that is no longer selected is dropped, so a slower
                // earlier fetch can't replace the selected day's programmes.
                synchronized (dayepg) {
                    if (calnum != selectedday) return;
                    dayepg.GetEPG(chid, startepg, startepg + 86400L);
                }
                // Posted after the lock is released; a fetch dropped by the check above returns
                // before it gets here.
                if(dayepg != null) mh.sendMessage(mh.obtainMessage());
            }
        }).start();

    }

    public void startProgramView(int pos){
        // A null item means there is no programme at pos, and nothing is started.
        StalkerAPI.RTVEPGItem curepgitem = dayepg.getCurrentProgram(pos);
        if(curepgitem == null) return;

        // The whole item reaches the player activity as one JSON string in the params extra.
        String params = new Gson().toJson(curepgitem);
        Intent intent = new Intent(mContext, playerActivity);
        intent.putExtra("params", params);
        startActivity(intent);
    }

    public void showEPGCalendar(){//shows the EPG calendar for the last seven days

        List<String> dat = new ArrayList<String>();
        // i runs 0, -1, ..., -6, giving seven entries with shift 0 at position 0.
        for(int i = 0; i > -7; i--){
            dat.add(dayepg.getDateShifted(i));
        }
        ArrayAdapter<String> adapter;
        adapter = new ArrayAdapter<String>(mContext,android.R.layout.simple_list_item_1,dat);
        adapter.notifyDataSetChanged();
        epgCalendarList.setAdapter(adapter);
        epgCalendarList.requestFocus();
        epgCalendarList.requestFocusFromTouch();
        epgCalendarList.setSelection(0);
        // Loads the programmes for position 0, the first date in the list.
        showEPGDay(0);
    }

    /**
     * Uses item_selected while the list has focus and item_unselected otherwise, so a highlighted
     * row shows only in the focused list.
     */
    public void itemChangeFocusSelection(ListView lv){
        if(lv.isFocused()){
            lv.setSelector(R.drawable.item_selected);
        } else {
            lv.setSelector(R.drawable.item_unselected);
        }
    }
}
