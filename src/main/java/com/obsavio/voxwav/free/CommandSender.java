/*
 * Sends text to one host over UDP: sendCommand encodes the text as UTF-8 and queues a task on one
 * worker shared by every instance, which sends it as a single datagram. sendPhrase and sendEvent
 * only add their prefixes before calling it.
 */
package com.obsavio.voxwav.free;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Sends commands, phrases and events to the host, one UDP datagram each
public class CommandSender {

	// one worker for all senders: messages leave in order, off the UI thread
	private static final ExecutorService worker = Executors.newSingleThreadExecutor();

	private final boolean enabled;
	private final int port;
	private final String ipAddress;

	public CommandSender(boolean enabled, int port, String ipAddress){
		this.enabled = enabled;
		this.port = port;
		this.ipAddress = ipAddress;
	}

	public void sendCommand(final String command){
		// A disabled sender queues nothing, so all three send methods do nothing.
		if ( !enabled ) return;
		worker.execute(new Runnable(){
			public void run() {
				// Each message gets a fresh socket. Broadcast is allowed, so ipAddress may be a
				// broadcast address. The name is resolved on the worker at each send, and any
				// failure is logged and the message dropped.
				try ( DatagramSocket socket = new DatagramSocket() ){
					socket.setBroadcast(true);
					byte[] data = command.getBytes(StandardCharsets.UTF_8);
					socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ipAddress), port));
				} catch ( Exception e ){
					Log.e("CommandSender", "could not send " + command + ": " + e);
				}
			}
		});
	}

	public void sendPhrase(String phrase){
		sendCommand("VC.TellVox&&" + phrase);
	}

	public void sendEvent(String event){
		sendCommand("VC.TriggerEvent&&" + event);
	}
}
