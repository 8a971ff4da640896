/*
 * Runs the sign-in screen. onCreate makes sure a device id is stored. When an earlier login
 * succeeded, it refills the saved credentials and signs in at once; otherwise it shows hints and
 * the soft keyboard. checkLogin runs the portal login on a worker thread and passes the result to
 * the main thread. On OK the main thread saves the credentials and opens the main menu; on
 * anything else it shows the message as a toast. Key and touch handlers record under isSTB whether
 * the user drives the screen by D-pad or by touch, and onDestroy logs out if a session is open.
 */
package com.mironor.stb;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.UUID;

public class LoginActivity extends AppCompatActivity {

    private Button login_btn;
    private EditText mLogin;
    private EditText mPass;
    /**
     * Static result of the last login attempt: the worker thread writes it before posting a
     * message, and the main-thread handler reads it.
     */
    public static String logonres = "";
    private Context mContext;
    private Class intentClass;
    private Intent intent;
    private StalkerAPI tvapi;
    /**
     * Tracks the soft keyboard for F9: true means the next press shows it.
     */
    private boolean hideKB = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mContext = this;
        // getString gives an empty string for a missing key, so a random UUID is made only on
        // first run and reused after that.
        if (GlobalVars.getString(mContext, "DeviceID").length() < 1) {
            GlobalVars.setPref(mContext, "DeviceID", UUID.randomUUID().toString());
        }
        GlobalVars.myDeviceID = GlobalVars.getString(mContext, "DeviceID");
        tvapi = new StalkerAPI();
        mLogin = findViewById(R.id.login);
        mPass = findViewById(R.id.password);
        login_btn = findViewById(R.id.login_sign_in_button);
        login_btn.setFocusable(true);
        login_btn.setEnabled(true);
        login_btn.setSelected(false);
        // PLAYER is reset to 0 every time this screen is created.
        GlobalVars.setPref(mContext, "PLAYER", 0);
        GlobalVars.adult_enable = GlobalVars.getBoolean(mContext, "Adult");
        // SAVESETTINGS is only set after a login returned OK, so automatic sign-in needs one
        // earlier success.
        if (GlobalVars.getBoolean(mContext, "SAVESETTINGS")) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            mLogin.setText(GlobalVars.getString(mContext, "LOGIN"));
            mPass.setText(GlobalVars.getString(mContext, "PASSWORD"));
            if (checkInternetConnection()) checkLogin();
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mPass.setHint(R.string.prompt_password);
            mLogin.setHint(R.string.prompt_login);
        }
        login_btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.item_selected);
                } else {
                    v.setBackgroundResource(R.drawable.item_unselected);
                }
            }
        });
        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkInternetConnection()) checkLogin();
            }
        });

        // Touching the button marks the user as not on a set-top box; returning false lets the
        // touch still produce a click.
        login_btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                GlobalVars.setPref(mContext, "isSTB", false);
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Logout runs on a separate thread, and this method waits until that thread ends before
        // calling super.onDestroy.
        if (tvapi.isLogged()) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    tvapi.Logout();
                }
            });
            t.start();
            while (t.isAlive()) {
                //empty
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {
        // Any D-pad key marks the user as on a set-top box; all keys, Back included, still go on
        // to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                GlobalVars.setPref(mContext, "isSTB", true);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // F9 toggles the soft keyboard, alternating show and hide and starting with show; the
            // key is consumed.
            case KeyEvent.KEYCODE_F9:
                if (hideKB) {
                    hideKB = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    hideKB = true;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                GlobalVars.setPref(mContext, "isSTB", true);
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    private void checkLogin() {
        switch (GlobalVars.getString(mContext, "CurrentApp")) {
            case "VIDEOAPP":
                intentClass = VideoActivitySTB.class;
                break;
            default:
                intentClass = TVActivitySTB.class;
                break;
        }
        intentClass = MainScreenActivity.class;
        // The intent opens MainScreenActivity and is built before the thread starts; only the
        // handler starts it, and only on OK.
        intent = new Intent(mContext, intentClass);
        // LogOn runs on a worker thread, so the screen stays free while the portal answers. The
        // handler gets its result on the main thread once logonres is set.
        Thread lgn = new Thread(new Runnable() {
            // Bound to the main looper, so the toast, the preference writes and startActivity run
            // on the UI thread.
            Handler handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only the exact string OK counts as success, and the credentials are saved
                    // trimmed, matching what LogOn was given. Any other result is shown to the
                    // user as it is.
                    switch (logonres) {
                        case "OK":
                            GlobalVars.setPref(mContext, "SAVESETTINGS", true);
                            GlobalVars.setPref(mContext, "LOGIN", mLogin.getText().toString().trim());
                            GlobalVars.setPref(mContext, "PASSWORD", mPass.getText().toString().trim());
                            startActivity(intent);
                            break;
                        default:
                            Toast.makeText(mContext, logonres, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            };

            @Override
            public void run() {
                logonres = tvapi.LogOn(mLogin.getText().toString().trim(), mPass.getText().toString().trim());
                // The message carries nothing; the result travels through logonres.
                handler.sendMessage(handler.obtainMessage());
            }
        });
        lgn.start();
    }

    private boolean checkInternetConnection() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means an active network exists and is both available and connected;
        // getActiveNetworkInfo returns null when there is none. Otherwise a toast explains the
        // problem and false is returned.
        if (conMgr.getActiveNetworkInfo() != null
                && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected()) {
            return true;
        } else {
            Toast.makeText(mContext, R.string.InternetProblem, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
