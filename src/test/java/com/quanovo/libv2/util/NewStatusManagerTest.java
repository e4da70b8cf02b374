/*
 * Checks NewStatusManager's new-icon rules with four fake items dated relative to the current
 * time. Items within the seven-day window are new until consumed. A consumed item stays consumed
 * through re-registration, through a new manager on the same preference name and through
 * forgetCurrentNewIcon.
 */
package com.quanovo.libv2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.quanovo.libv2.model.NewIconShowable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewStatusManagerTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private static NewIconShowable item(final String id, final long ageMillis) {
		return new NewIconShowable() {
			public String getId() {
				return id;
			}
			public String getCreated_at() {
				return null;
			}
			public Date getPublicAtOrCreatedAtInDate() {
				// A negative age stands for an item without a date.
				return ageMillis < 0 ? null : new Date(System.currentTimeMillis() - ageMillis);
			}
			public String toVerboseString() {
				return id;
			}
		};
	}

	@Test
	public void newUntilConsumedOrTooOld() {
		NewStatusManager m = new NewStatusManager(RuntimeEnvironment.getApplication(), "pref_new_news_manager", 7 * DAY);
		ArrayList<NewIconShowable> items = new ArrayList<NewIconShowable>(Arrays.asList(
				item("fresh", DAY), item("other", 2 * DAY), item("old", 8 * DAY), item("undated", -1)));
		m.registAll(items);
		assertTrue(m.isNew("fresh"));
		assertFalse(m.isNew("old"));
		assertFalse(m.isNew("undated"));
		// The 2 counts fresh (1 day) and other (2 days); old, at 8 days, is past the 7-day window,
		// and undated has no date.
		assertEquals(2, m.count());

		// consumed items stay not-new, also when registered again and in a new manager
		m.consume("fresh");
		m.registAll(items);
		NewStatusManager again = new NewStatusManager(RuntimeEnvironment.getApplication(), "pref_new_news_manager", 7 * DAY);
		assertFalse(again.isNew("fresh"));
		// Only other is left, since fresh was consumed.
		assertEquals(1, again.count());

		// forgetting the icons keeps consumed ones consumed; the others come back when registered
		again.forgetCurrentNewIcon();
		// The count is 0 right after forgetting, yet registAll brings back other while fresh stays
		// consumed.
		assertEquals(0, again.count());
		again.registAll(items);
		assertTrue(again.isNew("other"));
		assertFalse(again.isNew("fresh"));
	}
}
