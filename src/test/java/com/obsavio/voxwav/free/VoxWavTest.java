/*
 * Robolectric tests that run the main activity through the HostTestBase helpers and check what it
 * shows and what reaches the host. Each test calls start, sometimes with setting key/value pairs,
 * then acts through the shadow activity, key events or the telephony shadow. It then checks the
 * title, a view's text, the latest toast or received(), which these tests expect to be null when
 * nothing was sent.
 */
package com.obsavio.voxwav.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Start, settings, menu, volume keys and calls: the jobs that need no message from the host
public class VoxWavTest extends HostTestBase {

	@Test
	public void startShowsTheScreenWithTheHostFromTheSettings(){
		start("tcp_port", "40000");
		assertEquals("Press and hold to speak", text(R.id.actionButton));
		assertEquals("VoxWav (127.0.0.1:40000)", activity.getTitle().toString());
		// These views are only checked to exist; their text is not checked.
		for ( int id : new int[]{ R.id.tvStatusBox, R.id.tvErrorBox, R.id.btnToggleSensor, R.id.btnToggleRunInBackground,
				R.id.tvSensorInfo, R.id.progressBar1, R.id.showRecording, R.id.showAlternates, R.id.listViewTest } ){
			assertTrue(activity.findViewById(id) != null);
		}
		assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
	}

	@Test
	public void wifiOffIsToldOnResume(){
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		start();
		assertEquals("WIFI IS NOT ENABLED!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nothingIsSentWithUdpOff(){
		start("udp_enabled", "false");
		assertNull(received());
	}

	@Test
	public void settingsScreenChangesWhatTheMainScreenUses(){
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		// getNextStartedActivity only hands back the intent and launches nothing, so the settings
		// activity is built by hand from it below.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MyEditPrefsActivity.class.getName(), next.getComponent().getClassName());
		// The main screen is paused during the edit and resumed after, so the new port is expected
		// to be picked up on resume.
		controller.pause();
		MyEditPrefsActivity settings = Robolectric.buildActivity(MyEditPrefsActivity.class, next).setup().get();
		// 33339 is the port expected before any edit.
		assertEquals("33339", ((EditTextPreference) settings.findPreference("tcp_port")).getText());
		((EditTextPreference) settings.findPreference("tcp_port")).setText("40000");
		controller.resume();
		assertEquals("VoxWav (127.0.0.1:40000)", activity.getTitle().toString());
	}

	@Test
	public void menuOpensHelpAndPrivacyAndExits(){
		start();
		shadowOf(activity).clickMenuItem(R.id.menu_info_help);
		// Each call takes the intent off the queue, so the next call sees the privacy intent
		// rather than this one.
		assertEquals("http://wiki.example/index.php?title=Help", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_info_privacy);
		assertEquals("http://wiki.example/index.php?title=Privacy_Policy", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void volumeKeysSendEventsOnlyWhenOverridden(){
		start("override_vol_keys", "true");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("VC.TriggerEvent&&Vol.Up", received());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals("VC.TriggerEvent&&Vol.Down", received());
		// The setting is changed in place with commit and no restart, so the activity is expected
		// to read it again on each key press.
		prefs.edit().putBoolean("override_vol_keys", false).commit();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNull(received());
	}

	@Test
	public void ringingTellsTheHost(){
		start();
		// The shadow passes the new state and number to the app's call listener, and the number is
		// expected at the end of the event.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
			.setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
		assertEquals("VC.TriggerEvent&&Ringing&&5551234", received());
		assertEquals("Ringing", text(R.id.tvErrorBox));
	}
}
