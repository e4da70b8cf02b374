/*
 * Lets the user pick a category and a color for up to two coordinate items, then opens a snap grid
 * searching for snaps that carry the gender tag plus the chosen tags. Selections sit in per-row
 * arrays and the snapCategories list, indexed 0 and 1. The row buttons push list fragments, and
 * onResume redraws the labels through updateSelections when the user comes back. The second row
 * accepts taps only once the first row has a tag, and search builds a tagp query, logs the action
 * and hands the query string to SnapGridFragment.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.base.EFBaseFragment;
import com.quanovo.staffsnap.model.SnapCategory;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;

import java.util.ArrayList;

public class FindByCoordinateFragment extends EFBaseFragment {
    @SuppressWarnings("unused")
	private static final String TAG = FindByCoordinateFragment.class.getSimpleName();

    /**
     * Number of item rows; the arrays and list are sized by it, but onCreateView binds exactly two
     * label pairs by hand, so both must change together.
     */
    private static final int ITEM_COUNT = 2;
    private TopActivity mTopActivity;
    /**
     * Category and color labels per row, filled by updateSelections; null until onCreateView runs.
     */
    private TextView[] mItemText;
    private TextView[] mColorText;
    public String[] baseItemTagPath;
    public String[] baseItemTagName;
    /**
     * One SnapCategory per row, kept at ITEM_COUNT entries so get(0) and get(1) in the handlers
     * and updateSelections stay in range.
     */
    public ArrayList<SnapCategory> snapCategories;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTopActivity = (TopActivity)getActivity();
        baseItemTagPath = new String[ITEM_COUNT];
        baseItemTagName = new String[ITEM_COUNT];
        snapCategories = new ArrayList<SnapCategory>();
        // Seeds each row with empty strings and a fresh SnapCategory so every later index lookup
        // has an entry.
        for (int i = 0; i < ITEM_COUNT; i++) {
        	baseItemTagPath[i] = "";
        	baseItemTagName[i] = "";
        	snapCategories.add(new SnapCategory());
        }

        getArguments();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_find_by_coordinate, container, false);

		mItemText = new TextView[ITEM_COUNT];
		mColorText = new TextView[ITEM_COUNT];
		mItemText[0] = (TextView)v.findViewById(R.id.find_by_coordinate_item_name1);
		mColorText[0] = (TextView)v.findViewById(R.id.find_by_coordinate_color_name1);
		mItemText[1] = (TextView)v.findViewById(R.id.find_by_coordinate_item_name2);
		mColorText[1] = (TextView)v.findViewById(R.id.find_by_coordinate_color_name2);

		//ヘッダーの「戻す」ボタン
		v.findViewById(R.id.header_button_back).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((EFBaseActivity)getActivity()).getSupportFragmentManager().popBackStack();
				}
			}
		);

		//ヘッダーの「メニュー」ボタン
		v.findViewById(R.id.header_button_menu).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//メニューを開く
					((EFBaseActivity)getActivity()).sideMenuOpen(v);
				}
			}
		);

		//アイテム1の「カテゴリ」リストボタン
		v.findViewById(R.id.find_by_coordinate_item_row1).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick(0, "ac.product.category");
				}
			}
		);

		//アイテム1の「カラー」リストボタン
		v.findViewById(R.id.find_by_coordinate_color_row1).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick(0, "ac.colorfamily");
				}
			}
		);

		//アイテム2の「カテゴリ」リストボタン
		v.findViewById(R.id.find_by_coordinate_item_row2).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Row 2 opens only after row 1 has a non-empty tag, so the second item cannot
					// be chosen before the first.
					if (!snapCategories.get(0).getTag().equals("")) {
						onRowClick(1, "ac.product.category");
					}
				}
			}
		);

		//アイテム2の「カラー」リストボタン
		v.findViewById(R.id.find_by_coordinate_color_row2).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!snapCategories.get(0).getTag().equals("")) {
						onRowClick(1, "ac.colorfamily");
					}
				}
			}
		);

		//「リセット」ボタン
		v.findViewById(R.id.find_by_item_reset).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilds the list so its size is back to exactly ITEM_COUNT, then redraws
					// the labels at once because no resume follows this tap.
					snapCategories.clear();

					for (int i = 0; i < ITEM_COUNT; i++) {
						baseItemTagPath[i] = "";
			        	baseItemTagName[i] = "";
						snapCategories.add(new SnapCategory());
					}

					updateSelections();
				}
			}
		);

		//「GO SEARCH」ボタン
		v.findViewById(R.id.find_by_item_go).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Spaces are pre-encoded as %20: with gender tagp G and row tags A and B the
					// result is "(and%20G%20A%20B)"; a row whose tag is empty is skipped, so only
					// A gives "(and%20G%20A)".
					String tagpparam = "(and%20" + mTopActivity.getGenderTagp();
					int tagCount = 0;
					for (int i = 0; i < ITEM_COUNT; i++) {
						if (!snapCategories.get(i).getTag().equals("")) {
							tagpparam += "%20" + snapCategories.get(i).getTag();
							tagCount ++;
						}
					}
					tagpparam += ")";

					// With no row tagged the tap does nothing, so a search never runs on gender
					// alone.
					if (tagCount != 0) {
						RequestUrlUtil requestUrl = new RequestUrlUtil();
						requestUrl.setUrl(AppConfig.getURLSnapsForGET());
						requestUrl.putParam("tagp", tagpparam);
						// Strips the base URL and its "?" from the full GET URL, leaving only the
						// encoded query string passed as extra_search.
						String query = requestUrl.getGetUrl().replace(AppConfig.getURLSnapsForGET() + "?", "");

						//検索実行時(Eventログ)
						EverforthSendLog.getInstance().sendAction(
								getActivity(),
								SendLogModelBuilder.getSearchActionLogModel(
										SLConst.UAConst.Kind.SEARCH,
										SLConst.UAConst.MediaContext.SEARCH_COORDINATE,
										"",
										SLConst.UAConst.ResouceFilter.ITEM_COLOR
								)
						);

			Log.d("Search", "=== Search Selection ===");
			for (int i = 0; i < mItemText.length; i ++) {
				Log.d("Search", "アイテム" + String.valueOf(i + 1) + "：" + mItemText[i].getText());
				Log.d("Search", "カラー" + String.valueOf(i + 1) + "　：" + mColorText[i].getText());
			}
			Log.d("Search", "性別　　：" + mTopActivity.getGenderValue());
			Log.d("Search", "=== Search Query ===");
			// Turns %20 back into spaces only for this debug line; the query itself stays encoded.
			Log.d("Search", "?" + query.replace("%20", " "));

						SnapGridFragment fragment = new SnapGridFragment();
						Bundle bundle = new Bundle();
						bundle.putString("extra_mode", "mode_search");
						bundle.putString("extra_search", query);
						bundle.putBoolean("extra_show_menu", true);
						fragment.setArguments(bundle);

						((EFBaseActivity)getActivity()).showFragment(fragment);
					}
				}
			}
		);

		return v;
	}

	//アイテム行がタップされたときの処理
	private void onRowClick(int row, String baseTagName) {
		Bundle bundle = new Bundle();
		Fragment fragment;

		if (baseTagName.equals("ac.colorfamily")) {
			fragment = new FindItemListFragment();
			bundle.putString("extra_base_tag_path", "ac.colorfamily");
			bundle.putString("extra_base_tag_name", "カラー");
		} else {
			//カテゴリ選択
			fragment = new FindCategoryListFragment();
			bundle.putString("extra_base_tag_path", "ac.product.category");
		}
		// Sent 1-based, so index 0 goes out as 1 and index 1 as 2.
		bundle.putInt("extra_coordinate_row", row + 1);
		fragment.setArguments(bundle);

		((EFBaseActivity)getActivity()).showFragment(fragment);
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

        //PV
		EverforthSendLog.getInstance().sendView(
				getActivity(),
				SendLogModelBuilder.getPageViewLogModel(
						SLConst.UAConst.Kind.NAVIGATE,
						SLConst.UAConst.MediaContext.SEARCH_COORDINATE,
						SLConst.UAConst.TriggerOperation.REFRESH,
						SLConst.UAConst.Resouce.SNAP,
						""
						)
				);

        // Runs after the page-view log so the labels show selections made while a list fragment
        // was on top; the labels were bound in onCreateView before resume.
        updateSelections();
    }

    /**
     * Needs onCreateView to have run, since the label arrays are created there.
     */
    public void updateSelections() {
    	for (int i = 0; i < ITEM_COUNT; i++) {
    		mItemText[i].setText(snapCategories.get(i).getDisplayedCategories());
    		mColorText[i].setText(snapCategories.get(i).getDisplayedColors());
    	}
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key, so this fragment handles none itself.
		return false;
	}
}
