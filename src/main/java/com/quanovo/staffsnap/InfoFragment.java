/*
 * Shows a paged set of information images fetched from a remote endpoint, pages through them
 * automatically, then moves on to TopActivity. onResume requests the data when none is held. The
 * listener stores the image list and calls showTopVisual, which builds one page per image, the
 * radio-button indicator and a fresh adapter, then starts an AutoPager task. That task polls every
 * 100 ms and posts nextPage to the UI thread once mAutoTime is older than the interval. When
 * mPosition reaches the page count, its loop ends and onPostExecute calls nextActivity.
 */
package com.quanovo.staffsnap;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.FreeContentModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends EFBaseFragment {

    private static final String TAG = "InfoFragment";

    private static final String MENU_SHOP = "app-api://show_shop_top";
    private static final String MENU_COUPON = "app-api://show_coupon_top";
    private static final String MENU_NEWS = "app-api://show_news_top";
    private static final String MENU_APPBROWSER = "app-api://show_appbrowser_";

    private ViewGroup mGroupLoading;
    private ViewGroup mGroupBody;

    /**
     * Holds one layout id per image, so its size is the page count used by the adapter, the
     * indicator, nextPage and the AutoPager loop.
     */
    private List<Integer> layout_resources = new ArrayList<>();
    private List<FreeContentModel.FreeContentImage> mImageList;

    private ViewPager mViewPager;

    /**
     * Index of the current page, read by the AutoPager background loop; nextPage can raise it to
     * the page count, which ends that loop.
     */
    private int mPosition;
    /**
     * Time in ms of the last touch, page change or automatic advance; the AutoPager turns the page
     * once its interval has passed since this value.
     */
    private long mAutoTime;
    private RadioGroup mRadioGroup;
    private ImageButton mSvDetailButton;
    private ImageButton mSkipButton;
    private FreeContentModel.FreeContentData mData;


    private FailOverOnLoadListener<FreeContentModel> mFreeContentsListener;
    private JsonCacheManager mClient;

    private AutoPager mAutoPager;
    /**
     * Set true to end the AutoPager loop on pause or exit; cleared whenever a new pager is
     * started.
     */
    private boolean isPagerStop;

    EFBaseFragment currentFragment;

    private InfoAdapter mAdapter;

    /**
     * Bound to the looper of the thread that constructs the fragment; AutoPager posts nextPage
     * through it so page changes run there.
     */
    private Handler handler = new Handler();

    AppSettingManager mSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = JsonCacheManagerBuilder.build(getActivity());
        mSetting = new AppSettingManager(getActivity().getApplicationContext());
        isPagerStop = false;
        mPosition = 0;
        // The adapter made here is replaced by createViewPager each time the pages are rebuilt.
        mAdapter = new InfoAdapter(getChildFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_info, container, false);

        mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
        mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);

        mViewPager = (ViewPager) view.findViewById(R.id.fragment_info_viewpager);
        mRadioGroup = (RadioGroup) view.findViewById(R.id.fragment_info_pager_page_control);

        mSvDetailButton = (ImageButton) view.findViewById(R.id.fragment_info_btn_sv_service);
        // Opens the in-app browser fragment through the host activity's showFragment.
        mSvDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment fragment = new InAppBrowzerFragment();
                Bundle args = new Bundle();
                args.putString("url", "");
                fragment.setArguments(args);

                ((EFBaseActivity) (getActivity())).showFragment(fragment);
            }
        });

        mSkipButton = (ImageButton) view.findViewById(R.id.fragment_info_btn_skip);
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before leaving so repeated taps do not call nextActivity again.
                v.setEnabled(false);
                nextActivity();
            }
        });

        // The listener must exist before onResume issues the request, and onCreateView runs before
        // onResume.
        setListners();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume fetches; later resumes reuse mData and just rebuild the pages and
        // restart the pager that onPause cancelled.
        if (mData == null) {

            mGroupLoading.setVisibility(View.VISIBLE);
            mGroupBody.setVisibility(View.GONE);

            RequestUrlUtil requestURL = new RequestUrlUtil();
            String url = AppConfig.getURLFreeContentsBaseForGET() + "app/Information";
            requestURL.setUrl(url);
            mClient.requestCachelessGet(requestURL.getGetUrl(), FreeContentModel.class, mFreeContentsListener);

        } else {
            showTopVisual();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAutoPager != null) {
            // The flag ends the background loop; cancel(true) interrupts its sleep, and the caught
            // InterruptedException is printed before the loop sees the flag and exits.
            isPagerStop = true;
            mAutoPager.cancel(true);
        }
    }

    private void setListners() {
        mFreeContentsListener = new FailOverOnLoadListener<FreeContentModel>(getActivity(), mClient) {

            @Override
            public void onLoad(String resultUrl, FreeContentModel model) {

                // Keeping mData lets later resumes skip the request; a null image list leaves zero
                // pages, so the new AutoPager loop ends at once and nextActivity follows.
                mData = model.getData();
                mImageList = mData.getImages();
                showTopVisual();

            }

            @Override
            public void onFailAccess(String requestFile, String message, int statusCode,
                                     boolean validation) {
                // After the base handling, the body replaces the spinner, but no pager is built or
                // started.
                super.onFailAccess(requestFile, message, statusCode, validation);
                mGroupLoading.setVisibility(View.GONE);
                mGroupBody.setVisibility(View.VISIBLE);
            }
        };
    }

    private void showTopVisual() {
        mGroupLoading.setVisibility(View.GONE);
        mGroupBody.setVisibility(View.VISIBLE);
        if (mImageList != null) {
            layout_resources.clear();
            for (int i = 0; i < mImageList.size(); ++i) {
                layout_resources.add(R.layout.fragment_info_page);
            }
            createPageControl();
            createViewPager();
        }
        // The old task reference is dropped and a new one started with a 3000 ms interval: with
        // three images, each page advances just over 3 s after the last activity, checked every
        // 100 ms.
        if (mAutoPager != null) {
            mAutoPager = null;
        }
        mAutoPager = new AutoPager();
        isPagerStop = false;
        mAutoPager.execute(3000);
    }

    private void createPageControl() {
        // Dot size is 16 px per 320 px of display width, e.g. 720 * 16 / 320 = 36 px on a 720 px
        // wide screen.
        int size = ((EFBaseActivity) getActivity()).getDisplayWidth() * 16 / 320;
        ViewGroup.LayoutParams mParams = new LinearLayout.LayoutParams(size, size);

        mRadioGroup.removeAllViews();
        for (int i = 0; i < layout_resources.size(); ++i) {
            RadioButton rb = new RadioButton(getActivity());
            rb.setButtonDrawable(R.drawable.icon_paging);
            // Dots are disabled so they only show the position; each id equals its index, so
            // check(mPosition) selects the matching dot.
            rb.setEnabled(false);
            rb.setId(i);
            if (i == 0) {
                rb.setChecked(true);
            }
            if (mRadioGroup != null) {
                mRadioGroup.addView(rb, mParams);
            }
        }

        // Restores the saved position after a rebuild, such as on resume after a pause.
        mRadioGroup.check(mPosition);
    }

    private void createViewPager() {

        // A fresh adapter on each rebuild makes getCount reflect the current layout_resources.
        mAdapter = new InfoAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.setCurrentItem(mPosition, false);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Only a real change of page restarts the timer; reselecting the same page leaves
                // it as it was.
                if (mPosition != position) {
                    mAutoTime = System.currentTimeMillis();
                }
                mPosition = position;
                mRadioGroup.check(mPosition);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

        });

        mViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Any touch restarts the timer; returning false leaves the event to the pager so
                // swiping still works.
                mAutoTime = System.currentTimeMillis();
                return false;
            }
        });
    }

    /**
     * Builds a fragment by reflection from a class name under the app's package name; any caught
     * failure is printed and null is returned.
     */
    private EFBaseFragment creatFragment(String fragmentName) {

        EFBaseFragment fragment = null;
        try {
            String fullName = getActivity().getPackageName() + "." + fragmentName;
            Class<?> cls = Class.forName(fullName);
            if (cls != null) {
                fragment = (EFBaseFragment) cls.newInstance();
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

        } catch (Fragment.InstantiationException e) {
            e.printStackTrace();

        } catch (IllegalAccessException e) {
            e.printStackTrace();

        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();

        }
        return fragment;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public void prevPage() {

        mAutoTime = System.currentTimeMillis();
        --mPosition;
        // Clamps at the first page; the timer is restarted even when the page does not move.
        if (mPosition < 0) {
            mPosition = 0;
        }

        if (mViewPager != null) {
            mViewPager.setCurrentItem(mPosition, true);
            mRadioGroup.check(mPosition);
        }
    }

    public void nextPage() {
        mAutoTime = System.currentTimeMillis();
        // Incremented unconditionally: with three pages at index 2 it becomes 3, the pager does
        // not move, and the AutoPager loop ends, leading to nextActivity.
        ++mPosition;
        if (mPosition < layout_resources.size()) {
            if (mViewPager != null) {

                mViewPager.setCurrentItem(mPosition, true);
                mRadioGroup.check(mViewPager.getCurrentItem());
            }
        }
    }

    public void nextActivity() {
        if (mAutoPager != null) {
            isPagerStop = true;
            mAutoPager.cancel(true);
        }
        // Guards calls made after the fragment has been detached, such as from the task's
        // onPostExecute.
        if (getActivity() != null) {
            String newVersionName = "2.0.0";
            // Both settings are written before TopActivity starts so it can read them.
            mSetting.setString("app_version_name", newVersionName);

            mSetting.setBoolean("need_to_refresh_top_data", true);

            Intent intent = new Intent(getActivity(), TopActivity.class);
            startActivity(intent);

            // Finishing the host activity keeps Back from returning to these pages.
            getActivity().finish();
        }
    }

    private class InfoAdapter extends FragmentStatePagerAdapter {
        public InfoAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its layout id and image URL by index; mImageList has an entry for
            // each index because layout_resources is filled one per image.
            EFBaseFragment fragment = new InfoPageFragment();
            Bundle args = new Bundle();
            args.putInt(InfoPageFragment.EXTRAS_LAYOUT_RESOURCE,
                    layout_resources.get(position));
            args.putString(InfoPageFragment.EXTRAS_IMAGE_URL, mImageList.get(position).getUrl());
            fragment.setArguments(args);
            // Records the fragment built for the page currently shown.
            if (position == mPosition) {
                currentFragment = fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return layout_resources.size();
        }
    }

    private class AutoPager extends AsyncTask<Integer, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mAutoTime = System.currentTimeMillis();
        }

        @Override
        protected Void doInBackground(Integer... arg0) {
            long autopagingtime;
            if (arg0 != null && arg0.length > 0) {
                // The interval comes from the first argument; with none, it defaults to 5000 ms.
                autopagingtime = (long) arg0[0];
            } else {
                autopagingtime = 5000;
            }

            while (!isPagerStop && mPosition < layout_resources.size()) {
                long now = System.currentTimeMillis();

                if (mAutoTime + autopagingtime < now) {
                    // Each 100 ms tick past the deadline posts an advance; nextPage restarts
                    // mAutoTime when it runs, which pushes the deadline forward.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // Skips an advance posted before the task was cancelled.
                            if (!isCancelled()) {
                                nextPage();
                            }
                        }
                    });
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Moves on to TopActivity unless the task was both cancelled and told to stop.
            if (!isCancelled() || !isPagerStop) {
                nextActivity();
            }
        }
    }
}
