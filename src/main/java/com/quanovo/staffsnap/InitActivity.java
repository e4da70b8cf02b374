/*
 * Runs a first-launch flow: onCreate builds the JSON and image caches, shows a loading group, and
 * pushes the first entry of fragmentNames, which is created by reflection. Each onResume fetches
 * free content, and its listener fills a ViewFlipper with one image view per returned image, swaps
 * the loading group for the body, and starts a timed slideshow driven by mSlideTask while autopage
 * stays true. setButtonFooterSubmit toggles the footer between a text and a button. The button
 * either advances to the next fragment or, at the last one, stores "init_finish" and opens
 * TopActivity. Back-stack changes keep currentFragmentIndex at depth minus one and finish the
 * activity when the stack empties.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.EverforthEasyTracker;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.base.EFBaseInitActivity;
import com.quanovo.staffsnap.model.FreeContentModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InitActivity extends EFBaseInitActivity {

    private static final String TAG = "InitActivity";

    private int[] menuTitles = {
            R.string.title_followbrand,
    };
    /**
     * Simple class names resolved against the package name in creatFragment; the length also sizes
     * fragments and decides when the footer button finishes instead of advancing.
     */
    private String[] fragmentNames = {
            "BrandListFragment",
    };
    /**
     * Lazily filled cache of fragment instances, indexed like fragmentNames.
     */
    private Fragment[] fragments;
    /**
     * -1 before the first show; afterwards kept equal to back stack depth minus one.
     */
    private int currentFragmentIndex;
    private Fragment currentFragment;
    private JsonCacheManager mClient;
    private AppSettingManager mSetting;
    private ImageButton mButtonFooterSubmit;

    private HttpImageCacheManager mHICM;
    private int mDisplayWidth;
    private int mDisplayHeight;


    private ViewFlipper mViewFlipper;

    private ViewGroup mGroupLoading;
    private ViewGroup mGroupBody;
    private ViewGroup mGroupFooter;
    private TextView mGroupFooterText;
    private Handler mHandler = new Handler();
    /**
     * Prevents posting the slide task twice when onLoad runs again; cleared in onPause so that
     * mSlideTask stops rescheduling itself.
     */
    private boolean autopage = false;

    private FailOverOnLoadListener<FreeContentModel> mFreeContentsListener;

    //set the arguments of the fragment at index
    private void setFragmentParams(int index){
        // Only index 0 receives arguments; any other index would get none.
        switch(index){
            case 0:
                Bundle bundle = new Bundle();
                bundle.putBoolean("extra_show_title", false);
                bundle.putBoolean("extra_show_menu", true);
                bundle.putString("extras_mode", "extras_mode_init");
                // Called right after creation in showFragment(int), before the fragment is
                // committed.
                fragments[index].setArguments(bundle);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        EverforthEasyTracker.setEnabled(true);
        mSetting = new AppSettingManager(this);
        mClient = JsonCacheManagerBuilder.build(getApplicationContext());

        // Setup for cached image download
        if (Build.VERSION.SDK_INT <= 8) {
            // froyo
            mHICM = new HttpImageCacheManager(getApplicationContext(), 1);
        } else if (Build.VERSION.SDK_INT < 11) {
            // lower
            mHICM = new HttpImageCacheManager(getApplicationContext(), 2);
        } else {
            // higher
            mHICM = new HttpImageCacheManager(getApplicationContext(), 3);
        }

        setContentView(R.layout.activity_init);

        // The display size is read once here and returned as-is by getDisplayWidth and
        // getDisplayHeight.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        mDisplayWidth = disp.getWidth();
        mDisplayHeight = disp.getHeight();

        //view set up
        mGroupLoading = (ViewGroup) findViewById(R.id.group_loading);
        // Loading stays visible and the body hidden until the free-content listener swaps them.
        mGroupLoading.setVisibility(View.VISIBLE);
        mGroupBody = (ViewGroup) findViewById(R.id.group_body);
        mGroupBody.setVisibility(View.GONE);

        mGroupFooter = (ViewGroup) findViewById(R.id.activity_init_group);
        mGroupFooterText = (TextView) findViewById(R.id.activity_init_text_empty);
        mGroupFooterText.setVisibility(View.VISIBLE);
        mButtonFooterSubmit = (ImageButton)findViewById(R.id.activity_init_button_submit);
        // The button stays hidden until setButtonFooterSubmit is called with next set to true.
        mButtonFooterSubmit.setVisibility(View.GONE);
        mButtonFooterSubmit.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // With one entry in fragmentNames, 0 < 0 is false, so a tap always takes the
                // finishing branch.
                if(currentFragmentIndex < fragmentNames.length-1){
                    showFragment(currentFragmentIndex+1);
                }else{
                    // Disabling the button stops a second tap from starting TopActivity again
                    // before this activity finishes.
                    v.setEnabled(false);
                    mSetting.setBoolean("init_finish", true);
                    Intent intent = new Intent(InitActivity.this, TopActivity.class);
                    InitActivity.this.startActivity(intent);
                    InitActivity.this.finish();
                }
            }
        });

        mViewFlipper = (ViewFlipper) findViewById(R.id.fragment_init_brand_viewflipper);
        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein_from_right));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fadeout_to_left));

        // The runtime array type is EFBaseFragment[], so storing any other Fragment here would
        // throw ArrayStoreException.
        fragments = new EFBaseFragment[fragmentNames.length];

        FragmentManager fManager = getSupportFragmentManager();
        fManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                int stackCount = getSupportFragmentManager().getBackStackEntryCount();
                // Every showFragment call adds one back stack entry, so popping the first one
                // empties the stack and ends the activity.
                if (stackCount == 0) {
                    //app finish
                    InitActivity.this.finish();
                    InitActivity.this.moveTaskToBack(true);
                } else {
                    // For example, a depth of 1 gives index 0; this assumes the entries were
                    // pushed in index order.
                    currentFragmentIndex = stackCount-1;
                    currentFragment = fragments[currentFragmentIndex];
                }
            }
        });

        setupListeners();
        currentFragmentIndex = -1;
        showFragment(0);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        setIntent(intent);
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
        // Runs on every resume, so returning to the screen refetches the content and rebuilds the
        // flipper.
        requestListData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A slide already posted still runs once, shows the next view, and then does not
        // reschedule itself.
        autopage = false;
    }

    private void setupListeners() {

        mFreeContentsListener = new FailOverOnLoadListener<FreeContentModel>(this, mClient) {

            @Override
            public void onLoad(String url, FreeContentModel model) {

                final String TAG = "InitActivity";

                Log.d(TAG, "mFreeContentListener　onLoad()");

                FreeContentModel.FreeContentData content = model.getData();
                ArrayList<FreeContentModel.FreeContentImage> images = content.getImages();

                LayoutInflater infrater = LayoutInflater.from(InitActivity.this);

                // When the images are null or empty, the flipper keeps whatever children it
                // already has.
                if ((images != null) && (images.size() > 0)) {
                    // Clearing first stops a repeat load from appending duplicate pages.
                    mViewFlipper.removeAllViews();
                    for (FreeContentModel.FreeContentImage i : images) {
                        View view = infrater.inflate(R.layout.group_freecontents_image, null);
                        ImageView im = (ImageView)view.findViewById(R.id.freecontents_image);
                        ProgressBar pb = (ProgressBar)view.findViewById(R.id.freecontents_progress);

                        // Hands the URL, image view and progress bar to the image cache manager
                        // for this page.
                        mHICM.request(i.getUrl(), im, pb);

                        mViewFlipper.addView(view, new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
                    }
                }

                // Unless isActive() is true, the slideshow is not started and the loading group
                // stays up.
                if (isActive()) {
                    if (!autopage) {
                        autopage = true;
                        // The first slide change comes after 6000 ms, and later ones every 4000 ms
                        // via mSlideTask.
                        mHandler.postDelayed(mSlideTask, 6000);
                    }

                    mGroupLoading.setVisibility(View.GONE);
                    mGroupBody.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    private void requestListData() {

        RequestUrlUtil requestURL = new RequestUrlUtil();

        String url = AppConfig.getURLFreeContentsBaseForGET() + "";
        requestURL.setUrl(url);

        mClient.requestGet(requestURL.getGetUrl(), FreeContentModel.class, mFreeContentsListener);
     }

    /**
     * Advances the flipper, then posts itself again 4000 ms later only while autopage is set and
     * isActive() holds.
     */
    private Runnable mSlideTask = new Runnable() {
        @Override
        public void run() {

            mViewFlipper.showNext();

            if (autopage && isActive()) {
                mHandler.postDelayed(mSlideTask, 4000);
            }
        }
    };

    /**
     * Loads getPackageName() + "." + fragmentName. For example, "BrandListFragment" with package
     * com.quanovo.staffsnap resolves to com.quanovo.staffsnap.BrandListFragment, which must have a
     * public no-arg constructor. On a listed failure it prints the trace and returns null.
     */
    private EFBaseFragment creatFragment(String fragmentName){
        EFBaseFragment fragment = null;

        try {
            Class fragmentClass = Class.forName(this.getPackageName()+"."+fragmentName);
            if(fragmentClass != null){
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

    @Override
    public void showFragment(int index){
        // Creates the fragment and sets its arguments once; later calls reuse the cached instance.
        if(fragments[index] == null){
            fragments[index] = creatFragment(fragmentNames[index]);
            setFragmentParams(index);
        }
        currentFragmentIndex = index;
        // Index-based shows always use the fade animations.
        showFragment(fragments[index], true);
    }

    @Override
    public void showFragment(Fragment fragment){
        // Shows the fragment with the open/close animations and leaves currentFragmentIndex
        // unchanged.
        showFragment(fragment, false);
    }

    /**
     * Show Fragment
     *
     * @param byMenu shown by menu index (true), otherwise (false)
     */
    public void showFragment(Fragment fragment, boolean byMenu) {

        currentFragment = fragment;

        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction transaction = fManager.beginTransaction();
        // The four animations cover enter, exit, pop-enter and pop-exit.
        if (byMenu) {
            transaction.setCustomAnimations(R.anim.activity_faidin_enter, R.anim.activity_faidout_exit, R.anim.activity_faidin_enter, R.anim.activity_faidout_exit);
        } else {
            transaction.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit, R.anim.fragment_close_enter, R.anim.fragment_close_exit);
        }
        transaction.replace(R.id.content, fragment);
        // Each show pushes one entry, which the back-stack listener counts to derive
        // currentFragmentIndex.
        transaction.addToBackStack(null);

        transaction.commit();
    }

    @Override
    public void setButtonFooterSubmit(Object object, boolean next){
        //find index
        List<String> fList
                = Arrays.asList(fragmentNames);
        // Matches the caller's simple class name against fragmentNames and yields -1 when it is
        // not listed.
        int index = fList.indexOf(object.getClass().getSimpleName());
        setButtonFooterSubmit(index, next);
    }

    private void setButtonFooterSubmit(int index,boolean next){
        // When next is true, the empty-state text is replaced by the submit button; when false,
        // the reverse happens.
        if (next) {
            mGroupFooterText.setVisibility(View.GONE);
            mButtonFooterSubmit.setVisibility(View.VISIBLE);
        } else {
            mGroupFooterText.setVisibility(View.VISIBLE);
            mButtonFooterSubmit.setVisibility(View.GONE);
        }
    }

    @Override
    public void setVisibleTabMenu(boolean visible) {
    }

    @Override
    public void setVisibleTabMenuWithAnim(boolean visible) {
    }

    @Override
    public void setTabMenuNew(String titleName, boolean visible) {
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
        // Returns the raw layout-param height, which is negative for MATCH_PARENT or WRAP_CONTENT,
        // or 0 when the footer group was not found.
        return mGroupFooter != null ? mGroupFooter.getLayoutParams().height : 0;
    }

    @Override
    public void sideMenuOpen(View view) {
    }

    @Override
    public void checkNewStatus(){
    }
}
