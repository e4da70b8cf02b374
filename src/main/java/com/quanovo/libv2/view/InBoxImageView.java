/*
 * Sizes an ImageView from optional fixed dimensions and a width-to-height ratio. In MATRIX scale
 * type it then builds an image matrix that scales and shifts a bitmap to fit or fill the measured
 * box. The ratio and a clipping mode come from XML attributes read by init without a namespace;
 * the ratio and the fixed sizes can also be set through setters. All the work happens in
 * onMeasure, which settles the size first and then derives scale and translation from that size,
 * so a changed setting shows only on the next measure pass.
 */
package com.quanovo.libv2.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quanovo.libv2.util.Log;

public class InBoxImageView extends ImageView {

    private static final String TAG = "InBoxImageView";
    /**
     * These strings are the accepted values of the "clipping" attribute; any other value, or none
     * at all, leaves the mode at None.
     */
    public static final String CLIPPING_VERTICAL = "vertical";
    public static final String CLIPPING_HORIZONTAL = "horizontal";
    public static final String CLIPPING_AUTO = "auto";
    public static final String CLIPPING_AUTO_WHEN_VERTICAL_IS_TOP_ONLY = "auto_with_vertical_is_top_only";
    public static final String CLIPPING_AUTO_WHEN_VERTICAL_IS_BOTTOM_ONLY = "auto_with_vertical_is_bottom_only";
    public static final String CLIPPING_FULL = "full";
    public static final String CLIPPING_FULL_WHEN_VERTICAL_IS_TOP_ONLY = "full_with_vertical_is_top_only";
    public static final String CLIPPING_FULL_WHEN_VERTICAL_IS_BOTTOM_ONLY = "full_with_vertical_is_bottom_only";

    /**
     * None keeps scale 1 and no shift, so a bitmap is drawn at its natural size from the top-left
     * corner.
     */
    public enum ClippingMode {
        None,
        Vertical,
        Horizontal,
        Auto,
        AutoWithVerticalIsTopOnly,
        AutoWithVerticalIsBottomOnly,
        Full,
        FullWithVerticalIsTopOnly,
        FullWithVerticalIsBottomOnly,
    }

    /**
     * Null means no ratio is applied; values read from XML are always positive.
     */
    private Float mWidthDivHeightRatio = null;
    private ClippingMode mClippingMode = ClippingMode.None;
    /**
     * When non-null, these replace the sizes taken from the measure specs in onMeasure.
     */
    private Integer mWidth = null, mHeight = null;
    /**
     * Labels for the nine values of Matrix.getValues, in the same row-major index order; only
     * logMatrix reads them.
     */
    private final String[] mMatrixString = new String[] {
            "MSCALE_X",
            "MSKEW_X",
            "MTRANS_X",
            "MSKEW_Y",
            "MSCALE_Y",
            "MTRANS_Y",
            "MPERSP_0",
            "MPERSP_1",
            "MPERS_2",
    };

    /**
     * This constructor skips init, so the view starts with no ratio, no fixed size and mode None.
     */
    public InBoxImageView(Context context) {
        super(context);
    }

    public InBoxImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public InBoxImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // The default of -1 together with the positive check below makes an absent, zero or
            // negative ratio all mean no ratio.
            final float ratio = attrs.getAttributeFloatValue(null, "widthDivHeightRatio", -1f);
            if (0f < ratio) {
                mWidthDivHeightRatio = Float.valueOf(ratio);
            } else {
                mWidthDivHeightRatio = null;
            }

