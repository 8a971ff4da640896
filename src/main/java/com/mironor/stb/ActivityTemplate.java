/*
 * Base activity for the app's screens: it builds a full-screen, title-less window that stays on,
 * from the layout id a subclass puts in res_layout, and creates a StalkerAPI client. It also
 * offers shared pieces: focus listeners that swap item backgrounds, a dialog menu whose two
 * entries log out or close the app, options and context menus with an exit item, and a
 * channel-index lookup. A main-thread Handler forwards each message's what value to
 * playBackProgress, which subclasses override.
 */
package com.mironor.stb;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityTemplate extends AppCompatActivity {

    public int res_layout;
    public int menu_item_res;
    public StalkerAPI tvapi;
    public View decorView;
    AlertDialog alertDialog;
    Window window;
    Context mContext;
    Handler playbackHandler;
    String[] menuItems;

    /**
     * Positions follow the order of R.array.menuItems shown by createMenu. 0 forgets the saved
     * login and returns to LoginActivity. 1 closes this activity and the ones below it in the task
     * that share its affinity. Other positions do nothing.
     */
    public AdapterView.OnItemClickListener menuItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position)
            {
                case 0:
                {
                    GlobalVars.setPref(mContext, "SAVESETTINGS", false);
                    GlobalVars.setPref(mContext, "LOGIN", "");
                    GlobalVars.setPref(mContext, "PASSWORD", "");
                    Intent loginIntent = new Intent(mContext, LoginActivity.class);
                    startActivity(loginIntent);
                    // Removes this screen, so Back from the login screen does not return to it.
                    finish();
                }
                break;
                case 1:
                    finishAffinity();
                    break;
            }
        }
    };

    public View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                v.setBackgroundResource(R.drawable.item_selected);
            else
                v.setBackgroundResource(R.drawable.item_unselected);
        }
    };

    public View.OnHoverListener onHoverListener = new View.OnHoverListener() {
        @Override
        public boolean onHover(View v, MotionEvent event) {
            // Returning false leaves hover events unhandled, so the view's default handling still
            // runs.
            return false;
        }
    };

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    /**
     * Same as onFocusChangeListener, except that losing focus sets menu_unselected instead of
     * item_unselected.
     */
    View.OnFocusChangeListener onFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)
                v.setBackgroundResource(R.drawable.item_selected);
            else
                v.setBackgroundResource(R.drawable.menu_unselected);
        }
    };

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext = ActivityTemplate.this;

        menuItems = getResources().getStringArray(R.array.menuItems);

        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView adds content to the window;
        // calling it afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window = getWindow();
        // res_layout must already hold a valid layout id here, so subclasses assign it before
        // calling super.onCreate.
        setContentView(res_layout);
        decorView = window.getDecorView();
        decorView.setSystemUiVisibility(GlobalVars.uiOptions);
        // Keeps the screen from dimming or sleeping while this activity is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        tvapi = new StalkerAPI();

        decorView.setSystemUiVisibility(GlobalVars.uiOptions);

        // Bound to the main looper, so messages sent from any thread reach playBackProgress on the
        // UI thread.
        playbackHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg) {
                playBackProgress(msg.what);
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The system can clear these flags, so they are set again on every window focus change.
        decorView.setSystemUiVisibility(GlobalVars.uiOptions);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * titleRes is a string resource id used as the dialog title.
     */
    public void createMenu(int titleRes)
    {
        // Builds a dialog around menu_list_layout with a green, centered title. It fills the list
        // from menuItems, routes taps to menuItemClickListener and keeps the dialog in
        // alertDialog.
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(mContext, R.style.myAlertDialogTheme);

        LayoutInflater adbInflater = getLayoutInflater();
        View chooseMenu = adbInflater.inflate(R.layout.menu_list_layout, null);

        final ListView menuList = chooseMenu.findViewById(R.id.menuListView);

        builder.setView(chooseMenu);

        TextView title = new TextView(mContext);
        title.setTextColor(Color.GREEN);
        title.setText(titleRes);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        builder.setCustomTitle(title);
        alertDialog = builder.create();

        menuList.setOnItemClickListener(menuItemClickListener);

        ArrayAdapter<String> menuAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, menuItems);

        menuList.setSelector(R.drawable.item_selected);
        menuAdapter.notifyDataSetChanged();
        menuList.setAdapter(menuAdapter);

        // An exception from showing the dialog is printed, and the menu just does not appear.
        try {
            alertDialog.setCancelable(true);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the index of the channel whose id equals channelID. If nothing matches, or
     * the list is null, it returns 0, the same as a match at the first entry.
     */
    public int getChannelPosition(ArrayList<StalkerAPI.RTVChannel> channels, int channelID)
    {
        int pos = 0;
        try {
            // The loop stops at the first match, so with duplicate ids the lowest index wins; for
            // ids 5, 9, 12 and channelID 9 it returns 1.
            for (int i = 0; i < channels.size(); i++) {
                if (channels.get(i).id == channelID) {
                    pos = i;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pos;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.appmenu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Exit item; every other item goes to the default handling.
            case R.id.app_exit:
                finishAffinity();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        // Only these four views get the app menu; for any other view nothing is inflated.
        switch(v.getId())
        {
            case R.id.mainLogo:
            case R.id.tvPowerBtn:
            case R.id.radioPowerBtn:
            case R.id.videoPowerBtn:
                inflater.inflate(R.menu.appmenu, menu);
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            case R.id.app_exit:
                finishAffinity();
                break;
        }
        // Returns true for every item, so the selection counts as handled even when it is not
        // app_exit.
        return true;
    }

    /**
     * Called on the main thread for each message sent to playbackHandler, with msg.what as the
     * value; this base version ignores it.
     */
    public void playBackProgress(int value)
    {

    }
}
