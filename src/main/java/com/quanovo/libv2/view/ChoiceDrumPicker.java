/*
 * Single-row drum picker over a list of strings. setDataList copies the strings and calls init,
 * which adds them as row 0, moves to the first item and registers a position callback. That
 * callback records the chosen string and passes it with its index to the optional listener.
 * onMeasure forces the height that addRow returned, so measuring before init gives a height of 0.
 */
package com.quanovo.libv2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.quanovo.libv2.view.drampicker.DrumPicker;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public class ChoiceDrumPicker extends DrumPicker {
    public interface onChoiceChangedListener extends EventListener {
        public abstract void onSelectChanged(String choice, int pos);
    }

    onChoiceChangedListener mListener = null;

    /**
     * Written only inside the position callback, so it stays empty until the picker reports a
     * move.
     */
    private String choice = "";
    private int mHeight = 0;
    private List<String> choices = new ArrayList<String>();

    public ChoiceDrumPicker(Context context, AttributeSet attr) {
        super(context, attr);

        setTextRate(0.7);
        setTextMinLength(10);
        setLine(5);
        setTextGravity(Gravity.CENTER_VERTICAL);
        setTextFontSize(16);
        setTextSingleLine(true);
    }

    public ChoiceDrumPicker(Context context) {
        this(context, null);
    }

    public void setDataList(List<String> choices) {
        this.choices.clear();
        this.choices.addAll(choices);
        init();
    }

    public String getChoice() {
        return choice;
    }

    public void setChoice(String choice) {
        // A string not in the list gives indexOf -1, and the int overload then leaves the picker
        // on the first item.
        setChoice(choices.indexOf(choice));
    }

    public void setChoice(int choice) {
        // Resetting to the first item first means any out-of-range index still leaves a defined
        // position.
        setPosition(0, 0);
        if (choice >= 0 && choice < choices.size()) {
            setPosition(0, choice);
        }
    }

    public void init() {
        mHeight = addRow(choices, 260);
        setPosition(0, 0);

        setOnPostionChangedListener(new OnPositionChangedListener() {
            @Override
            public void onPositionChanged(int itemPos, int pos) {
                switch (itemPos) {
                case 0:
                    // Only row 0 exists here, so other row indexes are ignored, but the listener
                    // is still notified.
                    choice = choices.get(pos);
                    break;
                }

                if (mListener != null) {
                    mListener.onSelectChanged(choice, pos);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Keeps the parent's measure mode but replaces its size with the height from init.
        int h = View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.getMode(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, h);
    }

    public void setOnChoiceChangedListener(onChoiceChangedListener listener) {
        mListener = listener;
    }
}