            // Reset first so that an unmatched or missing value ends as None; calling equals on
            // the constant also copes with a null attribute.
            mClippingMode = ClippingMode.None;
            final String clipping = attrs.getAttributeValue(null, "clipping");
            if (CLIPPING_VERTICAL.equals(clipping)) {
                mClippingMode = ClippingMode.Vertical;
            } else if (CLIPPING_HORIZONTAL.equals(clipping)) {
                mClippingMode = ClippingMode.Horizontal;
            } else if (CLIPPING_AUTO.equals(clipping)) {
                mClippingMode = ClippingMode.Auto;
            } else if (CLIPPING_AUTO_WHEN_VERTICAL_IS_TOP_ONLY.equals(clipping)) {
                mClippingMode = ClippingMode.AutoWithVerticalIsTopOnly;
            } else if (CLIPPING_AUTO_WHEN_VERTICAL_IS_BOTTOM_ONLY.equals(clipping)) {
                mClippingMode = ClippingMode.AutoWithVerticalIsBottomOnly;
            } else if (CLIPPING_FULL.equals(clipping)) {
                mClippingMode = ClippingMode.Full;
            } else if (CLIPPING_FULL_WHEN_VERTICAL_IS_TOP_ONLY.equals(clipping)) {
                mClippingMode = ClippingMode.FullWithVerticalIsTopOnly;
            } else if (CLIPPING_FULL_WHEN_VERTICAL_IS_BOTTOM_ONLY.equals(clipping)) {
                mClippingMode = ClippingMode.FullWithVerticalIsBottomOnly;
            }
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "enter onMeasure()");
        // The size measured by super is replaced below by setMeasuredDimension.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // getSize ignores the spec mode, so an AT_MOST spec yields its full limit, not the
        // drawable's size.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        Log.d(TAG, "measuredWidth: " + measuredWidth + ", measuredHeight: " + measuredHeight);

        Log.d(TAG, "widthDivHeightRatio: " + mWidthDivHeightRatio);
        if (mWidth != null) {
            measuredWidth = mWidth.intValue();
        }
        if (mHeight != null) {
            measuredHeight = mHeight.intValue();
        }

        // The ratio only fills in a side that came out as 0, checking height first; if both sides
        // are non-zero nothing changes. Example with ratio 1.5: width 300 and height 0 give height
        // 200; width 0 and height 200 give width 300. The int cast truncates.
        if (mWidthDivHeightRatio != null) {
            if (0 == measuredHeight) {
                measuredHeight = (int) (measuredWidth / mWidthDivHeightRatio.floatValue());
            } else if (0 == measuredWidth) {
                measuredWidth = (int) (measuredHeight * mWidthDivHeightRatio.floatValue());
            }
            Log.d(TAG, "replace measuredWidth: " + measuredWidth + ", measuredHeight: " + measuredHeight);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);

        // Only the MATRIX scale type gets a computed matrix; other scale types keep ImageView's
        // own placement.
        if (ScaleType.MATRIX.equals(getScaleType())) {
            Log.d(TAG, "use matrix, mode: " + mClippingMode.toString());

            float scale = 1f;
            float tranW = 0f;
            float tranH = 0f;
            // Drawables other than BitmapDrawable skip the whole matrix step, leaving the current
            // matrix untouched.
            Drawable d = getDrawable();
            if (d instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                if (null != bitmap) {

                    // Both factors use the final measured size, so the ratio and the fixed sizes
                    // shape the scale. h1d2 maps the bitmap height onto the box height, and w1d2
                    // does the same for widths.
                    final float h1d2 = (float)measuredHeight/bitmap.getHeight();
                    final float w1d2 = (float)measuredWidth/bitmap.getWidth();

                    switch (mClippingMode) {
                    // Width fits exactly and the image is centred vertically; a negative tranH
                    // crops top and bottom equally. Example: a 300x200 box and a 100x100 bitmap
                    // give scale 3, scaled height 300 and tranH -50.
                    case Vertical:
                        scale = w1d2;
                        float scaledBitmapHeight = bitmap.getHeight() * scale;
                        float scaledBitmapWidth = bitmap.getWidth() * scale;
                        Log.d(TAG, "measuredHeight: " + measuredHeight + ", scaledBitmapHeight: " + scaledBitmapHeight);
                        Log.d(TAG, "measuredWidth: " + measuredWidth + ", scaledBitmapWidth: " + scaledBitmapWidth);
                        tranH = (measuredHeight - scaledBitmapHeight) / 2;

                        break;
                    // Height fits exactly and the image is centred horizontally, cropping left and
                    // right equally when it is wider than the box.
                    case Horizontal:
                        scale = h1d2;
                        scaledBitmapHeight = bitmap.getHeight() * scale;
                        scaledBitmapWidth = bitmap.getWidth() * scale;
                        Log.d(TAG, "measuredHeight: " + measuredHeight + ", scaledBitmapHeight: " + scaledBitmapHeight);
                        Log.d(TAG, "measuredWidth: " + measuredWidth + ", scaledBitmapWidth: " + scaledBitmapWidth);
                        tranW = (measuredWidth - scaledBitmapWidth) / 2;
                        break;
                    case Auto:
                    case Full:
                        // Auto fills the box (larger factor), Full fits the whole image (smaller factor)
                        boolean h1d2Selected = (mClippingMode == ClippingMode.Auto)? !(h1d2 < w1d2) : !(h1d2 > w1d2);
                        // A tie selects the height factor. Example: a 300x200 box and a 600x200
                        // bitmap give h1d2 1 and w1d2 0.5. Auto takes 1, so the image is 600 wide
                        // with tranW -150. Full takes 0.5, so it is 300x100 with tranH 50.
                        if (h1d2Selected) {
                            scale = h1d2;
                            scaledBitmapHeight = bitmap.getHeight() * scale;
                            scaledBitmapWidth = bitmap.getWidth() * scale;
                            Log.d(TAG, "measuredHeight: " + measuredHeight + ", scaledBitmapHeight: " + scaledBitmapHeight);
                            Log.d(TAG, "measuredWidth: " + measuredWidth + ", scaledBitmapWidth: " + scaledBitmapWidth);
                            tranW = (measuredWidth - scaledBitmapWidth) / 2;

                        } else {
                            scale = w1d2;
                            scaledBitmapHeight = bitmap.getHeight() * scale;
                            scaledBitmapWidth = bitmap.getWidth() * scale;
                            Log.d(TAG, "measuredHeight: " + measuredHeight + ", scaledBitmapHeight: " + scaledBitmapHeight);
                            Log.d(TAG, "measuredWidth: " + measuredWidth + ", scaledBitmapWidth: " + scaledBitmapWidth);
                            tranH = (measuredHeight - scaledBitmapHeight) / 2;
                        }
                        break;
                    // The choice of factor matches Auto or Full, but the width-factor branch sets
                    // tranH to the full height difference, which aligns the bottom edges. Auto
                    // therefore crops only from the top, and Full leaves its empty band above the
                    // image.
                    case AutoWithVerticalIsTopOnly:
                    case FullWithVerticalIsBottomOnly:
                        h1d2Selected = (mClippingMode == ClippingMode.AutoWithVerticalIsTopOnly)? !(h1d2 < w1d2) : !(h1d2 > w1d2);
                        if (h1d2Selected) {
                            scale = h1d2;
                            scaledBitmapHeight = bitmap.getHeight() * scale;
                            scaledBitmapWidth = bitmap.getWidth() * scale;
                            Log.d(TAG, "measuredHeight: " + measuredHeight + ", scaledBitmapHeight: " + scaledBitmapHeight);
                            Log.d(TAG, "measuredWidth: " + measuredWidth + ", scaledBitmapWidth: " + scaledBitmapWidth);
                            tranW = (measuredWidth - scaledBitmapWidth) / 2;
                        } else {
                            scale = w1d2;
                            scaledBitmapHeight = bitmap.getHeight() * scale;
                            scaledBitmapWidth = bitmap.getWidth() * scale;
                            Log.d(TAG, "measuredHeight: " + measuredHeight + ", scaledBitmapHeight: " + scaledBitmapHeight);
                            Log.d(TAG, "measuredWidth: " + measuredWidth + ", scaledBitmapWidth: " + scaledBitmapWidth);
                            tranH = (measuredHeight - scaledBitmapHeight);
                        }
                        break;
                    // Same factor choice, but the width-factor branch keeps tranH at 0, which
                    // aligns the top edges. Auto therefore crops only from the bottom, and Full
                    // leaves its empty band below the image.
                    case AutoWithVerticalIsBottomOnly:
                    case FullWithVerticalIsTopOnly:
                        h1d2Selected = (mClippingMode == ClippingMode.AutoWithVerticalIsBottomOnly)? !(h1d2 < w1d2) : !(h1d2 > w1d2);
                        if (h1d2Selected) {
                            scale = h1d2;
                            scaledBitmapHeight = bitmap.getHeight() * scale;
                            scaledBitmapWidth = bitmap.getWidth() * scale;
                            Log.d(TAG, "measuredHeight: " + measuredHeight + ", scaledBitmapHeight: " + scaledBitmapHeight);
                            Log.d(TAG, "measuredWidth: " + measuredWidth + ", scaledBitmapWidth: " + scaledBitmapWidth);
                            tranW = (measuredWidth - scaledBitmapWidth) / 2;
                        } else {
                            scale = w1d2;
                            scaledBitmapHeight = bitmap.getHeight() * scale;
                            scaledBitmapWidth = bitmap.getWidth() * scale;
                            Log.d(TAG, "measuredHeight: " + measuredHeight + ", scaledBitmapHeight: " + scaledBitmapHeight);
                            Log.d(TAG, "measuredWidth: " + measuredWidth + ", scaledBitmapWidth: " + scaledBitmapWidth);
                            tranH = 0;
                        }
                        break;
                    // None keeps scale 1 and zero translation.
                    default:
                        break;
                    }
                }

                // This step sits outside the null-bitmap check, so a BitmapDrawable without a
                // bitmap still receives a matrix with scale 1 and no shift.
                Matrix m = getImageMatrix();
                logMatrix("before", m);
                Log.d(TAG, "imageView w: " + getWidth() + ", h: " + getHeight());
                // setScale about the origin followed by postTranslate applies the shift in view
                // pixels after scaling, so the translation values are not themselves scaled.
                m.reset();
                m.setScale(scale, scale, 0, 0);
                m.postTranslate(tranW, tranH);
                Log.d(TAG, "scale: " + scale + ", tranW: " + tranW + ", tranH: " + tranH);
                logMatrix("after", m);
                setImageMatrix(m);

            }
        }

    }

    /**
     * Prints the nine matrix values as three rows of three, pairing each value with its label at
     * the same index.
     */
    private void logMatrix(String tag, Matrix mtx) {
        float[] f = new float[9];
        mtx.getValues(f);
        for (int i = 0; i < f.length; i += 3) {
            Log.d(TAG, tag + " matrix [" + mMatrixString[i] + "]: " + f[i] + ", [" + mMatrixString[i+1] + "]: " + f[i+1] + ", [" + mMatrixString[i+2] + "]: " + f[i+2]);
        }
    }

    /**
     * Setting a value does not request a layout; it takes effect on the next measure pass, and
     * null turns the ratio off.
     */
    public void setWidthDivHeightRatio(Float mRatio) {
        this.mWidthDivHeightRatio = mRatio;
    }

    /**
     * A fixed height replaces the spec height in onMeasure; null returns to the spec height.
     */
    public void setmHeight(Integer mHeight) {
        this.mHeight = mHeight;
    }

    /**
     * A fixed width replaces the spec width in onMeasure; null returns to the spec width.
     */
    public void setmWidth(Integer mWidth) {
        this.mWidth = mWidth;
    }

}
