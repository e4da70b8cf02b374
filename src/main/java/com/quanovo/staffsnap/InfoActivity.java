/*
 * Hosts a stack of fragments in R.id.content, starting with InfoFragment. Every fragment is shown
 * with replace plus addToBackStack, using fade animations for the first one and open/close
 * animations after that. A back-stack listener finishes the activity when the stack empties and
 * otherwise records the top fragment as currentFragment, which onKeyDown consults first. The
 * tab-menu and side-menu hooks required by EFBaseActivity do nothing here.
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

import com.quanovo.libv2.util.EverforthEasyTracker;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;

public class InfoActivity extends EFBaseActivity {
	
	private static final String TAG = "InfoActivity";
	
	private int mWidth;
	private int mHeight;
	private int mFooterHeight;
	
	EFBaseFragment currentFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_info);
		EverforthEasyTracker.setEnabled(true);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		// Screen width and height are read once here and returned by
		// getDisplayWidth/getDisplayHeight.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		mWidth =  disp.getWidth();
		mHeight = disp.getHeight(); 
		
		Fragment fragment = new InfoFragment();
		
		// The initial InfoFragment is on the back stack too. Popping it brings the count to 0,
		// which closes the activity and moves the task to the background.
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				int count = getSupportFragmentManager().getBackStackEntryCount();
				if (count == 0) {
					finish();
					moveTaskToBack(true);
				} else {
					// Every fragment placed in R.id.content must be an EFBaseFragment, or this
					// cast throws.
					Fragment f = getSupportFragmentManager().findFragmentById(R.id.content);
					currentFragment = (EFBaseFragment) f;
				}
			}
		});
		
		showFragment(fragment, true);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EverforthEasyTracker.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		EverforthEasyTracker.onStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// instanceof is false while currentFragment is null, that is, before the first back-stack
		// change.
		if (currentFragment instanceof EFBaseFragment) {
			// When the fragment reports the key as handled, the activity returns false without
			// calling super, so the default handling is skipped.
			if (currentFragment.onKeyDown(keyCode, event) == true) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds a fragment from a simple class name under the app's package name, for example
	 * "InfoFragment" becomes getPackageName() + ".InfoFragment". It returns null if the class is
	 * missing or can't be instantiated.
	 */
	private EFBaseFragment creatFragment(String fragmentName) {
		EFBaseFragment fragment = null;
		
		try {
			Class<EFBaseFragment> fragmentClass = (Class<EFBaseFragment>) Class.forName(getPackageName() + "." +fragmentName);
			if (fragmentClass != null) {
				fragment = (EFBaseFragment) fragmentClass.newInstance();
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return fragment;
	}

	/**
	 * Tab menu calls from fragments, such as InAppBrowzerFragment's onStart/onStop, have no effect
	 * here.
	 */
	@Override
	public void setVisibleTabMenu(boolean isVisible) {
		
	}
	
	@Override
	public void setVisibleTabMenuWithAnim(boolean isVisible) {
		
	}
	
	@Override
	public void setTabMenuNew(String tabName, boolean hasNew) {
		
	}

	@Override
	public int getDisplayWidth() {
		return mWidth;
	}

	@Override
	public int getDisplayHeight() {
		return mHeight;
	}
	
	@Override
	public int getFooterHeight() {
		return mFooterHeight;
	}

	@Override
	public void showFragment(int pos) {
		
	}

	@Override
	public void sideMenuOpen(View v) {
		
	}

	@Override
	public void checkNewStatus() {
		
	}

	/**
	 * Fragments pushed from outside use the open/close animations rather than the initial fade.
	 */
	@Override
	public void showFragment(Fragment fragment) {
		showFragment(fragment, false);
	}

	/**
	 * Each transaction is added to the back stack, so the back key returns to the previous
	 * fragment.
	 */
	private void showFragment(Fragment fragment, boolean isInit) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (isInit) {
			fragmentTransaction.setCustomAnimations(R.anim.activity_faidin_enter, R.anim.activity_faidout_exit, R.anim.activity_faidin_enter, R.anim.activity_faidout_exit);
		} else {
			fragmentTransaction.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit);
		}
		fragmentTransaction.replace(R.id.content, fragment);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

}
