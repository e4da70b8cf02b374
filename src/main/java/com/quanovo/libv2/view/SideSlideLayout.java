/*
 * A FrameLayout that slides its own content aside along one of four axes by scrolling itself,
 * leaving 48 dp of it on screen by default, and slides it back. Opening can take a snapshot of the
 * activity's content view and shows it in a full-size overlay child added on first use, then
 * drives a Scroller that computeScroll follows frame by frame. Closing animates back to zero and,
 * after the same duration, hides the overlay and notifies the listener. setScrollDirection must
 * run before an open or drag, because the vectX/vectY signs it sets decide every scroll and gate
 * dragging, and each close resets them to zero. The context must be an Activity, since init and
 * the snapshot cast it.
 */
package com.quanovo.libv2.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;

public class SideSlideLayout extends FrameLayout {
    
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int UP = 2;
	public static final int DOWN = 3;
    
    private Scroller scroller;
    
    private Context context;
    
    /**
     * Display size in raw pixels, read once in init; the ACTION_DOWN hit test compares touch
     * coordinates against these minus mScrollSize.
     */
    private int screenWidth;
    private int screenHidth;
    private float density;

    private float mLastMotionX;
    private float mLastMotionY;
    /**
     * Unit direction of the slide: one of the pair is -1 or 1 while a direction is set, and both
     * are 0 after a close, which makes the ACTION_DOWN test false so no drag can start.
     */
    private int vectX = 0;
    private int vectY = 0;
    /**
     * True while the current gesture drags an opened side; it is also what onTouchEvent returns.
     */
    private boolean mDraggable;
    private int mDuration;
    
    /**
     * Full open distance in pixels along the active axis; it also bounds drags and sets the width
     * of the touch zone.
     */
    private int mScrollSize;
    public int mScrollDirection;
    
    private Bitmap mBitmap;
    private ImageView mOverlay;
    private OnChangedSideDrawerListener mListener;
    /**
     * Whether the latest move went toward opening; ACTION_UP uses it to choose between finishing
     * the open and closing.
     */
    private boolean mOpening;
    private final Handler mCloseHandler = new Handler();
    
    /**
     * Set once the overlay has been added as a child, so it is added only once.
     */
    private boolean atFirst;
    private boolean mCapchaEnabled;
    
