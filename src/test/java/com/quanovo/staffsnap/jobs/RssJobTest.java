/*
 * Walks from the side menu's SHOP LOG row to the list of RSS entries, then opens one entry's
 * detail and checks its title, writer and date. It then follows the detail's article button to a
 * list holding only that writer's entries. tap finds a list row by its RSSItem title, because rows
 * can hold other kinds of items too.
 */
package com.quanovo.staffsnap.jobs;

import static com.quanovo.staffsnap.jobs.JobsSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.staffsnap.R;
import com.quanovo.staffsnap.RSSDetailFragment;
import com.quanovo.staffsnap.RSSListFragment;
import com.quanovo.staffsnap.TopActivity;
import com.quanovo.staffsnap.model.RSSItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SHOP LOG entries from the side menu, an entry's detail and its writer's other entries. */
@RunWith(RobolectricTestRunner.class)
public class RssJobTest {

	/**
	 * Waits until at least one RSSItem row exists, then clicks the first row whose title matches
	 * exactly; rows that are not RSSItem are skipped, and the test fails if no title matches.
	 */
	static void tap(Fragment list, String title) {
		ListView l = (ListView) find(list.getView(), ListView.class);
		until("row " + title, () -> {
			for (int i = 0; i < l.getCount(); i++) if (l.getItemAtPosition(i) instanceof RSSItem) return true;
			return false;
		});
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItemAtPosition(i) instanceof RSSItem && title.equals(((RSSItem) l.getItemAtPosition(i)).getTitle())) {
				// performItemClick with a null view still hands position i to the list's item
				// listener.
				l.performItemClick(null, i, 0);
				idle(300);
				return;
			}
		throw new AssertionError("no row " + title);
	}

	@Test
	public void entryDetailAndWritersEntries() {
		TopActivity top = top();
		Fragment menu = top.getSupportFragmentManager().findFragmentById(R.id.activity_side_menu);
		menu.getView().findViewById(R.id.fragment_setting_row_rss).performClick();
		Fragment list = waitScreen(top, RSSListFragment.class);
		waitText(top, "新宿店 リネン入荷");
		waitText(top, "NAVY HARBOR 渋谷店"); // the writer, from the profile channel
		tap(list, "渋谷店 今日のおすすめ");

		Fragment detail = waitScreen(top, RSSDetailFragment.class);
		TextView title = (TextView) detail.getView().findViewById(R.id.fragment_rss_detail_text_title);
		until("entry shown", () -> title.isShown());
		assertEquals("渋谷店 今日のおすすめ", title.getText().toString());
		assertEquals("NAVY HARBOR 渋谷店", ((TextView) detail.getView().findViewById(R.id.fragment_rss_detail_text_creator)).getText().toString());
		// The detail shows the date as year, month and day separated by dots.
		assertEquals("2014.03.12", ((TextView) detail.getView().findViewById(R.id.fragment_rss_detail_text_date)).getText().toString());

		click(detail.getView().findViewById(R.id.fragment_rss_detail_button_article));
		Fragment articles = waitScreen(top, RSSListFragment.class);
		waitText(top, "渋谷店 今日のおすすめ");
		// The writer's list must not hold another shop's entry, which shows the list is filtered
		// and is not the full feed.
		assertFalse(shows(articles.getView(), "新宿店 リネン入荷"));
	}
}
