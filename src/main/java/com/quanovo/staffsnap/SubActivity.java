/*
 * Hosts one fragment chosen by name through the intent extra EXTARS_FRAGMENT_NAME, and passes all
 * intent extras to it as arguments. Each showFragment call replaces the content with an animation
 * and pushes a back-stack entry. A back-stack listener finishes the activity when the stack
 * becomes empty, so popping the first fragment closes the screen. Key events go to the current
 * fragment first, and the tab menu and side menu calls do nothing here.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.util.EverforthEasyTracker;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;

public class SubActivity extends EFBaseActivity {
	private final String TAG = "SubActivity";
	
	/**
	 * Intent extra holding the simple class name of the fragment to show, resolved within this
	 * app's package.
	 */
	public static final String EXTARS_FRAGMENT_NAME = "extras_fragment_name";
	private int mDisplayWidth;
	private int mDisplayHeight;
	/**
	 * Always 0, since nothing here changes it.
	 */
	private int mFooterHeight = 0;

	private JsonCacheManager mClient;
	private RequestPoolManager mRPM;

	private String mFragmentName;
	private Fragment currentFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sub);
		EverforthEasyTracker.setEnabled(true);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		// ディスプレイ関連
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		// Screen size is read once at creation and returned by getDisplayWidth and
		// getDisplayHeight.
		mDisplayWidth = disp.getWidth();
		mDisplayHeight = disp.getHeight();

		// 通信
		mClient = JsonCacheManagerBuilder.build(getApplicationContext());		
		// The request pool follows this activity's resume and pause.
		mRPM = RequestPoolManager.getInstance(getApplicationContext(), mClient);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			mFragmentName = bundle.getString(EXTARS_FRAGMENT_NAME);
		}
		
		// back stack listener
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			public void onBackStackChanged() {
				int cnt = getSupportFragmentManager().getBackStackEntryCount();
				// When the last entry is popped, the activity closes instead of showing an empty
				// container.
				if(cnt == 0) finish();
			}
		});
		
		// On first creation the fragment is built here; after recreation the framework restores
		// it, so only the reference is looked up.
		if(savedInstanceState == null) {
			Fragment fragment = creatFragment(mFragmentName);
			// A missing or unknown name closes the activity at once.
			if(fragment == null) {
				finish();
				return;
			}
			fragment.setArguments(bundle);
			showFragment(fragment);
		} else {
			currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
		}
	}

	@Override
	public void checkNewStatus() {
	}

	@Override
	public void onStart() {
		super.onStart();
		EverforthEasyTracker.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EverforthEasyTracker.onStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		mRPM.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mRPM.onPause();
	}

	@Override
	public void setVisibleTabMenu(boolean visible) {
	}

	@Override
	public void setVisibleTabMenuWithAnim(boolean visible) {
	}

	@Override
	public void setTabMenuNew(String titleName, boolean isNew) {
	}

	@Override
	public int getDisplayWidth() {
		return mDisplayWidth;
	}
	
	@Override
	public int getDisplayHeight() {
		return mDisplayHeight;
	}
	
	@Override
	public int getFooterHeight() {
		return mFooterHeight;
	}

	@Override
	public void sideMenuOpen(View view) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the current fragment handles the key by returning true, super is skipped and false is
		// returned; otherwise normal handling runs.
		if(!(currentFragment instanceof EFBaseFragment && ((EFBaseFragment)currentFragment).onKeyDown(keyCode, event))) {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	
	private Fragment creatFragment(String fragmentName) {
		if(fragmentName != null) {
			try {
				// Returns null when the name is null or the class cannot be found or instantiated.
				Class fragmentClass = Class.forName(this.getPackageName() + "." + fragmentName);
				if (fragmentClass != null) {
					return (Fragment) fragmentClass.newInstance();
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void showFragment(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit);
		fragmentTransaction.replace(R.id.content, fragment);
		fragmentTransaction.addToBackStack(null);
		// Tracked so onKeyDown forwards keys to the fragment just shown.
		currentFragment = fragment;
		fragmentTransaction.commit();
	}

	@Override
	public void showFragment(int index) {
	}

}
