/*
 * Builds a numeric keypad for remote control: ten digit keys, Backspace and Enter, inflated from a
 * layout into this LinearLayout. Clicks edit text through the InputConnection handed in by
 * setInputConnection. Enter posts message 1 to the Handler given by setHandler, so the owner must
 * set both before the keys are used. Until a connection is set, every click is ignored. Each key
 * is focusable and swaps its background between the selected and unselected drawables as focus
 * moves.
 */
package com.mironor.stb;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

public class KeyButton extends LinearLayout {
    /**
     * Drawables swapped by onFocusListener: the unselected one at start and on losing focus, the
     * selected one while a key has focus.
     */
    int backgroundUnselect = R.drawable.item_unselected;
    int backgroundSelect = R.drawable.item_selected;
    private Button btn00;
    private Button btn01;
    private Button btn02;
    private Button btn03;
    private Button btn04;
    private Button btn05;
    private Button btn06;
    private Button btn07;
    private Button btn08;
    private Button btn09;
    private Button btnBackSpace;
    private Button btnEnter;
    /**
     * Maps a key's view id to the text its click commits; Backspace has no entry because onClick
     * deletes text for it instead of committing any.
     */
    SparseArray<String> keyValues = new SparseArray<>();
    Handler mHandler;
    InputConnection inputConnection;

    /**
     * Both shorter constructors chain to the three-argument one, which inflates the keypad through
     * init, as the four-argument one does too.
     */
    public KeyButton(Context context) {
        this(context, null, 0);
    }

    public KeyButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public KeyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);

    }

    public KeyButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }


    private void init(Context context, AttributeSet attrs) {
        // attachToRoot is true, so the inflated keys become children of this view and the
        // findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(R.layout.keybutton_layout, this, true);
        btn00 = findViewById(R.id.btn00);
        btn01 = findViewById(R.id.btn01);
        btn02 = findViewById(R.id.btn02);
        btn03 = findViewById(R.id.btn03);
        btn04 = findViewById(R.id.btn04);
        btn05 = findViewById(R.id.btn05);
        btn06 = findViewById(R.id.btn06);
        btn07 = findViewById(R.id.btn07);
        btn08 = findViewById(R.id.btn08);
        btn09 = findViewById(R.id.btn09);
        btnBackSpace = findViewById(R.id.btnBackSpace);
        btnEnter = findViewById(R.id.btnEnter);

        // Every key starts with the unselected background; the focus listener changes it later.
        btn00.setBackgroundResource(backgroundUnselect);
        btn01.setBackgroundResource(backgroundUnselect);
        btn02.setBackgroundResource(backgroundUnselect);
        btn03.setBackgroundResource(backgroundUnselect);
        btn04.setBackgroundResource(backgroundUnselect);
        btn05.setBackgroundResource(backgroundUnselect);
        btn06.setBackgroundResource(backgroundUnselect);
        btn07.setBackgroundResource(backgroundUnselect);
        btn08.setBackgroundResource(backgroundUnselect);
        btn09.setBackgroundResource(backgroundUnselect);
        btnBackSpace.setBackgroundResource(backgroundUnselect);
        btnEnter.setBackgroundResource(backgroundUnselect);

        // Focusable keys let D-pad navigation land on them.
        btn00.setFocusable(true);
        btn01.setFocusable(true);
        btn02.setFocusable(true);
        btn03.setFocusable(true);
        btn04.setFocusable(true);
        btn05.setFocusable(true);
        btn06.setFocusable(true);
        btn07.setFocusable(true);
        btn08.setFocusable(true);
        btn09.setFocusable(true);
        btnBackSpace.setFocusable(true);
        btnEnter.setFocusable(true);

        // All twelve keys share one click listener, which tells them apart by view id.
        btn00.setOnClickListener(btnOnClick);
        btn01.setOnClickListener(btnOnClick);
        btn02.setOnClickListener(btnOnClick);
        btn03.setOnClickListener(btnOnClick);
        btn04.setOnClickListener(btnOnClick);
        btn05.setOnClickListener(btnOnClick);
        btn06.setOnClickListener(btnOnClick);
        btn07.setOnClickListener(btnOnClick);
        btn08.setOnClickListener(btnOnClick);
        btn09.setOnClickListener(btnOnClick);
        btnBackSpace.setOnClickListener(btnOnClick);
        btnEnter.setOnClickListener(btnOnClick);

        btn00.setOnFocusChangeListener(onFocusListener);
        btn01.setOnFocusChangeListener(onFocusListener);
        btn02.setOnFocusChangeListener(onFocusListener);
        btn03.setOnFocusChangeListener(onFocusListener);
        btn04.setOnFocusChangeListener(onFocusListener);
        btn05.setOnFocusChangeListener(onFocusListener);
        btn06.setOnFocusChangeListener(onFocusListener);
        btn07.setOnFocusChangeListener(onFocusListener);
        btn08.setOnFocusChangeListener(onFocusListener);
        btn09.setOnFocusChangeListener(onFocusListener);
        btnBackSpace.setOnFocusChangeListener(onFocusListener);
        btnEnter.setOnFocusChangeListener(onFocusListener);

        keyValues.put(R.id.btn00, "0");
        keyValues.put(R.id.btn01, "1");
        keyValues.put(R.id.btn02, "2");
        keyValues.put(R.id.btn03, "3");
        keyValues.put(R.id.btn04, "4");
        keyValues.put(R.id.btn05, "5");
        keyValues.put(R.id.btn06, "6");
        keyValues.put(R.id.btn07, "7");
        keyValues.put(R.id.btn08, "8");
        keyValues.put(R.id.btn09, "9");
        keyValues.put(R.id.btnEnter, "\n");
    }


    /**
     * Gives the 0 key focus, so D-pad navigation starts on the keypad.
     */
    public void selectZero() {
        btn00.requestFocus();
    }

    public View.OnClickListener btnOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without a connection there is nowhere to write, so the click does nothing.
            if (inputConnection == null) return;
            if (v.getId() == R.id.btnBackSpace) {
                // With nothing selected, one character before the cursor is deleted, e.g. 123|
                // becomes 12|. With a selection, committing empty text replaces it, e.g. 1[23]
                // becomes 1.
                CharSequence selectedtxt = inputConnection.getSelectedText(0);
                if (TextUtils.isEmpty(selectedtxt)) {
                    inputConnection.deleteSurroundingText(1, 0);
                } else {
                    inputConnection.commitText("", 1);
                }
            } else if (v.getId() == R.id.btnEnter) {
                // Enter edits no text; it sends an empty message with what set to 1, and the
                // owner's Handler decides what follows.
                mHandler.sendEmptyMessage(1);
            } else {
                String inputText = keyValues.get(v.getId());
                // newCursorPosition 1 leaves the cursor after the inserted digit, so pressing 3 on
                // 12| gives 123|.
                inputConnection.commitText(inputText, 1);
            }
        }
    };


    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * The connection is held as given and used by every later click until it is replaced.
     */
    public void setInputConnection(InputConnection inputConnection) {
        this.inputConnection = inputConnection;
    }

    public View.OnFocusChangeListener onFocusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean isFocused) {
            if (isFocused) {
                view.setBackgroundResource(backgroundSelect);
            } else {
                view.setBackgroundResource(backgroundUnselect);
            }
        }
    };
}
