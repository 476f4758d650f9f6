package com.obsavio.voxwav.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// Job 4: run in background
public class BackgroundTest extends HostTestBase {

	@Test
	public void hostMessagesReachTheScreenWhilePausedOnlyInBackgroundMode() throws Exception {
		start();
		activity.findViewById(R.id.btnToggleRunInBackground).performClick();
		assertTrue(prefs.getBoolean("runInBkg", false));
		controller.pause();
		assertEquals("VoxWav is running in the background", ShadowToast.getTextOfLatestToast());
		fromHost("va.reco&&while away");
		assertEquals("while away", text(R.id.tvStatusBox));

		controller.resume();
		activity.findViewById(R.id.btnToggleRunInBackground).performClick();
		assertFalse(prefs.getBoolean("runInBkg", true));
		controller.pause();
		fromHost("va.reco&&not shown");
		assertEquals("while away", text(R.id.tvStatusBox));
	}
}
