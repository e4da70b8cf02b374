/*
 * Hosts the app's main screen: a four-tab bar whose tabs swap fragments into R.id.content on the
 * support back stack, a side menu that slides open, a sliding submenu drawer, and badges for new
 * news and coupons. On each resume it handles any push message that launched it, schedules delayed
 * server queries whose listeners feed NewStatusManager instances and update the badges, and
 * prompts for missing settings one dialog at a time. The current user is fetched before the
 * delayed news and coupon queries, so the coupon query can read the followed_shop flag that the
 * user listener writes. Fragments call back into it for display sizes, gender and display-mode
 * settings, like-refresh timestamps and tab-bar visibility. Tab-specific calls are forwarded to
 * the SNAP or FEATURE fragment only while that tab index is current.
 */
package com.quanovo.staffsnap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.location.LocationUpdater;
import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.model.NeedToUpdateResponseModel;
import com.quanovo.libv2.model.NewIconShowable;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.push.PushMessageManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.EverforthEasyTracker;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.libv2.view.SideSlideLayout;
import com.quanovo.staffsnap.base.EFBaseFacebookActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.dialog.ModalDialogListener;
import com.quanovo.staffsnap.dialog.SelectGenderDialog;
import com.quanovo.staffsnap.dialog.SelectViewTypeDialog;
import com.quanovo.staffsnap.dialog.SettingHighlightDialog;
import com.quanovo.staffsnap.model.CouponListModel;
import com.quanovo.staffsnap.model.MessageData;
import com.quanovo.staffsnap.model.MessageListModel;
import com.quanovo.staffsnap.model.NewsListModel;
import com.quanovo.staffsnap.model.PushMessageModel;
import com.quanovo.staffsnap.model.SnapListModel;
import com.quanovo.staffsnap.model.UserModel;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.quanovo.staffsnap.util.UserLoginManager;
import com.facebook.Session;
import com.facebook.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.lanlebex.LanleBexManagerFactory;

import net.arnx.jsonic.JSON;

/**
 * Main activity and receiver of the modal dialogs' results through onModalDialogClick. Tab state
 * is spread over parallel arrays indexed 0 to 3, which must stay the same length for the loops in
 * onCreate and the tab-selection methods.
 */
public class TopActivity extends EFBaseFacebookActivity implements ModalDialogListener {
    private final static String TAG = "TopActivity";
    private UserLoginManager mULM;

    private SideSlideLayout mSideSlideLayout;
    /**
     * Mirrors whether the side menu is open. sideMenuOpen sets it before the scroll starts, and
     * the SideSlideLayout listener and closeSideMenu set it back to false.
     */
    private boolean mSideSlideOpen;
    private ViewGroup mSideMenu;
    /**
     * Button that opened the side menu. It stays disabled while the menu is open, and the close
     * callback re-enables it and drops the reference.
     */
    private View mSideSlideOpenBtn;
    private Handler mHandler;

    private ViewGroup mMenu;
    private ViewGroup mMenuTab;
    private ViewGroup mMenuNew;
    /**
     * Last requested tab-bar visibility. setVisibleTabMenuWithAnim compares against it, so a
     * repeated request with the same value is ignored.
     */
    private boolean menuVisible;
    /**
     * Index i of menu_ids, menus, menu_bg, menuTitles, fragmentNames and fragments all describe
     * the same tab.
     */
    private int[] menu_ids = {R.id.menu1, R.id.menu2, R.id.menu3, R.id.menu4};
    private ToggleButton[] menus;
    private int[] new_ids = {R.id.new1, R.id.new2, R.id.new3, R.id.new4};
    private ViewGroup[] news;
    /**
     * A zero entry means that tab has no numeric badge view, so newCounts holds null there and
     * setTabMenuNewCount only toggles the badge.
     */
    private int[] new_count_ids = {0, 0, R.id.new_count3, 0};
    private TextView[] newCounts;
    /**
     * Maps a NewStatusManager preference key to a badge index by position. It has five entries
     * against four badges, so setTabMenuNew and setTabMenuNewCount bound-check the index against
     * news.length.
     */
    private String[] new_tags = {"pref_new_blog_manager", null, "pref_new_news_manager", "pref_new_coupon_manager", null};
    private NewStatusManager mNewNewsMan;
    private NewStatusManager mNewCouponMan;
    private NewStatusManager mNewInfoMan;

    /**
     * Set by a tab click just before showFragment(int), so the next commit id goes to mFragmentID
     * instead of fragmentTransactionList. It is cleared right after that commit.
     */
    private boolean mClickTab = false;
    /**
     * Commit id of the most recent transaction started by a tab click, exposed through
     * getFragmentId.
     */
    private int mFragmentID = 0;

    private String[] menuTitles = {"FIND", "SNAP", "FEATURE", "SHOP"};
    private int[] menu_bg = {
            R.drawable.menu_find,
            R.drawable.menu_snap,
            R.drawable.menu_feature,
            R.drawable.menu_shop
    };
    /**
     * Lazily created tab fragments, cached so that returning to a tab reuses the same instance.
     * The array is created as EFBaseFragment[], so only EFBaseFragment instances can be stored in
     * it.
     */
    private Fragment[] fragments;
    private String[] fragmentNames = {
            "FindMenuFragment",
            "SnapTabSwipeFragment",
            "FeatureTabSwipeFragment",
            "ShopMenuFragment"
    };

    /**
     * Commit id of the latest non-tab transaction, keyed by the fragment's simple class name. A
     * later show of the same class overwrites the entry.
     */
    private HashMap<String, Integer> fragmentTransactionList;

    private AppSettingManager mSetting;
    private JsonCacheManager mClient;
    private HttpImageCacheManager mHICM;
    private RequestPoolManager mRPM;
    private SlidingDrawer mSlidingDrawer;
    private ViewGroup mSlidingHandle;
    private ViewGroup mSlidingContent;
    private int mDisplayWidth;
    private int mDisplayHeight;
    /**
     * Footer height scaled from a 50-unit bar on a 320-unit-wide screen. It is computed once in
     * onCreate.
     */
    private int mFooterHeight;

    private Fragment currentFragment;
    /**
     * Index of the selected tab, starting at -1. It keeps its last tab value while a non-tab
     * fragment is on top, so the SNAP and FEATURE forwards below still reach fragments[1] or
     * fragments[2] in that case.
     */
    private int currentFragmentIndex;
    /**
     * When true, checkNewStatusV2 refetches the current user first. The user listener clears it
     * and calls checkNewStatusV2 again, which then runs checkNewStatus.
     */
    private boolean mIsNewStatus = false;

    private LocationUpdater mLocationUpdater;

    private static final String SUBMENU = "submenu";

    /**
     * Set when a startup dialog is shown, and tested so that only one of them is open at a time.
     */
    private boolean mIsShowingModalDialog = false;

    private PushMessageManager mPushManager;
    public static final String PUSH_STRING_APPARELCLOUD_NEWS = "-apparelcloud.news-";
    public static final String PUSH_STRING_MESSAGE = "-message-";
    public static final String PUSH_STRING_MESSAGECLASS = "-messageclass-";

