/*
 * Shows the main menu: four image buttons that each start one section (TV, video club, radio or
 * account info) in a new activity. onCreate records MAIN as the current app and gives the TV
 * button first focus. It also lets the logo carry a context menu, which Back opens instead of
 * leaving the screen.
 */
package com.mironor.stb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class MainScreenActivity extends ActivityTemplate {

    ImageButton mainMenuTVBtn;
    ImageButton mainMenuVodBtn;
    ImageButton mainMenuRadioBtn;
    ImageButton mainMenuSupportBtn;
    ImageView mainLogo;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the parent's onCreate already sees the layout to use.
        res_layout = R.layout.activity_main;
        super.onCreate(savedInstanceState);
        mainMenuTVBtn = findViewById(R.id.mainMenuTVBtn);
        mainMenuVodBtn = findViewById(R.id.mainMenuVideoClubBtn);
        mainMenuRadioBtn = findViewById(R.id.mainMenuRadioBtn);
        mainMenuSupportBtn = findViewById(R.id.mainMenuSupportBtn);
        mainLogo = findViewById(R.id.mainLogo);

        mainMenuTVBtn.setOnFocusChangeListener(onFocusListener);
        mainMenuVodBtn.setOnFocusChangeListener(onFocusListener);
        mainMenuRadioBtn.setOnFocusChangeListener(onFocusListener);
        mainMenuSupportBtn.setOnFocusChangeListener(onFocusListener);

        // Writes MAIN under the APP preference.
        GlobalVars.setCurApp(mContext, GlobalVars.localApps.MAIN);
        // Registering the logo lets onBackPressed open its context menu with openContextMenu.
        registerForContextMenu(mainLogo);
        // Initial focus on the TV button gives the D-pad a starting point.
        mainMenuTVBtn.requestFocus();

        mainMenuTVBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(mContext, TVActivitySTB.class);
                startActivity(intent);
            }
        });

        mainMenuVodBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(mContext, VideoActivitySTB.class);
                startActivity(intent);
            }
        });

        mainMenuRadioBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(mContext, RadioActivity.class);
                startActivity(intent);
            }
        });

        mainMenuSupportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(mContext, AccountInfoActivity.class);
                startActivity(intent);
            }
        });


    }

    /**
     * super is not called, so Back never finishes this screen; it only opens the logo's context
     * menu.
     */
    @Override
    public void onBackPressed() {
        openContextMenu(mainLogo);
    }

    /**
     * Shared by the four buttons; it swaps the selected and unselected backgrounds as focus moves.
     */
    View.OnFocusChangeListener onFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (isFocused) {
                view.setBackgroundResource(R.drawable.main_item_selected);
            } else {
                view.setBackgroundResource(R.drawable.menu_unselected);
            }
        }
    };
}
