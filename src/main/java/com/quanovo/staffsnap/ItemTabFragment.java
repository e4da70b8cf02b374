/*
 * Hosts three child grid fragments that the toggle buttons switch between, a side drawer of
 * category tags, and a pick-up dialog that shows one news item in a WebView. The drawer is a stack
 * of TagsAdapter levels: the top one is bound to the list, tapping a parent tag pushes a new
 * level, and back pops a level. Tapping a leaf tag opens a category fragment. The tag tree and the
 * pick-up item are each fetched through mClient, with a delay after onResume. When the user leaves
 * for another fragment, flags and a captured bitmap are kept so that onResume can reopen the
 * drawer or the dialog. onKeyDown sends the back key to the dialog first and then to the drawer.
 */
package com.quanovo.staffsnap;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.HttpImageCacheManager.OnLoadImageListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.libv2.view.InBoxImageView;
import com.quanovo.libv2.view.ObservableScrollView;
import com.quanovo.libv2.view.ObservableWebView;
import com.quanovo.libv2.view.SideSlideLayout;
import com.quanovo.libv2.view.SideSlideLayout.OnChangedSideDrawerListener;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.model.NewsListModel;
import com.quanovo.staffsnap.model.TagsAdapter;
import com.quanovo.staffsnap.model.TagsListModel;
import com.quanovo.staffsnap.model.TagsListModel.TagsData;
import com.quanovo.staffsnap.model.TagsTreeModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;

import java.util.Stack;

public class ItemTabFragment extends EFBaseFragment {

    private final String TAG = "ItemTabFragment";

    /* View */

    private ViewGroup mSideMenu;

    private ViewGroup mGroupLoading;

    private ViewGroup mGroupBody;

    private ViewGroup mGroupEmpty;

    private TextView mSideSlideTitle;

    private ImageButton mSideSlideBackBtn;

    private ListView mList;

    private ToggleButton[] submenus;

    private SideSlideLayout mSideSlideLayout;

    private ImageButton mPickUpBtn;

    private ViewGroup mPickUp;

    private ObservableScrollView mScrollView;

    private ImageButton mSideSlideOpenBtn;

    /**
     * submenu_ids, childFragmentNames, childFragmetParams and childFragments are parallel arrays
     * that share one tab index, so they must keep the same length and order. All three names
     * resolve to the same class, and each tab differs only by its mode argument.
     */
    private int[] submenu_ids = { R.id.menu_follow, R.id.menu_all, R.id.menu_like };

    private String[] childFragmentNames = { "ItemGridFragment", "ItemGridFragment", "ItemGridFragment" };

    private String[] childFragmetParams = { "mode_follow", "mode_all", "mode_like" };

    private Fragment[] childFragments;

    /**
     * A value of -1 means no tab has been shown yet. showChildFragment turns a negative index into
     * 0, so the first onCreateView shows the first tab. A later onCreateView shows the last tab
     * that was selected.
     */
    private int currentChildFragmentIndex;

    /* Model */

    private JsonCacheManager mClient;

    private AppSettingManager mSetting;

    /**
     * The bottom entry is the root level pushed in onCreate and is never popped. The top entry is
     * the level bound to mList. A size above 1 is what makes the drawer's back button visible.
     */
    private Stack<TagsAdapter> mTagsAdapterStack;

    private ContentData mPickUpData;

    /**
     * This is true between openPickUp and closePickUp. onKeyDown reads it to decide whether the
     * back key closes the dialog.
     */
    private boolean mPickUpOpen;

    /**
     * This is set when a link in the pick-up page opens the in-app browser. On return, onResume
     * reopens the dialog at once without animation. closePickUp clears it.
     */
    private boolean mPickUpFirstOpen;

    private boolean mSideSlideOpen;

    /**
     * This is set when a leaf tag opens a category fragment. onResume then reopens the drawer
     * instantly from mCapchaScreen and clears the flag.
     */
    private boolean mSideSlideFirstOpen;