    private PushMessageModel mPushMessage;
    /**
     * Alert text of the last push message taken, or empty. showPushAlertDialog uses it as the
     * dialog message.
     */
    private String mAlertMes;
    /**
     * Fragment to open when the push alert's action 0 is chosen. null means the alert opens
     * nothing.
     */
    private Fragment mPushFragment;
    /**
     * Push id and resource id of the last message taken. They are reused by sendPushLog and by
     * MessageIdSearch.
     */
    private String mPushId;
    private String mResource_id;

    /**
     * Per-snap like-count adjustment keyed by snap id, accumulated by setLikeCountAdjustment.
     */
    private HashMap<String, Long> mLikeMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_top);

        EverforthEasyTracker.setEnabled(true);

        mHandler = new Handler();
        mLikeMap = new HashMap<String, Long>();
        fragmentTransactionList = new HashMap<String, Integer>();

        mULM = UserLoginManager.getInstance(this.getApplicationContext());

        // Pan mode keeps the window size fixed when the soft keyboard opens, so the tab bar is not
        // pushed up.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        mDisplayWidth = disp.getWidth();
        mDisplayHeight = disp.getHeight();
        // Example: a width of 720 gives 720*50/320 = 112.5, plus 0.9 = 113.4, truncated to 113. A
        // width of 480 gives exactly 75, plus 0.9 = 75.9, truncated to 75, so the result only
        // rounds up when the fraction is at least 0.1.
        mFooterHeight = (int) ((float) mDisplayWidth * 50.0f / 320.0f + .9f);
        Log.d(TAG, "w:" + mDisplayWidth + " h:" + mDisplayHeight + " fh:" + mFooterHeight);

        mSetting = new AppSettingManager(this.getApplicationContext());

        mClient = JsonCacheManagerBuilder.build(this.getApplicationContext());
        // Picks the cache manager's mode argument by API level: 8 or lower gives 1, levels 9 to 10
        // give 2, and 11 or higher gives 3.
        if (8 >= Build.VERSION.SDK_INT) {
            mHICM = new HttpImageCacheManager(this.getApplicationContext(), 1);
        } else if (11 > Build.VERSION.SDK_INT) {
            mHICM = new HttpImageCacheManager(this.getApplicationContext(), 2);
        } else {
            mHICM = new HttpImageCacheManager(this.getApplicationContext(), 3);
        }
        // RequestPoolManager is a shared instance bound to the JSON client built just above. It is
        // resumed and paused along with the activity.
        mRPM = RequestPoolManager.getInstance(this.getApplicationContext(), mClient);

        LanleBexManagerFactory.getSharedManager(this.getApplicationContext()).prepare();

        mLocationUpdater = new LocationUpdater(this);

        // Stamps the like-data timestamp at creation, so needsSnapUpdate treats lists loaded
        // before this moment as stale.
        updateLikeDataUpdateTimestamp();

        // Set to true on every creation of the activity, so readers of this setting see a fresh
        // launch.
        mSetting.setBoolean("need_to_refresh_top_data", true);

        mSideSlideLayout = (SideSlideLayout) findViewById(R.id.menu_content_side_slide_layout);
        mSideMenu = (ViewGroup) findViewById(R.id.activity_side_menu);
        // The layout scrolls exactly the side menu's declared width. The layout params must
        // therefore hold a fixed width before this call.
        mSideSlideLayout.setScrollSize(mSideMenu.getLayoutParams().width);
        // Keeps mSideSlideOpen and the opener button in step with the real slide state. This
        // covers closes that happen by drag or by immediateClose as well.
        mSideSlideLayout.setOnChangedSideListener(new SideSlideLayout.OnChangedSideDrawerListener() {
            @Override
            public void onChanged(boolean open, int beforeStatus) {
                if (open) {
                    mSideSlideOpen = true;

                    if (mSideSlideOpenBtn != null) {
                        mSideSlideOpenBtn.setEnabled(false);
                    }

                } else {
                    mSideSlideOpen = false;

                    if (mSideSlideOpenBtn != null) {
                        mSideSlideOpenBtn.setEnabled(true);
                        mSideSlideOpenBtn = null;
                    }
                    // After each close the SNAP tab and any SnapGridFragment re-check the display
                    // mode, since the side menu can change settings.
                    checkSnapTabForRefresh(false);
                }
            }
        });

        mSlidingDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
        mSlidingHandle = (ViewGroup) findViewById(R.id.handle);
        mSlidingContent = (ViewGroup) findViewById(R.id.activity_submenu_group);
        // Tapping the drawer's content area closes the drawer.
        mSlidingContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                visibleSubMenu(false);
            }
        });

        FragmentManager fm = getSupportFragmentManager();

        // Registered once. Every commit made by showFragment and every pop of the back stack
        // passes through this listener.
        FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                // Runs after every commit and pop. Zero entries means the initial fragment was
                // popped, so the activity closes and the task goes to the background. Otherwise
                // the visible fragment gets the keys and its tab, if any, is highlighted.
                int count = getSupportFragmentManager().getBackStackEntryCount();
                if (count == 0) {
                    finish();
                    moveTaskToBack(true);
                } else {
                    currentFragment = getSupportFragmentManager().findFragmentById(R.id.content);
                    if (currentFragment != null)
                        setTabMenuSelected(currentFragment.getClass().getSimpleName());
                }
            }
        };

        fm.addOnBackStackChangedListener(listener);

        mMenu = (ViewGroup) findViewById(R.id.tab_menu);
        mMenuTab = (ViewGroup) findViewById(R.id.tab_menu_tab);
        mMenuNew = (ViewGroup) findViewById(R.id.tab_menu_new);
        // Arrays are sized from menu_ids, so adding a tab means extending every parallel array
        // listed above.
        menus = new ToggleButton[menu_ids.length];
        news = new ViewGroup[new_ids.length];
        newCounts = new TextView[new_count_ids.length];
        // Tab fragments start as null here. showFragment(int) creates each one on first use.
        fragments = new EFBaseFragment[menu_ids.length];

        for (int i = 0; i < menu_ids.length; i++) {
            menus[i] = (ToggleButton) findViewById(menu_ids[i]);
            menus[i].setBackgroundResource(menu_bg[i]);

            if (i < new_ids.length) {
                news[i] = (ViewGroup) findViewById(new_ids[i]);
                // Badges start hidden, and the check listeners show them once counts arrive.
                news[i].setVisibility(View.GONE);

                if (new_count_ids[i] != 0) {
                    newCounts[i] = (TextView) findViewById(new_count_ids[i]);
                } else {
                    newCounts[i] = null;
                }
            }

            // A tab whose fragment name equals SUBMENU toggles the drawer instead of switching
            // fragments. With the current names every tab takes the first branch.
            if(!SUBMENU.equals(fragmentNames[i])) {
                menus[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        int selectTab = 0;
                        // Finds the clicked tab by view id. If no id matched, selectTab stays 0.
                        for(int i = 0; i < menu_ids.length; i++) {
                            if(v.getId() == menu_ids[i]) {
                                selectTab = i;
                                break;
                            }
                        }

                        // Clicking the current tab commits nothing, so no duplicate entry is added
                        // to the back stack. In both cases the drawer is closed.
                        if (selectTab != currentFragmentIndex) {
                            mClickTab = true;
                            currentFragmentIndex = selectTab;
                            showFragment(currentFragmentIndex);
                        }
                        visibleSubMenu(false);
                    }
                });
            } else {
                menus[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (mSlidingDrawer.isOpened()) {
                            visibleSubMenu(false);
                        } else {
                            visibleSubMenu(true);
                        }
                    }
                });
            }
        }

        mPushManager = new PushMessageManager(this);
        // When no push registration exists yet, push messages and vibration are switched on before
        // registering.
        if (!mPushManager.hasRegistrationId()) {
            mSetting.setBoolean("is_enable_push_message", true);
            mSetting.setBoolean("is_enable_push_vibrate", true);
        }
        mPushManager.checkRegistered("YOUR_GCM_SENDER_ID");


        mNewNewsMan   = new NewStatusManager(this, "pref_new_news_manager", 172800000L);   // 48*60*60*1000 (48 hours in milliseconds)
        mNewCouponMan = new NewStatusManager(this, "pref_new_coupon_manager", 1209600000L);  // 14*24*60*60*1000 (2 weeks in milliseconds)
        mNewInfoMan   = new NewStatusManager(this, "pref_new_info_manager", 6048000000l);  // 10*7*24*60*60*1000 (10 weeks in milliseconds)

        // Listeners must exist before showFragment or onResume can issue requests that use them.
        setupListeners();
        menuVisible = true;
        // A value of -1 matches no tab, so the first tab click always commits. The back-stack
        // listener sets the real index after the initial commit.
        currentFragmentIndex = -1;

        // Opens the SNAP tab, index 1, as the bottom entry of the back stack. Popping it empties
        // the stack, which closes the activity.
        showFragment(1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the getIntent call in onResume sees push extras from a
        // relaunch instead of the first launch.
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Report the app install to Facebook
        Settings.publishInstallAsync(getApplicationContext(), getString(R.string.facebook_app_id));

        // Locationの設定
        mLocationUpdater.onResumeForBackground();

        // Reads the current intent on every resume. Push extras therefore take effect on each
        // resume until the intent is replaced.
        noticeToServerIfCalledFromPushMessage(getIntent());
        requestListData();
        mRPM.onResume();
        // Runs after the data requests, so the setting prompts appear over the freshly shown
        // content.
        showOnStartupDialog();

        // The side menu is always shut when the activity comes back to the foreground.
        closeSideMenu();
    }


    @Override
    public void onPause() {
        super.onPause();
        mLocationUpdater.onPause();
        mRPM.onPause();
        // Only callbacks posted through mHandler are removed here.
        mHandler.removeCallbacks(requestTask);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // Back with the side menu open only scrolls the menu shut and is consumed. It never
        // reaches the fragment or pops the back stack.
        if (keyCode == KeyEvent.KEYCODE_BACK && mSideSlideOpen) {
            mSideSlideLayout.scroll();
            ret = false;
        }
        else if (!(currentFragment instanceof EFBaseFragment) || !((EFBaseFragment) currentFragment).onKeyDown(keyCode, event)) {
            ret = super.onKeyDown(keyCode, event);
        }
        else {
            ret = false;
        }
        return ret;
    }


    /**
     * Fetches the first 20 news items tagged as company information. mInfoListForCheckListener may
     * then raise a dialog for the newest one. requestListData runs it one second after each
     * resume.
     */
    private Runnable requestTask = new Runnable() {
        @Override
        public void run() {
            RequestUrlUtil requestURL;
            requestURL = new RequestUrlUtil();
            requestURL.setUrl(AppConfig.getURLNewsForGET());
            requestURL.clreaAllParams();
            requestURL.putParam("_execution_mode", "production");
            requestURL.putParam("tags", "company.free.INFORMATION");
            requestURL.putParam("start", 0);
            requestURL.putParam("limit", 20);
            mClient.requestGet(requestURL.getGetUrl(), NewsListModel.class, mInfoListForCheckListener);
        }
    };

    /**
     * Only index 4 gets arguments (the title from menuTitles and an empty url). For tab indexes 0
     * to 3 nothing is set.
     */
    private void setFragmentParams(int index) {
        switch (index) {
            case 4:
                Bundle bundle = new Bundle();
                bundle.putString("title", menuTitles[index]);
                bundle.putString("url", "");
                fragments[index].setArguments(bundle);
                break;
        }
    }


    private FailOverOnLoadListener<UserModel> mUserListener;

    private void setupListeners() {
        // Handles the current-user response. It records whether any shop is followed and then
        // continues the check chain through checkNewStatusV2.
        mUserListener = new FailOverOnLoadListener<UserModel>(this, mClient) {

            @Override
            public void onLoad(String url, UserModel mode) {
                mIsNewStatus = false;

                // followed_shop becomes true only when no "shop_follow" request is pooled and the
                // user has at least one followed shop. An empty or null list gives false.
                if (!mRPM.contains("shop_follow") && mode.getData().getShop_follow() != null && mode.getData().getShop_follow().size() > 0) {
                    mSetting.setBoolean("followed_shop", true);
                } else {
                    mSetting.setBoolean("followed_shop", false);
                }
                // mIsNewStatus is already false at this point, so this call goes straight to
                // checkNewStatus.
                checkNewStatusV2();
            }

            @Override
            public void onFailAccess(String url, String responseText, int errorcode, boolean offlineaccess) {
                super.onFailAccess(url, responseText, errorcode, offlineaccess);
            }
        };

        // The response is forwarded to MessageIdSearch, and a failure passes null so that
        // MessageIdSearch opens nothing.
        mMessageListAtFirstListener = new FailOverOnLoadListener<MessageListModel>(this, mClient) {
            @Override
            public void onFailAccess(String str, String ures, int errcode, boolean offlineaccess) {
                super.onFailAccess(str, ures, errcode, offlineaccess);
                Log.d("TAG", "onFailAccess()");
                MessageIdSearch(null);
            }

            @Override
            public void onLoad(String url, MessageListModel mode) {
                Log.d("TAG", "onLoad()");
                MessageIdSearch(mode.getData());
            }
        };

        // Failures are ignored, so the badge keeps its last state.
        mNewsListForCheckListener = new FailOverOnLoadListener<NewsListModel>(this, mClient) {
            @Override
            public void onFailAccess(String str, String ures, int errcode, boolean offlineaccess) {
            }

            @Override
            public void onLoad(String url, NewsListModel mode) {
                // The response is dropped if the activity is no longer active, leaving the manager
                // and the badge untouched.
                if (!isActive())
                    return;
                Log.d(TAG, "mNewsListForCheckListener.onLoad()");
                Log.d("News", "TopActivity.mNewsListForCheckListener.onLoad");
                Log.d("News", "addNewStatus: " + mode.getData().size() + " items");
                // Every returned item is registered, and the badge at index 2 then shows
                // mNewNewsMan.count() both as visibility and as text.
                addNewStatus(mode.getData(), mNewNewsMan);

                mNewNewsMan.verbose();

                setTabMenuNewCount("pref_new_news_manager", mNewNewsMan.count());
                Log.d("News", "news new count:" + mNewNewsMan.count());
            }
        };

        // Coupon results register into mNewCouponMan. The coupon badge at index 3 shows or hides
        // with no number, because that tab has no count view.
        mCouponListForCheckListener = new FailOverOnLoadListener<CouponListModel>(this, mClient) {
            @Override
            public void onFailAccess(String str, String ures, int errcode, boolean offlineaccess) {
            }

            @Override
            public void onLoad(String url, CouponListModel mode) {
                if (requestTask == null)
                    return;
                Log.d(TAG, "mCouponListForCheckListener.onLoad()");
                addNewStatus(mode.getData(), mNewCouponMan);
                mNewCouponMan.verbose();
                setTabMenuNew("pref_new_coupon_manager", (mNewCouponMan.count() > 0));
                Log.d(TAG, "coupon new count:" + mNewCouponMan.count());
            }
        };

        // Information items register into both managers. The news manager gets the whole list and
        // the info manager gets only the newest item, index 0.
        mInfoListForCheckListener = new FailOverOnLoadListener<NewsListModel>(this, mClient) {
            @Override
            public void onFailAccess(String str, String ures, int errcode, boolean offlineaccess) {
            }

            @SuppressLint("SimpleDateFormat")
            @Override
            public void onLoad(String url, NewsListModel mode) {
                if (requestTask == null)
                    return;
                Log.d(TAG, "mInfoListForCheckListener.onLoad()");
                if (!isActive())
                    return;
                // An empty or null list returns before get(0) is reached.
                if (mode.getData() == null || mode.getData().size() <= 0)
                    return;
                addNewStatus(mode.getData(), mNewNewsMan);
                addNewStatus(mode.getData().get(0), mNewInfoMan);
                mNewInfoMan.verbose();
                int newstatus = mNewInfoMan.count();
                Log.d(TAG, "info new count: " + newstatus);
                // When the newest item is counted as new, a dialog shows its publication date in
                // R.string.format_date_2. consume is called with that id before the dialog
                // appears.
                if (newstatus > 0) {
                    final String id = mode.getData().get(0).getId();
                    final Date d = mode.getData().get(0).getPublicAtInDate();
                    SimpleDateFormat ds = new SimpleDateFormat(getString(R.string.format_date_2));
                    String msg = String.format(getString(R.string.message_info), ds.format(d));
                    mNewInfoMan.consume(id);
                    CustomDialog customDialogImpl = new CustomDialog();
                    customDialogImpl.setResouce(R.layout.dialog_custom_show);
                    customDialogImpl.setTitle(R.string.message_info_title);
                    customDialogImpl.setMessage(msg);
                    customDialogImpl.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {
                        @Override
                        public void onClickCustomDialog(CustomDialog.CustomAction action) {
                            switch (action.action) {
                                // Action code 0 closes the side menu at once and pushes a
                                // NewsDetailFragment for the item onto the back stack.
                                case 0:

                                    if (mSideSlideOpen) {
                                        mSideSlideLayout.immediateClose();
                                    }

                                    Fragment fragment = new NewsDetailFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("extra_id", id);
                                    bundle.putString("extra_title", getString(R.string.title_news_palgroup));
                                    fragment.setArguments(bundle);
                                    showFragment(fragment);

                                    break;
                            }
                        }
                    });
                    customDialogImpl.show(getSupportFragmentManager(), "");
                }
            }
        };
    }

    private FailOverOnLoadListener<MessageListModel> mMessageListAtFirstListener;

    private FailOverOnLoadListener<NewsListModel> mNewsListForCheckListener;
    private FailOverOnLoadListener<CouponListModel> mCouponListForCheckListener;

    private FailOverOnLoadListener<NewsListModel> mInfoListForCheckListener;

    /**
     * Copies the typed list into an ArrayList<NewIconShowable>, because registAll takes that
     * element type. Generic lists are not covariant.
     */
    private <T extends NewIconShowable> void addNewStatus(ArrayList<T> contents, NewStatusManager man) {
        ArrayList<NewIconShowable> items = new ArrayList<NewIconShowable>();

        for (T item : contents) {
            items.add(item);
        }
        man.registAll(items);
    }

    /**
     * Single-item form, used for the newest information item only.
     */
    private <T extends NewIconShowable> void addNewStatus(T content, NewStatusManager man) {
        ArrayList<NewIconShowable> items = new ArrayList<NewIconShowable>();
        items.add(content);
        man.registAll(items);
    }

    /**
     * The information request runs one second later. Setting mIsNewStatus first makes
     * checkNewStatusV2 refetch the user. The direct checkNewStatus call schedules its own news and
     * coupon queries two seconds later.
     */
    private void requestListData() {
        new Handler().postDelayed(requestTask, 1000);
        mIsNewStatus = true;
        checkNewStatusV2();
        checkNewStatus();
    }

    /**
     * Builds a fragment by reflection from the app package name plus strName. The class needs an
     * accessible no-argument constructor. Lookup or instantiation failures are printed and return
     * null.
     */
    private EFBaseFragment creatFragment(String strName) {
        Class classFragment;
        EFBaseFragment baseFragment = null;
        try {
            classFragment = Class.forName(getPackageName() + "." + strName);
            if (classFragment != null) {
                baseFragment = (EFBaseFragment) classFragment.newInstance();
            }
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return baseFragment;
    }


    @Override
    public void showFragment(int index) {
        // Creates each tab's fragment once and keeps it in fragments for reuse.
        if (fragments[index] == null) {
            fragments[index] = creatFragment(fragmentNames[index]);
            setFragmentParams(index);
        }

        // Tab switches use the fade animations and go on the back stack like any other fragment.
        showFragment(fragments[index], true);
        // Highlights the tab right away. The back-stack listener highlights it again after the
        // commit runs.
        setTabMenuSelected(index);
    }

    @Override
    public void showFragment(Fragment fragment) {
        // Non-tab fragments use the open/close slide animations.
        showFragment(fragment, false);
    }

    /**
     * Replaces R.id.content with the fragment and pushes the change onto the back stack under the
     * previous fragment's simple name, which is null the first time.
     */
    private void showFragment(Fragment fragment, boolean bMenu) {

        String beforeFragmentName = null;
        if (currentFragment != null) {
            beforeFragmentName = currentFragment.getClass().getSimpleName();
        }

        // The argument must be an EFBaseFragment, or this cast throws ClassCastException.
        currentFragment = (EFBaseFragment) fragment;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // An empty transaction is committed first, and the real replacement is built on a fresh
        // transaction.
        fragmentTransaction.commit();
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Enter/exit and pop-enter/pop-exit pairs are set here, so popping reverses the same
        // animation.
        if (bMenu) {
            fragmentTransaction.setCustomAnimations(
                    R.anim.activity_faidin_enter,
                    R.anim.activity_faidout_exit,
                    R.anim.activity_faidin_enter,
                    R.anim.activity_faidout_exit);
        } else {
            fragmentTransaction.setCustomAnimations(
                    R.anim.fragment_open_enter,
                    R.anim.fragment_open_exit,
                    R.anim.fragment_close_enter,
                    R.anim.fragment_close_exit);
        }

        // The fragment is tagged with its simple class name. checkSnapTabForRefresh and the
        // back-stack listener match fragments by this same name.
        fragmentTransaction.replace(R.id.content, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(beforeFragmentName);

        // A tab click records its commit id in mFragmentID. Any other call records it in
        // fragmentTransactionList under the fragment's class name.
        if (mClickTab) {
            mFragmentID  = fragmentTransaction.commit();
            Log.d(TAG, "FRAGMENT ID: " + mFragmentID);
            mClickTab = false;

        } else {
            int id = fragmentTransaction.commit();
            Log.d("FragmentManager", "Added fragment '" + fragment.getClass().getSimpleName() + "' with id " + id);
            fragmentTransactionList.put(fragment.getClass().getSimpleName(), id);
        }
    }

    /**
     * Only classes shown through the non-tab path have an entry. For other classes get returns
     * null, and unboxing it to int throws NullPointerException.
     */
    public int getFragmentTransactionID(Fragment f) {
        return fragmentTransactionList.get(f.getClass().getSimpleName());
    }

    /**
     * Selects exactly one tab. An index outside 0 to 3, such as -1, clears all of them.
     */
    private void setTabMenuSelected(int arg) {
        for (int i = 0; i < menu_ids.length; i++) {
            if (arg == i) {
                menus[i].setSelected(true);
            } else {
                menus[i].setSelected(false);
            }
        }
    }

    /**
     * Names that are not tab fragment names return early, so detail fragments leave the highlight
     * and currentFragmentIndex unchanged.
     */
    private void setTabMenuSelected(String arg) {
        if (!Arrays.asList(fragmentNames).contains(arg)) {
            return;
        }

        for (int i = 0; i < menu_ids.length; i++) {
            if (fragmentNames[i].equals(arg)) {
                if(i < 5) {
                    menus[i].setSelected(true);
                } else {
                    menus[4].setSelected(true);
                    menus[i].setSelected(false);
                }
                // Syncs the index and the current fragment with the tab whose fragment is now on
                // top after a commit or pop.
                currentFragmentIndex = i;
                currentFragment = fragments[currentFragmentIndex];
            } else {
                menus[i].setSelected(false);
            }
        }
    }

    /**
     * Shows or hides the bar, its tab row and its badge row together, without animation. The tab
     * buttons are disabled while hidden, so they cannot take clicks.
     */
    @Override
    public void setVisibleTabMenu(boolean visible) {
        menuVisible = visible;
        if (menuVisible) {
            mMenu.setVisibility(View.VISIBLE);
            mMenuTab.setVisibility(View.VISIBLE);
            mMenuNew.setVisibility(View.VISIBLE);
        } else {
            mMenu.setVisibility(View.GONE);
            mMenuTab.setVisibility(View.GONE);
            mMenuNew.setVisibility(View.GONE);
        }
        for (int i = 0; i < menu_ids.length; i++) {
            menus[i].setEnabled(visible);
        }
    }

    @Override
    public void setVisibleTabMenuWithAnim(boolean visible) {

        // Repeating the current state does nothing, so a second hide cannot restart the animation.
        if (menuVisible != visible) {

            menuVisible = visible;
            Animation anim;
            if (menuVisible) {
                anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_open);
            } else {
                anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.menu_close);
            }
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Views are made visible when a show animation starts, and hidden only after a
                    // hide animation ends, so the animation stays visible in both directions.
                    if (menuVisible) {
                        mMenu.setVisibility(View.VISIBLE);
                        mMenuTab.setVisibility(View.VISIBLE);
                        mMenuNew.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!menuVisible) {
                        mMenu.setVisibility(View.GONE);
                        mMenuTab.setVisibility(View.GONE);
                        mMenuNew.setVisibility(View.GONE);
                    }
                }
            });
            mMenu.startAnimation(anim);
            // A runnable posted after the animation's duration applies the same final visibility
            // again, reading menuVisible as it is at that time.
            long delay = anim.getDuration();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (menuVisible) {
                        mMenu.setVisibility(View.VISIBLE);
                        mMenuTab.setVisibility(View.VISIBLE);
                        mMenuNew.setVisibility(View.VISIBLE);
                    } else {
                        mMenu.setVisibility(View.GONE);
                        mMenuTab.setVisibility(View.GONE);
                        mMenuNew.setVisibility(View.GONE);
                    }
                }
            }, delay);

            // Buttons are enabled or disabled immediately, before the animation finishes.
            for (int i = 0; i < menu_ids.length; i++) {
                menus[i].setEnabled(visible);
            }
        }
    }

    @Override
    public void setTabMenuNew(String tag, boolean mode) {
        // Example: "pref_new_coupon_manager" is at index 3 of new_tags, so badge news[3] is
        // toggled. A null or unknown tag gives -1 and nothing changes.
        int index = Arrays.asList(new_tags).indexOf(tag);

        if (index >= 0 && index < news.length) {
            news[index].setVisibility(mode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Example: "pref_new_news_manager" maps to index 2, so news[2] is shown when the count is
     * above 0 and newCounts[2] gets the number. An index whose count view is null only toggles
     * visibility.
     */
    public void setTabMenuNewCount(String tag, int count) {
        int index = Arrays.asList(new_tags).indexOf(tag);
        if (index >= 0 && index < news.length) {
            news[index].setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            if (newCounts[index] != null) {
                newCounts[index].setText(String.valueOf(count));
            }
        }
    }

    /**
     * For an intent marked as launched from a push message, it sends an acknowledgement through
     * the push manager and reads whether an alert dialog should open. It then takes any queued
     * push message.
     */
    public void noticeToServerIfCalledFromPushMessage(Intent intent) {
        Log.d(TAG, "noticeToServerIfCalledFromPushMessage()");
        if (intent.getBooleanExtra("extras_is_kicked_from_push", false)) {
            Log.d(TAG, "detect called by a push message");

            String pushId = intent.getStringExtra("extras_push_id");
            mPushManager.noticeToServer(pushId, mClient, AppConfig.getURLACKPushMessageBaseForPOST(), AppConfig.getURLAddAsyncLogForPOST());

            Log.d(TAG, "pushId:" + pushId);

            // mDialogOpenFlag changes only when the intent carries the push marker. Otherwise it
            // keeps its value from the previous push launch.
            mDialogOpenFlag = false;
            mDialogOpenFlag = intent.getBooleanExtra("extras_push_alert_dialog_open", false);
        }
        showPushMessageIfReceivedDummy();

    }

    /*
     * Push Messageから起動される場合、getItentから引数をひろって、対応する。
     */

    private Boolean mDialogOpenFlag = false;

    /**
     * Takes one queued message, decodes it, stores its ids and alert text, and requests the
     * acknowledgement URL. When the dialog flag is set it shows the common alert with nothing to
     * open.
     */
    public void showPushMessageIfReceivedDummy() {
        if (mPushManager.countMessage() > 0) {

            PushMessageModel pushmod = JSON.decode(mPushManager.takeMessage(), PushMessageModel.class);

            // push リソースID用
            mPushId = pushmod.getPushid();
            mResource_id = pushmod.getResource_id();

            // Acknowledges the push by requesting the ACK base URL with the push id appended. The
            // default listener handles the response.
            mClient.requestGet(AppConfig.getURLACKPushMessageBaseForPOST() + pushmod.getPushid(), BaseCacheModel.class, new FailOverOnLoadListener<BaseCacheModel>(this, mClient));
            mAlertMes = "";

            // mAlertMes stays empty unless the alert is a non-empty string.
            if ((pushmod.getAlert()) != null && !"".equals(pushmod.getAlert()) && pushmod.getAlert().length() > 0) {
                mAlertMes = pushmod.getAlert();
            }

            if (mDialogOpenFlag)
            {
                mPushFragment = null;
                showPushAlertDialog(R.layout.dialog_alert_common);
            }
        }
    }

    /**
     * Routes one queued push message by its resource id. A "-message-" id opens that message's
     * detail. A "-messageclass-" id first loads the message list and lets MessageIdSearch choose.
     * An id that is empty but has an alert shows only the alert.
     */
    public void showPushMessageIfReceived() {
        if (mPushManager.countMessage() > 0) {

            // ACKと引数のリソースIDの取得
            PushMessageModel pushmod = JSON.decode(mPushManager.takeMessage(), PushMessageModel.class);

            // push リソースID用
            mPushId = pushmod.getPushid();
            mResource_id = pushmod.getResource_id();
            mClient.requestGet(AppConfig.getURLACKPushMessageBaseForPOST() + pushmod.getPushid(), BaseCacheModel.class, new FailOverOnLoadListener<BaseCacheModel>(this, mClient));
            mAlertMes = "";

            if ((pushmod.getAlert()) != null && !"".equals(pushmod.getAlert()) && pushmod.getAlert().length() > 0) {
                mAlertMes = pushmod.getAlert();
            }

            // Takes this branch only for a non-null, non-empty resource id.
            if (!(mResource_id == null) && !"".equals(mResource_id) && mResource_id.length() > 0) {
                if (mResource_id == null && pushmod.getResource_id() != null) {
                    mResource_id = pushmod.getResource_id();
                }
                // Example: for "a-b-12-message-x", find() matches "a-b-12-message-", which ends
                // with PUSH_STRING_MESSAGE. With an optional dotted word such as
                // "a-b-12-p.message-", the match ends in ".message-" instead. find() can also
                // match past the start of the id.
                Pattern p = Pattern.compile("(?:[^-]+-){2}\\d+-(?:[\\w\\d]+\\.)?([a-z]+)-");
                Matcher m = p.matcher(mResource_id);
                if (m.find()) {
                    String matchstr = m.group();

                    // push：動作定義あるかどうか？
                    if (!(matchstr == null) && !"".equals(matchstr) && matchstr.length() > 0) {
                        if (matchstr.endsWith(PUSH_STRING_MESSAGE)) {
                            Fragment fg = (Fragment) new MessageDetailFragment();
                            Bundle bundle = new Bundle();
                            bundle.putString("extra_id", mResource_id);
                            fg.setArguments(bundle);

                            // With the dialog flag set, the detail waits behind the push alert and
                            // opens on action 0. Otherwise it is pushed at once.
                            if (mDialogOpenFlag)
                            {
                                mPushFragment = fg;
                                showPushAlertDialog(R.layout.dialog_alert_push);
                            } else {
                                showFragment(fg);
                            }

                        } else if (matchstr.endsWith(PUSH_STRING_MESSAGECLASS)) {
                            // Fetches the message list with its content.
                            // mMessageListAtFirstListener then maps the resource id to a message
                            // class.
                            RequestUrlUtil requestURL = new RequestUrlUtil();
                            requestURL.setUrl(AppConfig.getURLMessageListForGET());
                            requestURL.putParam("_execution_mode", "production");
                            requestURL.putParam("with", "content");
                            mClient.requestGet(requestURL.getGetUrl(), MessageListModel.class,
                                    mMessageListAtFirstListener);
                        }
                    } else {
                        mPushFragment = null;
                    }
                }
            } else {

                // No resource id: only the alert is shown, and only when the dialog flag is set.
                if (pushmod.getAlert() != null && !"".equals(pushmod.getAlert()) && pushmod.getAlert().length() > 0) {
                    {
                        mPushFragment = null;
                        if (mDialogOpenFlag)
                        {
                            showPushAlertDialog(R.layout.dialog_alert_common);
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the server whether this version needs an update, and reads the server's last
     * cache-flush date.
     */
    private void checkNewVersionAndCacheClear() {
        mClient.requestGet(AppConfig.getURLNeedToUpdateForGET() + "?os=android&currentver=" + AppConfig.getVersionCode(this), NeedToUpdateResponseModel.class,
                new FailOverOnLoadListener<NeedToUpdateResponseModel>(this, mClient) {
                    @Override
                    public void onLoad(String url, final NeedToUpdateResponseModel model) {

                        Date gotCacheLastFlash = model.getData().getCacheLastFlashInDate();
                        long last = mSetting.getLong("cache_last_flash_date_in_long");
                        // The stored value -1 means no flush date was saved yet. The server date
                        // is stored without clearing, so the first run never clears.
                        if (-1 == last) {
                            last = gotCacheLastFlash.getTime();
                            mSetting.setLong("cache_last_flash_date_in_long", last);
                        }
                        Log.d(TAG, "last cache flash date: " + last + ", got response: " + gotCacheLastFlash.getTime());
                        Date lastFlashDate = new Date(last);
                        Log.d(TAG, "last cache flash date: " + lastFlashDate.toLocaleString() + ", got response: " + gotCacheLastFlash.toLocaleString());
                        // Example: stored 1000 and server 2000 clears JSON cache entries from
                        // before the server date and stores 2000. Equal values do nothing.
                        if (last < (gotCacheLastFlash.getTime())) {
                            Log.d(TAG, "force clear all caches");
                            mClient.clearBefore(gotCacheLastFlash);
                            mSetting.setLong("cache_last_flash_date_in_long", gotCacheLastFlash.getTime());
                        }

                        // The update prompt appears only while the activity is active. Action code
                        // 0 opens the server-given update URL with ACTION_VIEW.
                        if (model.getData().isNeedtoupdate() && isActive()) {
                            final CustomDialog customDialogImpl = new CustomDialog();
                            customDialogImpl.setTitle(R.string.warning_versionup_title);
                            customDialogImpl.setMessage(R.string.warning_versionup);
                            customDialogImpl.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {

                                @Override
                                public void onClickCustomDialog(CustomDialog.CustomAction action) {
                                    switch (action.action) {
                                        case 0:
                                            Uri uri = Uri.parse(model.getData().getUpdateurl());
                                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                            startActivity(it);
                                            break;
                                    }
                                }
                            });
                            customDialogImpl.show(getSupportFragmentManager(), "");
                        }
                    }
                });
    }

    /**
     * Moves the drawer only when it is not already animating and the requested state differs from
     * the current one. The handle click toggles it, and a request made while it moves is dropped.
     */
    public void visibleSubMenu(boolean is) {
        Log.d(TAG, "going to " + (is ? "show" : "hide") + " submenu");
        if (!mSlidingDrawer.isMoving()) {
            if (mSlidingDrawer.isOpened()) {
                if (!is) {
                    mSlidingHandle.performClick();
                }
            } else {
                if (is) {
                    mSlidingHandle.performClick();
                }
            }
        }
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

    /**
     * Does nothing if the menu is already open, so repeated taps cannot start a second scroll.
     */
    @Override
    public void sideMenuOpen(View view) {
        Log.d(TAG, "sideMenuOpen");

        if (!mSideSlideOpen) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_side_menu);
            if (fragment != null) {
                // The fragment in the side-menu container is assumed to be a SettingFragment. It
                // refreshes its settings before the menu slides in.
                SettingFragment frag =  (SettingFragment) fragment;
                frag.updateSettings();
            }

            mSideSlideOpenBtn = view;
            mSideSlideOpen = true;
            // The disable and the scroll are posted to run after the current event finishes. The
            // listener re-enables the button when the menu closes.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSideSlideOpenBtn.setEnabled(false);
                    mSideSlideLayout.scroll();
                }
            });
        }
    }

    /**
     * If mIsNewStatus is set, it clears the cached "_current" user endpoint so the request reaches
     * the server. The response then sets followed_shop before checkNewStatus runs.
     */
    public void checkNewStatusV2() {

        if (mIsNewStatus) {
            RequestUrlUtil requestURL = new RequestUrlUtil();
            requestURL.setUrl(AppConfig.getURLUserBaseForGET() + "_current");
            mClient.clearEndpoint(requestURL.getClearUrl());
            mClient.requestGet(requestURL.getGetUrl(), UserModel.class, mUserListener);
        } else {
            checkNewStatus();
        }
    }

    public int getFragmentId() {
        return mFragmentID;
    }

    @Override
    public void checkNewStatus() {
        // Runs two seconds later. It forgets the shown new icons, clears cached entries under each
        // list URL, and refetches 40 news items and 40 coupons, so the badges reflect current
        // server data.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                mNewNewsMan.forgetCurrentNewIcon();
                RequestUrlUtil requestURL;
                requestURL = new RequestUrlUtil();
                requestURL.setUrl(AppConfig.getURLNewsForGET());
                requestURL.clreaAllParams();
                requestURL.putParam("_execution_mode", "production");
                requestURL.putParam("tags", "company.news.category.StaffSnap.Feature,company.news.category.StaffSnap.News");
                requestURL.putParam("with", "content,belonging_to");
                requestURL.putParam("usepredicate", "true");
                requestURL.putParam("start", 0);
                requestURL.putParam("limit", 40);

                mClient.clearStartWith(requestURL.getClearUrl());
                mClient.requestGet(requestURL.getGetUrl(), NewsListModel.class, mNewsListForCheckListener);

                mNewCouponMan.forgetCurrentNewIcon();
                RequestUrlUtil requestURL1 = new RequestUrlUtil();
                requestURL1.setUrl(AppConfig.getURLCouponsForGET());
                requestURL1.clreaAllParams();
                requestURL1.putParam("_execution_mode", "production");
                // Coupons are filtered by followed shops according to the flag written by the user
                // listener.
                if (mSetting.getBoolean("followed_shop")) {
                    requestURL1.putParam("followshop", "true");
                } else {
                    requestURL1.putParam("followshop", "false");
                }
                requestURL1.putParam("start", 0);
                requestURL1.putParam("limit", 40);
                mClient.clearStartWith(requestURL1.getClearUrl());
                mClient.requestGet(requestURL1.getGetUrl(), CouponListModel.class, mCouponListForCheckListener);
            }
        }, 2000);
    }

    /**
     * An unset setting reads as "list".
     */
    public String getDisplayMode() {
        String displayMode = mSetting.getString("display_mode");
        if (displayMode.equals("")) {
            displayMode = "list";
        }
        return displayMode;
    }

    public void changeDisplayMode(String displayMode) {
        mSetting.setString("display_mode", displayMode);
    }

    /**
     * An unset gender reads as "all".
     */
    public String getGenderValue() {
        String genderValue = mSetting.getString("preference_gender_tag");
        if (genderValue.equals("")) genderValue = "all";
        return genderValue;
    }

    /**
     * For men or women a single tag is returned. Any other value, including "all", gives both tags
     * comma-separated.
     */
    public String getGenderTag() {
        String tag;
        String genderValue = getGenderValue();
        if (genderValue.equals("men")) {
            tag = "ac.genre.MEN";
        } else if (genderValue.equals("women")) {
            tag = "ac.genre.WOMEN";
        } else {
            tag = "ac.genre.MEN,ac.genre.WOMEN";
        }
        return tag;
    }

    /**
     * Same mapping as getGenderTag, but the both-genders case is a URL-encoded "or" expression
     * with %20 for spaces.
     */
    public String getGenderTagp() {
        String tag;
        String genderValue = getGenderValue();
        if (genderValue.equals("men")) {
            tag = "ac.genre.MEN";
        } else if (genderValue.equals("women")) {
            tag = "ac.genre.WOMEN";
        } else {
            tag = "(or%20ac.genre.MEN%20ac.genre.WOMEN)";
        }
        return tag;
    }

    public  void changeGender(String genderValue) {
        mSetting.setString("preference_gender_tag", genderValue);
    }

    /**
     * Types 0 and 1 save the chosen gender or view type and call showOnStartupDialog, so the next
     * missing-setting prompt follows. Type 2 forwards weather-mode arguments to the SNAP fragment
     * while that tab index is current.
     */
    @Override
    public void onModalDialogClick(int type, Bundle args) {
        switch (type) {
            case 0:
                mSetting.setString("preference_gender_tag", args.getString("gender"));
                showOnStartupDialog();
                break;
            case 1:
                mSetting.setString("display_mode", args.getString("view_type"));
                checkSnapTabForRefresh(false);
                showOnStartupDialog();
                break;
            case 2:
                if (currentFragmentIndex == 1) {
                    SnapTabSwipeFragment stsf = (SnapTabSwipeFragment) fragments[1];
                    stsf.onWeatherModeSelected(args);
                }
                break;
        }
    }

    /**
     * Adds amount to the snap's running adjustment, starting from 0 for an id not seen before. It
     * also stamps the global like timestamp, so lists loaded earlier are reported stale.
     */
    public void setLikeCountAdjustment(SnapListModel.SnapData snap, long amount) {
        String id = snap.getId();
        Long count = mLikeMap.get(id);
        if (count == null) count = 0L;
        count += amount;
        updateLikeDataUpdateTimestamp();
        mLikeMap.put(id, count);
    }

    /**
     * Returns true when no timestamp is stored (-1) or listLastUpdate is null. Otherwise it is
     * true only for a list loaded before the last like change. Example: list at 10:00 with stamp
     * 10:05 gives true, list at 10:06 gives false.
     */
    public boolean needsSnapUpdate(Date listLastUpdate) {
        boolean doUpdate = true;
        long globalLast = mSetting.getLong("like_data_update_timestamp");
        if (globalLast != -1 && listLastUpdate != null) {
            Date globalLastUpdate = new Date(globalLast);
            doUpdate = listLastUpdate.before(globalLastUpdate);
        }
        return doUpdate;
    }

    public void updateLikeDataUpdateTimestamp() {
        Date now = new Date();
        Log.d("Like", "likeDataTimeStamp: " + now.toString());
        mSetting.setLong("like_data_update_timestamp", now.getTime());
    }

    /**
     * Shows at most one prompt per call, in a fixed order: gender, then view type, then the
     * settings highlight. Nothing is shown while another modal dialog is flagged.
     */
    private void showOnStartupDialog() {
        Log.d(TAG, "showOnStartupDialog");

        boolean did_show_dialog = false;

        if (!did_show_dialog) {
            if (mSetting.getString("preference_gender_tag").equals("") && !getShowingModalDialog()) {
                setShowingModalDialog(true);
                SelectGenderDialog d = new SelectGenderDialog();
                d.show(getSupportFragmentManager(), d.getClass().getSimpleName());
            } else if (mSetting.getString("display_mode").equals("") && !getShowingModalDialog()) {
                setShowingModalDialog(true);
                SelectViewTypeDialog d = new SelectViewTypeDialog();
                d.show(getSupportFragmentManager(), d.getClass().getSimpleName());
            } else if (!mSetting.getBoolean("did_show_setting_highlight_dialog") && !getShowingModalDialog()) {
                setShowingModalDialog(true);
                // The highlight is marked as shown before it is displayed, so it appears once even
                // if it is never dismissed through a callback.
                mSetting.setBoolean("did_show_setting_highlight_dialog", true);
                SettingHighlightDialog d = new SettingHighlightDialog();
                d.show(getSupportFragmentManager(), d.getClass().getSimpleName());
            }
        }
    }

    /**
     * Refreshes the SNAP tab fragment when that tab index is current. Every SnapGridFragment held
     * by the fragment manager then re-checks the display mode.
     */
    public void checkSnapTabForRefresh(boolean forceWeather) {
        if (currentFragmentIndex == 1) {
            Log.d("Like", "Going to update SnapTabSwipeFragment");
            SnapTabSwipeFragment stsf = (SnapTabSwipeFragment) fragments[1];
            stsf.onDisplayModeChange(forceWeather);
        }

        // The support fragment list can hold null slots, so these are skipped.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f == null) continue;
            if (f.getClass().getSimpleName().equals("SnapGridFragment")) {
                SnapGridFragment f2 = (SnapGridFragment) f;
                f2.checkForDisplayModeChange();
            }
        }
    }

    /**
     * Closes without animation, and only when the menu is recorded as open.
     */
    public void closeSideMenu() {
        if (mSideSlideOpen) {
            mSideSlideOpen = false;
            mSideSlideLayout.immediateClose();
        }
    }

    public boolean checkedLoginStatus() {
        return mULM.isLogin();
    }

    @Override
    public void setShowingModalDialog(boolean val) {
        Log.d(TAG, "setShowingModalDialog: " + (val ? "true" : "false"));
        mIsShowingModalDialog = val;
    }

    @Override
    public boolean getShowingModalDialog() {
        Log.d(TAG, "getShowingModalDialog: " + (mIsShowingModalDialog ? "true" : "false"));
        return mIsShowingModalDialog;
    }

    private Session mSession = null;
    public Session getFacebookSession() {
        return mSession;
    }

    public void setFacebookSession(Session session) {
        this.mSession = session;
    }

    /**
     * Forwarded only while currentFragmentIndex is 1. Otherwise the call does nothing.
     */
    public void switchToSnapTab(String tabName) {
        if (currentFragmentIndex == 1) {
            SnapTabSwipeFragment stsf = (SnapTabSwipeFragment) fragments[1];
            stsf.switchToSnapTab(tabName);
        }
    }

    /**
     * Reports false unless the SNAP tab index is current.
     */
    public boolean isShowingWeatherTab() {
        boolean result = false;
        if (currentFragmentIndex == 1) {
            SnapTabSwipeFragment stsf = (SnapTabSwipeFragment) fragments[1];
            result = stsf.isShowingWeatherTab();
        }
        return result;
    }

    public void sendSnapTabViewUserAction (String triggerOperation) {
        if (currentFragmentIndex == 1) {
            SnapTabSwipeFragment stsf = (SnapTabSwipeFragment) fragments[1];
            stsf.sendTabViewUserAction(triggerOperation);
        }
	}

    public void sendFeatureTabViewUserAction(String triggerOperation) {
        if (currentFragmentIndex == 2) {
            FeatureTabSwipeFragment ftsf = (FeatureTabSwipeFragment) fragments[2];
            ftsf.sendTabViewUserAction(triggerOperation);
        }
    }

    /**
     * Shows the push alert from layout rId with mAlertMes as its text. Action code 0 logs the open
     * and pushes mPushFragment when one is pending.
     */
    private void showPushAlertDialog(int rId) {
        CustomDialog customDialogImpl = new CustomDialog();
        customDialogImpl.setResouce(rId);
        customDialogImpl.setTitle((String) getString(R.string.member_login_alert_message20));
        customDialogImpl.setMessage(mAlertMes);
        customDialogImpl.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener() {
            @Override
            public void onClickCustomDialog(CustomDialog.CustomAction action) {
                switch (action.action) {
                    case 0:
                        sendPushLog();
                        if (mPushFragment != null) {
                            showFragment(mPushFragment);
                        }
                        break;
                }
            }
        });
        customDialogImpl.show(getSupportFragmentManager(), customDialogImpl.getClass().getSimpleName());
    }


    /**
     * Null ids are replaced with empty strings before logging, so both log models always receive
     * non-null ids.
     */
    private void sendPushLog() {
        if (mPushId == null) {
            mPushId = "";
        }
        if (mResource_id == null) {
            mResource_id = "";
        }

        EverforthSendLog.getInstance().sendAction(this,
                SendLogModelBuilder.getActionLogModel(SLConst.UAConst.Kind.UNSEAL,
                        SLConst.UAConst.MediaContext.SYSTEM_PUSH,
                        SLConst.UAConst.Resouce.PUSH,
                        mPushId));

        // A page view with the push as its mediator is logged only when the pending fragment is a
        // message detail.
        if (mPushFragment != null && "MessageDetailFragment".equals(mPushFragment.getClass().getSimpleName())) {
            EverforthSendLog.getInstance().sendView(this,
                    SendLogModelBuilder.getPageViewLogModelWithMediator(SLConst.UAConst.Kind.PAGEVIEW,
                            SLConst.UAConst.MediaContext.MESSAGE_DETAIL,
                            SLConst.UAConst.TriggerOperation.DIRECT,
                            SLConst.UAConst.Resouce.MESSAGE,
                            mResource_id,
                            SLConst.UAConst.Mediator.PUSH,
                            mPushId));
        }
    }

    /**
     * Looks for the message whose class id equals the pushed resource id. With a match it opens
     * that message's detail, and without one it opens the message list. Null data, from a failed
     * load, or an empty resource id opens nothing.
     */
    private void MessageIdSearch(List<MessageData> data) {
        String queryid = "";
        String id = "";
        if (data != null) {
            queryid = mResource_id;
            if (!queryid.equals("")) {
                for (MessageData m : data) {
                    // Every match overwrites id, so the last matching message in list order wins.
                    if (queryid.equals(m.getMessage_class_id())) {
                        id = m.getId();
                    }
                }
                if (id.length() == 0 || "".equals(id)) {
                    Fragment fg = new MessageListFragment();
                    // With the dialog flag set, the chosen fragment waits behind the push alert.
                    // Otherwise it is shown at once.
                    if (mDialogOpenFlag)
                    {
                        mPushFragment = fg;
                        showPushAlertDialog(R.layout.dialog_alert_push);
                    } else {
                        showFragment(fg);
                    }

                } else {
                    Fragment fg = (Fragment) new MessageDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_id", id);
                    fg.setArguments(bundle);
                    if (mDialogOpenFlag)
                    {
                        mPushFragment = fg;
                        showPushAlertDialog(R.layout.dialog_alert_push);
                    } else {
                        showFragment(fg);
                    }
                }
            }
        }
    }
}
