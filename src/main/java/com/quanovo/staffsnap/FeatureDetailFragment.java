/*
 * Picks one article out of the list handed over by the feature list and places it in
 * ActivityBridgeData.contentData before the news detail's onCreate runs.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;

import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.util.ActivityBridgeData;

import java.util.ArrayList;

/**
 * FEATUREタブの記事詳細。一覧から渡された ActivityBridgeData.newsList の extra_offset 番目の記事を、
 * ニュース詳細と同じ画面で表示する(既読化・FEATUREタブのバッジ更新・記事がない場合の extra_id での取得を含む)。
 */
public class FeatureDetailFragment extends NewsDetailFragment {

	public static final String EXTRA_OFFSET = "extra_offset";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 一覧を受け取って消去し、該当する記事をニュース詳細の受け渡し口に置く
		ArrayList<ContentData> newsList = ActivityBridgeData.newsList;
		// The list is cleared at once, so a later screen never sees a stale list.
		ActivityBridgeData.newsList = null;
		// Missing arguments give -1. An offset out of range, for example 5 in a 3-item list,
		// clears contentData rather than leaving an old article there.
		int offset = getArguments() != null ? getArguments().getInt(EXTRA_OFFSET, -1) : -1;
		if (newsList != null && offset >= 0 && offset < newsList.size()) {
			ActivityBridgeData.contentData = newsList.get(offset);
		} else {
			ActivityBridgeData.contentData = null;
		}
		super.onCreate(savedInstanceState);
	}
}
