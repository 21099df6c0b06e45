/*
 * Checks that Toaster shows text toasts and string-resource toasts when called on the main thread.
 * It also checks that calls from a worker thread, and showDebugToast, show nothing here.
 */
package com.miteno.browser.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToasterTest {
	@Test
	public void mainThreadToastsShowTheirText() {
		Toaster.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		Toaster.showToastResource(android.R.string.ok);
		assertEquals("OK", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void otherThreadsAndDebugToastsShowNothing() throws Exception {
		Thread worker = new Thread(() -> {
			Toaster.showToast("Saved");
			Toaster.showToastResource(android.R.string.ok);
		});
		worker.start();
		// Waits for the worker to finish, so its calls are done before the toast count is read.
		worker.join();
		Toaster.showDebugToast("debug");
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
