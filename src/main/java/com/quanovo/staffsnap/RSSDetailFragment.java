/*
 * Shows one RSS entry: its title, publication date, author and HTML body inside a WebView wrapped
 * in a configurable header and footer. The entry either arrives through ActivityBridgeData at
 * creation, or, when none was handed over, the feed at the argument URL is fetched through the
 * JSON cache manager and the element whose link path equals the argument link is used. onCreate
 * reads arguments and takes the bridged item, onCreateView binds views and builds the load
 * listener, and onResume shows the loading group before either displaying or requesting. Links
 * tapped in the body open in an in-app browser fragment, and the body's scroll offset is restored
 * after each page load.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovo.libv2.model.BaseRSSModel;
import com.quanovo.libv2.model.RSSElementModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.view.ObservableScrollView;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.RSSItem;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.ReplaceDestURLUtil;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RSSDetailFragment extends EFBaseFragment {

    private static final String TAG = "RSSDetailFragment";
    
    private String mTitle;
    /**
     * True when opened from an article list; the article button then pops back instead of opening
     * another list.
     */
    private boolean mArticle = false;
    private String mRSSurl;
    /**
     * Link of the entry to find in the feed; only its URL path is compared.
     */
    public String mLink;
    /**
     * Author from the arguments; when null, showDetail fills it from the item, and the article
     * button passes it on.
     */
    public String mCreator;
    /**
     * Entry on screen; null until bridged or found in the feed, and while null every onResume
     * requests the feed again.
     */
    private RSSItem mRSSItem;
    
    private JsonCacheManager mClient;
    /**
     * Built in setupListeners during onCreateView, so requestListData relies on the view having
     * been created first.
     */
    private FailOverOnLoadListener<BaseRSSModel> mRssListAtFirstListener;
    private AppSettingManager mSetting;
    
    private TextView    mTextTitle;
    private TextView    mTextDate;
    private TextView    mTextCreator;
    private WebView     mWebView;
    private ImageView   mImageView;
    private ViewGroup   mGroupLoading;
    private ViewGroup   mGroupBody;
    private ObservableScrollView mScrollView;
    private final boolean mIsShowingContent = false;
    /**
     * Last vertical offset of the scroll view, kept in the fragment so it can be reapplied when
     * the WebView reloads.
     */
    private int mScrollY;

    private SimpleDateFormat mFormat;
    private HttpImageCacheManager mHICM;
    
    public static final String EXTRAS_ARTICLE = "article";
    public static final String EXTRAS_LINK = "link";
    public static final String EXTRAS_CREATOR = "creator";
    public static final String EXTRAS_TITLE = "extras_title";
    public static final String EXTRAS_RSS_URL = "extras_rss_url";
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mClient = JsonCacheManagerBuilder.build(getActivity());
        mHICM = new HttpImageCacheManager(getActivity());
        mSetting = new AppSettingManager(getActivity());
        mFormat = new SimpleDateFormat(getActivity().getResources().getString(R.string.format_date));
        
        Bundle b = getArguments();
        // Arguments are required; a fragment created without them fails here.
        if (b == null) throw new RuntimeException("need EXTRAS_TITLE");
        mTitle      = b.getString (EXTRAS_TITLE);
        mArticle    = b.getBoolean(EXTRAS_ARTICLE, false);
        mRSSurl     = b.getString (EXTRAS_RSS_URL);
        mLink       = b.getString (EXTRAS_LINK);
        mCreator    = b.getString (EXTRAS_CREATOR);
        // The bridged item is read once and cleared, so a later fragment does not pick up this
        // entry.
        mRSSItem    = ActivityBridgeData.rssItem;
        ActivityBridgeData.rssItem = null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.fragment_rss_detail, container, false);
        mGroupLoading = (ViewGroup)v.findViewById(R.id.group_loading);
        mGroupBody    = (ViewGroup)v.findViewById(R.id.group_body);
        
        // The header title is replaced only for a non-empty argument; otherwise the layout's own
        // text stays.
        if (mTitle != null && !"".equals(mTitle)) {
            TextView textTitle = (TextView)v.findViewById(R.id.header_text_title);
            textTitle.setText(mTitle);
        }
        v.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        v.findViewById(R.id.fragment_rss_detail_button_article).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Coming from an article list, back returns to it rather than stacking another
                // list; otherwise a list of the same feed opens in article mode with the menu
                // hidden and the creator passed along.
                if( !mArticle ){
                    Fragment fragment = new RSSListFragment();
                    Bundle b = new Bundle();
                    b.putBoolean("extra_show_menu", false);
                    b.putString ("extra_title", getString(R.string.title_article));
                    b.putString ("extra_rss_url", mRSSurl);
                    b.putString ("creator", mCreator);
                    b.putBoolean("article", true);
                    fragment.setArguments(b);
                    ((EFBaseActivity)getActivity()).showFragment(fragment);
                } else {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });
        
        mTextTitle   = (TextView)    v.findViewById(R.id.fragment_rss_detail_text_title);
        mImageView   = (ImageView)   v.findViewById(R.id.fragment_rss_detail_image_thrumb);
        mTextDate    = (TextView)    v.findViewById(R.id.fragment_rss_detail_text_date);
        mTextCreator = (TextView)    v.findViewById(R.id.fragment_rss_detail_text_creator);
        mScrollView  = (ObservableScrollView) v.findViewById(R.id.fragment_rss_detail_scrollview);
        mWebView     = (WebView) v.findViewById(R.id.fragment_rss_detail_webview);
        
        mWebView.setVerticalScrollbarOverlay(true);
        // Colour 0 is fully transparent, so the layout behind shows through the body.
        mWebView.setBackgroundColor(0);
        WebSettings ws = mWebView.getSettings();
        ws.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                
                // Every navigation from the body goes to InAppBrowzerFragment with an empty title;
                // returning true keeps the WebView from loading the URL itself.
                Fragment fragment = new InAppBrowzerFragment();
                Bundle b = new Bundle();
                b.putString("title", "");
                b.putString("url", url);
                fragment.setArguments(b);
                ((EFBaseActivity)getActivity()).showFragment(fragment);
                return true;
            }
            
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                
                // The 500 ms delay gives the WebView time to lay out its content height before
                // scrolling; the listener is attached only after the restore, so scroll events
                // before that do not overwrite the saved offset.
                new Handler().postDelayed(new Runnable(){
                    public void run(){
                        if( mScrollY > 0 ){
                            mScrollView.scrollTo(0, mScrollY);
                        }
                        mScrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener(){
                            @Override
                            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                                mScrollY = y;
                            }
                        });
                    }
                }, 500);
            }
            
        });
        setupListeners();

        return v;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // The tab menu is hidden while this fragment is started and shown again in onStop; the
        // null check covers a detached fragment.
        if( getActivity() != null ){
            ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if( getActivity() != null ){
            ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
        }
    }
    
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		
		// Each resume starts in the loading state; showDetail or the feed listener switches it
		// back.
		mGroupLoading.setVisibility(View.VISIBLE);
	    mGroupBody.setVisibility(View.GONE);
	    if( mRSSItem == null ){
		    requestListData();
	    } else {
	        showDetail();
	    }
	}
	
    private void requestListData() {
        mClient.requestGet(mRSSurl, BaseRSSModel.class, mRssListAtFirstListener);
    }
    
    /**
     * set listener for api
     */
    private void setupListeners() {
        mRssListAtFirstListener = new FailOverOnLoadListener<BaseRSSModel>(getActivity(), mClient) {
            @Override
            public void onLoad(String url, BaseRSSModel model) {
                // Elements are scanned in feed order and the first whose link path matches wins.
                ArrayList<RSSElementModel> elements = model.getData();
                for( RSSElementModel element: elements ){
                    String a = "a";
                    String b = "b";
                    try {
                        URL aURL = new URL(element.getElementValue("link"));
                        URL bURL = new URL(mLink);
                        a = aURL.getPath();
                        b = bURL.getPath();
                    } catch (Exception e){}
                    
                    if( a.equals(b) ){
                        mRSSItem = new RSSItem(element, mRSSurl);
                        break;
                    }
                }

                // With no match the loading group is hidden while the body stays gone, leaving an
                // empty screen.
                if( mRSSItem != null ){
                    showDetail();
                } else {
                    mGroupLoading.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Needs mRSSItem non-null and the views bound by onCreateView.
     */
    private void showDetail() {
        
        String title = mRSSItem.getTitle();
        if( title != null && !"".equals(title) ){
            mTextTitle.setText(title);
        }
        
        Date date = mRSSItem.getPubDateInDate();
        if( date != null ){
            String d = mFormat.format(date);
            mTextDate.setText(d);
        }
        
        // An author from the arguments takes precedence over the item's own.
        if( mCreator == null ){
            mCreator = mRSSItem.getCreator();
        }
        if( mCreator != null ){
            mTextCreator.setText(mCreator);
        }
        
        // The thumbnail is always hidden.
        mImageView.setVisibility(View.GONE);
        
        String html = mRSSItem.getDescription();
        Log.d("TEST", "html:" + html);
        // The description is passed through ReplaceDestURLUtil with the feed URL before wrapping.
        ReplaceDestURLUtil replaceDestURLUtil = new ReplaceDestURLUtil(html, mRSSurl);
        html = replaceDestURLUtil.getAfterContent();
        String header = mSetting.getString("pref_wrapper_header");
        String footer = mSetting.getString("pref_wrapper_footer");
        // Header and footer from settings wrap the body only when it is non-empty; an empty body
        // leaves the WebView unloaded, yet the body group is still shown below.
        if( html != null && !"".equals(html) ){
            if( header != null ){
                html = header + html;
            }
            if( footer != null ){
                html += footer;
            }
            // No base URL is given, so the markup is loaded as UTF-8 HTML on its own.
            mWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }

        mGroupLoading.setVisibility(View.GONE);
        mGroupBody.setVisibility(View.VISIBLE);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false reports the key as not handled by this fragment.
        return false;
    }

}
