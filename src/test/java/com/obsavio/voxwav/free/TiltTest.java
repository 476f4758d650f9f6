/*
 * Checks tilt-to-talk. The sensor toggle stores useTilt, and a z reading of 0.5 after 9.8 starts
 * the stream at the default rate of 44100. A return to 9.8 ends it, and on resume the toggle is
 * set again from the saved setting.
 */
package com.obsavio.voxwav.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ToggleButton;

import java.io.DataInputStream;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

// Job 3: tilt-to-talk
public class TiltTest extends HostTestBase {

	private void tilt(SensorManager sensors, float z) throws Exception {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{ 0, 0, z })
			.setTimestamp(System.nanoTime()).build());
		// The screen echoes each reading's z as "z: " plus the float's text, such as "z: 9.8".
		assertEquals("z: " + z, text(R.id.tvSensorInfo));
		settle(300);
	}

	@Test
	public void lyingFlatStreamsAndStandingUpEnds() throws Exception {
		ServerSocket server = audioHost();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Robolectric has no accelerometer unless one is added; it is added before start() so the
		// activity can find it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		start("tcp_port", "" + server.getLocalPort());
		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.btnToggleSensor);
		toggle.performClick();
		assertTrue(prefs.getBoolean("useTilt", false));
		tilt(sensors, 9.8f);
		tilt(sensors, 0.5f);
		assertEquals("VC.TriggerEvent&&Mic.On", received());
		DataInputStream in = checkStream(server, 44100);
		tilt(sensors, 9.8f);
		checkClosed(in);
		assertEquals("VC.TriggerEvent&&Mic.Off", received());

		// the saved state comes back on resume
		toggle.setChecked(false);
		controller.pause().resume();
		assertTrue(toggle.isChecked());
	}
}
