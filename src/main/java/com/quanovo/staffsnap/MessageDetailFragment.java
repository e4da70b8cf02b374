/*
 * Shows one message in full: its title, date, sender line, first image and body. The id, title and
 * mime type come from the fragment arguments, and an already loaded MessageData may be handed over
 * once through ActivityBridgeData. Each onResume shows the loading group, then either calls
 * showDetail at once or requests the detail through JsonCacheManager; the listener stores the
 * result and calls showDetail. setupListeners runs in onCreateView, so the listener exists before
 * onResume uses it. mScrollY is written by the scroll listener and read after each page load to
 * restore the position. Body links open the dialer for tel: URLs and an in-app browser fragment
 * for the rest.
 */
package com.quanovo.staffsnap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.libv2.util.S3ImageUrl;
import com.quanovo.libv2.view.InBoxImageView;
import com.quanovo.libv2.view.ObservableScrollView;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.HTMLWrapperModel;
import com.quanovo.staffsnap.model.ImageData;
import com.quanovo.staffsnap.model.MessageData;
import com.quanovo.staffsnap.model.MessageDetailModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageDetailFragment extends EFBaseFragment {

  private static final String TAG = "MessageDetailFragment";


  public static final String EXTRA_ID = "extra_id";
  public static final String EXTRA_TITLE = "extra_title";
  public static final String EXTRA_MIMETYPE = "extra_mimetype";


  /**
   * Held from onCreate for the link-tap log call made inside the WebViewClient.
   */
  private EFBaseActivity mEFBaseActivity;

  private JsonCacheManager mClient;
  private FailOverOnLoadListener<MessageDetailModel> mMessageDetailListener;
  private FailOverOnLoadListener<BaseCacheModel> mMessageLikeListener;
  private FailOverOnLoadListener<HTMLWrapperModel> mHTMLWrapperListener;

  private RequestUrlUtil mRequestURL;

  private HttpImageCacheManager mHICM;
  private AppSettingManager mSetting;

  private SimpleDateFormat mFormat;
  private SimpleDateFormat mFormatForMessage;
  private SimpleDateFormat mFormatForMessage2;
  private SimpleDateFormat mFormatForMessage3;

  private MessageData mMessageData;
  private ViewGroup mGroupLoading;
  private ViewGroup mGroupBody;
  private ImageView mImageView;
  private TextView mTextDate;
  private TextView mTextTitle;
  private TextView mTextBrandShop;
  private ObservableScrollView mScrollView;
  private WebView mWebView;

  /**
   * A fragment field, not view state, so it outlives the view being rebuilt when the fragment
   * comes back from the back stack.
   */
  private int mScrollY;
  private String mMessageId;
  private String mTitle;
  private String mMimeType;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mEFBaseActivity = (EFBaseActivity) getActivity();

    mFormatForMessage = new SimpleDateFormat(getString(R.string.format_date_3));
    mFormatForMessage2 = new SimpleDateFormat(getString(R.string.format_date_4));
    mFormatForMessage3 = new SimpleDateFormat(getString(R.string.format_date_5));

    mClient = JsonCacheManagerBuilder.build(getActivity());
    mHICM = new HttpImageCacheManager(getActivity());
    mSetting = new AppSettingManager(getActivity());

    mFormat = new SimpleDateFormat(getActivity().getResources().getString(R.string.format_date));

    Bundle extras = getArguments();
    // Missing arguments or a missing id make the fragment fail at creation rather than show an
    // empty message.
    if (extras == null) {
      throw new RuntimeException("need EXTRA_ID");
    } else {
      mMessageId = extras.getString(EXTRA_ID);
      mMimeType = extras.getString(EXTRA_MIMETYPE);
      if (mMessageId == null) {
        throw new RuntimeException("need EXTRA_ID");
      }
      mTitle = extras.getString(EXTRA_TITLE);
    }

    // The handover is a static slot that is cleared as soon as it is read, so later fragments
    // cannot pick up this message's data.
    mMessageData = ActivityBridgeData.messageData;
    ActivityBridgeData.messageData = null;

    mRequestURL = new RequestUrlUtil();
    mRequestURL.setUrl(AppConfig.getURLMessageDetailForGET());
    mRequestURL.putParam("id", mMessageId);

    // No listener is given, so this fragment does not handle these responses; the views are filled
    // from the handed-over data in onResume.
    if (mMessageData != null) {
      mClient.requestCachelessGet(mRequestURL.getGetUrl(), MessageDetailModel.class, null);
      mClient.requestGet(mRequestURL.getGetUrl(), MessageDetailModel.class, null);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_message_detail, container, false);

    view.findViewById(R.id.header_button_menu).setVisibility(View.INVISIBLE);
    view.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
    TextView hederTextView = (TextView) view.findViewById(R.id.header_text_title);
    hederTextView.setText("Message");
    hederTextView.setVisibility(View.VISIBLE);

    mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
    mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);

    // A non-empty title argument replaces the fixed "Message" header text set above.
    if (mTitle != null && !"".equals(mTitle)) {
      TextView header = (TextView) view.findViewById(R.id.header_text_title);
      header.setText(mTitle);
    }

    view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((EFBaseActivity)getActivity()).sideMenuOpen(v);

      }
    });

    view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        getActivity().getSupportFragmentManager().popBackStack();
      }
    });

    mTextTitle = (TextView) view.findViewById(R.id.fragment_message_detail_text_title);
    mImageView = (ImageView) view.findViewById(R.id.fragment_message_detail_image_thrumb);
    mTextDate = (TextView) view.findViewById(R.id.fragment_message_detail_text_date);
    mTextBrandShop = (TextView) view.findViewById(R.id.list_row_message_detail_text_name);
    mScrollView = (ObservableScrollView) view.findViewById(R.id.fragment_message_detail_scrollview);
    mWebView = (WebView) view.findViewById(R.id.fragment_message_detail_webview);
    mWebView.setVerticalScrollbarOverlay(true);
    mWebView.setBackgroundColor(0);
    WebSettings ws = mWebView.getSettings();
    ws.setJavaScriptEnabled(true);

    mWebView.setWebViewClient(new WebViewClient(){
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Matches "tel:" anywhere in the URL, not only as a prefix.
        if(url.indexOf("tel:") > -1) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }else {
          //log
          EverforthSendLog.getInstance().sendLinkAction(mEFBaseActivity,
              SendLogModelBuilder.getActionLinkTapLogModel(SLConst.UAConst.MediaContext.MESSAGE_DETAIL,
                  url, SLConst.UAConst.Mediator.MESSAGE, mMessageData.getId()
              ));

          Fragment fragment = new InAppBrowzerFragment();
          Bundle bundle = new Bundle();
          bundle.putString("title", "");
          bundle.putString("url", url);
          fragment.setArguments(bundle);
          ((EFBaseActivity)getActivity()).showFragment(fragment);
        }
        // Returning true for every link keeps the WebView itself from navigating away from the
        // message body.
        return true;
      }


      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Runs 500 ms after the page finishes. A saved position is restored first, and only then
        // is the listener attached that keeps mScrollY current.
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (mScrollY > 0) {
              mScrollView.scrollTo(0, mScrollY);
            }
            mScrollView.setOnScrollViewListener(new ObservableScrollView.ScrollViewListener() {
              @Override
              public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
                mScrollY = t;
              }
            });
          } // run
        }, 500);
      }
    });

    // Must run before onResume, which passes mMessageDetailListener to the request.
    setupListeners();
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    if (getActivity() != null) {
      ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(false);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (getActivity() != null) {
      ((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume()");

    // Every resume resets to the loading state; showDetail switches back to the body.
    mGroupLoading.setVisibility(View.VISIBLE);
    mGroupBody.setVisibility(View.GONE);

    if (mMessageData == null) {
      mClient.requestGet(mRequestURL.getGetUrl(), MessageDetailModel.class, mMessageDetailListener);
    } else {
      showDetail();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }

  private void setupListeners() {

    mMessageLikeListener = new FailOverOnLoadListener<BaseCacheModel>(getActivity(), mClient) {
      @Override
      public void onLoad(String url, BaseCacheModel model) {
        Log.d(TAG, "mMessageLikeListener onLoad()");
      }
    };

    mMessageDetailListener = new FailOverOnLoadListener<MessageDetailModel>(getActivity(), mClient) {
      @Override
      public void onLoad(String url, MessageDetailModel model) {
        Log.d(TAG, "mMessageDetailListener onLoad()");

        // Once stored, later resumes skip the request and go straight to showDetail.
        mMessageData = model.getData();
        showDetail();
      }
    };
  }

  private void showDetail() {

    // The response can arrive after the fragment is detached; the resource lookups below need the
    // activity.
    if (!isAdded() || mMessageData == null) {
      return;
    }

    if (getActivity() != null) {
    }

    String titleText = mMessageData.getTitle();
    if (titleText == null || "".equals(titleText)) {
      mTextTitle.setText(getActivity().getResources().getString(R.string.message_unknown_text));
    } else {
      mTextTitle.setText(titleText);
    }

    String dateText = getDate(mMessageData);
    mTextDate.setText(dateText);

    // Only the first brand and first shop are used. A lookup that throws is logged and leaves that
    // name empty.
    String brandName = "";
    String shopName = "";
    try {
      if (mMessageData.getBrands() != null && mMessageData.getBrands().size() > 0) {
        brandName = mMessageData.getBrands().get(0).getName();
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
    try {
      if (mMessageData.getShops() != null && mMessageData.getShops().size() > 0) {
        shopName = mMessageData.getShops().get(0).getName();
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
    // Example: brand "A" with no shop gives message_from_text + " A". With no brand but shop "B",
    // the brand slot stays empty: from text, two spaces, message_punctuation_text, " B".
    if (brandName.equals("") && shopName.equals("")) {
      mTextBrandShop.setText(getActivity().getResources().getString(R.string.message_unknown_text));
    } else {
      if (shopName.equals("")) {
        mTextBrandShop.setText(getActivity().getResources().getString(R.string.message_from_text) + " " + brandName);
      } else {
        mTextBrandShop.setText(getActivity().getResources().getString(R.string.message_from_text) + " " + brandName + " " + getActivity().getResources().getString(R.string.message_punctuation_text) + " " + shopName);
      }
    }

    ArrayList<ImageData> list = mMessageData.getImages();
    if (list != null && list.size() > 0 && list.get(0).getUrl() != null) {
      // Only the first image is shown, after passing its URL through
      // S3ImageUrl.changeToDefaultImage.
      final String url = S3ImageUrl.changeToDefaultImage(list.get(0).getUrl());

      mHICM.request(url, mImageView, R.anim.image_faidin, new HttpImageCacheManager.OnLoadImageListener() {
        @Override
        public boolean onLoadImage(Bitmap bitmap, boolean isCached, String url, ImageView imageView, View progress, Animation anim) {
          if (bitmap != null) {

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Width over height; an 800x600 bitmap gives 1.333, which the InBoxImageView uses to
            // size itself.
            float ratio = (float)w/(float)h;


            if (imageView != null) {
              ((InBoxImageView)imageView).setWidthDivHeightRatio(ratio);
              imageView.setImageBitmap(bitmap);
            }
          } else {
            imageView.setVisibility(View.GONE);
          }
          return true;
        }
        @Override
        public boolean onFailDownload(String url, ImageView imageView, View progress, Animation anim) {
          return false;
        }
      });
      // Made visible right away; the callback hides it again if no bitmap arrives.
      mImageView.setVisibility(View.VISIBLE);
    } else {
      mImageView.setVisibility(View.GONE);
    }

   String text = mMessageData.getContent();
    // Content marked text/html is used as is. Any other content is HTML-escaped first, and tabs
    // and line breaks become <br/> so they survive in the WebView.
    if ("text/html".equals(mMimeType)) {

    } else {
      text = TextUtils.htmlEncode(text);

      Pattern p = Pattern.compile("\t");
      Matcher m = p.matcher(text);
      text = m.replaceAll("<br/>");

      p = Pattern.compile("\n");
      m = p.matcher(text);
      text = m.replaceAll("<br/>");

      p = Pattern.compile("\r\n");
      m = p.matcher(text);
      text = m.replaceAll("<br/>");

      p = Pattern.compile("\n");
      m = p.matcher(text);
      text = m.replaceAll("<br/>");

    }
    // Numbers are searched in the rendered plain text, so tags and attributes cannot produce
    // matches, but the links are inserted into the HTML text.
    Spanned spanned = Html.fromHtml(text, null, null);
    String html = spanned.toString();
    ArrayList<String> numbers = new ArrayList<String>();


    // Alternatives are tried left to right at each position. For "03-1234-5678" the first needs
    // three leading digits and fails, and the second matches the whole string. Any run of 6 to 9
    // digits and hyphens also matches.
    String patternStr = "(\\d{3}-\\d{4}-\\d{4}|\\d{2,5}-\\d{1,4}-\\d{4}|\\d{11}|0\\d0-\\d{4}-\\d{4}|[0-9-]{6,9}|[0-9-]{12}|\\d{1,4}-\\d{4})";

    Pattern pattern = Pattern.compile(patternStr);
    Matcher matcher = pattern.matcher(html);

    while (matcher.find()) {
      // Each distinct number is kept once. replace below already wraps every occurrence, so a
      // repeat would wrap the same text twice.
      if (!numbers.contains(matcher.group())) {
        numbers.add(matcher.group());
      }
    }

    for (String number : numbers) {
      text = text.replace(number, "<a href=\"tel:" + number + "\">"+number+"</a>");
    }

    // Wrapper markup is read from app settings and added only around a non-empty body. A null
    // setting is skipped.
    final String header = mSetting.getString("pref_wrapper_header");
    final String footer = mSetting.getString("pref_wrapper_footer");

    if (text != null && !"".equals(text)) {

      if (header != null) {
        text = header + text;
      }
      if (footer != null) {
        text = text + footer;
      }
      // Only this exact spelling of the doctype is removed from the combined text.
      text = text.replace("<!DOCTYPE HTML>", "");

      mWebView.loadDataWithBaseURL(null,
          text,
          "text/html",
          "UTF-8",
          null);

      mWebView.setVisibility(View.VISIBLE);
    }


    // The body group is shown even when there was no content to load into the WebView.
    mGroupLoading.setVisibility(View.GONE);
    mGroupBody.setVisibility(View.VISIBLE);

  }


  /**
   * Age is measured from the day-only publish date to now. Under 24 hours uses format_date_4,
   * under 48 hours the "yesterday" string, under 7 days format_date_5, and anything older
   * format_date_3. Each format is applied to the full publish date. Example: a difference of 30
   * hours gives "yesterday"; 3 days gives format_date_5.
   */
  public String getDate(MessageData date) {
    String result;
    if (date == null) {
      result = "";
    } else {
      long diff = System.currentTimeMillis() - date.getPublicAtInDateOnlyDay().getTime();
      if (diff < 1000 * 60 * 60 * 24) {//24h
        result = mFormatForMessage2.format(date.getPublicAtInDate());
      } else if (diff < 1000 * 60 * 60 * 24 * 2) {//2day
        result = getActivity().getResources().getString(R.string.message_date_text_yesterday);
      } else if (diff < 1000 * 60 * 60 * 24 * 7) {//7days
        result = mFormatForMessage3.format(date.getPublicAtInDate());
      } else {
        result = mFormatForMessage.format(date.getPublicAtInDate());
      }
    }
    return result;
  }
}
