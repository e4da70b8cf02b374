/*
 * Lets the user pick brands for a search screen that is already on the back stack. It loads up to
 * 2000 brands without cache, sorts them by name and pre-checks those already in
 * FindByItemFragment.brands. Tapping a row flips its selected flag, and Reset clears every flag.
 * OK rewrites the shared brands list from the checked rows and pops the back stack to
 * FindByItemFragment. The list loads only while the adapter is empty and no request is running.
 */
package com.quanovo.staffsnap;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.libv2.net.FailOverOnLoadListener;
import com.quanovo.libv2.net.HttpImageCacheManager;
import com.quanovo.libv2.net.JsonCacheManager;
import com.quanovo.libv2.util.Log;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.BrandListModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

import java.util.ArrayList;
import java.util.Collections;

public class FindBrandListFragment extends EFBaseFragment {

    private final static String TAG = "FindBrandListFragment";

    private RequestUrlUtil mRequestURL;
    private TopActivity mTopActivity;
    private ListView mListView;
    private BrandsCheckableAdapter mBrandsAdapter;
    private JsonCacheManager mClient;
    private FailOverOnLoadListener<BrandListModel> mBrandListListener;

    /**
     * Shared with the search screen: its brands list is read to pre-check rows and rewritten when
     * OK is pressed.
     */
    private FindByItemFragment mFindByItemFragment;
    /**
     * True from requestListData until the listener answers, so onResume does not start a second
     * request.
     */
    private boolean mLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTopActivity = (TopActivity) getActivity();
        // The search screen must already be registered in the activity's fragment manager under
        // the tag FindByItemFragment before this fragment is created.
        mFindByItemFragment = (FindByItemFragment) mTopActivity.getSupportFragmentManager().findFragmentByTag("FindByItemFragment");

        mClient = JsonCacheManagerBuilder.build(getActivity());

        getArguments();
        mBrandsAdapter = new BrandsCheckableAdapter(getActivity(), R.layout.list_row_find_item_tag_checkbox);

        mRequestURL = new RequestUrlUtil();
        mRequestURL.setUrl(AppConfig.getURLBrandsForGET());
        mRequestURL.putParam("_execution_mode", "production");
        // The limit parameter caps the list at 2000 brands in one request.
        mRequestURL.putParam("limit", 2000);
        mRequestURL.putParam("with", "follow");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_item_list, container, false);

        ((TextView) view.findViewById(R.id.find_item_title_bar_text)).setText("ブランドを選択してください");

        Button buttonOK = (Button) view.findViewById(R.id.find_item_ok_button);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The list is cleared first, so brands unchecked here are removed. Checked ones
                // are added in the adapter's name-sorted order.
                mFindByItemFragment.brands.clear();
                for(int i=0; i<mBrandsAdapter.getCount(); i++){
                    BrandData b = mBrandsAdapter.getItem(i);
                    if(b.isSelected()){
                        mFindByItemFragment.brands.add(b);
                    }
                }
                int t = mTopActivity.getFragmentTransactionID(mFindByItemFragment);
                // With flags 0, popBackStack removes the entries above that transaction but keeps
                // the transaction itself, so FindByItemFragment becomes visible again.
                mTopActivity.getSupportFragmentManager().popBackStack(t, 0);
            }
        });

        Button buttonReset = (Button) view.findViewById(R.id.find_item_reset_button);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the on-screen flags are reset. The shared brands list changes only when OK
                // is pressed.
                for(int i=0; i<mBrandsAdapter.getCount(); i++){
                    mBrandsAdapter.getItem(i).setSelected(false);
                }
                mBrandsAdapter.notifyDataSetChanged();
            }
        });

        mListView = (ListView)view.findViewById(R.id.find_category_list_view);
        mListView.setAdapter(mBrandsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BrandData tag = mBrandsAdapter.getItem(position);
                // Flips the tapped brand's flag. notifyDataSetChanged then redraws its check mark.
                tag.setSelected(!tag.isSelected());
                mBrandsAdapter.notifyDataSetChanged();
            }
        });

        //ヘッダーの設定
        view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EFBaseActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });
        view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EFBaseActivity) getActivity()).sideMenuOpen(v);
            }
        });

        // The load listener must exist before onResume, which may start the first request.
        setupListeners();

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

        // Data is fetched only while the list is empty, so returning to this screen reuses the
        // brands already loaded. A failed load leaves the list empty, so the next resume retries.
        if(!mLoading && mBrandsAdapter.isEmpty()) {
            requestListData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    private void setupListeners() {
        mBrandListListener = new FailOverOnLoadListener<BrandListModel>(getActivity(), mClient) {
            @Override
            public void onLoad(String url, BrandListModel model) {
                Log.d(TAG, "onLoad()");
                // Cleared first so a repeated load cannot duplicate rows.
                mBrandsAdapter.clear();
                // Sorted in a new list, so the model's own list keeps its order.
                ArrayList<BrandData> sorted = new ArrayList<BrandData>(model.getData());
                Collections.sort(sorted, BrandData.brandnameComparator());
                for(BrandData b : sorted) {
                    // Each fresh BrandData is checked if its id matches any brand already in the
                    // shared list. For example, a stored id equal to b.getId() marks b selected.
                    for(int i=0; i<mFindByItemFragment.brands.size(); i++){
                        if(b.getId().equals( mFindByItemFragment.brands.get(i).getId() )){
                            b.setSelected(true);
                        }
                    }
                    mBrandsAdapter.add(b);
                }
                mLoading = false;
                mBrandsAdapter.notifyDataSetChanged();
            }
            @Override
            public void onFailAccess(String url, String message, int httpResponseCode, boolean isPostAccess) {
                super.onFailAccess(url, message, httpResponseCode, isPostAccess);
                mLoading = false;
                mBrandsAdapter.notifyDataSetChanged();
            }
        };
    }

    private void requestListData() {
        mLoading = true;
        // Cacheless, so every load reflects the server's current brand and follow data.
        mClient.requestCachelessGet(mRequestURL.getGetUrl(), BrandListModel.class, mBrandListListener);
    }

    /**
     * 選択画面用チェック可能アダプター
     */
    private class BrandsCheckableAdapter extends ArrayAdapter<BrandData> {

        private static final String TAG = "BrandsCheckableAdapter";
        private final int mResource;
        private final HttpImageCacheManager mHICM;
        private final LayoutInflater mInflater;

        public BrandsCheckableAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            mHICM = null;
        }

        public BrandsCheckableAdapter(Context context, int resource, HttpImageCacheManager HICM) {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            mHICM = HICM;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder vh;
            // A new row is inflated only when no recycled view is given. Its child views are kept
            // in a ViewHolder tag to skip repeated lookups.
            if (view == null) {
                view = mInflater.inflate(mResource, null);
                vh = new ViewHolder();
                vh.title = (TextView) view.findViewById(R.id.list_row_simple_allow_text);
                vh.checkbox = (ImageView) view.findViewById(R.id.list_row_check);
                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            BrandData item = getItem(position);
            if (item != null) {
                try {
                    vh.title.setText(item.getName());
                    // INVISIBLE rather than GONE keeps the check mark's space, so titles stay
                    // aligned whether or not a row is selected.
                    vh.checkbox.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
                } catch (Exception e) {
                    // Errors while binding are logged, and the row is still returned.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return view;
        }

        private class ViewHolder {
            public TextView title;
            public ImageView checkbox;
        }
    }
}
