/*
 * Shows one level of search categories. onCreate reads the tag path and coordinate row from its
 * arguments and builds a GET URL with that path as "pathname". It may also jump straight to an
 * item list when the originating screen already holds a chosen tag. The list is fetched on the
 * first onResume where the adapter is still empty and no request is running, and the listener
 * built in onCreateView appends the results. Tapping a category, or the jump from onCreate, opens
 * FindItemListFragment with a tag name, a path and a 1-based row.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.TagsAdapter;
import com.quanovo.staffsnap.model.TagsListModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

/**
 * 検索カテゴリ一覧
 *
 */
public class FindCategoryListFragment extends EFBaseFragment {

    private static final String TAG = "FindCategoryListFragment";

    /** 上へ移動先のタグパス */
    public static final String EXTRA_BASE_TAG_PATH = "extra_base_tag_path";
    /** 上へ移動先の座標列 */
    public static final String EXTRA_COORDINATE_ROW = "extra_coordinate_row";

    /** カテゴリ一覧のリストビュー */
    private ListView mListView;
    /** カテゴリ一覧のAdapter */
    private TagsAdapter mTagsAdapter;

    /** カスタムURL取得ヘルパークラス */
    private RequestUrlUtil mRequestURL;
    /** キャッシュクライアント */
    private JsonCacheManager mClient;

    /** タグ一覧をリクエストした際のリスナー */
    private FailOverOnLoadListener<TagsListModel> mTagsListListener;

    /** リクエストの実行中かのフラグ */
    private boolean mLoading = false;

    /** このビューが表すタグのパス */
    private String mBaseTagPath;

    /** 座標列（0からの数字 /コールバックで+1する） */
    private int mCoordinateRow;;

    /** コーディネート選択画面のルートビュー */
    private FindByCoordinateFragment mFindByCoordinateFragment;
    /** アイテム選択画面のルートビュー */
    private FindByItemFragment mFindByItemFragment;

    /** トップアクティビティ */
    private com.quanovo.staffsnap.TopActivity mTopActivity;

