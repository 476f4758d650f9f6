/*
 * Runs a push-to-talk remote microphone screen: holding the action button, or tilting the phone
 * upright when tilt mode is on, records 16-bit mono audio and streams it over TCP to a host, while
 * a UDP listener task shows the host's recognition results, confirmations, alternates and
 * on-screen messages. onResume calls applySettings, which reads the preferences and rebuilds
 * commandSender, tcpHost, tcpPort and the mic settings that the capture thread reads later.
 * startRecording sets the volatile recording flag and starts an AudioCaptureTask thread, whose
 * read-and-send loop runs until onRecordingStopped clears that flag. The UDP task is held in a
 * static field, so a process has only one listener, and the activity that started it cancels it in
 * onDestroy.
 */
package com.obsavio.voxwav.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VoxWav extends Activity implements SensorEventListener, TextToSpeech.OnInitListener {
	
	 /**
	  * Static, so a second instance of this screen finds it non-null and does not try to bind the
	  * UDP port again; onDestroy clears it only when this instance started it.
	  */
	 protected static UdpListenerTask udpTask;
	 
	 protected static TextView statusView, errorView;
	 
     /**
      * keepAlive keeps the AudioRecord alive between presses so the next capture reuses it.
      * fixAudio turns on the discard-until-samples-change loop before streaming.
      */
     boolean keepAlive = true;
     boolean fixAudio = false;
	 
	 /**
	  * Replaced in applySettings by the integer stored under mic_source; a change there drops the
	  * cached recorder.
	  */
	 int micSource = MediaRecorder.AudioSource.MIC;
	 
	 private int tcpPort = 33339;
	 private String tcpHost;
	 /**
	  * Host addresses collected from va.hello replies; duplicates are skipped, and the list only
	  * grows while the process lives.
	  */
	 private ArrayList<String> hostList = new ArrayList<String>();
	 
	 private Button actionButton;
	 private ToggleButton tiltToggle, bgToggle;
	 private LinearLayout alternatesPanel;
	 private ProgressBar progressBar;
	 
	 private AlertDialog messageDialog; 

	 /* tilt sensor state */
	 private float lastTiltZ;
	 /**
	  * True between a tilt that started recording and the tilt back that stops it, so each tilt
	  * direction acts once.
	  */
	 private boolean tiltTriggered;
	 /**
	  * Incremented and decremented together with listener registration in startTilt and stopTilt.
	  */
	 private int sensorUsers = 0;
	 /**
	  * Time of the last tilt that changed state, used to debounce the accelerometer (100 ms before
	  * a start, 250 ms before a stop).
	  */
	 private Date lastTiltTime = new Date();
	
	 /**
	  * Non-null exactly while this activity is registered for accelerometer events, so it also
	  * serves as the registered flag.
	  */
	 private SensorManager sensorManager;
	 private Sensor accelerometer;
	    
	 /**
	  * Last va.alternates message split on "&&"; index 0 is the prefix and the rest are the
	  * phrases.
	  */
	 private String[] alternates;
	 
	 public int sampleRate = 44100;
	
	 /**
	  * Volatile because the UDP task's thread reads inForeground and the capture thread polls
	  * recording, while the UI thread writes both.
	  */
	 private volatile boolean inForeground = true, recording;
	
	 private SharedPreferences prefs;
	 
	 // recording is only started while the phone is idle
	 private int callState;
	 private TelephonyManager telephonyManager;
	 private PhoneStateListener phoneStateListener;

	 private LinearLayout recordingPanel;
	 
	 /**
	  * Shared between capture runs: created lazily by AudioCaptureTask, kept after stop when
	  * keepAlive is set, and set to null whenever it must be rebuilt.
	  */
	 AudioRecord recorder;
	 /**
	  * Stays null until the first onResume runs applySettings, and is replaced on every resume.
	  */
	 CommandSender commandSender = null;
	 
	 WifiManager.WifiLock wifiLock;
	 PowerManager.WakeLock cpuWakeLock;
	 private AdView adView;
	 
	 /**
	  * Marks this instance as the owner of the static udpTask, so only that instance cancels it in
	  * onDestroy.
	  */
	 public boolean listenerStarted;

	
	// Stop accelerometer
	private void stopTilt(String reason){
		// With the null check, a second call after unregistering does nothing and the counter
		// never goes below what startTilt added.
		if ( sensorManager != null ){
			sensorUsers--;
			sensorManager.unregisterListener(this);
			sensorManager = null;
		}
	}

	// Start accelerometer
	private void startTilt(String reason){
		// With the null check, repeated starts from the toggle, onResume and onRecordingStopped
		// register the listener only once.
		if ( sensorManager == null ){
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorUsers++;
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}


	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     setContentView(R.layout.activity_vox_wav);
	     
	     // Must come before the UDP task starts, because handleUdpMessage writes to statusView and
	     // errorView, which are set here.
	     initViews();
	     
	     MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
	     adView = (AdView) findViewById(R.id.adView);
	     AdRequest adRequest = new AdRequest.Builder().build();
	     adView.loadAd(adRequest);
	     
	     // generic message dialog
	     messageDialog = new AlertDialog.Builder(this).create();
	     messageDialog.setButton(
	    		 DialogInterface.BUTTON_POSITIVE, "OK",  new DialogInterface.OnClickListener() {
	    	 public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
               }
	     });
         
	     // start the background worker (listens for UDP messages)
    	 if ( udpTask == null ){
    		 // The task's progress and result callbacks run on the UI thread, so handleUdpMessage
    		 // can touch views directly.
    		 udpTask = new UdpListenerTask();
    		 udpTask.execute(this);
    		 listenerStarted = true;
    	 }
	 }


	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     // Inflate the menu; this adds items to the action bar if it is present.
	     getMenuInflater().inflate(R.menu.main_menu, menu);
	     return true;
	 }

	 @Override
	 public void onDestroy() {
		 recording = false;
		 setWakeLock( false );
		 if ( wifiLock != null && wifiLock.isHeld() ) wifiLock.release();
		 stopTilt( "destroyed" );
		 // Unregisters the call-state listener that initViews registered, so it no longer calls
		 // back into this finished activity.
		 telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		 // stop this screen's UDP listener, so that the next screen starts its own
		 if ( listenerStarted ){
			 // cancel(false) only sets the flag checked by the receive loop. Closing the socket is
			 // what unblocks receive(): it throws SocketException, which ends the loop quietly.
			 udpTask.cancel(false);
			 if ( udpTask.clientSocket != null ) udpTask.clientSocket.close();
			 udpTask = null;
		 }
		 super.onDestroy();
	 }

	 private void initViews(){
		 statusView = (TextView) findViewById(R.id.tvStatusBox);
		 errorView = (TextView) findViewById(R.id.tvErrorBox);

		 telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		 phoneStateListener = new PhoneStateListener(){
			 @Override
			 public void onCallStateChanged(int state, String incomingNumber) {
			 String stateString = "N/A";
			 // Stored for startRecording, which refuses to record unless this is CALL_STATE_IDLE;
			 // that constant is 0, the field's default, so recording is allowed before the first
			 // callback.
			 callState = state;

			 switch(state){
				 case TelephonyManager.CALL_STATE_IDLE:
					 stateString = "Phone Idle";
					 break;
			 	 case TelephonyManager.CALL_STATE_OFFHOOK:
			 		 stateString = "Off Hook";
			 		 break;
			     case TelephonyManager.CALL_STATE_RINGING:
			    	 stateString = "Ringing";
			    	 // The caller's number goes in the same "&&"-separated form the UDP messages
			    	 // use, for example "Ringing&&5551234".
			    	 commandSender.sendEvent("Ringing&&" + incomingNumber);
			    	 break;
			     }
			 errorView.setText(stateString);
			 }
		 };

		 // From here on onCallStateChanged keeps callState current.
		 telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		 prefs = PreferenceManager.getDefaultSharedPreferences(this);

		 actionButton = (Button) findViewById(R.id.actionButton);
		 tiltToggle = (ToggleButton) findViewById(R.id.btnToggleSensor);
		 bgToggle = (ToggleButton) findViewById(R.id.btnToggleRunInBackground);
		 progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		 progressBar.setVisibility(View.GONE);
		 recordingPanel = (LinearLayout) findViewById(R.id.showRecording);
		 recordingPanel.setVisibility(View.GONE);
		 alternatesPanel = (LinearLayout) findViewById(R.id.showAlternates);
		 alternatesPanel.setVisibility(View.INVISIBLE);

		 actionButton.setOnTouchListener(new View.OnTouchListener(){
			 public boolean onTouch(View v, MotionEvent event) {
					
				// BUTTON is DOWN
				if ( event.getAction() == MotionEvent.ACTION_DOWN ){
					// Returns at once while a capture is running or a call is active, so a
					// repeated DOWN does not start a second thread.
					startRecording();
				} 
				// BUTTON is UP
				else if (event.getAction() == MotionEvent.ACTION_UP ){
					try {
						// Blocks the UI thread for 100 ms while recording is still true, so the
						// capture loop keeps reading and sending for that long after the finger
						// lifts.
						Thread.sleep(100);
					}catch(Exception e){
						e.printStackTrace();
					}
					onRecordingStopped();
				}
				// Consuming every event keeps the button receiving the UP that ends the recording.
				return true;
				}
		 });

		 /* shared preferences */
		 bgToggle.setOnClickListener(new View.OnClickListener(){
		 public void onClick(View v) {
			 // Saved right away; applySettings restores the toggle from runInBkg on each resume,
			 // and onPause reads it.
			 prefs.edit().putBoolean("runInBkg", bgToggle.isChecked()).commit();
		 }});

		 tiltToggle.setOnClickListener(new View.OnClickListener(){
			 public void onClick(View v) {
			 	// The choice is saved under useTilt so that applySettings restores it, and
			 	// onResume then restarts the sensor.
			 	if ( tiltToggle.isChecked() ){
			 		startTilt("tilt button was enabled");

			 		prefs.edit().putBoolean("useTilt", true).commit();
			 	} else {
			 		stopTilt("tilt button was UNchecked");
			 		prefs.edit().putBoolean("useTilt", false).commit();
			 	}
			 }
		 });
	}
	 
	// show a message box
	private void showDialog(String title, String message){
        messageDialog.setTitle( title );
        messageDialog.setMessage(message);
        messageDialog.show();
	}
	
	// show the text in a custom toast, if on-screen display is enabled
	private void showOsd( String text ){
		// The use_osd preference defaults to true, so messages show until it is turned off.
		if ( prefs.getBoolean("use_osd", true) ){
			Context context = getApplicationContext();
			LayoutInflater inflater = getLayoutInflater();
			View toastView = inflater.inflate(R.layout.custom_toast, null);
			Toast toast = new Toast(context);

			TextView txtMsg = (TextView) toastView.findViewById(R.id.txtToast);
			txtMsg.setText( text );
			
			toast.setView(toastView);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

		
	// Apply preference settings to app features
	private void applySettings(){

		// keep screen on checkbox
		if ( prefs.getBoolean("keep_screen_on", false) ){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		// configure the UDP helper
		boolean udp_enabled = prefs.getBoolean("udp_enabled", true);
		// Port preferences are stored as strings and parsed here, and the UDP target defaults to
		// the broadcast address 255.255.255.255.
		int port = Integer.parseInt(prefs.getString("udp_port", "33000"));
		String ip_addr = prefs.getString("udp_ip", "255.255.255.255");
		
    	// A new sender is built on each resume, so changed UDP settings take effect without
    	// restarting.
    	commandSender = new CommandSender(udp_enabled, port, ip_addr);
    	
    	/* Port & address to send the voice data to */
    	tcpHost = prefs.getString("tcp_host", "192.168.0.100").replaceAll("\\\\$|^\\\\","");
    	// Runs before tcpPort is parsed, but only tcpHost is used by the lookup, and the lookup
    	// finishes later on its own thread.
    	resolveHost();
    	tcpPort = Integer.parseInt(prefs.getString("tcp_port", "33339"));
    	
    	setTitle("VoxWav (" + tcpHost +":"+ tcpPort +")");

		// keep the CPU awake if requested
		setWakeLock( prefs.getBoolean("use_wakeLock", false) );
			
		keepAlive = prefs.getBoolean("mic_keepalive", false);
		fixAudio = prefs.getBoolean("mic_fixaudio", false);

		// was the microphone source changed?
		int tempmic = Integer.parseInt(prefs.getString("mic_source", "0"));		
		// The recorder is built with micSource, so a cached one with the old source is dropped and
		// the next capture creates it again.
		if ( micSource != tempmic ){ // yes - drop the current instance so one will be re-created
			recorder = null;
		}
		micSource = tempmic;
		// Read by AudioCaptureTask both to size the buffer and to fill the RATE header, so both
		// always agree.
		sampleRate = Integer.parseInt(prefs.getString("sample_rate", "44100"));

		tiltToggle.setChecked( prefs.getBoolean("useTilt", false) );

		bgToggle.setChecked( prefs.getBoolean("runInBkg", false) );
	}

	public void resolveHost(){
		// host names without a dot are resolved on a background thread
		if ( !tcpHost.contains(".") ){
			new Thread(new Runnable() {
				public void run() {
					// Removes every backslash, slash and whitespace, so \desk becomes desk before
					// the lookup.
					String hostname = tcpHost.replaceAll("\\\\|/|\\s", "");
					InetAddress addr;
					try {
						addr = InetAddress.getByName(hostname);
						// Replaces the name with its numeric address for later connections. On
						// failure tcpHost keeps the name and only a log line is written.
						tcpHost = addr.getHostAddress();
						Log.d("gotIP", tcpHost );
					} catch (UnknownHostException e) {
						e.printStackTrace();
						Log.e("StaticTools","Could not resolve host to IP: " + tcpHost );
					}
				}
			}).start();
		}
	}
	
	
	// Ask user to confirm an action
	private void confirmDialog(String message){
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        // Only the two buttons send anything. Closing by cancel or by the 5-second timer
		        // sends neither command.
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	//Yes button clicked
		        	 commandSender.sendCommand("VC.confirmyes");
		            break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		        	 commandSender.sendCommand("VC.confirmno");
		            break;
		        }
		    }
		};
	
		// show a yes / no dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Confirmation Required: " + message ).setPositiveButton(
				"Yes / Confirm", dialogClickListener).setNegativeButton(
				"No / Cancel", dialogClickListener);
		builder.setCancelable(true);
		final AlertDialog finalDialog = builder.create();
		finalDialog.show();
				
		// confirm dialog will close after 5 seconds
		final Timer closeTimer = new Timer();
        closeTimer.schedule(new TimerTask(){
      	   public void run() {
      		   finalDialog.dismiss();
      		   closeTimer.cancel();
      	   }
         }, 5000);
         }
	
	
	public void onBtnCloseAlternatesClicked(View v){
		alternatesPanel.setVisibility(View.GONE);
	}
	
	public void btnSendCmdClicked(View v){
		
		// Each list row holds the hidden phraseID text next to the button, so the id is found
		// through the clicked button's parent layout.
		LinearLayout parentLayout = (LinearLayout) v.getParent();
	    TextView tvPhraseID = (TextView) parentLayout.findViewById(R.id.phraseID);
		
		commandSender.sendPhrase("option " + tvPhraseID.getText() ); 
	}

	
	// list the alternate phrases (the first array entry is the message prefix)
	private void showAlternates(){
		ListView lv = (ListView) findViewById(R.id.listViewTest);
		String[] from = new String[]{"phraseID","phrase"};
		int[] to = new int[]{R.id.phraseID, R.id.btnSendAlt};
		
		List<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>> ();
		// Starts at 1 because element 0 is the va.alternates prefix; phraseID is the array index,
		// so "option 2" picks alternates[2].
		for ( int dex = 1; dex < alternates.length; dex++ ){
			// Drops a leading number and closing parenthesis, for example "2)play music" becomes
			// "play music".
			String phrase = alternates[dex].replaceAll("^\\d*?\\)", "");
			HashMap<String, String> map = new HashMap<String,String>();
			map.put( "phraseID", dex + "");
			map.put( "phrase", phrase);
			arrayList.add(map);
		}
		
		SimpleAdapter mAdapter = new SimpleAdapter( this, arrayList, R.layout.alternates_list_item, from, to );
		lv.setAdapter( mAdapter );
		alternatesPanel.setVisibility(View.VISIBLE);
	}
	
	// Background worker class listening for UDP messages from the host
	protected class UdpListenerTask extends AsyncTask <Context, String, String> {
		 	
			/**
			 * Volatile because onDestroy on the UI thread closes the socket while doInBackground
			 * is blocked in receive().
			 */
			volatile DatagramSocket clientSocket;

			protected String listenUdp(Context... params){

				try {
					// Binds the fixed local port 33456. If the port is already bound, the
					// SocketException is swallowed and the task ends with "UDP listener DIED!".
					clientSocket = new DatagramSocket(33456);
					
					while (!isCancelled() ) {
						// Datagrams longer than 512 bytes are cut to the buffer, so only the first
						// 512 bytes are decoded.
						byte[] receiveData = new byte[512];
						DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
						clientSocket.receive(receivePacket);
						String receivedMessage = new String(receiveData, 0, receivePacket.getLength());
						// While the activity is paused without run-in-background, messages are
						// received and then dropped instead of being queued.
						if ( inForeground ){
							publishProgress(receivedMessage);
						}
					}
				} catch (SocketException e) {
				} catch (IOException e) {
					return "UDP unknown error!";
				} 
				return "UDP listener DIED!";
			}
			
			protected void finishListening(String result){
				super.onPostExecute(result);
				errorView.setText(result);
			}

			
			protected void handleUdpMessage(String... values){
	
				super.onProgressUpdate(values);

				try {
					
					// Messages are "&&"-separated fields with a case-insensitive prefix first;
					// "va.reco&&lights on&&0.91" gives prefix va.reco, text "lights on" and
					// confidence 0.91.
					String msgArray[] = values[0].split("&&");
						
					String prefix = msgArray[0];
					
					/*
					 * SPEECH RECOGNIZED
					 */		
					if ( prefix.equalsIgnoreCase("va.reco") ){
						String txt = msgArray[1];
						// Captured before the confidence and raw text are appended, so a tap sends
						// back only the bare phrase.
						final String finaltxt = txt;
						
						// show confidence, if present
						if ( msgArray.length > 2 ) {
							txt += " (" + msgArray[2] + ")";
						}
						
						// show raw phrase, if present
						if ( msgArray.length > 3 ) {
							// For example "lights on&&0.91&&lights on please" displays "lights on
							// (0.91)" with "[lights on please]" on the next line.
							txt += "\r\n[" + msgArray[3] + "]";
						}

						statusView.setText(txt);
						statusView.setTextSize(24);
						
						// clicking the text sends the recognized phrase
						statusView.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								commandSender.sendPhrase( finaltxt );
							}});
				
						statusView.setTextColor(Color.parseColor("#00AA00"));
					
					}
					/*
					 * SPEECH RECOGNIZED but confidence score was too low.
					 */	
					else if ( prefix.equalsIgnoreCase("va.reco.toolow" ) ){
						String txt = msgArray[1];
						final String finaltxt = txt;
						
						// show confidence, if present
						if ( msgArray.length > 2 ) {
							txt += " (" + msgArray[2] + ")";
						}
						
						// show raw phrase, if present
						if ( msgArray.length > 3 ) {
							txt += "\r\n[" + msgArray[3] + "]";
						}

						statusView.setText(txt);
						statusView.setTextSize(24);
						
						// clicking the text sends the recognized phrase
						statusView.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v) {
								commandSender.sendPhrase( finaltxt );
							}});
				
						statusView.setTextColor(Color.parseColor("#EE8800"));
					
					}				
					/*
					 * SPEECH RECOGNITION FAILED
					 */
					else if ( prefix.equalsIgnoreCase("va.reco.fail") ){
						// A failure without text only sets errorView and keeps the earlier status
						// and click action.
						if ( msgArray.length > 1 ){	
							String txt = msgArray[1];
							final String finaltxt = txt;
							statusView.setText( txt );
							statusView.setTextSize(24);
							statusView.setTextColor(Color.parseColor("#EE1122"));
							statusView.setOnClickListener(new View.OnClickListener(){
								public void onClick(View v){
									commandSender.sendPhrase( finaltxt );
								}});
						} else {
							errorView.setText("Not recognized");
						}
					}
					/*
					 * The host is asking for confirmation...
					 */
					else if ( prefix.equalsIgnoreCase("va.ReqConfirm") ){
						String message = "";
						if ( msgArray.length > 1 ){ message = msgArray[1]; }
						confirmDialog(message);
					}
					/*
					 * Speech recognized, but there were alternate phrases...
					 */
					else if ( prefix.equalsIgnoreCase("va.alternates") ){
						// The whole split array is kept; showAlternates skips index 0 when
						// building the list.
						alternates = msgArray;
						showAlternates();
					}
					/* text to speech is not used */
					else if ( prefix.equalsIgnoreCase("va.tts") ){
						if ( msgArray.length > 1 ){
						}
					}
					/* text to speech language is ignored */
					else if ( prefix.equalsIgnoreCase("va.tts.setLang") ){
					}
					/* on-screen display message */
					else if ( prefix.equalsIgnoreCase("va.osd") ){
						if ( msgArray.length > 1 ){ 
							showOsd( msgArray[1] ); 
						} 
					}
					/*
					 * A host replied to the hello message; remember its address
					 */
					else if ( prefix.equalsIgnoreCase("va.hello") ){
						// A va.hello without an address field throws
						// ArrayIndexOutOfBoundsException, which the catch below reports.
						String ip = msgArray[1];
						if ( !hostList.contains(ip) ){
							hostList.add(ip);
						}

					} else {
						errorView.setText("UDP message unknown: " + values[0]);
					}
					
					
				} catch (Exception e){
					// Any missing field, such as va.reco with no text, lands here with the raw
					// message appended.
					errorView.setText("UDP message error" + values[0]);
					e.printStackTrace();
				}
			}

			@Override
			protected String doInBackground(Context... params) {
				// Runs on the background thread; the returned string reaches finishListening only
				// when the task was not cancelled.
				return listenUdp(params);
			}
			
			@Override
			protected void onPostExecute(String result){ finishListening(result); }
			
			@Override
			protected void onPreExecute(){
				super.onPreExecute();
			}
			
			@Override
			protected void onProgressUpdate(String... values){ handleUdpMessage(values); }
			
		};


	
		
		
		// Records audio from the microphone and streams it over TCP to the host
		private class AudioCaptureTask implements Runnable {
		
	 		private final int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	 		private final int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	 		
	 		/**
	 		 * 8192 bytes per network write, which is 4096 16-bit samples, about 93 ms at 44100 Hz
	 		 * mono.
	 		 */
	 		private final int bufferSize = 0x2000;
	 		

			public void run() {
				
				// boost the priority
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				 
				// Reuse needs both keepAlive and a surviving recorder; every failure path below
				// nulls the recorder so the next run builds a new one.
				if ( keepAlive && recorder != null ){
					Log.d("AudioCapture", "RE-USING recordInstance!");
				} else {
				    Log.d("AudioCapture", "recordInstance will be created");
				    
					// A negative result means the rate, channel and encoding combination is
					// rejected, and no recorder is created.
					int minSize = AudioRecord.getMinBufferSize( sampleRate, channelConfig, audioEncoding );
				    
					// Sometimes, the sampling-rate is not supported on a specific hardware
				    if ( minSize < 0 ){
			  			runOnUiThread(new Runnable(){
			     			public void run() {
			     				showDialog("Error recording audio", "Your audio hardware does not appear to support the sampling rate you have specified." +
			     						"Try a different sampling rate.");
			     			}});
			  			
		    			recorder = null;
		    			return;
				    }
				    
				    Log.d( "buffer", "minimum size = " + minSize );
				    
				    // use at least bufferSize
				    if ( minSize < bufferSize ){
				    	// Worked example: if the minimum were 3528 bytes it rises to 8192, and the
				    	// recorder then gets 16384 bytes, twice that, so one read of audioData
				    	// fits with room to spare.
				    	minSize = bufferSize;
				    }
				    
				    Log.d( "buffer", "adjusted minimum size = " + minSize );
				    Log.d( "microphone", "type: " + micSource );
				    
					recorder = new AudioRecord(micSource,
							sampleRate, channelConfig, audioEncoding, minSize * 2);
				    
					// Check and see if the recorder hardware actually initialized...
					if ( recorder.getState() != AudioRecord.STATE_INITIALIZED ){
			  			// Building the AudioRecord does not throw when the microphone cannot be
			  			// opened, so the state has to be checked here.
			  			runOnUiThread(new Runnable(){
			     			public void run() {
			     				showDialog("Error recording audio", "Unable to access the audio recording hardware - is your mic working?");
			     			}});
			  			
		    			try {
		    				recorder.release();
		    			} catch ( Exception e ) {
		    				
		    			}
		    			
		    			recorder = null;
		    			return;
					}
				}
				
				// Recording starts before the TCP connect, so connection time is spent with the
				// microphone already running.
				recorder.startRecording();

				byte[] audioData = new byte[bufferSize];

		        /* notify the UI thread we have started recording (changes text on screen) */
		        new Thread(new Runnable() {		
		          public void run()
		          {
		        	  // Runs on a throwaway thread that only posts to the UI thread, where
		        	  // recording is checked again so a quick release shows nothing.
		        	  onRecordingStarted();
		          }
		        }).start();
		        
		        /* Now Transfer the audio stream via a TCP socket to the PC */
				DataOutputStream outputStream;
				Socket socket = null;
				try {
					socket = new Socket();
					socket.setSoTimeout(6000);
					// The connect and each blocking read time out after 6 seconds; a failure goes
					// to the catch below, which releases the recorder.
					socket.connect( new InetSocketAddress(tcpHost, tcpPort), 6000);
					outputStream = new DataOutputStream(socket.getOutputStream());
					// The sample rate goes in little-endian order; 44100 (0xAC44) becomes 44 AC 00
					// 00 after the four ASCII bytes R A T E.
					byte[] sampleBytes = intToBytes(sampleRate);
					// header: "RATE" followed by the sample rate
					byte[] header = new byte[8];
					byte[] prefixBytes = new byte[]{(byte)'R', (byte)'A', (byte)'T', (byte)'E'};
					System.arraycopy(prefixBytes, 0, header, 0, 4);
					System.arraycopy(sampleBytes, 0, header, 4, 4);
					// These 8 header bytes are the only framing; after them the stream is raw PCM
					// until the socket closes.
					outputStream.write(header); // 4 bytes prefix + 4 bytes int representing the sample rate

				} catch( final IOException ex ){
					// let go of the socket and the microphone
					try { socket.close(); } catch ( IOException e ) {}
					// The recorder is released even when keepAlive is set, so the next press
					// creates a new one.
					recorder.release();
					recorder = null;
					
					// Inform the user that no connection was made
					runOnUiThread(new Runnable()
			        {
			        	public void run(){
			        		onRecordingStopped();
			        		showDialog("TCP Error", "Could not establish connection to " + tcpHost +":"+ tcpPort + "\n" +  ex.getLocalizedMessage() );
			        	}
			   
			        });
					
					return; 
				}
				
				try {
					
					// some devices return repeated samples at first, so read
					// (at most 16 times) until the samples no longer look stuck
					
					if ( fixAudio ){
						boolean gotValidData = false;
						
						int debugCounter = 0;
						short[] tempData = new short[1024];
						
						while ( !gotValidData && debugCounter < 16 ){
							debugCounter++;
							
							// Reads 16-bit samples into a separate short array; these blocks are
							// thrown away. After 16 stuck blocks streaming starts anyway.
							recorder.read(tempData, 0, tempData.length);
							
							// check one sample to see if it appears valid
							if ( tempData[1] != tempData[4] || tempData[8] != tempData[16] ){
								gotValidData = true;
							} else {
								Log.d("Funky " + debugCounter, tempData[1] + "");
							}
						}
					}
					
					
					// The flag is checked only between reads, so a stop takes effect after the
					// current 8192-byte block has been read and sent.
					while (recording) {
						recorder.read(audioData, 0, audioData.length);

						outputStream.write(audioData);
					}
					
					// Closing the socket is how the host learns the recording has ended; no
					// trailer is sent.
					outputStream.flush();
					socket.close();
				} catch (final Exception e) {
					e.printStackTrace();
					try { socket.close(); } catch ( IOException ex ) {}
					// Called on the capture thread; it clears recording and posts its view changes
					// to the UI thread.
					onRecordingStopped();
					runOnUiThread(new Runnable()
			        {
			        	public void run(){
			        		showDialog("Exception", "An unexpected exception occured when transfering the audio data to VoxCommando" + "\n" +  e.getLocalizedMessage() );
			        	}
			   
			        });
				}
				try {	
		        	// Reached after a normal end and after a failed transfer; stop always runs,
		        	// while release runs only when the recorder is not kept alive.
		        	recorder.stop();
		        	if ( !keepAlive ){
		        		recorder.release();
		        		recorder = null;
		        	}
					// Sent only after a TCP connection was made; the early returns above skip it
					// even though Mic.On was already sent.
					commandSender.sendEvent("Mic.Off");
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		}

		/**
		 * Convert an integer into a byte array (using little endian)
		 * @param i integer value to convert into the byte array.
		 */
		public static byte[] intToBytes(int i) {
			// Each byte takes the next 8 bits, lowest first; for example 0x12345678 becomes 78 56
			// 34 12.
			byte[] result = new byte[4];
			result[0] = (byte) (i & 0xff);
			result[1] = (byte) (i >>> 8 & 0xff);
			result[2] = (byte) (i >>> 16 & 0xff);
			result[3] = (byte) (i >>> 24 & 0xff);
			return result;
		}

		
	/** acquire or release a partial (CPU) wake lock */
	private void setWakeLock(boolean val) {
		// The lock is created once and acquired only when not held, so repeated calls from
		// applySettings leave it held once.
		if ( val ){
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE); 
			if ( cpuWakeLock == null ) cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VoxCpuWakeLock"); 
			if ( !cpuWakeLock.isHeld() ) cpuWakeLock.acquire();
		} else {
			if ( cpuWakeLock != null && cpuWakeLock.isHeld() ){
				cpuWakeLock.release();
			}
		}
	}

	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	     // Handle item selection
		 if ( item.getItemId() == R.id.menu_exit ){
			 // Finishing the activity and then killing the process ends the UDP listener and any
			 // capture thread together.
			 this.finish();
			 android.os.Process.killProcess(android.os.Process.myPid());
		 } else if ( item.getItemId() == R.id.menu_settings ){
		     Intent i = new Intent(this, MyEditPrefsActivity.class);
		     startActivity(i);
		  } else if ( item.getItemId() == R.id.menu_info_privacy ){
	    	  Intent privacyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wiki.example/index.php?title=Privacy_Policy"));
	    	  startActivity(privacyIntent);
	      } else if ( item.getItemId() == R.id.menu_info_help ){
	    	  Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://wiki.example/index.php?title=Help"));
	    	  startActivity(helpIntent);
	      } else if ( item.getItemId() == R.id.menu_hello ){ 
				// The 500 ms delay lets va.hello replies reach hostList before the picker lists
				// it; later replies show only on the next hello.
				commandSender.sendCommand("hello");
	        	final Timer closeTimer = new Timer();
	        	// defer a bit, to allow time for hosts to reply before showing the list...
	        	closeTimer.schedule(new TimerTask(){
	             	   public void run() {
	             		   runOnUiThread(new Runnable(){
	             		   public void run() {
	             			   showHostPicker();
	             		   }});
	             	   }
	                }, 500);
		 }
		 
		 // Returns false for every item, including the ones handled here.
		 return false;
	 }

	// lets the user pick one of the detected hosts
    private void showHostPicker() {
    	final CharSequence[] hosts = hostList.toArray( new CharSequence[hostList.size()] );
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pick a Host IP");
        builder.setItems(hosts, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int item) {
                // The chosen host is saved together with the current port, so the next
                // applySettings keeps it instead of the old preference.
                tcpHost = hosts[item].toString();
                // remember the chosen host
                prefs.edit().putString("tcp_host", tcpHost ).putString("tcp_port", "" + tcpPort ).commit();
                setTitle("VoxWav (" + tcpHost +":"+ tcpPort +")");
                Toast.makeText(getApplicationContext(), hosts[item], Toast.LENGTH_SHORT).show();
            }
        });
        AlertDialog mHostDlg = builder.create();
        mHostDlg.show();
    }
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unless override_vol_keys is set, the volume keys keep their normal behaviour.
        if ( !prefs.getBoolean("override_vol_keys", false) ){
        	return super.onKeyDown(keyCode, event);
        }
        
	    if (event.getAction() == KeyEvent.ACTION_DOWN) {
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	        	commandSender.sendEvent("Vol.Up");            
	        	return true;

	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	        	commandSender.sendEvent("Vol.Down");
	        	return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	// Note: executes on UI thread
    public void startRecording(){
    	// callState comes from the phone listener, so a press during a ringing or active call does
    	// nothing.
    	if ( recording || callState != TelephonyManager.CALL_STATE_IDLE  ) return; // already recording or in call
    	
    	commandSender.sendEvent("Mic.On");
    	recording = true; // set here, so that a quick release is not undone by the capture thread
		new Thread( new AudioCaptureTask() ).start();
    }
    
    
    private void onRecordingStopped(){
    	// Clearing the flag is what ends the capture loop; the socket close, recorder stop and
    	// Mic.Off follow on the capture thread.
    	recording = false;
    	
    	runOnUiThread(new Runnable(){
			public void run() {
		      	recordingPanel.setVisibility(View.GONE);
		    	errorView.setText("");
		    	actionButton.setEnabled(true);
		    	actionButton.setText(R.string.press_and_hold_to_speak);
		    	progressBar.setVisibility(View.GONE);	
		    	// restart tilt sensing if tilt mode is on
		    	if ( tiltToggle.isChecked() ){
		    		startTilt( "finished copy and tilt button is on" );
		    	}
			}});
    }
    
    private void onRecordingStarted(){
    	runOnUiThread(new Runnable(){
			public void run() {
		        if ( recording ) { // did not end immediately.
		        	errorView.setText(R.string.recording);
			    	actionButton.setText(R.string.recording);
			    	alternatesPanel.setVisibility(View.GONE);
					recordingPanel.setVisibility(View.VISIBLE);
		        }
			}});
    }
	
	 @Override
	 protected void onPause(){
		 super.onPause();
			// With run-in-background on, the wake lock, tilt sensor and inForeground flag stay as
			// they are, so UDP messages still show while paused.
			if ( bgToggle.isChecked() ){
				Toast.makeText(this, "VoxWav is running in the background", Toast.LENGTH_SHORT).show();
			} else {
	   		 	setWakeLock( false );
			 	stopTilt( "on pause triggered and RunInBkg is not set" );
			 	
			 	// Makes the UDP listener drop incoming messages until onResume sets it back.
			 	inForeground = false;
			}
	 }
	 
	 @Override
	 protected void onResume(){
		 super.onResume();
		 inForeground = true;
		 // Must run before the next line, because commandSender is first created inside
		 // applySettings.
		 applySettings();
		 commandSender.sendEvent("Resuming");

		 WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    	
		 if( !wifiManager.isWifiEnabled() ) {
			 Toast.makeText(this, "WIFI IS NOT ENABLED!", Toast.LENGTH_LONG).show();
		 }
	    	
		 // The Wi-Fi lock is created once and held from the first resume until onDestroy, even
		 // across pauses.
		 if ( wifiLock == null ) wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "MyWifiLock");
	
		 if( !wifiLock.isHeld() ) {
	    		wifiLock.acquire();
		 }
			 
		/* we have been resumed -- see if tilt was supposed to be enabled */
		if ( tiltToggle.isChecked() ){
			startTilt( "resuming and tilt button is on" );
		}
	 }
	 

	public void myAlternatesClickHandler(View v){
		Button btn = (Button) v;
		// Only the first character of the button label is sent, for example a label starting with
		// "B" sends "VC.TellVox&&Option B".
		String letter = btn.getText().toString().substring(0, 1);
		commandSender.sendCommand("VC.TellVox&&Option " + letter);
	}
	

	/* SENSOR METHODS */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	 
	@Override
	public void onSensorChanged(SensorEvent event) {
			 
		// An event can still arrive after the toggle was cleared, so the listener unregisters
		// itself here.
		if ( !tiltToggle.isChecked() ){
			stopTilt("sensor event, but tilt button says it should be off");
			return;
		}

		// Acceleration along the axis through the screen: about 9.8 with the phone flat, near 0
		// when it is held upright.
		float z = event.values[2];
			 
		// Changes of 0.3 or less are ignored and do not update lastTiltZ, so slow drift adds up
		// until it crosses the threshold.
		if ( Math.abs(lastTiltZ - z) > .3 ){

			// Tilting upright (|z| below 2) starts recording once; going back past 6 stops it. The
			// gap between 2 and 6 keeps small wobbles from toggling it.
			if ( Math.abs(z) < 2 && !tiltTriggered ){
				if ( (new Date().getTime()) - lastTiltTime.getTime() < 100 ) return; // must be at least 100ms between motion events
				lastTiltTime = new Date();
				tiltTriggered = true;
				startRecording();
			} else if ( Math.abs(z) > 6 && tiltTriggered){
				// An early return here also skips updating lastTiltZ, so the same reading is tried
				// again on the next event.
				if ( (new Date().getTime()) - lastTiltTime.getTime() < 250 ) return; // must be at least 250ms between motion events
				lastTiltTime = new Date();
				tiltTriggered = false;
				if ( recording ){
					onRecordingStopped();
				}
			}
			
			// show the accelerometer z value
			((TextView)findViewById(R.id.tvSensorInfo)).setText("z: " + z);
			
			// Updated only after a change larger than 0.3, so it holds the last z value that was
			// acted on.
			lastTiltZ = z;
		}
	}


	// event from android TextToSpeech service
	@Override
	public void onInit(int status) {
		// Success needs no action; only an ERROR status is shown to the user.
		if ( status == TextToSpeech.SUCCESS ){
			// do nothing
		} else if ( status == TextToSpeech.ERROR ){
			Toast.makeText(this, "Sorry! Text To Speech failed...", Toast.LENGTH_LONG).show();
		}
	}

}
