/*
 * Multi-row drum picker in which each row is its own string list. Each setDataList call copies one
 * list and appends it as the next row. creat (or init) then adds every row, starts each at its
 * first item, and installs a callback that writes the moved row's string and index into shared
 * arrays and hands both arrays to the listener. All rows must be added before init, because the
 * arrays are sized there.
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

public class ChoicesDrumPicker extends DrumPicker
{
    public interface onChoiceChangedListener extends EventListener
    {
        public abstract void onSelectChanged(String[] choice, int[] pos);
    }

    onChoiceChangedListener mListener = null;

    private int mHeight = 0;
    private List<List<String>> mChoices = new ArrayList<List<String>>();
    /**
     * Filled only by the position callback, so entries are null for rows not yet reported; the
     * listener receives these same arrays each time, not copies.
     */
    private String[] mChoice;
    private int[] mPos;

    public ChoicesDrumPicker(Context context, AttributeSet attr)
    {
        super(context, attr);

        setTextRate(0.7);
        setTextMinLength(10);
        setLine(5);
        setTextGravity(Gravity.CENTER_VERTICAL);
        setTextFontSize(16);
        setTextSingleLine(true);
    }

    public ChoicesDrumPicker(Context context)
    {
        this(context, null);
    }

    public void setDataList(List<String> choices)
    {
        List<String> choice = new ArrayList<String>();
        choice.addAll(choices);
        // Each call adds a new row rather than replacing data, so calling it twice gives two rows.
        mChoices.add(choice);
    }

    public ChoicesDrumPicker creat()
    {
        init();
        return this;
    }

    public String[] getChoice()
    {
        return mChoice;
    }

    public void setChoice(String choice, int index)
    {
        // look the value up in the row it belongs to
        if (index >= 0 && index < mChoices.size())
            setChoice(mChoices.get(index).indexOf(choice), index);
    }

    public void setChoice(int choice, int index)
    {
        // index must name an existing row; an unknown value (-1 from the string overload) leaves
        // the row where it is.
        if (choice >= 0 && choice < mChoices.get(index).size())
            setPosition(index, choice);
    }

    public void init()
    {
        mChoice = new String[mChoices.size()];
        mPos = new int[mChoices.size()];
        for (int i = 0; i < mChoices.size(); i++)
        {
            List<String> choice = mChoices.get(i);
            // The 260 is split evenly across rows with integer division, e.g. 3 rows get 86 each;
            // mHeight keeps the value returned for the last row added.
            mHeight = addRow(choice, 260 / mChoices.size());
            setPosition(i, 0);
        }

        setOnPostionChangedListener(new OnPositionChangedListener()
        {
            @Override
            public void onPositionChanged(int itemPos, int pos)
            {
                mChoice[itemPos] = mChoices.get(itemPos).get(pos);
                mPos[itemPos] = pos;

                if (mListener != null)
                    mListener.onSelectChanged(mChoice, mPos);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int h = View.MeasureSpec.makeMeasureSpec(mHeight, View.MeasureSpec.getMode(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, h);
    }

    public void setOnChoiceChangedListener(onChoiceChangedListener listener)
    {
        mListener = listener;
    }
}
