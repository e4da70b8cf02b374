/*
 * Adds coupon handling to the member extra detail screen. onCreate replaces the inherited mNewMan
 * with a coupon manager stored under pref_new_coupon_manager, and onCreateView adds a target-shop
 * label and a list button to the parent's view. Each time the parent reports the coupon state, the
 * shop text and the SHOP tab badge are refreshed. A long press reaches the parent only for a
 * logged-in user. The inherited mData and mCouponId must be set before showCouponState, the shop
 * button or a logged-out long press uses them.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quanovo.libv2.util.NewStatusManager;
import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.model.Belonging_to;
import com.quanovo.staffsnap.model.BrandData;
import com.quanovo.staffsnap.model.ShopListModel;
import com.quanovo.staffsnap.util.UserLoginManager;

import java.util.ArrayList;

/**
 * クーポン詳細画面。会員特典の詳細(MemberExtraDetailFragment)に対象店舗の表示を加え、表示でSHOPタブの新着表示を更新し、
 * 未ログインなら利用の前にログインを求める。
 */
public class CouponDetailFragment extends MemberExtraDetailFragment {

	private UserLoginManager mULM;
	private TextView mTextShopList;
	private ImageButton mButtonShopList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The parent's onCreate runs first and mNewMan is assigned afterwards, so from here on it
		// is the coupon manager.
		super.onCreate(savedInstanceState);
		// クーポンの新着は14日間(CouponListFragment と同じ)
		mNewMan = new NewStatusManager(getActivity(), "pref_new_coupon_manager", 24L * 60L * 60L * 1000L * 14L);
		// The login manager is looked up once here and read on every long press.
		mULM = UserLoginManager.getInstance(getActivity().getApplicationContext());
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_coupon_detail;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Both ids must be in the layout that super.onCreateView inflated, or findViewById returns
		// null and setOnClickListener fails below.
		mTextShopList = (TextView) view.findViewById(R.id.fragment_news_detail_text_shop_list);
		mButtonShopList = (ImageButton) view.findViewById(R.id.fragment_news_detail_button_shop_list);
		mButtonShopList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShopList();
			}
		});
		return view;
	}

	/** 未ログインならログイン後にこの画面へ戻す */
	@Override
	protected boolean onLongClickConsume() {
		// A logged-in user gets the parent's normal handling and its return value.
		if (mULM.isLogin()) {
			return super.onLongClickConsume();
		}
		// MemberFragment receives the coupon id together with the login-for-coupon flag, and its
		// menu is turned off.
		Fragment fragment = new MemberFragment();
		Bundle args = new Bundle();
		args.putBoolean(MemberFragment.EXTRA_LOGIN_COUPON, true);
		args.putString(MemberFragment.EXTRA_COUPON_ID, mCouponId);
		args.putBoolean(MemberFragment.EXTRA_SHOW_MENU, false);
		fragment.setArguments(args);
		((EFBaseActivity) getActivity()).showFragment(fragment);
		// true marks the long click as handled even though the coupon was not used.
		return true;
	}

	@Override
	protected void showCouponState() {
		// The parent's state goes first, then the shop line, then the badge: 2 unread coupons keep
		// the badge on and 0 clears it.
		super.showCouponState();
		showShopText();
		// 既読にしたのでSHOPタブの新着表示を更新
		if (getActivity() != null) {
			((EFBaseActivity) getActivity()).setTabMenuNew("pref_new_coupon_manager", mNewMan.count() > 0);
		}
	}

	/** 対象店舗の表示。店舗が分かる場合は一覧ボタン、ブランド全店の場合は文言のみ。*/
	private void showShopText() {
		// The label is always visible; only its text or the button beside it changes.
		mTextShopList.setVisibility(View.VISIBLE);
		// If either list has entries, specific shops can be listed, so the button is offered and
		// the label keeps the text the layout gives it.
		if ((mData.getBelonging_to() != null && mData.getBelonging_to().size() > 0)
				|| (mData.getShops() != null && mData.getShops().size() > 0)) {
			mButtonShopList.setVisibility(View.VISIBLE);
		} else {
			mButtonShopList.setVisibility(View.GONE);
			ArrayList<BrandData> brands = mData.getBrands();
			if (brands != null && brands.size() > 0) {
				// Only the first brand counts: a first brand named X gives 対象店舗：X全店, and any other
				// brands are ignored.
				mTextShopList.setText("対象店舗：" + brands.get(0).getName() + "全店");
			} else {
				mTextShopList.setText("対象店舗：全店");
			}
		}
	}

	/** 対象店舗の一覧(NewsDetailFragment と同じ扱い)。*/
	private void showShopList() {
		// Returns quietly if the button is tapped before the coupon data has loaded.
		if (mData == null) {
			return;
		}
		ArrayList<String> strings = new ArrayList<String>();
		ArrayList<String> backupStrings = new ArrayList<String>();
		// belonging_to takes priority over shops when it has entries. Shop entries go to strings,
		// brand entries become their name plus 全店 in the fallback list, and entries with any other
		// resource are dropped.
		if (mData.getBelonging_to() != null && mData.getBelonging_to().size() > 0) {
			for (Belonging_to data : mData.getBelonging_to()) {
				if ("shop".equals(data.getResource())) {
					strings.add(data.getName());
				} else if ("brand".equals(data.getResource())) {
					backupStrings.add(data.getName() + "全店");
				}
			}
		} else {
			for (ShopListModel.ShopData data : mData.getShops()) {
				strings.add(data.getName());
			}
		}
		CustomDialog dialog = new CustomDialog();
		dialog.setTitle("対象店舗");
		// Shop names win. backupStrings is shown only when no shop entry was found, for example
		// when belonging_to holds only brand entries.
		dialog.setMessageList(getActivity().getApplicationContext(), strings.size() > 0 ? strings : backupStrings);
		dialog.show(getFragmentManager(), getTag());
	}
}
