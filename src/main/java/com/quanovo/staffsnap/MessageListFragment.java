/*
 * Shows a paged list of messages fetched from a JSON endpoint inside a pull-to-refresh list, and
 * swaps between loading, body and empty panels. The fragment can open a message in a detail
 * fragment or mark all messages read. onCreate builds the cache managers, adapter and base GET
 * URL. onCreateView wires the views and creates the response listeners. onResume resets the list
 * and calls requestListData, which sends start and limit; the response reaches showList, which
 * appends rows, decides whether the end has been reached and updates the panels. The flags
 * mLoading, mEndOfFile and mPullToRefresh are shared by the scroll, pull, resume and response
 * paths to keep requests from overlapping and to choose between appending and replacing rows.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.model.BaseCacheModel;
import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.net.RequestPoolManager;
import com.quanovo.libv2.setting.AppSettingManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.MessageAdapter;
import com.quanovo.staffsnap.model.MessageData;
import com.quanovo.staffsnap.model.MessageListModel;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class MessageListFragment extends EFBaseFragment{

	private static final String TAG = "MessageListFragment";

	public static final String MODE_MESSAGE = "mode_message";
	public static final String MODE_FOLLOW = "mode_follow";

	/**
	 * Argument keys read in onCreate; the two boolean flags default to true when the key or the
	 * whole bundle is absent.
	 */
	public static final String EXTRA_SHOW_TITLE = "extra_show_title";
	public static final String EXTRA_SHOW_MENU = "extra_show_menu";
	public static final String EXTRA_MODE = "extra_mode";

	private MessageAdapter<MessageData> mAdapter;

	private PullToRefreshListView mList;

	private RequestPoolManager mRPM;
	private HttpImageCacheManager mHICM;
	private JsonCacheManager mClient;
	private AppSettingManager mSetting;

	private FailOverOnLoadListener<MessageListModel> mMessageListAtFirstListener;
	private FailOverOnLoadListener<BaseCacheModel> mMessageAllReadListener;


	private boolean mEnableTitle = true;
	private boolean mEnableMenu = true;
	/**
	 * Decides in onCreateView whether pull-down refresh is enabled; nothing in this class changes
	 * it from true.
	 */
	private boolean mEnableRefreash = true;
	/**
	 * True from requestListData, or an all-read refetch, until showList runs; the pull, scroll and
	 * resume paths check it so only one list request is in flight.
	 */
	private boolean mLoading;

	/**
	 * When true, the footer spinner stays hidden, scrolling does not page, and showList treats any
	 * response as the end of the list.
	 */
	private boolean mOnceRequest;
	private RequestUrlUtil mRequestURL;
	private RequestUrlUtil mRequestURL2;
	/**
	 * Page size sent as limit; a page shorter than this marks the end of the data.
	 */
	private int mLimitRquest;
	private boolean mShowByAppBrowzer;
	private String mModeString;

	/**
	 * Offset added to the row count to form the next start value; with 0 here and 40 rows loaded,
	 * the next request asks for start 40.
	 */
	private int mPositionOfStartOfHavingData;
	/**
	 * Set when a page is short, empty or fails; it stops scroll paging and hides the footer
	 * spinner until a new request clears it.
	 */
	private boolean mEndOfFile;

	private ViewGroup mFooterLoading;
	private ViewGroup mFooterBottom;

	private ViewGroup mGroupLoading;
	private ViewGroup mGroupBody;
	private ViewGroup mGroupEmpty;

	/**
	 * True from a pull-down until showList handles the response; it makes the request use start 0
	 * and drop the cached endpoint, and it makes showList replace rows instead of appending.
	 */
	private boolean mPullToRefresh;
	private ImageButton mAllReadBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cache managers are built from the application context; RequestPoolManager is
		// obtained through getInstance with the JSON client passed in.
		mClient = JsonCacheManagerBuilder.build(getActivity().getApplicationContext());
		mHICM = new HttpImageCacheManager(getActivity().getApplicationContext());
		mSetting = new AppSettingManager(getActivity().getApplicationContext());
		mRPM = RequestPoolManager.getInstance(getActivity().getApplicationContext(), mClient);

		Bundle args = getArguments();
		if (args != null) {
			mEnableTitle = args.getBoolean(EXTRA_SHOW_TITLE, true);
			mEnableMenu = args.getBoolean(EXTRA_SHOW_MENU, true);
			mModeString = (String) args.getString(EXTRA_MODE);
		}

		// The adapter belongs to the fragment rather than the view, so loaded rows outlive
		// onDestroyView and are reattached when the view is recreated.
		mAdapter = new MessageAdapter<MessageData>(getActivity(), R.layout.list_row_message_adapter, mHICM, null);

		// Only the fixed parameters are set here; start and limit are put on this same object
		// before each request.
		mRequestURL = new RequestUrlUtil();
		mRequestURL.setUrl(AppConfig.getURLMessageListForGET());
		mRequestURL.putParam("_execution_mode", "production");
		mRequestURL.putParam("with","content");


		mLimitRquest = 40;

		mShowByAppBrowzer = false;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_message_list, container, false);

		// The menu button is made invisible even though a side-menu click listener is attached to
		// it further down.
		view.findViewById(R.id.header_button_menu).setVisibility(View.INVISIBLE);
		TextView headerTextView = (TextView) view.findViewById(R.id.header_text_title);
		headerTextView.setText("Message");
		headerTextView.setVisibility(View.VISIBLE);

		mGroupLoading = (ViewGroup) view.findViewById(R.id.group_loading);
		mGroupLoading.setVisibility(View.VISIBLE);
		mGroupBody = (ViewGroup) view.findViewById(R.id.group_body);
		mGroupBody.setVisibility(View.GONE);
		mGroupEmpty = (ViewGroup) view.findViewById(R.id.body_empty);
		mGroupEmpty.setVisibility(View.GONE);
		mAllReadBtn = (ImageButton) view.findViewById(R.id.all_as_read_button);
		mAllReadBtn.setVisibility(View.GONE);

		// Titleの表示設定をする
		if (mEnableTitle) {
			view.findViewById(R.id.group_title).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.group_title).setVisibility(View.GONE);
		}

		// Menu(Tab)の表示設定をする
		if (mEnableMenu){
			// 戻るボタンを非表示にする
			view.findViewById(R.id.header_button_back).setVisibility(View.GONE);
		} else{
			// 戻るボタンを表示する
			view.findViewById(R.id.header_button_back).setVisibility(View.VISIBLE);
			// Without the tab menu the fragment acts as a pushed screen, so back pops the fragment
			// back stack.
			view.findViewById(R.id.header_button_back).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getActivity().getSupportFragmentManager().popBackStack();
						}
					});
		}



		// The button logs the action and then asks for confirmation in allAsRead; it only becomes
		// visible once the list has rows.
		mAllReadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// 送信ログ
				EverforthSendLog.getInstance().sendAction(getActivity(), SendLogModelBuilder.getMarkActionLogModel(SLConst.UAConst.Kind.MARKALL, SLConst.UAConst.MediaContext.MESSAGE_LIST, SLConst.UAConst.TriggerOperation.SELECTION, SLConst.UAConst.Resouce.MESSAGE, SLConst.UAConst.Indication.READ));

				MessageListFragment.this.allAsRead();

			}
		});

		mList = (PullToRefreshListView) view.findViewById(R.id.fragment_message_list_list);
		mList.setShowIndicator(false);
		mList.setFadingEdgeLength(0);
		mList.getRefreshableView().setScrollingCacheEnabled(false);

		// footer view
		View footerView = inflater.inflate(R.layout.list_footer, null);
		// The footer is added as a non-selectable row with no data, so item clicks never resolve
		// to it.
		mList.getRefreshableView().addFooterView(footerView, null, false);
		mFooterLoading = (ViewGroup) footerView.findViewById(R.id.list_footer_loading);
		// When the view is recreated after the last page, the spinner starts hidden instead of
		// promising more rows.
		mFooterLoading.setVisibility(mOnceRequest || mEndOfFile ? View.GONE : View.VISIBLE);
		mFooterBottom = (ViewGroup) footerView.findViewById(R.id.list_footer_bottom);
		mFooterBottom.setVisibility(mEnableMenu ? View.VISIBLE : View.GONE);

		if (mEnableRefreash) {
			mList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
			mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					// If a request is already running, the pull animation is ended at once so a
					// second request is not started.
					if (mLoading) {
						// リクエストが終わっていなければpull to loadを解除する
						mList.onRefreshComplete();
					} else {
						// フラグを立てる。
						mPullToRefresh = true;

						// リスト情報の更新
						requestListData();

						// 送信ログ
						EverforthSendLog.getInstance().sendView(getActivity(), SendLogModelBuilder.getListViewLogModel(SLConst.UAConst.Kind.LISTVIEW, SLConst.UAConst.MediaContext.MESSAGE_LIST, SLConst.UAConst.TriggerOperation.REFRESH, SLConst.UAConst.Resouce.MESSAGE, ""));
					}
				}

				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				}
			});
		} else {
			mList.setMode(PullToRefreshBase.Mode.DISABLED);
		}


		view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EFBaseActivity)getActivity()).sideMenuOpen(v);
			}
		});

		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// スクロールの最下部((firstVisibleItem + visibleItemCount) == totalItemCount)にいったらリクエストを投げる
				if((!adapterIsEmpty() && totalItemCount > 0)
						// 最下部に到達
						&& totalItemCount == (firstVisibleItem + visibleItemCount)
						&& !mOnceRequest
						// リクエスト中じゃない
						&& !mLoading
						// まだ最後までデータ取得できていない
						&& !mEndOfFile){

					requestListData();

					// 送信ログ
					EverforthSendLog.getInstance().sendView(getActivity(), SendLogModelBuilder.getListViewLogModel(SLConst.UAConst.Kind.LISTVIEW, SLConst.UAConst.MediaContext.MESSAGE_LIST, SLConst.UAConst.TriggerOperation.SCROLL, SLConst.UAConst.Resouce.MESSAGE, ""));
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// list is idle
				case SCROLL_STATE_IDLE:
					if (mEnableMenu) {
					}
					break;
					// user is scrolling
				case SCROLL_STATE_TOUCH_SCROLL:
					if (mEnableMenu) {
					}
					break;

				default:
					break;
				}
			}
		});

		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The click position is in ListView terms, counting any header rows, so the item
				// is read through the ListView rather than by indexing mAdapter.
				MessageData clickedItem = (MessageData) ((ListView) mList.getRefreshableView()).getItemAtPosition(position);

				if(!mShowByAppBrowzer){

					// The full item is handed to the detail screen through the static
					// ActivityBridgeData, while only its id and mimetype go in the fragment
					// arguments.
					ActivityBridgeData.messageData = clickedItem;
					// 送信ログ
					EverforthSendLog.getInstance().sendViewWithAction(getActivity(), SendLogModelBuilder.getPageViewLogModel(SLConst.UAConst.Kind.PAGEVIEW, SLConst.UAConst.MediaContext.MESSAGE_DETAIL, SLConst.UAConst.TriggerOperation.SELECTION, SLConst.UAConst.Resouce.MESSAGE, clickedItem.getId()),clickedItem.getPublic_at()+","+clickedItem.getTitle()+","+clickedItem.getId());

					Fragment f = new MessageDetailFragment();
					Bundle args = new Bundle();
					args.putString("extra_id",  clickedItem.getId());
					args.putString("extra_mimetype", clickedItem.getMimetype());
					f.setArguments(args);
					((EFBaseActivity)getActivity()).showFragment(f);

				} else {

					if(getActivity() != null){
					}

				}
			}
		});

		// data adapterの設定
		mList.setAdapter(mAdapter);

		// Must run before any request is made, because requestListData passes
		// mMessageListAtFirstListener and onResume issues the first request after this point.
		setupListeners();

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// リスナの削除
		mList.getRefreshableView().setAdapter(null);
		mList.setAdapter(null);
		mList.setOnRefreshListener((PullToRefreshBase.OnRefreshListener2<ListView>) null);
		mList.setOnScrollListener(null);
		mList.setOnItemClickListener(null);

		mList = null;
		mGroupBody = null;
		mGroupEmpty = null;
		mGroupLoading = null;
		mFooterLoading = null;
		mFooterBottom = null;

	}

	@Override
	public void onStart() {
		super.onStart();

		// 送信ログ
		EverforthSendLog.getInstance().sendView(getActivity(), SendLogModelBuilder.getListViewLogModel(SLConst.UAConst.Kind.LISTVIEW, SLConst.UAConst.MediaContext.MESSAGE_LIST, "", SLConst.UAConst.Resouce.MESSAGE, ""));

		// Hides the activity's tab menu while this screen is shown without it; onStop shows it
		// again, so the two calls stay paired.
		if (!mEnableMenu && getActivity() != null) {
			((EFBaseActivity) getActivity()).setVisibleTabMenuWithAnim(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if(!mEnableMenu && getActivity() != null){
			((EFBaseActivity)getActivity()).setVisibleTabMenuWithAnim(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();


		Log.d(TAG, "onResume()");

		// isReload always returns true, so every resume while idle drops the rows, clears the end
		// flag and removes cached responses whose URL starts with the base URL before refetching.
		if(isReload() && !mLoading){
			mAdapter.clear();
			mLoading = false;
			mEndOfFile = false;
			mClient.clearStartWith(mRequestURL.getClearUrl());
		}

		// The loading panel covers the first load and an unfinished pull; otherwise existing rows
		// are shown at once.
		if(adapterIsEmpty() || mPullToRefresh){
			mGroupLoading.setVisibility(View.VISIBLE);
			mGroupBody.setVisibility(View.GONE);
			mGroupEmpty.setVisibility(View.GONE);
		}

		if (adapterIsEmpty()) {
			if (!mLoading) {
				requestListData();
			}
		}else if (!mPullToRefresh) {
			if (!adapterIsEmpty()) {
				mGroupLoading.setVisibility(View.GONE);
				mGroupBody.setVisibility(View.VISIBLE);
				mGroupEmpty.setVisibility(View.GONE);
				mAllReadBtn.setVisibility(View.VISIBLE);
			}
		}

		mAdapter.notifyDataSetChanged();

	}
	/**
	 * 通信を行う
	 */
	private void requestListData() {

		// ロード中に設定
		mLoading = true;
		mEndOfFile = false;

		// A pull must reach the server, so the cached response for the endpoint is cleared before
		// the request.
		if(mPullToRefresh){
			// pullで最新情報を取得するためにキャッシュデータを綺麗さっぱり削除
			mClient.clearEndpoint(mRequestURL.getClearUrl());
		}

		// A pull restarts at 0; otherwise start continues after the loaded rows, e.g. offset 0
		// with 80 rows gives start 80 and limit 40.
		mRequestURL.putParam("start", (mPullToRefresh ? 0 : getCurrentStart()));
		mRequestURL.putParam("limit", mLimitRquest);

		mClient.requestGet(mRequestURL.getGetUrl(), MessageListModel.class, mMessageListAtFirstListener);
	}
	/**
	 * レスポンスを処理するリスナ設定
	 */
	private void setupListeners() {

		// The listeners capture getActivity() at creation time, so they are rebuilt each time the
		// view is created.
		mMessageListAtFirstListener = new FailOverOnLoadListener<MessageListModel>(getActivity(), mClient) {
			@Override
			public void onFailAccess(String url, String message, int httpResponseCode, boolean isByPostMethod) {
				super.onFailAccess(url, message, httpResponseCode, isByPostMethod);
				// 表示処理
				Log.d("TAG", "onFailAccess()");
				// Failure marks the end so scrolling does not retry in a loop; showList(null)
				// keeps the current rows but resets mLoading and the panels.
				mEndOfFile = true;
				showList(null);
			}

			@Override
			public void onLoad(String url, MessageListModel model) {
				// 成功したら表示
				Log.d("TAG", "onLoad()");
				showList(model.getData());

			}
		};

		// Handles the mark-all-read POST; on success the list is reloaded from the start so each
		// row's read state comes from the server.
		mMessageAllReadListener = new FailOverOnLoadListener<BaseCacheModel>(getActivity(), mClient) {
			@Override
			public void onFailAccess(String url, String message, int httpResponseCode, boolean isByPostMethod) {
				super.onFailAccess(url, message, httpResponseCode, isByPostMethod);
				// 表示処理
				Log.d("TAG", "onFailAccess()");
				showList(null);
			}

			@Override
			public void onLoad(String url, BaseCacheModel model) {
				// 成功したら一覧を再取得
				Log.d(TAG, "mMessageAllReadListener onLoad()");

				// Same reset as onResume, then a refetch from the start so the read state comes
				// from the server; it counts as loading until showList. After clear(),
				// getCurrentStart() is only the offset.
				mAdapter.clear();
				mLoading = true;
				mEndOfFile = false;
				mClient.clearStartWith(mRequestURL.getClearUrl());
				if (mList != null) {
					mGroupLoading.setVisibility(View.VISIBLE);
					mGroupBody.setVisibility(View.GONE);
					mGroupEmpty.setVisibility(View.GONE);
				}

				mRequestURL.putParam("start", (mPullToRefresh ? 0 : getCurrentStart()));
				mRequestURL.putParam("limit", mLimitRquest);

				mClient.requestGet(mRequestURL.getGetUrl(), MessageListModel.class, mMessageListAtFirstListener);

			}
		};

	}

	/**
	 * 表示
	 *
	 * @param messageList
	 */
	private void showList(List<MessageData> messageList) {
		// A response arriving after the fragment is detached is dropped before mLoading is reset,
		// so mLoading stays as it was.
		if (!isAdded()) {
			return;
		}

		boolean condition = false;

		if (messageList != null) {

			// A pull replaces the list, so old rows are cleared just before the new page is
			// appended.
			if(mPullToRefresh){
				mEndOfFile = false;
				mAdapter.clear();
			}

			// 一件目が取得できたかどうかだけチェック
			if(adapterIsEmpty()){

				// The read-only warning is checked only when the first page arrives, and only if
				// the request pool holds a follow request and the fragment is active.
				if((mRPM.contains("brand_follow") || mRPM.contains("shop_follow")) && isActive()){

					CustomDialog alertDialog = new CustomDialog();
					alertDialog.setResouce(R.layout.dialog_custom_close);
					alertDialog.setMessage(getString(R.string.warning_readonly));
					alertDialog.show(getFragmentManager(), getTag());

				}

			}

			for (MessageData datum : messageList) {
				mAdapter.add(datum);
				condition = true;
			}

			// With limit 40, a page of 25 rows sets the end flag and a page of 40 does not; an
			// empty page, or any page when mOnceRequest is set, also marks the end.
			if(condition && !mOnceRequest){
				if(mLimitRquest > messageList.size()){
					mEndOfFile = true;
				}
			}else{
				mEndOfFile = true;
			}

			if (getActivity() != null) {
			}
		}

		// Reached for both success and failure, so the next scroll, pull or resume can request
		// again.
		mLoading = false;

		mAdapter.notifyDataSetChanged();

		// mList is null once the view is destroyed; the adapter is still updated so the rows
		// appear when the view returns.
		if (mList != null) {

			mGroupLoading.setVisibility(View.GONE);
			mGroupBody.setVisibility(View.VISIBLE);

			if (adapterIsEmpty()) {
				mGroupEmpty.setVisibility(View.VISIBLE);
				mAllReadBtn.setVisibility(View.GONE);
			}else{
				mGroupEmpty.setVisibility(View.GONE);
				mAllReadBtn.setVisibility(View.VISIBLE);
			}

			mFooterLoading.setVisibility((!mEndOfFile && !mOnceRequest) ? View.VISIBLE : View.GONE);

			// The pull flag is cleared and the pull animation ended only here, after the response
			// has been shown.
			if(mPullToRefresh){
				mPullToRefresh = false;
				mList.onRefreshComplete();
			}

		}
	}
	/**
	 * 現在取得済みの件目
	 *
	 * @return
	 */
	private int getCurrentStart() {

		// Adapter count is used as the loaded total, so a request made after clear() sends only
		// the offset.
		return mPositionOfStartOfHavingData + mAdapter.getCount();
	}

	private boolean adapterIsEmpty() {
		// Null-safe because the scroll listener can call it before or after the adapter is set up.
		return mAdapter == null || mAdapter.getCount() == 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Reports every key as not handled.
		return false;
	}

	private boolean isReload(){
		return true;
	}

	/**
	 * Asks for confirmation first; on confirmation a POST is sent, and mMessageAllReadListener
	 * then reloads the list or resets the panels on failure.
	 */
	private void allAsRead() {

		CustomDialog alertDialog = new CustomDialog();
		alertDialog.setResouce(R.layout.dialog_alert_message_all_read);
		alertDialog.setTitle(R.string.message_all_as_read_title);
		alertDialog.setMessage(R.string.message_all_as_read);
		alertDialog.setOnClickCustomDialog(new CustomDialog.onClickCustomDialogListener(){

			@Override
			public void onClickCustomDialog(CustomDialog.CustomAction action) {

				if(action.action == 0){

					mRequestURL2 = new RequestUrlUtil();
					mRequestURL2.setUrl(AppConfig.getURLMessageAllasReadForPOST());
					mRequestURL2.putParam("_execution_mode", "production");

					// The POST carries no body; the fresh URL object keeps the list URL's start
					// and limit parameters untouched.
					mClient.requestPost(mRequestURL2.getGetUrl(),BaseCacheModel.class,null,mMessageAllReadListener);

				}

			}
		});
		alertDialog.show(getFragmentManager(), getTag());
	}

}
