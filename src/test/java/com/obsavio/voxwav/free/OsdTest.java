/*
 * Checks host display messages. va.osd text shows in the custom toast's txtToast, and once use_osd
 * is turned off a later message adds no toast.
 */
package com.obsavio.voxwav.free;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// Job 8: on-screen display messages from the host
public class OsdTest extends HostTestBase {

	@Test
	public void osdShowsTheCustomToastUnlessTurnedOff() throws Exception {
		start();
		fromHost("va.osd&&Hello there");
		TextView shown = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToast);
		assertEquals("Hello there", shown.getText().toString());
		// The setting is written while the screen keeps running, with no restart.
		prefs.edit().putBoolean("use_osd", false).commit();
		fromHost("va.osd&&Not shown");
		assertEquals(1, ShadowToast.shownToastCount());
	}
}
