/*
 * Reuses FeatureListFragment's list and gives it its own row tap. The tapped ContentData is logged
 * as a news-detail page view and placed in ActivityBridgeData.contentData. Its id and a title that
 * depends on the list mode are passed as arguments to a new NewsDetailFragment, which the activity
 * then shows.
 */
package com.quanovo.staffsnap;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.quanovo.staffsnap.base.EFBaseActivity;
import com.quanovo.staffsnap.model.ContentData;
import com.quanovo.staffsnap.util.ActivityBridgeData;
import com.quanovo.staffsnap.util.EverforthSendLog;
import com.quanovo.staffsnap.util.SLConst;
import com.quanovo.staffsnap.util.SendLogModelBuilder;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * ニュース一覧(FeatureTabFragment のタブ内)。一覧の取得・表示は FeatureListFragment と同じで、
 * 行のタップで記事1件を NewsDetailFragment に渡して開く。
 */
public class NewsListFragment extends FeatureListFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    // The listener is set after super.onCreateView, so it is the one in effect for this list. The
    // id must exist in the parent's layout.
    final PullToRefreshListView list = (PullToRefreshListView) view.findViewById(R.id.fragment_news_list_list);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> adapter, View row, int position, long id) {
        // The item is looked up through the inner ListView, whose getItemAtPosition maps the raw
        // position past any header rows.
        ContentData item = (ContentData) list.getRefreshableView().getItemAtPosition(position);

        EverforthSendLog.getInstance().sendView(
                getActivity(),
                SendLogModelBuilder.getPageViewLogModel(
                        SLConst.UAConst.Kind.PAGEVIEW,
                        SLConst.UAConst.MediaContext.NEWS_DETAIL,
                        SLConst.UAConst.TriggerOperation.SELECTION,
                        SLConst.UAConst.Resouce.NEWS,
                        item.getId()));

        // The article itself travels through the shared static slot, and its id through the
        // arguments.
        ActivityBridgeData.contentData = item;
        NewsDetailFragment fragment = new NewsDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString(NewsDetailFragment.EXTRA_ID, item.getId());
        // NewsDetailFragment は "Brand News" の時だけ対象店舗を表示する
        String mode = getArguments() != null ? getArguments().getString(EXTRA_MODE) : null;
        if (MODE_FOLLOW.equals(mode)) {
          bundle.putString(NewsDetailFragment.EXTRA_TITLE, getString(R.string.title_news_brand));
        } else if (MODE_INFO.equals(mode)) {
          bundle.putString(NewsDetailFragment.EXTRA_TITLE, getString(R.string.title_news_palgroup));
        }
        fragment.setArguments(bundle);
        ((EFBaseActivity) getActivity()).showFragment(fragment);
      }
    });
    return view;
  }
}
