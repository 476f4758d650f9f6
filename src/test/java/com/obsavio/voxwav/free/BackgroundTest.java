/*
 * Checks run-in-background mode. With the toggle on, host messages still reach the status box
 * while the screen is paused; with it off they do not. After a full teardown, the locks, the
 * sensor listener and the call listener are let go.
 */
package com.obsavio.voxwav.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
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
		// The status still shows the earlier text, so the paused screen ignored the second
		// message.
		assertEquals("while away", text(R.id.tvStatusBox));
	}

	@Test
	public void leavingForGoodLetsGoOfLocksAndListeners() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start("use_wakeLock", "true", "runInBkg", "true", "useTilt", "true");
		// The lock objects are taken while the activity runs, so their held state can be checked
		// after destroy.
		WifiManager.WifiLock wifiLock = activity.wifiLock;
		PowerManager.WakeLock cpuWakeLock = activity.cpuWakeLock;
		// A pause and resume sends the Resuming event again. received() consumes it here, so the
		// later null check sees only what follows teardown.
		controller.pause().resume();
		assertEquals("VC.TriggerEvent&&Resuming", received());
		controller.pause().stop().destroy();
		assertFalse(wifiLock.isHeld());
		assertFalse(cpuWakeLock.isHeld());
		assertFalse(shadowOf(sensors).hasListener(activity));
		// With the activity destroyed, a ringing call must send nothing within the host's
		// two-second timeout.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
			.setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		assertNull(received());
	}
}
