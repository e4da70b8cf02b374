/*
 * Shows the sub-tags under one base tag as a checkable list and writes the user's ticks back into
 * a parent search screen. onCreate reads the base path, name and row from the arguments, finds the
 * parent fragment by its fragment tag, and builds a GET URL with the base path. onResume starts
 * the load. The listener built in setupListeners refills the adapter and pre-ticks rows from the
 * parent's current selection. The OK button copies the ticks into the parent and pops back to it.
 * Base name "カラー" switches to colour mode, which edits colours instead of sub-categories and has
 * no "All" row.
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
import com.quanovo.staffsnap.model.TagsListModel;
import com.quanovo.staffsnap.util.JsonCacheManagerBuilder;
import com.quanovo.staffsnap.util.RequestUrlUtil;

public class FindItemListFragment extends EFBaseFragment {
    private final static String TAG = "FindItemListFragment";
    private JsonCacheManager mClient;
    private FailOverOnLoadListener<TagsListModel> mTagsListListener;

    private ListView mListView;
    private TagsCheckableAdapter mTagsAdapter;
    private TopActivity mTopActivity;
    private FindByItemFragment mFindByItemFragment;
    private FindByCoordinateFragment mFindByCoordinateFragment;

    /**
     * status
     */
    private boolean mLoading = false;

    private RequestUrlUtil mRequestURL;
    public static final String EXTRA_BASE_TAG_PATH = "extra_base_tag_path";
    public static final String EXTRA_BASE_TAG_NAME = "extra_base_tag_name";
    public static final String EXTRA_COORDINATE_ROW = "extra_coordinate_row";

    private String mBaseTagPath; // item/color base tag path  ex: ac.categories.テレビ  ac.colorfamily.シルバー系
    private String mBaseTagName; // example "カラー", "テレビ"
    private int mCoordinateRow;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTopActivity = (TopActivity) getActivity();
        mClient = JsonCacheManagerBuilder.build(this.getActivity());

        Bundle bundle = getArguments();
        if(bundle != null) {
            mBaseTagPath = bundle.getString(EXTRA_BASE_TAG_PATH);
            mBaseTagName = bundle.getString(EXTRA_BASE_TAG_NAME);
            // The extra is one-based, so row 1 becomes index 0. A missing extra reads as 0 and
            // becomes -1, which selects item mode. Every later branch tests mCoordinateRow against
            // -1 in the same way.
            mCoordinateRow = bundle.getInt(EXTRA_COORDINATE_ROW) - 1;

            // Only one of the two parent references is looked up here. The other stays null, so
            // code must not cross the mode branches.
            if(mCoordinateRow != -1) {
                mFindByCoordinateFragment = (FindByCoordinateFragment)mTopActivity.getSupportFragmentManager().findFragmentByTag("FindByCoordinateFragment");
            }else{
                mFindByItemFragment = (FindByItemFragment)mTopActivity.getSupportFragmentManager().findFragmentByTag("FindByItemFragment");
            }

        }

        // The adapter is created empty and lives as long as the fragment, not the view. This keeps
        // ticks when the view is rebuilt and lets onResume use isEmpty to decide whether to load.
        mTagsAdapter = new TagsCheckableAdapter(getActivity(), R.layout.list_row_find_item_tag_checkbox);

        // The request URL is built once. Its pathname parameter tells the server which base tag's
        // children to return.
        mRequestURL = new RequestUrlUtil();
        mRequestURL.setUrl(AppConfig.getURLTagsForGET());
        mRequestURL.putParam("pathname", mBaseTagPath);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_item_list, container, false);

        // Find Item Title Bar
        final TextView title = (TextView)view.findViewById(R.id.find_item_title_bar_text);
        // Colour mode shows a shorter title. Other bases put the base name in corner brackets.
        if(mBaseTagName.equals("カラー")){
            title.setText(mBaseTagName + "の種類を選択してください");
        }else{
            title.setText("「" + mBaseTagName + "」の種類を選択してください");
        }

        // Find Item OK Button
        final Button buttonOK = (Button)view.findViewById(R.id.find_item_ok_button);
        buttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent's list is cleared and rebuilt from the ticked rows. Unticked rows
                // therefore drop out, and nothing changes in the parent until OK is pressed.
                if(mBaseTagName.equals("カラー")) {
                    if(mCoordinateRow != -1){
                        mFindByCoordinateFragment.snapCategories.get(mCoordinateRow).colors.clear();
                        for (int i = 0; i < mTagsAdapter.getCount(); i++) {
                            TagsListModel.TagsData t = mTagsAdapter.getItem(i);
                            if(t.isSelected()) {
                                mFindByCoordinateFragment.snapCategories.get(mCoordinateRow).colors.add(t.getName());
                            }
                        }
                    }else{
                        mFindByItemFragment.snapCategory.colors.clear();
                        for (int i = 0; i < mTagsAdapter.getCount(); i++) {
                            TagsListModel.TagsData t = mTagsAdapter.getItem(i);
                            if(t.isSelected()) {
                                mFindByItemFragment.snapCategory.colors.add(t.getName());
                            }
                        }
                    }
                }else {
                    if(mCoordinateRow != -1){
                        mFindByCoordinateFragment.snapCategories.get(mCoordinateRow).subCategories.clear();
                        // The base name and path are reset and then set again only when at least
                        // one row is ticked. With no ticks this row ends with empty strings; the
                        // category field is assigned only inside the loop.
                        mFindByCoordinateFragment.baseItemTagName[mCoordinateRow] = "";
                        mFindByCoordinateFragment.baseItemTagPath[mCoordinateRow] = "";
                        for (int i = 0; i < mTagsAdapter.getCount(); i++) {
                            TagsListModel.TagsData t = mTagsAdapter.getItem(i);
                            if(t.isSelected()) {
                                mFindByCoordinateFragment.baseItemTagName[mCoordinateRow] = mBaseTagName;
                                mFindByCoordinateFragment.baseItemTagPath[mCoordinateRow] = mBaseTagPath;
                                mFindByCoordinateFragment.snapCategories.get(mCoordinateRow).category = mBaseTagName;

                                //set min defined sub_category
                                if(!t.getName().equals(mBaseTagName)) {
                                    mFindByCoordinateFragment.snapCategories.get(mCoordinateRow).subCategories.add(t.getName());
                                }
                             }
                         }
                    }else{
                        // Same rebuild as the coordinate branch, but for the single category held
                        // by the item screen.
                        mFindByItemFragment.snapCategory.subCategories.clear();
                        mFindByItemFragment.baseItemTagName = "";
                        mFindByItemFragment.baseItemTagPath = "";
                        for (int i = 0; i < mTagsAdapter.getCount(); i++) {
                            TagsListModel.TagsData t = mTagsAdapter.getItem(i);
                            if(t.isSelected()) {
                                mFindByItemFragment.baseItemTagName = mBaseTagName;
                                mFindByItemFragment.baseItemTagPath = mBaseTagPath;
                                mFindByItemFragment.snapCategory.category = mBaseTagName;

                                //set min defined sub_category
                                if(!t.getName().equals(mBaseTagName)) {
                                    mFindByItemFragment.snapCategory.subCategories.add(t.getName());
                                }
                            }
                        }
                    }
                }
                // The back-stack id is looked up from the same parent that was just edited,
                // keeping the mode consistent with the writes above.
                int id;
                if(mCoordinateRow != -1) {
                    id = mTopActivity.getFragmentTransactionID(mFindByCoordinateFragment);
                }else {
                    id = mTopActivity.getFragmentTransactionID(mFindByItemFragment);
                }
                // Flag 0 pops every entry above the parent's transaction but keeps that
                // transaction, so the parent screen becomes visible again.
                mTopActivity.getSupportFragmentManager().popBackStack(id, 0);
            }
        });

        // Find Item Reset Button
        final Button buttonReset = (Button)view.findViewById(R.id.find_item_reset_button);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset clears only the local ticks. The parent keeps its old selection until OK
                // is pressed.
                for(int i = 0; i < mTagsAdapter.getCount(); i++) {
                    TagsListModel.TagsData item = mTagsAdapter.getItem(i);
                    item.setSelected(false);
                }
                mTagsAdapter.notifyDataSetChanged();
          }
        });

        // Find Item List view
        mListView = (ListView)view.findViewById(R.id.find_category_list_view);
        mListView.setAdapter(mTagsAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TagsListModel.TagsData tag = mTagsAdapter.getItem(position);
                // The tap toggles the row first. The two loops below then keep "All" and the
                // specific rows mutually exclusive.
                tag.setSelected(!tag.isSelected());

                //check selected section
                if(tag.getPathname().equals(mBaseTagPath)) {
                    for (int i = 0; i < mTagsAdapter.getCount(); i++) {
                        TagsListModel.TagsData t = mTagsAdapter.getItem(i);
                        if (!t.getPathname().equals(mBaseTagPath)) {
                            t.setSelected(false);
                        }
                    }
                }else{
                    // In colour mode onLoad adds no row with the base path. This branch then only
                    // clears rows the server itself returns with that path.
                    for (int i = 0; i < mTagsAdapter.getCount(); i++) {
                        TagsListModel.TagsData t = mTagsAdapter.getItem(i);
                        if (t.getPathname().equals(mBaseTagPath)) {
                            t.setSelected(false);
                        }
                    }
                }

                mTagsAdapter.notifyDataSetChanged();
            }
        });

        //Back button
        view.findViewById(R.id.header_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EFBaseActivity) getActivity()).getSupportFragmentManager().popBackStack();
            }
        });

        //Main menu button
        view.findViewById(R.id.header_button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EFBaseActivity) getActivity()).sideMenuOpen(v);
            }
        });

        // The listener is built after the adapter exists and before onResume can call
        // requestListData, which passes mTagsListListener to the client.
        setupListeners();
        return view;
    }


    public void onStart () {
        super.onStart();
    }

    public void onStop () {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mLoading stops a second request while one is pending. isEmpty skips the refetch after a
        // successful load, so unsaved ticks survive pause and resume.
        if(!mLoading && mTagsAdapter.isEmpty()) {
            requestListData();
        }
    }
    public void onPause() {
        super.onPause();
    }

    /**
     * Returns false so the key event is reported as not consumed here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    //private help methods
    private void setupListeners() {
        // Both callbacks clear mLoading. Without that, onResume would never request again after a
        // failure or a load.
        mTagsListListener = new FailOverOnLoadListener<TagsListModel>(getActivity(), mClient) {
            @Override
            public void onFailAccess(String uri, String msg, int errorCode, boolean isPostAccess) {
                super.onFailAccess(uri, msg, errorCode, isPostAccess);
                // After a failure the adapter is still empty, so the next onResume retries the
                // request.
                mLoading = false;
                mTagsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLoad(String url, TagsListModel result) {
                Log.d(FindItemListFragment.TAG, "onLoad()");

                // Clearing first keeps a reload from appending duplicates to rows already shown.
                mTagsAdapter.clear();

                //adds top menu category
                if(!mBaseTagName.equals("カラー")) {
                    TagsListModel.TagsData tag = new TagsListModel.TagsData();
                    tag.setName(mBaseTagName);      //set "テレビ"
                    tag.setPathname(mBaseTagPath);  //set "ac.categories.メンズ,ac.categories.テレビ"
                    result.getData().add(0, tag);
                }

                // Each row is ticked when its name matches an entry already stored in the parent.
                // This makes the list reopen with the previous choice. Matching is by name, not by
                // pathname.
                for (TagsListModel.TagsData t : result.getData()) {
                    // set check in parameters if already checked
                    if(mCoordinateRow != -1){
                        if(mBaseTagName.equals("カラー")) {  //is for color
                            // The nested loop compares every row with every stored colour name, so
                            // cost grows with both sizes.
                            for (int i = 0; i < mFindByCoordinateFragment.snapCategories.get(mCoordinateRow).colors.size(); i++) {
                                if (t.getName().equals(mFindByCoordinateFragment.snapCategories.get(mCoordinateRow).colors.get(i))) {
                                    t.setSelected(true);
                                }
                            }
                        }else{
                            for (int i = 0; i < mFindByCoordinateFragment.snapCategories.get(mCoordinateRow).subCategories.size(); i++) {
                                if (t.getName().equals(mFindByCoordinateFragment.snapCategories.get(mCoordinateRow).subCategories.get(i))) {
                                    t.setSelected(true);
                                }
                            }
                            // the base "All" row is held as the base path with no sub categories
                            if (t.getPathname().equals(mBaseTagPath)
                                    && mBaseTagPath.equals(mFindByCoordinateFragment.baseItemTagPath[mCoordinateRow])
                                    && mFindByCoordinateFragment.snapCategories.get(mCoordinateRow).subCategories.isEmpty()) {
                                t.setSelected(true);
                            }
                        }
                    }else{
                        if(mBaseTagName.equals("カラー")) { //is for color
                            for (int i = 0; i < mFindByItemFragment.snapCategory.colors.size(); i++) {
                                if (t.getName().equals(mFindByItemFragment.snapCategory.colors.get(i))) {
                                    t.setSelected(true);
                                }
                            }
                        }else{
                            for (int i = 0; i < mFindByItemFragment.snapCategory.subCategories.size(); i++) {
                                if (t.getName().equals(mFindByItemFragment.snapCategory.subCategories.get(i))) {
                                    t.setSelected(true);
                                }
                            }
                            // the base "All" row is held as the base path with no sub categories
                            if (t.getPathname().equals(mBaseTagPath)
                                    && mBaseTagPath.equals(mFindByItemFragment.baseItemTagPath)
                                    && mFindByItemFragment.snapCategory.subCategories.isEmpty()) {
                                t.setSelected(true);
                            }
                        }
                    }
                    // The row is added after its tick state is set, so the first redraw already
                    // shows the checkmark.
                    mTagsAdapter.add(t);
                }

                // mLoading is cleared only after the adapter holds the new rows. A resume during
                // the refill therefore sees neither an empty list nor a free flag.
                mLoading = false;
                mTagsAdapter.notifyDataSetChanged();
            }
        };
    }

    private void requestListData() {
        // The flag is set before the call so that a resume arriving before the callback does not
        // start a duplicate request.
        mLoading = true;
        mClient.requestCachelessGet(mRequestURL.getGetUrl(), TagsListModel.class, mTagsListListener);
    }

    /**
     * ArrayAdapter for ListView.
     */
    private class TagsCheckableAdapter extends ArrayAdapter<TagsListModel.TagsData> {
        /**
         * The inflater and layout id come from the constructor. Every row is built from this one
         * layout.
         */
        private final LayoutInflater mInflater;
        private final int mResource;
        private final HttpImageCacheManager mHICM;

        private static final String TAG = "TypeAdapter";
        private String mPathName;
        private String mName;

        public TagsCheckableAdapter(Context context, int resource) {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            // The shown code uses only this constructor, which leaves mHICM null.
            mHICM = null;
        }

        public TagsCheckableAdapter(Context context, int resource, HttpImageCacheManager HICM) {
            super(context, resource);
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            mHICM = HICM;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final ViewHolder vh;

            // Recycled rows reuse the ViewHolder stored in the view's tag. Only fresh rows pay for
            // inflation and the findViewById lookups.
            if (view == null) {
                view = mInflater.inflate(mResource, null);
                vh = new ViewHolder();
                vh.title = (TextView) view.findViewById(R.id.list_row_simple_allow_text);
                vh.swatch = (ImageView) view.findViewById(R.id.list_row_swatch);
                vh.checkbox = (ImageView) view.findViewById(R.id.list_row_check);

                view.setTag(vh);
            } else {
                vh = (ViewHolder) view.getTag();
            }

            TagsListModel.TagsData item = getItem(position);
            if (item != null) {
                try {
                    String tagName = item.getName();

                    // The comparison uses the fragment's base name, so the inserted base row
                    // displays as "All". A server row with the same name would also show as "All".
                    if(tagName.equals(mBaseTagName)){
                        vh.title.setText("All");
                    }else{
                        vh.title.setText(tagName); //set name
                    }

                    // Category paths match no colour family and return -1, so category rows hide
                    // the swatch. Colour rows show their drawable.
                    int swatchResourceID = colorIDForColorTag(item.getPathname());
                    if(swatchResourceID == -1) {
                        vh.swatch.setVisibility(View.GONE);
                    } else {
                        vh.swatch.setBackgroundResource(swatchResourceID);
                        vh.swatch.setVisibility(View.VISIBLE);
                    }

                    // INVISIBLE, not GONE, keeps the checkmark's space so the row text does not
                    // shift when ticked.
                    vh.checkbox.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return view;
        }

        /**
         * Maps an exact colour-family pathname to a swatch drawable. Matching is full-string, so
         * any other text gives -1. Two different pathnames share the white swatch. The -1 sentinel
         * cannot equal a generated resource id, which is positive.
         */
        public int colorIDForColorTag(String tag) {
            if (tag.equals("ac.colorfamily.ホワイト系")           /* ホワイト系 white */
                    || tag.equals("ac.colorfamily.その他")) {      /* その他 white */
                return R.drawable.swatch_white;
            } else if (tag.equals("ac.colorfamily.ブラック系")){ /* ブラック系 black */
                return R.drawable.swatch_black;
            } else if (tag.equals("ac.colorfamily.グレー系")) {    /* グレー系 gray */
                return R.drawable.swatch_grey;
            } else if (tag.equals("ac.colorfamily.ブラウン系")){ /* ブラウン系 brown */
                return R.drawable.swatch_brown;
            } else if (tag.equals("ac.colorfamily.ベージュ系")){ /* ベージュ系 beige */
                return R.drawable.swatch_beige;
            } else if (tag.equals("ac.colorfamily.グリーン系")){ /* グリーン系 green */
                return R.drawable.swatch_green;
            } else if (tag.equals("ac.colorfamily.ブルー系")){   /* ブルー系 blue */
                return R.drawable.swatch_blue;
            } else if (tag.equals("ac.colorfamily.パープル系")){ /* パープル系 purple */
                return R.drawable.swatch_purple;
            } else if (tag.equals("ac.colorfamily.イエロー系")){ /* イエロー系 yellow */
                return R.drawable.swatch_yellow;
            } else if (tag.equals("ac.colorfamily.ピンク系")){   /* ピンク系 pink */
                return R.drawable.swatch_pink;
            } else if (tag.equals("ac.colorfamily.レッド系")){   /* レッド系 red */
                return R.drawable.swatch_red;
            } else if (tag.equals("ac.colorfamily.オレンジ系")){ /* オレンジ系 orange */
                return R.drawable.swatch_orange;
            } else if (tag.equals("ac.colorfamily.シルバー系")){ /* シルバー系 silver */
                return R.drawable.swatch_silver;
            } else if (tag.equals("ac.colorfamily.ゴールド系")){ /* ゴールド系 gold */
                return R.drawable.swatch_gold;
            } else {
                return -1; // do not display swatch
            }
        }

        /**
         * Holds the three child views of one inflated row so getView can rebind them without new
         * lookups.
         */
        private class ViewHolder {
            public TextView title;
            public ImageView swatch;
            public ImageView checkbox;
        }
    }
}
