/*
 * Frees bitmap memory through a chain of overloads that narrow a View to an ImageView, then to its
 * Drawable, then to a Bitmap, and end in Bitmap.recycle(). Each step skips null and values of
 * other types.
 */
package com.quanovo.staffsnap.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.quanovo.libv2.util.Log;

public class RecycleBitmapUtil {

    private static final String TAG = "RecycleBitmapUtil";

    public static void recycleBitmap(View v) {
        if (v != null && v instanceof ImageView) {
            recycleBitmap((ImageView) v);
        }
    }

    /**
     * Unlike the View overload, this one needs a non-null ImageView.
     */
    public static void recycleBitmap(ImageView iv) {
        Drawable d = iv.getDrawable();
        // The drawable is detached before its bitmap is recycled, so the view no longer holds a
        // recycled bitmap to draw.
        iv.setImageDrawable(null);
        recycleBitmap(d);
    }

    public static void recycleBitmap(Drawable d) {
        if (d != null && d instanceof BitmapDrawable) {
            recycleBitmap(((BitmapDrawable) d).getBitmap());
        }
    }

    public static void recycleBitmap(Bitmap bm) {
        if (bm != null) {
            bm.recycle();
           	Log.d(TAG, "bitmap recycle");
        }
    }
}