    public SideSlideLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }
    
    public SideSlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        scroller = new Scroller(context);
        
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        screenWidth = disp.getWidth();
        screenHidth = disp.getHeight();
        
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = metrics.density;
        
        // Worked example: a 1080 px wide display at density 3 gives 1080 - 144 = 936 px.
        mScrollSize = (int) (screenWidth - (48 * density)); 
        mDuration = 500;
        
        mOverlay = new OverlayView(context);
        mOverlay.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
        mOverlay.setVisibility(View.GONE);
        // The overlay starts hidden and disabled and is attached by the first open, not here.
        mOverlay.setEnabled(false);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        final int action = event.getAction();
        
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                float x = event.getX();
                float y = event.getY();
                
                // only touches outside the already revealed area start a drag
                if((vectX > 0 && x <= screenWidth - mScrollSize) 
                        || (vectX < 0 && x >= mScrollSize)
                        || (vectY > 0 && y <= screenHidth- mScrollSize)
                        || (vectY < 0 && y >= mScrollSize )) {
                    
                    mLastMotionX = x;
                    mLastMotionY = y;
                    
                    // A drag starts only when a direction is set and the view is already scrolled
                    // along it; a closed view ignores drags.
                    if((vectX != 0 && getScrollX() != 0) || (vectY != 0 && getScrollY() != 0)) {
                        mDraggable = true;
                    } else {
                        mDraggable = false;
                    }
                    
                }

                break;
            }

            case MotionEvent.ACTION_MOVE:
                if (mDraggable) {
                    
                    float x2 = event.getX();
                    float y2 = event.getY();
                    
                    // The finger delta is negated: moving the finger 20 px left gives diffX = 20,
                    // which raises scrollX and shifts the content 20 px further left.
                    final float diffX = -1 * (x2 - mLastMotionX);
                    final float diffY = -1 * (y2 - mLastMotionY);
                    final int x = getScrollX();
                    final int y = getScrollY();
                    
                    if(vectX != 0) {
                        // With vectX = 1, a finger moving toward smaller x counts as opening;
                        // vectX = -1 flips the test.
                        mOpening = vectX * x2 < vectX * mLastMotionX;
                    } else if(vectY != 0) {
                        mOpening = vectY * y2 < vectY * mLastMotionY;
                    }
                    
                    mLastMotionX = x2;
                    mLastMotionY = y2;
                    
                    // On the inactive axis the vect factor is 0 and its test reads 0 <= 0, so only
                    // the active axis decides. With vectX = 1, mScrollSize 936 and scrollX 900: a
                    // 20 px pull left gives 920 and scrolls, a 50 px pull gives 950 and clamps to
                    // 936, and a 950 px push right gives -50 and closes at once.
                    if( !(vectX * (x + diffX) <= 0 && vectY * (y + diffY) <= 0) 
                            && ((vectX > 0 && (x + diffX) < mScrollSize) 
                            || (vectX < 0 && (x + diffX) > mScrollSize * -1)
                            || (vectY > 0 && (y + diffY) < mScrollSize )
                            || (vectY < 0 && (y + diffY) > mScrollSize * -1))) {
                        // Multiplying by abs(vect) zeroes motion on the other axis.
                        scrollBy((int) diffX * Math.abs(vectX), (int) diffY * Math.abs(vectY));
                    } else {
                        if( vectX * (x + diffX) <= 0 && vectY * (y + diffY) <= 0) {
                            scrollCloseSide(true);
                        } else {
                            scrollTo(vectX * mScrollSize, vectY * mScrollSize);
                        }
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                if (mDraggable) {
                    final int x = getScrollX();
                    final int y = getScrollY();
                    if (mOpening) {
                        // Animates the remaining distance to fully open: scrollX 700 with
                        // mScrollSize 936 gives dx = 236 over 500 ms.
                        final int dx = (mScrollSize - Math.abs(x)) * vectX;
                        final int dy = (mScrollSize - Math.abs(y)) * vectY;
                        scroller.startScroll(x, y, dx, dy, 500);
                        mDraggable = false;
                        invalidate();
                        
                    } else {
                        scrollCloseSide();
                    }
                }
                break;

            default:
                break;
        }

        // Tells the framework whether this view wants the rest of the gesture; events forwarded by
        // the overlay keep coming either way, since the overlay returns true.
        return mDraggable;
    }

    @Override
    public void computeScroll() {
        // While an animation runs, applies its current offset and requests another frame.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }
    
    private void animationStart() {
    		animationStart(false);
    }
    
    
    /**
     * Toggles on the scroller's last position: nonzero means open, so close; otherwise snapshot
     * the screen and open.
     */
    private void animationStart(boolean fastMode) {
        if (scroller.getCurrX() != 0 || scroller.getCurrY() != 0) {
            scrollCloseSide(fastMode);
        } else {
            mBitmap = getCapchaScreen();
            scrollOpenSide(fastMode);
        }
    }
    
    
    private Bitmap getCapchaScreen() {
    		
		Bitmap bitmap = null;
    		// With capture off this returns null, and that null is what the overlay is given.
    		if(mCapchaEnabled) {
        		ViewGroup v = (ViewGroup) ((ViewGroup) ((Activity) context).getWindow().getDecorView()).findViewById(android.R.id.content); 
        		View view = v.getChildAt(0);
        		view.invalidate();
        		
        		// Toggling the drawing cache off and on drops any stale cache, so getDrawingCache
        		// rebuilds it from the current content.
        		view.setDrawingCacheEnabled(false);
        		view.setDrawingCacheEnabled(true);
        		
        		bitmap = Bitmap.createBitmap(view.getDrawingCache());
    		}
    		
    		return bitmap;
    }
    
    private void scrollOpenSide() {
        scrollOpenSide(false);
    }
    
    private void scrollCloseSide() {
        scrollCloseSide(false);
    }
    
    private void scrollOpenSide(boolean fastMode) {
    		int duration = fastMode ? 0 : mDuration;
    		mCloseHandler.removeCallbacksAndMessages(null);
    		if (!atFirst) {
    			// Added as the last child, the overlay sits above the content and scrolls with it.
    			addView(mOverlay);
    			atFirst = true;
    		}
            mOverlay.setImageBitmap(mBitmap);
            mOverlay.setVisibility(View.VISIBLE);
            mOverlay.setEnabled(true);
            if(mListener != null) {
	    			mListener.onChanged(true, mScrollDirection);
            }
            // startScroll takes a delta from the scroller's current position: from 0 with vectX =
            // -1 it ends at -mScrollSize. A zero duration in fast mode still finishes through
            // computeScroll on the next frame.
            scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(), vectX * mScrollSize, vectY * mScrollSize, duration);
        mDraggable = false;
        invalidate();
    }
    
    private void scrollCloseSide(boolean fastMode) {
    		int duration = fastMode ? 0 : mDuration;
        // Animates from the view's current scroll back to 0, whatever the scroller last held.
        scroller.startScroll(getScrollX(), getScrollY(), getScrollX() * -1, getScrollY() * -1, duration);
        // After the animation's duration the runnable snaps to 0, hides the overlay and reports
        // the close; in fast mode it still runs later from the handler's queue, not inline.
        mCloseHandler.postDelayed(new Runnable() {
        	
		@Override
		public void run() {

			scrollTo(0, 0);
            mOverlay.setVisibility(View.GONE);
            if(mListener != null) {
	    			mListener.onChanged(false, mScrollDirection);
            }
		}
        }, duration);
        // These take effect at once: the overlay stops taking touches and the direction is
        // cleared, so setScrollDirection is needed before the next drag or open.
        mOverlay.setEnabled(false);
        vectX = vectY = 0;
        mDraggable = false;
        invalidate();
    }
    
    /**
     * Replaces the 48 dp default; it changes the open distance, the drag bounds and the touch
     * zone.
     */
    public void setScrollSize(int scrollSize) {
        mScrollSize = scrollSize;
    }
    
    public void setScrollDirection(int scrollDirection) {
    		mScrollDirection = scrollDirection;
    		// An unknown value is stored in mScrollDirection but leaves vectX and vectY unchanged.
    		switch(scrollDirection) {
    		case LEFT :
    			vectX = -1;
    			vectY = 0;
    			break;
    		case RIGHT :
    			vectX = 1;
    			vectY = 0;
    			break;
    		case UP :
    			vectX = 0;
    			vectY = -1;
    			break;
    		case DOWN :
    			vectX = 0;
    			vectY = 1;
    			break;
    		}
    }
    
    public void setCapchaEnabled(boolean capchaEnabled) {
    		mCapchaEnabled = capchaEnabled;
    }

    public void setOnChangedSideListener(OnChangedSideDrawerListener listener) {
    		mListener = listener;
    }
    
    /**
     * Full-size image child covering the content while open; it takes every touch, turning drags
     * into moves of the layout and short taps into a close.
     */
    private class OverlayView extends ImageView{

        private static final float CLICK_RANGE = 16.0f;
        private float mDownX;
        private float mDownY;

        public OverlayView(Context context) {
            super(context);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Subtracting the parent's scroll puts coordinates in the layout's unscrolled frame,
            // which stays steady while the content moves; setLocation changes this event, so the
            // reads below see the shifted values.
            event.setLocation(event.getX() - SideSlideLayout.this.getScrollX(), event.getY() - SideSlideLayout.this.getScrollY());
            SideSlideLayout.this.onTouchEvent(event);
            final int action = event.getAction() & MotionEvent.ACTION_MASK;
            final float x = event.getX();
            final float y = event.getY();

            // a short tap on the overlay closes the side
            if (action == MotionEvent.ACTION_DOWN) {
                mDownX = x;
                mDownY = y;
            } else if (action == MotionEvent.ACTION_UP) {
                if (Math.abs(mDownX - x) < CLICK_RANGE && Math.abs(mDownY - y) < CLICK_RANGE) {
                    scrollCloseSide();
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (Math.abs(mDownX - x) >= CLICK_RANGE || Math.abs(mDownY - y) >= CLICK_RANGE) {
                    // Parks the down point at -16, so a later ACTION_UP at any x or y of 0 or more
                    // fails the range test and the gesture no longer counts as a tap.
                    mDownX = mDownY = -CLICK_RANGE;
                }
            }
            return true;
        }
    }
    
    public void scroll() {
    		scroll(RIGHT);
    }
    
    /**
     * When already open this closes instead, which also resets the direction vectors.
     */
    public void scroll(int scrollDirection) {
    		setScrollDirection(scrollDirection);
        animationStart();
    }
    
    /**
     * Opens without animation, using a fresh snapshot when capture is on and null otherwise.
     */
    public void immediateOpen() {
    		immediateOpen(RIGHT, getCapchaScreen());
    }
    
    public void immediateOpen(int scrollDirection) {
    		immediateOpen(scrollDirection, getCapchaScreen());
    }
    
    public void immediateOpen(Bitmap bitmap) {
    		immediateOpen(RIGHT, bitmap);
    }
    
    /**
     * A supplied bitmap is shown instead of a snapshot, even with capture off.
     */
    public void immediateOpen(int scrollDirection, Bitmap bitmap) {
    		setScrollDirection(scrollDirection);
    		mBitmap = bitmap;
    		scrollOpenSide(true);
    }
    
    public void immediateClose() {
    		scrollCloseSide(true);
    }
    
    /**
     * The last bitmap set by an open; closing does not clear it.
     */
    public Bitmap getBitmap() {
    		return mBitmap;
    }
    
    /**
     * onChanged gets true when an open starts and false once a close has finished, along with the
     * stored direction.
     */
    public abstract static class OnChangedSideDrawerListener {
    		public abstract void onChanged(boolean isOpening, int direction);
    }
}
