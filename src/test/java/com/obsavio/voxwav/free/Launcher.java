/*
 * Runs VoxWav interactively. main runs this class as a JUnit test so Robolectric sets up Android,
 * and run() launches the activity with simulated microphone input and an accelerometer. It then
 * loops, taking at most one typed command per turn, advancing the main looper 20 ms and printing
 * the screen when its text changes. A settings activity started by VoxWav replaces the main screen
 * until "back", and "mic" hands a WAV file's samples to the capture thread through micData.
 */
package com.obsavio.voxwav.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

// The start: runs the real VoxWav under Robolectric, prints its screen when it changes,
// and takes one input per line from standard input (see README.md)
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	public static void main(String[] args){
		// Each failure's trace is printed, and the exit code is 0 only when the run succeeded.
		Result result = new JUnitCore().run(Launcher.class);
		for ( Failure failure : result.getFailures() ) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Holds lines from standard input; the reader thread fills it and run() drains it on the test
	 * thread.
	 */
	private final BlockingQueue<String> input = new LinkedBlockingQueue<String>();
	private ActivityController<VoxWav> main;
	private ActivityController<MyEditPrefsActivity> settings;
	private String shown = "";
	/**
	 * The last toast already printed. It is compared by identity, so a new toast with the same
	 * text still prints.
	 */
	private Toast lastToast;
	// PCM the microphone reads, or null for silence
	private volatile DataInputStream micData;

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// runs stay on this machine
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putString("tcp_host", "127.0.0.1").putString("udp_ip", "127.0.0.1").commit();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(
			ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider(){
			public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record){
				return new ShadowAudioRecord.AudioRecordSource(){
					// a blocking read lasts as long as the samples it returns
					public int readInByteArray(byte[] data, int offset, int size, boolean blocking){
						// Zeros first, so a short read or no data at all leaves silence in the
						// rest of the buffer.
						java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
						try {
							// At end of file micData becomes null and later reads give silence;
							// any read or sleep error does the same.
							if ( micData != null && micData.read(data, offset, size) < 0 ) micData = null;
							// Taking two bytes per sample, size bytes last size/2/rate seconds.
							// For example, 3200 bytes at 16000 Hz sleep 3200 * 500 / 16000 = 100
							// ms.
							Thread.sleep(size * 500L / record.getSampleRate());
						} catch ( Exception e ){
							micData = null;
						}
						return size;
					}
				};
			}
		});
		// Standard input is read on its own thread, so the loop keeps polling and the app keeps
		// running between inputs.
		Thread reader = new Thread(new Runnable(){
			public void run(){
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for ( String line; (line = in.readLine()) != null; ) input.add(line);
				} catch ( Exception e ){
				}
				// End of input or a read error ends the run as if "quit" had been typed.
				input.add("quit");
			}
		});
		// It is a daemon thread, so a read still blocked on standard input does not keep the JVM
		// alive.
		reader.setDaemon(true);
		reader.start();

		main = Robolectric.buildActivity(VoxWav.class).setup();
		// The loop ends when the activity finishes or on quit. An empty line still idles the
		// looper and redraws.
		while ( !main.get().isFinishing() ){
			String line = input.poll(20, TimeUnit.MILLISECONDS);
			if ( line != null && !line.trim().isEmpty() ){
				// Splitting on runs of whitespace turns "set  name  a  b" into set, name, a, b.
				String[] words = line.trim().split("\\s+");
				if ( words[0].equals("quit") ) break;
				try {
					// A failing command, such as an unknown id or "set" with no settings screen
					// open, is printed and the loop goes on.
					command(words);
				} catch ( Exception e ){
					System.out.println("cannot do '" + line + "': " + e);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			show();
		}
	}

	private void command(String[] words) throws Exception {
		VoxWav activity = main.get();
		String arg = words.length > 1 ? words[1] : "";
		switch ( words[0] ){
		case "press":
		case "release":
			activity.findViewById(R.id.actionButton).dispatchTouchEvent(MotionEvent.obtain(0, 0,
				words[0].equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, 0));
			break;
		case "click":
			List<View> found = new ArrayList<View>();
			// Collects every view with that id name in the window, depth first. An optional third
			// word picks the nth counting from 1, as in "click btnSendAlt 2".
			find(activity.getWindow().getDecorView(), id(arg), found);
			found.get(words.length > 2 ? Integer.parseInt(words[2]) - 1 : 0).performClick();
			break;
		case "menu":
			shadowOf(activity).clickMenuItem(id(arg));
			break;
		case "dialog":
			// "yes" and "no" press the positive and negative buttons; a number picks a list item
			// counting from 1.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			if ( arg.equals("yes") || arg.equals("no") ){
				dialog.getButton(arg.equals("yes") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			} else {
				shadowOf(dialog).clickOnItem(Integer.parseInt(arg) - 1);
			}
			break;
		case "tilt":
			SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
			// The argument is the z value; x and y are 0.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[]{0, 0, Float.parseFloat(arg)}).setTimestamp(System.nanoTime()).build());
			break;
		case "key":
			// Only a key down is sent. "up" gives volume up and any other argument gives volume
			// down.
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				arg.equals("up") ? KeyEvent.KEYCODE_VOLUME_UP : KeyEvent.KEYCODE_VOLUME_DOWN));
			break;
		case "call":
			// Anything but ringing or offhook sets the idle state. A third word is passed as the
			// phone number.
			int state = arg.equals("ringing") ? TelephonyManager.CALL_STATE_RINGING
				: arg.equals("offhook") ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
			shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(state, words.length > 2 ? words[2] : null);
			break;
		case "pause":
			main.pause();
			break;
		case "resume":
			main.resume();
			break;
		case "rotate":
			// recreate() replaces the activity as on a rotation, so main.get() then returns the
			// new instance.
			main.recreate();
			break;
		case "set":
			// Works only while the settings screen is open; otherwise settings is null and this
			// throws. Check boxes take true or false, and text fields take the remaining words
			// joined by single spaces.
			Preference preference = settings.get().findPreference(arg);
			if ( preference instanceof CheckBoxPreference ){
				((CheckBoxPreference) preference).setChecked(Boolean.parseBoolean(words[2]));
			} else {
				((EditTextPreference) preference).setText(String.join(" ", java.util.Arrays.copyOfRange(words, 2, words.length)));
			}
			break;
		case "back":
			// Closes the settings screen and resumes the main one, which show() paused when the
			// settings opened.
			settings.pause().stop().destroy();
			settings = null;
			main.resume();
			break;
		case "shot":
			// Draws whichever screen is shown, the settings if open, into a PNG at the given path.
			// Native graphics mode makes the drawing produce real pixels.
			View root = (settings != null ? settings.get() : activity).getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try ( FileOutputStream out = new FileOutputStream(arg) ){
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("shot: " + arg);
			break;
		case "mic":
			DataInputStream wav = new DataInputStream(new FileInputStream(arg));
			// Skips the 12-byte RIFF header: the RIFF tag, the file size and the WAVE tag.
			wav.skipBytes(12);
			// skip the chunks before the samples
			byte[] chunk = new byte[4];
			for ( wav.readFully(chunk); !new String(chunk).equals("data"); wav.readFully(chunk) ){
				// Chunk sizes are little-endian while readInt reads big-endian, hence
				// reverseBytes; a 16-byte chunk is then skipped as 16 bytes, not 268435456.
				wav.skipBytes(Integer.reverseBytes(wav.readInt()));
			}
			// Skips the data chunk's size, so the stream now stands at the first sample.
			wav.readInt();
			// From here the capture thread reads these samples until end of file.
			micData = wav;
			break;
		default:
			System.out.println("unknown input: " + words[0]);
		}
	}

	private int id(String name){
		// getIdentifier returns 0 for an unknown name. click then finds nothing, found.get throws,
		// and run() prints the error.
		return main.get().getResources().getIdentifier(name, "id", main.get().getPackageName());
	}

	private static void find(View view, int id, List<View> found){
		if ( view.getId() == id ) found.add(view);
		if ( view instanceof ViewGroup ){
			for ( int i = 0; i < ((ViewGroup) view).getChildCount(); i++ ) find(((ViewGroup) view).getChildAt(i), id, found);
		}
	}

	// prints what the app shows, when it changes
	private void show(){
		// Each started intent is seen once. A VIEW intent is printed as a page opened. Any other
		// is taken to open the settings screen, so main is paused and MyEditPrefsActivity is built
		// from that intent.
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		if ( started != null && Intent.ACTION_VIEW.equals(started.getAction()) ){
			System.out.println("page opened: " + started.getData());
		} else if ( started != null ){
			main.pause();
			settings = Robolectric.buildActivity(MyEditPrefsActivity.class, started).setup();
		}
		Toast toast = ShadowToast.getLatestToast();
		if ( toast != null && toast != lastToast ){
			lastToast = toast;
			View view = toast.getView();
			// A toast with a custom view shows its txtToast text; a plain toast shows its message.
			System.out.println("toast: " + (view != null ? ((TextView) view.findViewById(R.id.txtToast)).getText()
				: ShadowToast.getTextOfLatestToast()));
		}
		StringBuilder screen = new StringBuilder();
		if ( settings != null ){
			PreferenceScreen prefs = settings.get().getPreferenceScreen();
			screen.append("== Settings screen (set KEY VALUE, back)\n");
			for ( int i = 0; i < prefs.getPreferenceCount(); i++ ){
				Preference p = prefs.getPreference(i);
				// Check boxes print true or false; text fields print their text, which may be
				// null.
				screen.append("  ").append(p.getKey()).append(" = ").append(p instanceof CheckBoxPreference
					? ((CheckBoxPreference) p).isChecked() : ((EditTextPreference) p).getText()).append('\n');
			}
		} else {
			VoxWav a = main.get();
			TextView status = (TextView) a.findViewById(R.id.tvStatusBox);
			screen.append("== ").append(a.getTitle()).append('\n');
			// The colour drops its alpha byte and prints as six hex digits, so opaque 0xFF00AA00
			// prints [#00AA00].
			if ( status.length() > 0 ) line(screen, "status", status.getText() + String.format(" [#%06X]", status.getCurrentTextColor() & 0xFFFFFF));
			line(screen, "error", ((TextView) a.findViewById(R.id.tvErrorBox)).getText());
			line(screen, "talk button", ((TextView) a.findViewById(R.id.actionButton)).getText());
			line(screen, "toggles", ((TextView) a.findViewById(R.id.btnToggleSensor)).getText() + " | "
				+ ((TextView) a.findViewById(R.id.btnToggleRunInBackground)).getText());
			line(screen, "sensor", ((TextView) a.findViewById(R.id.tvSensorInfo)).getText());
			if ( a.findViewById(R.id.showRecording).getVisibility() == View.VISIBLE ) screen.append("  [recording panel]\n");
			if ( a.findViewById(R.id.showAlternates).getVisibility() == View.VISIBLE ){
				ListView list = (ListView) a.findViewById(R.id.listViewTest);
				screen.append("  [alternates panel]\n");
				for ( int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++ ){
					screen.append("    ").append(list.getAdapter().getItem(i)).append('\n');
				}
			}
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dismissed dialog that is still the latest one is left out.
		if ( dialog instanceof AlertDialog && dialog.isShowing() ){
			ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
			screen.append("  [dialog] ").append(alert.getTitle() != null ? alert.getTitle() + ": " : "")
				.append(alert.getMessage() != null ? alert.getMessage() : "").append('\n');
			// Only visible buttons print, labelled yes and no to match the dialog command.
			for ( int which : new int[]{ AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE } ){
				View button = ((AlertDialog) dialog).getButton(which);
				if ( button != null && button.getVisibility() == View.VISIBLE ){
					screen.append("    button ").append(which == AlertDialog.BUTTON_POSITIVE ? "yes" : "no")
						.append(": ").append(((TextView) button).getText()).append('\n');
				}
			}
			CharSequence[] items = ((AlertDialog) dialog).getListView() != null ? alert.getItems() : null;
			for ( int i = 0; items != null && i < items.length; i++ ){
				screen.append("    item ").append(i + 1).append(": ").append(items[i]).append('\n');
			}
		}
		// Comparing the whole text means only changes print, so an idle loop prints nothing.
		if ( !screen.toString().equals(shown) ){
			shown = screen.toString();
			System.out.print(shown);
		}
	}

	private static void line(StringBuilder screen, String name, CharSequence text){
		if ( text.length() > 0 ) screen.append("  ").append(name).append(": ").append(text).append('\n');
	}
}
