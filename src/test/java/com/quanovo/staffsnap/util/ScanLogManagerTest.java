/*
 * Checks that ScanLogManager's entries persist under one preference name and expire by age.
 * Entries are read back through a fresh instance: an entry dated 29 days ago stays and one dated
 * 31 days ago is gone. Adding the old ID again with the current date brings it back.
 */
package com.quanovo.staffsnap.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** The scan history that marks scanned items: kept for 30 days, then dropped. */
@RunWith(RobolectricTestRunner.class)
public class ScanLogManagerTest {

	@Test
	public void keepsScansForThirtyDaysAndDropsOlderOnes() {
		Context ctx = RuntimeEnvironment.getApplication();
		// 31 * day is 2,678,400,000, more than int's maximum of 2,147,483,647, so the 24L keeps
		// the arithmetic in long.
		long day = 24L * 60 * 60 * 1000;
		ScanLogManager log = new ScanLogManager(ctx, "pref_scan_item_manager");
		log.addScanId("fresh");
		log.addScanId("old", new Date(System.currentTimeMillis() - 31 * day));
		log.addScanId("recent", new Date(System.currentTimeMillis() - 29 * day));

		ScanLogManager reopened = new ScanLogManager(ctx, "pref_scan_item_manager");
		assertTrue(reopened.hasScanId("fresh"));
		assertTrue(reopened.hasScanId("recent"));
		assertFalse(reopened.hasScanId("old"));

		// Without a date the entry takes the current time, so the re-added ID counts as fresh for
		// another instance.
		reopened.addScanId("old");
		assertTrue(new ScanLogManager(ctx, "pref_scan_item_manager").hasScanId("old"));
	}
}