    /**
     * Holds the last vertical offset of the pick-up scroll view. It is reapplied after the page
     * finishes loading again, for example when the view is rebuilt.
     */
    private int mScrollY;

    private FailOverOnLoadListener<TagsTreeModel> mTagsListListener;

    private FailOverOnLoadListener<NewsListModel> mNewsListListener;

    private final Handler mHandler = new Handler();

    /**
     * This is captured from the side layout just before leaving for a category fragment. onResume
     * passes it to immediateOpen and then releases it.
     */
    private Bitmap mCapchaScreen;

    /**
     * This is true while the tag tree request is in flight, and both callbacks of
     * mTagsListListener clear it. The drawer button and the delayed onResume check read it so they
     * do not start a second request.
     */
    private boolean mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The array is sized from childFragmentNames so its entries stay aligned with the other
        // tab arrays.
        childFragments = new Fragment[childFragmentNames.length];
        currentChildFragmentIndex = -1;

        mClient = JsonCacheManagerBuilder.build(getActivity());

        mSetting = new AppSettingManager(getActivity());

        mTagsAdapterStack = new Stack<TagsAdapter>();
        // This root level covers the "company.product.category" path. It starts with no rows, and
        // mTagsListListener fills it when the tree arrives.
        TagsAdapter adapter = new TagsAdapter(getActivity(), R.layout.list_row_simple_allow_sidemenu,
                "company.product.category", getString(R.string.title_item_category));
        mTagsAdapterStack.push(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_item, container, false);

        mSideSlideLayout = (SideSlideLayout) view.findViewById(R.id.menu_content_side_slide_layout);
        mSideSlideLayout.setCapchaEnabled(true);

        mSideMenu = (ViewGroup) view.findViewById(R.id.sidemenu_item_category);
        // The slide distance equals the side menu's layout width, so the drawer moves exactly its
        // own width.
        mSideSlideLayout.setScrollSize(mSideMenu.getLayoutParams().width);
        mPickUp = (ViewGroup) view.findViewById(R.id.dialog_item_pickup);

        // side menu loading / body / empty groups
        mGroupLoading = (ViewGroup) mSideMenu.findViewById(R.id.group_loading);
        // The side menu starts in its loading state. Only the tag listener callbacks and onResume
        // switch it to the body or empty group.
        mGroupLoading.setVisibility(View.VISIBLE);
        mGroupBody = (ViewGroup) mSideMenu.findViewById(R.id.group_body);
        mGroupBody.setVisibility(View.GONE);
        mGroupEmpty = (ViewGroup) mSideMenu.findViewById(R.id.body_empty);
        mGroupEmpty.setVisibility(View.GONE);

