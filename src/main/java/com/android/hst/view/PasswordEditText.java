/*
 * Builds a six-box numeric password entry from an inflated layout, with each box held to one
 * digit. A watcher on every box rebuilds the combined digit string after each change and moves
 * focus forward once the box holds a digit. A key listener on every box handles delete in an empty
 * box by clearing the previous box and focusing it. The combined string sits in a volatile field,
 * so getEditNumber returns it without reading the views.
 */
package com.android.hst.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.yishua.R;

/**
 * The PIN entry of the PIN dialog: six one-digit boxes (layout password_edit). Focus moves on
 * after a digit and back on delete in an empty box.
 */
public class PasswordEditText extends LinearLayout {

    /**
     * The order matters: index i here is the box's position in the entered number, and focus moves
     * along this order.
     */
    private static final int[] BOX_IDS = { R.id.mEdt_parking_one, R.id.mEdt_parking_two,
            R.id.mEdt_parking_three, R.id.mEdt_parking_four, R.id.mEdt_parking_five,
            R.id.mEdt_parking_six };

    private final EditText[] boxes = new EditText[BOX_IDS.length];
    /** The digits typed, kept up to date here so that a worker thread can read them. */
    private volatile String number = "";

    public PasswordEditText(Context context) {
        this(context, null);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With FOCUS_AFTER_DESCENDANTS, the container takes focus only when no box wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        LayoutInflater.from(context).inflate(R.layout.password_edit, this, true);
        for (int i = 0; i < boxes.length; i++) {
            final int index = i;
            boxes[i] = (EditText) findViewById(BOX_IDS[i]);
            boxes[i].setInputType(InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            // Each box holds at most one character, so its length is 0 or 1, which the focus
            // checks below rely on.
            boxes[i].setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
            boxes[i].addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateNumber();
                    // The last box has no next box, so filling it leaves focus where it is.
                    if (s.length() == 1 && index + 1 < boxes.length) {
                        boxes[index + 1].requestFocus();
                    }
                }
            });
            boxes[i].setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key-down half of delete counts, so one press clears one box. In the
                    // first box, or in a box that still has a digit, the event goes back to the
                    // EditText to delete as usual.
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                            && boxes[index].length() == 0 && index > 0) {
                        boxes[index - 1].setText("");
                        boxes[index - 1].requestFocus();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /** The digits typed so far, "" when none. Safe to call from any thread. */
    public String getEditNumber() {
        return number;
    }

    private void updateNumber() {
        // Concatenates in box order, and empty boxes add nothing, so typing 1 and 2 into the first
        // two boxes gives "12".
        StringBuilder digits = new StringBuilder();
        for (EditText box : boxes) {
            digits.append(box.getText());
        }
        number = digits.toString();
    }
}
