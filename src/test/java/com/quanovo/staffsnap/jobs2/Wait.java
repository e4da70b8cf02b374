package com.quanovo.staffsnap.jobs2;

import android.view.View;
import android.view.ViewGroup;

/** The drum picker and view lookups of these tests; hosting and waiting come from JobsSupport. */
public final class Wait extends com.quanovo.staffsnap.jobs.JobsSupport {
	private Wait() {}

	/** Scrolls row of the drum picker under root to pos and lets go, as a finger does; the drum settles there. */
	public static void drum(View root, int row, int pos) {
		ViewGroup picker = (ViewGroup) find(root, com.quanovo.libv2.view.drampicker.DrumPicker.class);
		android.widget.ScrollView drum = (android.widget.ScrollView) picker.getChildAt(row);
		int h = ((ViewGroup) drum.getChildAt(0)).getChildAt(0).getHeight();
		drum.scrollTo(0, pos * h);
		drum.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
		idle(1000);
	}

	static View find(View v, Class<?> c) {
		if (c.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), c);
				if (f != null) return f;
			}
		return null;
	}
}
