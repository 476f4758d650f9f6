// Stand-in for the PC host program (the speech program the phone talks to); it recognizes no speech.
// It prints what the phone sends over UDP, answers `hello`, saves the streamed audio as WAV files,
// and sends each line typed on standard input to the phone.
// Run: java stubs/host/VoxHost.java [udp port, 33000] [address to advertise, 127.0.0.1]
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class VoxHost {

	static final int PHONE_PORT = 33456;
	static DatagramSocket udp;
	// the last sender's address
	static volatile InetAddress phone = InetAddress.getLoopbackAddress();

	public static void main(String[] args) throws Exception {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 33000;
		final String advertised = args.length > 1 ? args[1] : "127.0.0.1";
		udp = new DatagramSocket();

		// commands and events from the phone
		new Thread(new Runnable(){
			public void run(){
				try ( DatagramSocket in = new DatagramSocket(port) ){
					while ( true ){
						DatagramPacket packet = new DatagramPacket(new byte[512], 512);
						in.receive(packet);
						String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
						phone = packet.getAddress();
						System.out.println("from " + phone.getHostAddress() + ": " + message);
						if ( message.equals("hello") ) send("va.hello&&" + advertised);
					}
				} catch ( Exception e ){
					System.out.println("UDP listener stopped: " + e);
				}
			}
		}).start();

		// audio from the phone: "RATE", the sample rate (little-endian int), then 16-bit mono PCM
		new Thread(new Runnable(){
			public void run(){
				try ( ServerSocket server = new ServerSocket(33339) ){
					for ( int count = 1; ; count++ ){
						try ( Socket socket = server.accept() ){
							DataInputStream in = new DataInputStream(socket.getInputStream());
							byte[] header = new byte[8];
							in.readFully(header);
							int rate = ByteBuffer.wrap(header, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
							byte[] pcm = in.readAllBytes();
							String name = "voxwav-" + System.currentTimeMillis() + "-" + count + ".wav";
							writeWav(name, rate, pcm);
							System.out.println("audio saved: " + name + ", " + rate + " Hz, " + pcm.length + " bytes"
								+ (new String(header, 0, 4, StandardCharsets.US_ASCII).equals("RATE") ? "" : " (header lacks RATE)"));
						} catch ( Exception e ){
							System.out.println("audio stream failed: " + e);
						}
					}
				} catch ( Exception e ){
					System.out.println("TCP listener stopped: " + e);
				}
			}
		}).start();

		// the host's side of the conversation, one message a line
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for ( String line; (line = console.readLine()) != null; ){
			if ( !line.isEmpty() ) send(line);
		}
		System.exit(0);
	}

	static void send(String message) throws Exception {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		udp.send(new DatagramPacket(data, data.length, phone, PHONE_PORT));
	}

	static void writeWav(String name, int rate, byte[] pcm) throws Exception {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
			.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
			.put("data".getBytes()).putInt(pcm.length);
		try ( FileOutputStream out = new FileOutputStream(name) ){
			out.write(header.array());
			out.write(pcm);
		}
	}
}
