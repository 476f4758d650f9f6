/*
 * Base for the host tests: each test gets a fresh UDP socket on loopback that stands in for the
 * host. start() points VoxWav's settings at that socket and launches the screen, and received()
 * and fromHost() carry datagrams each way. settle() lets background threads and the main looper
 * catch up, while audioHost() and checkStream() play the audio side over TCP.
 */
package com.obsavio.voxwav.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

// The test plays the host on 127.0.0.1: it gets what the phone sends and sends it messages
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	DatagramSocket host;
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	ActivityController<VoxWav> controller;
	VoxWav activity;

	@Before
	public void openHost() throws Exception {
		// Port 0 lets the system pick a free port, which start() then writes to udp_port.
		host = new DatagramSocket(0, LOOPBACK);
		// With this timeout, received() returns null after two seconds of silence.
		host.setSoTimeout(2000);
	}

	@After
	public void closeHost(){
		host.close();
	}

	// starts VoxWav with these settings (key, value pairs) pointed at this host
	VoxWav start(String... settings){
		SharedPreferences.Editor editor = prefs.edit().putString("tcp_host", "127.0.0.1")
			.putString("udp_ip", "127.0.0.1").putString("udp_port", "" + host.getLocalPort());
		// Settings come in key, value pairs, and an odd count throws
		// ArrayIndexOutOfBoundsException. "true" and "false" are stored as booleans and anything
		// else as a string, so start("tcp_port", "5000") stores the string "5000".
		for ( int i = 0; i < settings.length; i += 2 ){
			if ( settings[i + 1].matches("true|false") ) editor.putBoolean(settings[i], Boolean.parseBoolean(settings[i + 1]));
			else editor.putString(settings[i], settings[i + 1]);
		}
		editor.commit();
		controller = Robolectric.buildActivity(VoxWav.class).setup();
		activity = controller.get();
		// the host hears of each resume
		if ( prefs.getBoolean("udp_enabled", true) ) assertEquals("VC.TriggerEvent&&Resuming", received());
		return activity;
	}

	// the next message the phone sent, or null when none comes
	String received() {
		// Datagrams longer than 512 bytes are cut to 512.
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		try {
			host.receive(packet);
		} catch ( SocketTimeoutException e ){
			return null;
		} catch ( Exception e ){
			throw new RuntimeException(e);
		}
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	// sends messages to the phone's listener, then lets the screen handle them
	void fromHost(String... messages) throws Exception {
		Thread.sleep(100);
		for ( String message : messages ){
			byte[] data = message.getBytes(StandardCharsets.UTF_8);
			// All messages go out in one burst. The 400 ms settle afterwards gives the listener
			// thread time to hand them to the screen.
			host.send(new DatagramPacket(data, data.length, LOOPBACK, 33456));
		}
		settle(400);
	}

	/**
	 * Sleeps in real time so other threads can work, then runs main-looper tasks due within the
	 * next 100 ms. settle(0) does only the second part.
	 */
	static void settle(int millis) throws Exception {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	String text(int id){
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	void touchTalkButton(int action){
		// Down time, event time, x and y are all 0; only the action changes between calls.
		activity.findViewById(R.id.actionButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	// an audio host on a free port, and a microphone that reads the bytes 0, 1, 2, ...
	ServerSocket audioHost() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource(){
			int next;
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking){
				// The counter carries across reads, so the stream is 0, 1, 2, ... wrapping every
				// 256 bytes. Each read sleeps 5 ms.
				for ( int i = 0; i < size; i++ ) data[offset + i] = (byte) next++;
				try {
					Thread.sleep(5);
				} catch ( InterruptedException e ){
				}
				return size;
			}
		});
		ServerSocket server = new ServerSocket(0, 1, LOOPBACK);
		server.setSoTimeout(3000);
		return server;
	}

	// checks the stream's header and first samples; returns it to read on
	static DataInputStream checkStream(ServerSocket server, int rate) throws Exception {
		Socket socket = server.accept();
		socket.setSoTimeout(3000);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[8], samples = new byte[1000];
		in.readFully(header);
		// The header is the ASCII bytes RATE followed by the rate as a little-endian 32-bit int,
		// eight bytes in all.
		assertArrayEquals(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).put("RATE".getBytes()).putInt(rate).array(), header);
		in.readFully(samples);
		// Byte i must equal (byte) i, so byte 300 must be 44. A lost or reordered byte fails here.
		for ( int i = 0; i < samples.length; i++ ) assertEquals((byte) i, samples[i]);
		return in;
	}

	// reads until the phone closes the stream
	static void checkClosed(DataInputStream in) throws Exception {
		while ( in.read(new byte[8192]) >= 0 );
	}
}