    /**
     * 開始処理
     *
     * @param savedInstanceState バインド情報
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTopActivity = (TopActivity)getActivity();
        // キャッシュクライアントの生成
        mClient = JsonCacheManagerBuilder.build(getActivity());

        Bundle bundle = getArguments(); // バインドされた Bundle から受け取る
        if (bundle != null) {

            mBaseTagPath = bundle.getString(EXTRA_BASE_TAG_PATH);
            // A missing row argument reads as 0 and becomes -1, which selects the item-screen
            // branch; a row argument of 3 becomes index 2 here and is passed on as 3 again.
            mCoordinateRow = bundle.getInt(EXTRA_COORDINATE_ROW) -1;

            if(mCoordinateRow!=-1){
                // Requires a FindByCoordinateFragment registered under this tag whose
                // baseItemTagName and baseItemTagPath arrays have an entry at mCoordinateRow.
                mFindByCoordinateFragment =
                        (FindByCoordinateFragment)mTopActivity.getSupportFragmentManager()
                                        .findFragmentByTag("FindByCoordinateFragment");

                // The item list is opened at once only when both the stored name and path for this
                // row are non-empty; otherwise this screen just shows its categories.
                if(!mFindByCoordinateFragment.baseItemTagName[mCoordinateRow].equals("") &&
                        !mFindByCoordinateFragment.baseItemTagPath[mCoordinateRow].equals("")) {
                    Bundle newBundle = new Bundle();
                    // These key strings equal the values of EXTRA_BASE_TAG_PATH and
                    // EXTRA_COORDINATE_ROW, so the next screen reads them under the same names.
                    newBundle.putString("extra_base_tag_path",
                            mFindByCoordinateFragment.baseItemTagPath[mCoordinateRow]);
                    newBundle.putString("extra_base_tag_name",
                            mFindByCoordinateFragment.baseItemTagName[mCoordinateRow]);
                    // The row is restored to its 1-based form before being handed on.
                    newBundle.putInt("extra_coordinate_row", mCoordinateRow + 1);
                    FindItemListFragment fragment = new FindItemListFragment();
                    fragment.setArguments(newBundle);
                    ((EFBaseActivity) getActivity()).showFragment(fragment);
                }

            }else{
                // In this branch mCoordinateRow is -1, so the row forwarded below is 0.
                mFindByItemFragment =
                        (FindByItemFragment)mTopActivity.getSupportFragmentManager()
                                .findFragmentByTag("FindByItemFragment");
                if(!mFindByItemFragment.baseItemTagName.equals("") &&
                        !mFindByItemFragment.baseItemTagPath.equals("")) {
                    Bundle newBundle = new Bundle();
                    newBundle.putString("extra_base_tag_path",
                            mFindByItemFragment.baseItemTagPath);
                    newBundle.putString("extra_base_tag_name",
                            mFindByItemFragment.baseItemTagName);
                    newBundle.putInt("extra_coordinate_row", mCoordinateRow + 1);
                    FindItemListFragment fragment = new FindItemListFragment();
                    fragment.setArguments(newBundle);
                    ((EFBaseActivity) getActivity()).showFragment(fragment);
                }
            }
        }

        // TagsのAdapterを生成する
        mTagsAdapter = new TagsAdapter(getActivity(), R.layout.list_row_find_item_tag);

        // Built in onCreate, so the URL keeps the path from the arguments; mBaseTagPath stays null
        // when no arguments were supplied.
        mRequestURL = new RequestUrlUtil();
        mRequestURL.setUrl(AppConfig.getURLTagsForGET());
        mRequestURL.putParam("pathname", mBaseTagPath);

    }

    /**
     * レイアウトの生成
     *
     * @param inflater レイアウト生成オブジェクト
     * @param container ViewGroup
     * @param savedInstanceState バインド情報
     * @return 生成されたレイアウト
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 対象レイアウトのView
        View view = inflater.inflate(R.layout.fragment_find_category_list, container, false);

        // ListViewを取得して、Adapterをセット
        mListView = (ListView) view.findViewById(R.id.find_category_list_view);
        // The adapter was created in onCreate, so loaded rows survive when the view is recreated
        // and are shown again without a new request.
        mListView.setAdapter(mTagsAdapter);
        // Drilling down uses the tapped row's own name and path, and the row index is again
        // converted back to 1-based.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 選択されたデータ
                TagsListModel.TagsData tag = (TagsListModel.TagsData) mTagsAdapter.getItem(position);
                // ドリルダウンして商品一覧へ
                Bundle bundle = new Bundle();
                bundle.putString("extra_base_tag_name", tag.getName());
                bundle.putString("extra_base_tag_path", tag.getPathname());
                bundle.putInt("extra_coordinate_row", mCoordinateRow + 1);
                FindItemListFragment fragment = new FindItemListFragment();
                fragment.setArguments(bundle);
                ((EFBaseActivity) getActivity()).showFragment(fragment);
            }
        });

        // ヘッダーボタンのイベントをセット(戻る)
        view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            // Goes back by popping the back stack of the activity's fragment manager.
            @Override
            public void onClick(View v) {
                ((EFBaseActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });
        // ヘッダーボタンのイベントをセット(メニュー)
        view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EFBaseActivity) getActivity()).sideMenuOpen(v);
            }
        });

        // リスナーをリセット
        setupListeners();

        return view;
    }

    /**
     * アプリがvisible状態開始時
     *
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * アプリがvisible状態終了時
     *
     */
    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * focus状態再開時
     *
     */
    @Override
    public void onResume() {
        super.onResume();
        // The empty-adapter check stops a return to this screen from refetching and duplicating
        // rows, since onLoad appends; a failed request leaves the adapter empty, so the next
        // resume retries.
        if (!mLoading && mTagsAdapter.isEmpty()) {
            // まだデータが無ければリクエスト
            requestListData();
        }
    }

    /**
     * focus状態終了時
     *
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * キー押下時のコールバック
     *
     * @param keyCode 押下されたキーコード
     * @param event キーイベント
     * @return true:ハンドリングした, false:無視した
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false reports the key as not handled.
        return false;
    }

    /**
     * コールバックセット（再セット用）
     *
     */
    private void setupListeners() {

        // A fresh listener is made each time the view is created; it must exist before
        // requestListData runs, which the lifecycle ensures because onCreateView precedes
        // onResume.
        mTagsListListener = new FailOverOnLoadListener<TagsListModel>(getActivity(), mClient) {
            @Override
            public void onFailAccess(String url, String requestStatusCode, int responseHttpStatus, boolean isPostAccess) {
                // The superclass handles the failure first; only afterwards is the loading flag
                // cleared so a later onResume can retry.
                super.onFailAccess(url, requestStatusCode, responseHttpStatus, isPostAccess);
                /* 通信失敗処理 */
                mLoading = false;    // 通信中を解除
                mTagsAdapter.notifyDataSetChanged();  // 更新通知

            }

            @Override
            public void onLoad(String s, TagsListModel tagsListModel) {
                Log.d(TAG, "onLoad()");

                // Results are appended rather than replacing existing rows, which is why requests
                // are only made while the adapter is empty.
                for (TagsListModel.TagsData t : tagsListModel.getData()) {
                    mTagsAdapter.add(t);
                }

                mLoading = false;    // 通信中を解除
                mTagsAdapter.notifyDataSetChanged();  // 更新通知
            }
        };
    }

    /**
     * データリクエスト
     */
    private void requestListData() {
        // Set before the call so a resume during the request does not send a second one; both
        // listener callbacks clear it.
        mLoading = true;
        // キャッシュを使わずにGETリクエストをコール
        mClient.requestCachelessGet(
                mRequestURL.getGetUrl(),
                TagsListModel.class,
                mTagsListListener);
    }
}
