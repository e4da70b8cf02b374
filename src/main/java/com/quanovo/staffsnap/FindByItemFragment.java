/*
 * Collects one category, one color and any number of brands, then opens a snap grid search built
 * from them. Selections sit in the public snapCategory and brands fields; each row pushes a list
 * fragment, and onResume redraws the three labels through updateSelections on return. Search needs
 * at least one brand or a category tag. Brands travel as a comma-separated id list, and the gender
 * goes out inside a tagp expression with the category or, when there is none, as a plain tags
 * parameter.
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
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.SnapCategory;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.RequestUrlUtil;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;

import java.util.ArrayList;

public class FindByItemFragment extends EFBaseFragment {
    @SuppressWarnings("unused")
	private static final String TAG = FindByItemFragment.class.getSimpleName();

    /**
     * Argument key for the follow flag read in onCreate.
     */
    public static final String EXTRAS_FOLLOW = "extras_follow";
    private TopActivity mTopActivity;
    private boolean mFollow;
    private TextView mItemText;
    private TextView mColorText;
    private TextView mBrandsText;

    public String baseItemTagPath;
    public String baseItemTagName;
    /**
     * Current selections; reset replaces the category with a new SnapCategory and empties brands
     * in place.
     */
    public SnapCategory snapCategory;
    public ArrayList<BrandData> brands;


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTopActivity = (TopActivity)getActivity();
        baseItemTagPath = "";
        baseItemTagName = "";
        snapCategory = new SnapCategory();
        brands = new ArrayList<BrandData>();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Defaults to false when the key is missing; with no arguments bundle the field keeps
            // its Java default of false.
            mFollow = bundle.getBoolean(EXTRAS_FOLLOW, false);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_find_by_item, container, false);

		mItemText = (TextView)v.findViewById(R.id.find_by_item_item_name);
		mColorText = (TextView)v.findViewById(R.id.find_by_item_color_name);
		mBrandsText = (TextView)v.findViewById(R.id.find_by_item_brand_name);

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

		//「カテゴリ」リストボタン
		v.findViewById(R.id.find_by_item_item_row).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick("ac.product.category");
				}
			}
		);

		//「カラー」リストボタン
		v.findViewById(R.id.find_by_item_color_row).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick("ac.colorfamily");
				}
			}
		);

		//「ブランド」リストボタン
		v.findViewById(R.id.find_by_item_brands_row).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onRowClick("brand");
				}
			}
		);

		//「リセット」ボタン
		v.findViewById(R.id.find_by_item_reset).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
		        	// Clears every selection and redraws at once, since no resume follows this
		        	// tap.
		        	baseItemTagPath = "";
		        	baseItemTagName = "";
		    		snapCategory = new SnapCategory();
		    		brands.clear();
					updateSelections();
				}
			}
		);

		//「GO SEARCH」ボタン
		v.findViewById(R.id.find_by_item_go).setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Needs at least one brand or a non-empty category tag; otherwise the tap does
					// nothing.
					if (brands.size() != 0 || !snapCategory.getTag().equals("")) {
						RequestUrlUtil requestUrl = new RequestUrlUtil();
						requestUrl.setUrl(AppConfig.getURLSnapsForGET());

						//ブランドの処理
						String brandstr = "";
						// Joins brand ids with commas, so ids 3 and 7 give "3,7"; the brands
						// parameter is added only when the list is non-empty.
						for (int i = 0; i < brands.size(); i++) {
							if (i > 0) {
								brandstr += ",";
							}
							brandstr += brands.get(i).getId();
						}
						if (!brandstr.equals("")) {
							requestUrl.putParam("brands", brandstr);
						}

						// With category tag C and gender tagp G the parameter is "(and%20G%20C)";
						// without a category only the gender tag is sent, under tags rather than
						// tagp.
						if (!snapCategory.getTag().equals("")) {
							//カテゴリ指定がある場合はtagpパラメータのみ
							String tagpparam = "(and%20" + mTopActivity.getGenderTagp() + "%20" + snapCategory.getTag() + ")";
							requestUrl.putParam("tagp", tagpparam);
						} else {
							//カテゴリ指定がない場合はtagsのみ
							requestUrl.putParam("tags", mTopActivity.getGenderTag());
						}

						// Keeps only the encoded query string after the base URL and "?", which
						// SnapGridFragment receives as extra_search.
						String query = requestUrl.getGetUrl().replace(AppConfig.getURLSnapsForGET() + "?", "");

						//「アイテムに基づいて検索」検索実行時
						EverforthSendLog.getInstance().sendAction(
								getActivity(),
								SendLogModelBuilder.getSearchActionLogModel(
										SLConst.UAConst.Kind.SEARCH,
										SLConst.UAConst.MediaContext.SEARCH_ITEM,
										"",
										SLConst.UAConst.ResouceFilter.ITEM_COLOR_BRANDS
								)
						);

					Log.d("Search", "=== Search Selection ===");
					Log.d("Search", "アイテム：" + mItemText.getText());
					Log.d("Search", "カラー ：" + mColorText.getText());
					Log.d("Search", "ブランド：" + mBrandsText.getText());
					Log.d("Search", "性別　　：" + mTopActivity.getGenderValue());
					Log.d("Search", "=== Search Query ===");
					// %20 becomes a space only in this debug line; the query passed on stays
					// encoded.
					Log.d("Search", "?" + query.replace("%20", " "));

						//SnapGridFragment表示
						SnapGridFragment fragment = new SnapGridFragment();
						Bundle bundle = new Bundle();
						bundle.putString("snap_tab_title", "Search");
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

	//各行がタップされたときの処理
	private void onRowClick(String baseTagName) {
		Bundle bundle = new Bundle();
		Fragment fragment;

		if (baseTagName.equals("ac.colorfamily")) {
			//カラー選択
			fragment = new FindItemListFragment();
			bundle.putString("extra_base_tag_path", "ac.colorfamily");
			bundle.putString("extra_base_tag_name", "カラー");
		} else if (baseTagName.equals("brand")) {
			//ブランド選択
			fragment = new FindBrandListFragment();
		} else {
			//カテゴリ選択
			fragment = new FindCategoryListFragment();
			bundle.putString("extra_base_tag_path", "ac.product.category");
		}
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
						SLConst.UAConst.MediaContext.SEARCH_ITEM,
						SLConst.UAConst.TriggerOperation.REFRESH,
						SLConst.UAConst.Resouce.SNAP,
						""
						)
				);

        // Runs after the page-view log so the labels show selections made in a list fragment; the
        // labels were bound in onCreateView before resume.
        updateSelections();
    }

    /**
     * Brand names are joined with commas, so two brands show as "A,B"; an empty list shows "All".
     * The category and color labels come from the current snapCategory.
     */
    public void updateSelections() {
    	String brandstr = "";
    	if (brands.size() > 0) {
			for (int i = 0; i < brands.size(); i++) {
				if (i > 0) {
					brandstr += ",";
				}
				brandstr += brands.get(i).getName();
			}
    	} else {
    		brandstr = "All";
    	}
		mItemText.setText(snapCategory.getDisplayedCategories());
		mColorText.setText(snapCategory.getDisplayedColors());
		mBrandsText.setText(brandstr);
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