        // pick-up button
        mPickUpBtn = (ImageButton) view.findViewById(R.id.header_button_pickup);
        mPickUpBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemTabFragment.this.openPickUp();
            }
        });

        mSideSlideOpenBtn = (ImageButton) view.findViewById(R.id.header_button_menu);
        mSideSlideOpenBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button only acts while the drawer is closed. Setting mSideSlideOpen before
                // the slide starts means list taps are accepted right away.
                if (!mSideSlideOpen) {
                    mSideSlideOpen = true;
                    // Rebinds the current top level, so the list shows whichever level was last
                    // open.
                    mList.setAdapter(mTagsAdapterStack.peek());
                    // Disabling the button and starting the slide are posted to mHandler, so they
                    // run after this click handler returns. The changed listener enables the
                    // button again when the drawer closes.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            v.setEnabled(false);
                            mSideSlideLayout.scroll();
                        }
                    });
                    // The tree is fetched lazily here if the root level is still empty and no
                    // request is in flight.
                    if (adapterIsEmpty() && !mLoading) {
                        requestListData();
                    }
                }
            }
        });
        // Keeps mSideSlideOpen and the open button in step with the layout's real state, whether
        // the user slides it or code scrolls it. The activity's tab menu is hidden while the
        // drawer is open.
        mSideSlideLayout.setOnChangedSideListener(new OnChangedSideDrawerListener() {
            @Override
            public void onChanged(boolean sideoOpen, int translate) {
                if (sideoOpen) {
                    mSideSlideOpen = true;
                    mSideSlideOpenBtn.setEnabled(false);
                    ((EFBaseActivity) getActivity()).setVisibleTabMenu(false);
                } else {
                    mSideSlideOpen = false;
                    mSideSlideOpenBtn.setEnabled(true);
                    ((EFBaseActivity) getActivity()).setVisibleTabMenu(true);
                }
            }
        });

        view.findViewById(R.id.header_button_search).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EFBaseFragment fragment = new ItemSearchFragment();
                ((EFBaseActivity) getActivity()).showFragment(fragment);
            }
        });

        mSideSlideTitle = (TextView) mSideMenu.findViewById(R.id.header_text_title);

        mSideSlideBackBtn = (ImageButton) mSideMenu.findViewById(R.id.header_button_back);
        mSideSlideBackBtn.setVisibility(View.INVISIBLE);
        mSideSlideBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemTabFragment.this.backSideDrawer();
            }
        });

        mList = (ListView) mSideMenu.findViewById(R.id.sidedrawer_tags_list_list);
        mList.setScrollingCacheEnabled(false);
        mList.setFadingEdgeLength(0);
        mList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View vi, int position, long id) {
                // Taps are ignored while the drawer is closed.
                if (mSideSlideOpen) {
                    TagsListModel.TagsData data = (TagsListModel.TagsData) mList.getItemAtPosition(position);
                    // A tag with null or empty children is a leaf and opens a category fragment.
                    // Any other tag drills down into a new drawer level.
                    if (data.getChildren() == null || data.getChildren().size() <= 0) {

                        // Builds the category filter from the tag path and the "init_types"
                        // setting. For example, the path "a.b" with init_types "x" gives
                        // "tagp=(and,a.b,(or,x))".
                        String category = "tagp=(and," + data.getPathname() + ",(or,"
                                + mSetting.getString("init_types") + "))";

                        // The flag and the bitmap are set before the new fragment is shown, so
                        // onResume can restore the open drawer on return.
                        mSideSlideFirstOpen = true;
                        mCapchaScreen = mSideSlideLayout.getBitmap();
                        Fragment fragment = new ItemCategoryTabFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("extras_category", category);
                        // The synthetic "ALL" row added below is titled with the current level's
                        // name, so the category screen shows the parent's title instead of "ALL".
                        if ("ALL".equals(data.getName())) {
                            String title = mTagsAdapterStack.peek().getName();
                            bundle.putString("extras_category_name", title);
                        } else {
                            bundle.putString("extras_category_name", data.getName());
                        }
                        fragment.setArguments(bundle);
                        ((EFBaseActivity) getActivity()).showFragment(fragment);
                    } else {
                        // For a parent tag, a new level is pushed and bound, and its rows are
                        // "ALL" followed by the sorted children.
                        String pathName = data.getPathname();
                        TagsAdapter adapter = new TagsAdapter(getActivity(), R.layout.list_row_simple_allow_sidemenu,
                                pathName, data.getName());
                        mTagsAdapterStack.push(adapter);
                        mList.setAdapter(adapter);
                        mSideSlideTitle.setText(adapter.getName());
                        // Right after a push the stack holds at least two levels, because the root
                        // is never popped, so this branch makes the back button visible.
                        if (mTagsAdapterStack.size() <= 1) {
                            mSideSlideBackBtn.setVisibility(View.INVISIBLE);
                        } else {
                            mSideSlideBackBtn.setVisibility(View.VISIBLE);
                        }

                        // The "ALL" row carries the tapped parent's path, so choosing it filters
                        // by the whole parent category. It is matched by name in the leaf branch
                        // above.
                        TagsData tagsData = new TagsData();
                        tagsData.setName("ALL");
                        tagsData.setPathname(data.getPathname());
                        adapter.add(tagsData);
                        for (TagsData s : data.getChildrenSorted()) {
                            adapter.add(s);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // The adapter stack lives in a field created in onCreate, so a recreated view returns to
        // the level the user left it on.
        TagsAdapter adapter = mTagsAdapterStack.peek();
        mList.setAdapter(adapter);
        mSideSlideTitle.setText(adapter.getName());
        if (mTagsAdapterStack.size() <= 1) {
            mSideSlideBackBtn.setVisibility(View.INVISIBLE);
        } else {
            mSideSlideBackBtn.setVisibility(View.VISIBLE);
        }

        submenus = new ToggleButton[submenu_ids.length];
        for (int i = 0; i < submenu_ids.length; i++) {
            submenus[i] = (ToggleButton) view.findViewById(submenu_ids[i]);
            submenus[i].setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Finds the tab whose id matches the clicked button. If nothing matches, it
                    // falls back to the first tab.
                    int selected = 0;
                    for (int i = 0; i < submenu_ids.length; i++) {
                        if (v.getId() == submenu_ids[i]) {
                            selected = i;
                            break;
                        }
                    }
                    // Tapping the tab that is already shown does nothing, so no duplicate replace
                    // or back stack entry is made.
                    if (currentChildFragmentIndex != selected) {
                        ItemTabFragment.this.showChildFragment(selected);
                    }
                }
            });
        }

        setupListeners();

        // Shows the first tab on the first creation. Later creations show the last selected tab.
        showChildFragment(currentChildFragmentIndex);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The fragment instance outlives its view. The listeners and view references are dropped
        // here, while the adapter stack and the loaded data stay in fields for the next
        // onCreateView.
        mSideSlideLayout.setOnChangedSideListener(null);
        mSideSlideLayout = null;
        mList.setAdapter(null);
        mList.setOnScrollListener(null);
        mList.setOnItemClickListener(null);
        mList = null;
        mSideMenu = null;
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

        // If the drawer has no rows, both conditions are checked again after 1500 ms, because the
        // drawer button may have started the request in the meantime.
        if (adapterIsEmpty()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapterIsEmpty() && !mLoading) {
                        ItemTabFragment.this.requestListData();
                    }
                }
            }, 1500);
        } else {
            // The tags are already loaded, so the body is shown directly without another request.
            mGroupLoading.setVisibility(View.GONE);
            mGroupBody.setVisibility(View.VISIBLE);
        }

        // mPickUpData is only assigned in onPageFinished, so until a page has rendered, the button
        // stays hidden and the item is fetched again after 1600 ms.
        if (mPickUpData == null) {
            mPickUpBtn.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ItemTabFragment.this.requestPickUpData();
                }
            }, 1600);
        } else {
            // The dialog is rebuilt for the new view. It reopens only if the user left through a
            // link inside it.
            setPickUp(mPickUpData);
            if (mPickUpFirstOpen) {
                openPickUp();
            }
        }

        // Restores the drawer that was open when a leaf category was opened, without replaying the
        // slide. The button stays disabled because the drawer counts as open.
        if (mSideSlideFirstOpen) {
            mSideSlideOpenBtn.setEnabled(false);
            mSideSlideLayout.immediateOpen(mCapchaScreen);
            mSideSlideFirstOpen = false;
            mCapchaScreen = null;
        }
    }

    /**
     * Binds one news item into the dialog view: its title, its first image, and its body as HTML
     * in the WebView. A tap on the backdrop, the body, the back button or the web view closes the
     * dialog. A null item leaves the dialog untouched.
     */
    private void setPickUp(final ContentData pickUpData) {
        if (pickUpData == null) {
            return;
        }

        mPickUp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemTabFragment.this.closePickUp();
            }
        });
        mPickUp.findViewById(R.id.dialog_item_pickup_body).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemTabFragment.this.closePickUp();
            }
        });
        mPickUp.findViewById(R.id.dialog_button_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemTabFragment.this.closePickUp();
            }
        });

        if (pickUpData.getTitle() != null) {
            ((TextView) mPickUp.findViewById(R.id.dialog_item_pickup_title)).setText(pickUpData.getTitle());
        }

        final ImageView imageView = (ImageView) mPickUp.findViewById(R.id.dialog_item_pickup_image_thrumb);
        imageView.setVisibility(View.GONE);
        // Only the first image is used, with its URL first passed through
        // S3ImageUrl.changeToDefaultImage. If there is no image, or the download fails, the image
        // view stays hidden.
        if (pickUpData.getImages() != null && pickUpData.getImages().size() > 0) {
            HttpImageCacheManager httpICM = new HttpImageCacheManager(getActivity());
            String baseUrl = pickUpData.getImages().get(0).getUrl();
            String url = S3ImageUrl.changeToDefaultImage(baseUrl);
            httpICM.request(url, imageView, R.anim.image_faidin, new OnLoadImageListener() {
                @Override
                public boolean onLoadImage(Bitmap bitmap, boolean cache, String url, ImageView vi,
                        View progress, Animation inanim) {
                    if (bitmap != null) {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // The view is sized from the image's aspect ratio. For example, an 800x600
                        // bitmap gives a ratio of 1.333, which is passed to the InBoxImageView
                        // before the bitmap is set.
                        float ratio = (float) width / height;
                        if (vi != null) {
                            ((InBoxImageView) vi).setWidthDivHeightRatio(ratio);
                            vi.setImageBitmap(bitmap);
                        }
                        imageView.setVisibility(View.VISIBLE);
                    }
                    return true;
                }

                @Override
                public boolean onFailDownload(String url, ImageView vi, View progress, Animation inanim) {
                    return false;
                }
            });
        }

        mScrollView = (ObservableScrollView) mPickUp.findViewById(R.id.group_body);
        final ObservableWebView webView = (ObservableWebView) mPickUp.findViewById(R.id.dialog_item_pickup_webview);
        webView.setVerticalScrollbarOverlay(true);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        webView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemTabFragment.this.closePickUp();
            }
        });
        // Any link the page tries to follow is opened in InAppBrowzerFragment instead. Returning
        // true keeps the WebView from loading it. Setting mPickUpFirstOpen makes onResume reopen
        // the dialog on return.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                mPickUpFirstOpen = true;
                Fragment fragment = new InAppBrowzerFragment();
                Bundle bundle = new Bundle();
                bundle.putString("title", "");
                bundle.putString("url", url);
                fragment.setArguments(bundle);
                ((TopActivity) getActivity()).showFragment(fragment);

                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The pick-up button and mPickUpData only take effect once the page has rendered.
                mPickUpBtn.setVisibility(View.VISIBLE);
                mPickUpData = pickUpData;

                // After 500 ms, the saved offset is restored first, and only then is the listener
                // attached that records later scroll positions into mScrollY.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // An offset of 0 needs no scroll, so it is skipped.
                        if (0 < mScrollY) {
                            mScrollView.scrollTo(0, mScrollY);
                        }

                        mScrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {
                            @Override
                            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx,
                                    int oldy) {
                                mScrollY = y;
                            }
                        });
                    }
                }, 500);
            }
        });

        // The full content is preferred, with the summary as the fallback. If both are null, no
        // page is loaded, so onPageFinished never reveals the button.
        String body = pickUpData.getContent();
        if (body == null) {
            body = pickUpData.getContent_summary();
        }

        if (body != null) {
            // The body is wrapped with the HTML header and footer stored in settings. Each one is
            // added only if it is non-null.
            String header = mSetting.getString("pref_wrapper_header");
            String footer = mSetting.getString("pref_wrapper_footer");

            if (header != null) {
                body = header + body;
            }

            if (footer != null) {
                body = body + footer;
            }

            webView.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
            // A color value of 0 is fully transparent, so the dialog's own background shows
            // through the page.
            webView.setBackgroundColor(0);
        }
    }

    /**
     * Shows the dialog. On return from a link it appears at once; otherwise it plays the open
     * animation. During the animation the visible and enabled state is set both in
     * onAnimationStart and by a runnable posted for the animation's duration.
     */
    private void openPickUp() {
        if (mPickUpFirstOpen) {
            mPickUp.setVisibility(View.VISIBLE);
            mPickUp.setEnabled(true);
        } else {
            Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.pickup_open);
            anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mPickUp.setVisibility(View.VISIBLE);
                    mPickUp.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Nothing to do
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Nothing to do
                }
            });
            mPickUp.startAnimation(anim);

            long duration = anim.getDuration();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPickUp.setVisibility(View.VISIBLE);
                    mPickUp.setEnabled(true);
                }
            }, duration);
        }
        mPickUpOpen = true;
    }

    /**
     * The hidden end state is applied both in onAnimationEnd and by a runnable posted for the
     * animation's duration. Clearing both flags keeps onKeyDown and onResume from treating the
     * dialog as open.
     */
    private void closePickUp() {
        Animation anim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.pickup_close);
        anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Nothing to do
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Nothing to do
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPickUp.setVisibility(View.GONE);
                mPickUp.setOnClickListener(null);
                mPickUp.setEnabled(false);
            }
        });
        mPickUp.startAnimation(anim);

        long duration = anim.getDuration();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mPickUp.setVisibility(View.GONE);
                mPickUp.setOnClickListener(null);
                mPickUp.setEnabled(false);
            }
        }, duration);
        mPickUpOpen = false;
        mPickUpFirstOpen = false;
    }

    /**
     * Returns true only while the drawer is open. Above the root it pops one level and rebinds; at
     * the root it calls scroll(), the same call the open button uses, which closes the drawer
     * here.
     */
    private boolean backSideDrawer() {
        boolean handled = false;
        if (mSideSlideOpen) {
            if (mTagsAdapterStack.size() > 1) {
                mTagsAdapterStack.pop();
                TagsAdapter adapter = mTagsAdapterStack.peek();
                mList.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                mSideSlideTitle.setText(adapter.getName());
                if (mTagsAdapterStack.size() <= 1) {
                    mSideSlideBackBtn.setVisibility(View.INVISIBLE);
                } else {
                    mSideSlideBackBtn.setVisibility(View.VISIBLE);
                }
            } else {
                mSideSlideLayout.scroll();
            }
            handled = true;
        }
        return handled;
    }

    private void setupListeners() {

        // Both callbacks clear mLoading and switch from the loading group to the body. The empty
        // group is shown when the top level has no rows. The mList null check skips view updates
        // once onDestroyView has run.
        mTagsListListener = new FailOverOnLoadListener<TagsTreeModel>(getActivity(), mClient) {
            @Override
            public void onFailAccess(String api, String errorMessage, int statusCode, boolean isPostExecute) {
                super.onFailAccess(api, errorMessage, statusCode, isPostExecute);
                mLoading = false;
                if (null != mList) {
                    mGroupLoading.setVisibility(View.GONE);
                    mGroupBody.setVisibility(View.VISIBLE);
                    if (adapterIsEmpty()) {
                        mGroupEmpty.setVisibility(View.VISIBLE);
                    } else {
                        mGroupEmpty.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onLoad(String url, TagsTreeModel model) {
                Log.d(TAG, "onLoad()");
                // The rows go into whichever level is on top when the response arrives, and its
                // path name is taken from the returned root tag.
                TagsAdapter adapter = mTagsAdapterStack.peek();
                adapter.setPathName(model.getData().getPathname());
                for (TagsData s : model.getData().getChildrenSorted()) {
                    adapter.add(s);
                }
                mLoading = false;
                adapter.notifyDataSetChanged();
                if (null != mList) {
                    mGroupLoading.setVisibility(View.GONE);
                    mGroupBody.setVisibility(View.VISIBLE);
                    if (adapterIsEmpty()) {
                        mGroupEmpty.setVisibility(View.VISIBLE);
                    } else {
                        mGroupEmpty.setVisibility(View.GONE);
                    }
                }
            }
        };

        // Only the first item is used, and it is bound through mHandler. An empty or null list
        // leaves the dialog unset.
        mNewsListListener = new FailOverOnLoadListener<NewsListModel>(getActivity(), mClient) {
            @Override
            public void onLoad(String url, final NewsListModel model) {
                Log.d(TAG, "mNewsListListener onLoad()");
                if (model.getData() != null && model.getData().size() > 0) {
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            setPickUp(model.getData().get(0));
                        }
                    });
                }
            }
        };
    }

    /**
     * Marks a request as in flight, rebinds the top level with its title and back button state,
     * and then requests the whole tree under the root category path.
     */
    private void requestListData() {
        mLoading = true;
        TagsAdapter adapter = mTagsAdapterStack.peek();
        if (null != mList) {
            mList.setAdapter(adapter);
        }
        mSideSlideTitle.setText(adapter.getName());
        if (mTagsAdapterStack.size() <= 1) {
            mSideSlideBackBtn.setVisibility(View.INVISIBLE);
        } else {
            mSideSlideBackBtn.setVisibility(View.VISIBLE);
        }
        String url = AppConfig.getURLTagsForGET() + "?pathname=company.product.category&scope=tree";
        mClient.requestGet(url, TagsTreeModel.class, mTagsListListener);
    }

    /**
     * The stack is never popped below its root level, so peek always has an entry. Emptiness is
     * judged by the top level's row count.
     */
    private boolean adapterIsEmpty() {
        boolean isEmpty = false;
        TagsAdapter adapter = mTagsAdapterStack.peek();
        if (null != adapter) {
            isEmpty = adapter.getCount() == 0;
        }
        return isEmpty;
    }

    private void requestPickUpData() {
        // Requests a single item from the pick-up news tag, which mNewsListListener binds into the
        // dialog.
        String picupUrl = AppConfig.getURLPickUpForGET() + "?tags=company.news.category.ECapp.PickUpNEWS&limit=1";
        mClient.requestGet(picupUrl, NewsListModel.class, mNewsListListener);
    }

    /**
     * Child fragments are created lazily by reflection, from the package name plus the class name,
     * and cached in childFragments. Each one gets extra_show_title false and its tab's extra_mode
     * argument. Later switches reuse the cached instance.
     */
    private void showChildFragment(int index) {

        if (index < 0) {
            index = 0;
        }

        if (childFragments[index] == null) {
            try {
                Class fragmentClass = Class
                        .forName(getActivity().getPackageName() + "." + childFragmentNames[index]);
                if (fragmentClass != null) {
                    childFragments[index] = (Fragment) fragmentClass.newInstance();
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("extra_show_title", false);
                    bundle.putString("extra_mode", childFragmetParams[index]);
                    childFragments[index].setArguments(bundle);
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
        }

        showChildFragment(childFragments[index], index);
        setTabMenuSelected(index);
        currentChildFragmentIndex = index;
    }

    /**
     * Replaces whatever is in R.id.content inside the child fragment manager, and adds a back
     * stack entry on every switch.
     */
    private void showChildFragment(Fragment fragment, int index) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.content, fragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void setTabMenuSelected(int index) {

        // Marks only the button at index as selected and clears the selection on all the others.
        for (int i = 0; i < submenu_ids.length; i++) {
            if (index == i) {
                submenus[i].setSelected(true);
            } else {
                submenus[i].setSelected(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // The back key closes the pick-up dialog first. Otherwise it goes to the drawer, which
        // returns false when the drawer is closed so the key is left unhandled.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mPickUpOpen) {
                closePickUp();
                handled = true;
                break;
            } else {
                handled = backSideDrawer();
                break;
            }
        default:
            break;
        }

        return handled;
    }

}
