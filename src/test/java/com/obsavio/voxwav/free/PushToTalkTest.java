/*
 * Checks push-to-talk. Holding the talk button sends Mic.On and streams the rate header and
 * microphone bytes to the TCP audio host, and releasing it closes the stream and sends Mic.Off. A
 * refused connection shows a TCP Error dialog, and an active call blocks recording.
 */
package com.obsavio.voxwav.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// Job 2: push-to-talk streams the microphone to the host
public class PushToTalkTest extends HostTestBase {

	@Test
	public void holdingStreamsTheMicrophoneAndReleasingEndsIt() throws Exception {
		ServerSocket server = audioHost();
		// The sample_rate setting becomes the rate written in the stream header.
		start("tcp_port", "" + server.getLocalPort(), "sample_rate", "16000");
		touchTalkButton(MotionEvent.ACTION_DOWN);
		assertEquals("VC.TriggerEvent&&Mic.On", received());
		DataInputStream in = checkStream(server, 16000);
		settle(100);
		// settle lets the button's new text show on the main looper.
		assertEquals("Recording", text(R.id.actionButton));
		touchTalkButton(MotionEvent.ACTION_UP);
		// Returns once the phone closes the socket, failing if that takes more than three seconds.
		checkClosed(in);
		assertEquals("VC.TriggerEvent&&Mic.Off", received());
		assertEquals("Press and hold to speak", text(R.id.actionButton));
	}

	@Test
	public void aShortTapEndsTheStream() throws Exception {
		ServerSocket server = audioHost();
		start("tcp_port", "" + server.getLocalPort());
		// a slow phone: the capture thread gets going after the tap is over
		ShadowLog.stream = new PrintStream(System.out){
			public void println(String line){
				try {
					Thread.sleep(100);
				} catch ( InterruptedException e ){
				}
			}
		};
		touchTalkButton(MotionEvent.ACTION_DOWN);
		touchTalkButton(MotionEvent.ACTION_UP);
		assertEquals("VC.TriggerEvent&&Mic.On", received());
		// the stream holds the header alone
		Socket socket = server.accept();
		socket.setSoTimeout(3000);
		// Asking for 9 bytes and getting 8 means the socket closed right after the header.
		assertEquals(8, socket.getInputStream().readNBytes(9).length);
		assertEquals("VC.TriggerEvent&&Mic.Off", received());
		// Cleared so later tests log at full speed.
		ShadowLog.stream = null;
	}

	@Test
	public void noHostListeningShowsTcpError() throws Exception {
		ServerSocket server = audioHost();
		// Closed at once, so nothing accepts on this port.
		server.close();
		start("tcp_port", "" + server.getLocalPort());
		touchTalkButton(MotionEvent.ACTION_DOWN);
		settle(500);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("TCP Error", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Could not establish connection to 127.0.0.1:" + server.getLocalPort()));
		// the microphone is let go
		assertNull(activity.recorder);
	}

	@Test
	public void noRecordingDuringACall() throws Exception {
		ServerSocket server = audioHost();
		start("tcp_port", "" + server.getLocalPort());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
			.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals("Off Hook", text(R.id.tvErrorBox));
		touchTalkButton(MotionEvent.ACTION_DOWN);
		// No Mic.On arrives within the host's two-second timeout.
		assertNull(received());
	}
}
