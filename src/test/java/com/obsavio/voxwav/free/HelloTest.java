/*
 * Checks host discovery. The hello menu item sends "hello", and each "va.hello&&address" reply
 * adds a host to a picker in arrival order. Picking one stores it as tcp_host and shows it in the
 * title.
 */
package com.obsavio.voxwav.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

// Job 9: finding hosts and picking one
public class HelloTest extends HostTestBase {

	@Test
	public void hostsThatAnswerHelloCanBePicked() throws Exception {
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_hello);
		assertEquals("hello", received());
		fromHost("va.hello&&127.0.0.2", "va.hello&&127.0.0.3");
		settle(300);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pick a Host IP", shadowOf(picker).getTitle().toString());
		assertArrayEquals(new CharSequence[]{ "127.0.0.2", "127.0.0.3" }, shadowOf(picker).getItems());
		// Index 1 is the second reply, 127.0.0.3.
		shadowOf(picker).clickOnItem(1);
		assertEquals("127.0.0.3", prefs.getString("tcp_host", null));
		assertEquals("VoxWav (127.0.0.3:33339)", activity.getTitle().toString());
	}
}
