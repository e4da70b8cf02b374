/*
 * Checks AppSettingManager's fallbacks for unset keys. It also checks that values written through
 * one instance are read back by a second instance built on the same Context, so the store is
 * shared rather than held per object.
 */
package com.quanovo.libv2.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingManagerTest {

	@Test
	public void missingKeysGiveDefaultsAndValuesAreSharedBetweenInstances() {
		Context ctx = RuntimeEnvironment.getApplication();
		AppSettingManager setting = new AppSettingManager(ctx);
		// callers compare with "" / -1 and use false as "not yet"
		assertEquals("", setting.getString("init_types"));
		assertFalse(setting.getBoolean("init_finish"));
		assertEquals(-1L, setting.getLong("cache_last_flash_date_in_long"));

		setting.setString("registrationId", "reg-1");
		setting.setBoolean("init_finish", true);
		setting.setLong("last_show_app_top_link", 1234L);
		// A fresh instance, to show that the values do not live in the first object.
		AppSettingManager other = new AppSettingManager(ctx);
		assertEquals("reg-1", other.getString("registrationId"));
		assertTrue(other.getBoolean("init_finish"));
		assertEquals(1234L, other.getLong("last_show_app_top_link"));
	}
}
