package nl.galtevan.speechcommander;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound service that maps platform SCO and headset audio states onto STATUS_* values, switches the
 * SoundHelper stream and notifies listeners.
 */
public class BluetoothService extends Service{
	/**
	 * Milliseconds: listeners hear a fallback status 2 seconds after a start request unless the
	 * status changes first.
	 */
	private static final int TIMEOUT_BLUETOOTH_SCO_START = 2000;
	
	/**
	 * -1 is used for an unknown state; updateStatus ignores it.
	 */
	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_CONNECTING = 2;
	public static final int STATUS_DISCONNECTED = 0;
	
    private final IBinder mBinder = new LocalBinder(); 
	private ArrayList<BluetoothServiceListener> bluetoothServiceListeners = new ArrayList<BluetoothServiceListener>();
	private int bluetoothConnectionStatus = STATUS_DISCONNECTED;
	private BluetoothScoReceiver bluetoothScoReceiver = new BluetoothScoReceiver();
	private BluetoothHeadsetReceiver bluetoothHeadsetReceiver = new BluetoothHeadsetReceiver();
	private BluetoothHeadset headset;
	private BluetoothHeadsetListener bluetoothHeadsetListener;
	/**
	 * Created with the service, so timeout runnables run on that thread.
	 */
	private Handler scoTimeout = new Handler();
	
	
	// !!! METHODS RELATED TO THE SERVICE !!!
	@Override
    public void onCreate() {
		registerReceiver(this);
    }
	 
    @Override
    public void onDestroy() {
    	// SCO is stopped while the proxy and receivers are still attached.
    	turnScoOff();
    	unregisterReceiver(this);
    }
 
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    
    
    // !!! PUBLIC METHODS TO HANDLE BLUETOOTH !!!
    // Register receivers and profile proxies and listen for broadcasts. versionneutral
    @SuppressLint("NewApi") 										// Filtering the version specific actions is done programmatically
	public void registerReceiver(Context context){
    	// The SCO receiver is always registered; the headset receiver is registered only on
    	// Honeycomb and up.
    	registerBluetoothSco();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			registerVoiceRecognition();
		}
    }
    
    // Register the receiver for the SCO audio state broadcasts
    @SuppressLint("NewApi") 										// Filtering the version specific actions is done programmatically
	public void registerBluetoothSco(){
    	IntentFilter intentFilter;
    	// The SCO state action has a different name before ICS.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH){							// Pre ICS
    		intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
    	}
    	else {																						// ICS and up
    		intentFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    	}
		// registerReceiver returns the last sticky broadcast, or null, which seeds the current
		// state without waiting for a change.
		Intent bluetoothstatus = registerReceiver(bluetoothScoReceiver, intentFilter);
		// Seeds only while still disconnected, so a state already known is not overwritten.
		if (bluetoothConnectionStatus == BluetoothService.STATUS_DISCONNECTED && bluetoothstatus != null){
	    	updateStatusFromAudioManager(bluetoothstatus.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1));
    	}
    	
    	AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    	// Fallback when SCO is already on but no sticky state said so.
    	if (bluetoothConnectionStatus == BluetoothService.STATUS_DISCONNECTED && audioManager.isBluetoothScoOn()){
    		updateStatus(BluetoothService.STATUS_CONNECTED);
    	}
    }
    
    // Register the receiver we need for Honeycomb
    @SuppressLint("NewApi") 										// If this is run it is a Honeycomb or higher device, so no need to check for version
	public void registerVoiceRecognition(){						// Method only to be called from Honeycomb or higher
    	IntentFilter intentFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
    	// The listener is reused across calls. Being non-null also tells unregisterReceiver that
    	// the headset receiver was registered.
    	if (bluetoothHeadsetListener == null){
    		bluetoothHeadsetListener = new BluetoothHeadsetListener();
    	}
    	// The proxy arrives asynchronously in onServiceConnected. Until then, and on a device
    	// without an adapter, headset is null and turnScoOn takes the AudioManager path.
    	BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    	if (bluetoothAdapter != null){
    		bluetoothAdapter.getProfileProxy(this, bluetoothHeadsetListener, BluetoothHeadset.HEADSET);
    	}
		Intent bluetoothstatus = registerReceiver(bluetoothHeadsetReceiver, intentFilter);
		if (bluetoothConnectionStatus == BluetoothService.STATUS_DISCONNECTED && bluetoothstatus != null){
	    	updateStatusFromBluetoothHeadset(bluetoothstatus.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1));
		}
	}
    
    // Detach from receivers and close the headset profile proxy.
    @SuppressLint("NewApi") 										// Filtering the version specific actions is done programmatically
	public void unregisterReceiver(Context context){
    	context.unregisterReceiver(bluetoothScoReceiver);
    	// Matches registerReceiver, because unregistering a receiver that was never registered
    	// throws IllegalArgumentException.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
    			&& bluetoothHeadsetListener != null){
    		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    		if (bluetoothAdapter != null){
    			bluetoothAdapter.closeProfileProxy(BluetoothHeadset.HEADSET, headset);
    		}
        	context.unregisterReceiver(bluetoothHeadsetReceiver);
    	}
    }
    
    public void removeAllListeners(){
    	bluetoothServiceListeners.clear();
    }
    
    // Add an bluetoothservicelistener. This is the callback to receive bluetooth status information
    public void addBluetoothListener(BluetoothServiceListener listener){
    	// Duplicates are kept, so a listener added twice is called twice.
    	bluetoothServiceListeners.add(listener);
    }
    
    // Remove a listener from the callback list
    public void removeBluetoothListener(BluetoothServiceListener listener){
    	bluetoothServiceListeners.remove(listener);
    }
    
    // Sets up a bluetooth connection. Handles both pre and post honeycomb.
    @SuppressLint("NewApi") 										// Filtering the version specific actions is done programmatically
	public boolean turnScoOn(){
    	// True means a start was requested, not that audio is connected. The actual state arrives
    	// later through the receivers.
    	boolean retval = false;
    	
    	if (isBluetoothOn()){
    		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    		// Returns false when SCO is unavailable off call or already on.
    		if (audioManager.isBluetoothScoAvailableOffCall() && !(audioManager.isBluetoothScoOn())){
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && headset != null){	// Honeycomb or higher and the headset found?
    				List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
    				// Tries each connected device and stops at the first that accepts. If none
    				// does, it returns false without falling back to startBluetoothSco.
    				if (connectedDevices.size() != 0){
    					for (BluetoothDevice device : connectedDevices){
    						boolean success = headset.startVoiceRecognition(device);
    						if (success){
    							Log.d("BluetoothControl", "VoiceRecognition started for bluetooth headset/handsfree.");
        						// The timeout is armed only from disconnected. Any later status
        						// change cancels it in updateStatus.
        						if (bluetoothConnectionStatus == STATUS_DISCONNECTED){
        							runBluetoothConnectionTimeout(TIMEOUT_BLUETOOTH_SCO_START);
        						}
    							return true;
    						}
    						else{
    							Log.e("BluetoothControl", "Could not start voice recognition for this device.");
    						}
    					}
    				}
        		}
        		else{
					if (bluetoothConnectionStatus == STATUS_DISCONNECTED){
						runBluetoothConnectionTimeout(TIMEOUT_BLUETOOTH_SCO_START);
					}
    	    		audioManager.startBluetoothSco();
    	    		retval = true;
        		}
	    	}
    	}
    	return retval;
    }
	
	// Turn bluetooth sco off
	@SuppressLint("NewApi") 										// Filtering the version specific actions is done programmatically
	public void turnScoOff(){
		AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		
		// With a proxy, voice recognition is stopped on every connected device. SCO that was
		// started before the proxy connected is stopped as well, if it is on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && headset != null){	// Honeycomb or higher and the headset found?
			List<BluetoothDevice> connectedDevices = headset.getConnectedDevices();
			for (BluetoothDevice device : connectedDevices){
				headset.stopVoiceRecognition(device);
			}
		}
		if (audioManager.isBluetoothScoOn()){
			audioManager.stopBluetoothSco();
		}
	}

	// The current STATUS_* value.
	public int getStatus(){
		return bluetoothConnectionStatus;
	}

	// Check if bluetooth is even turned on in the phone's settings.
	public boolean isBluetoothOn(){
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled() ){
			return false;
		}
		else{
			return true;
		}
	}

	// Set the timeout for a bluetooth connection.
	public void runBluetoothConnectionTimeout(int timeout){
		// The callback reports new and old status as equal. A state still connecting when the
		// timer fires is reported as disconnected.
		scoTimeout.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				for(BluetoothServiceListener bsl : bluetoothServiceListeners){
					Log.d("BluetoothControl", "Timer run out, call listeners");
					if (bluetoothConnectionStatus == STATUS_CONNECTING){
						bsl.onBluetoothUpdate(STATUS_DISCONNECTED, STATUS_DISCONNECTED);
					}
					else{
						bsl.onBluetoothUpdate(bluetoothConnectionStatus, bluetoothConnectionStatus);
					}
				}
			}
		}, timeout);
	}
	
	
	
    // !!! AND THE PRIVATE METHODS !!! 
    // Update the status and call all listeners
	private void updateStatus(int newStatus){
		// Ignores -1 (missing extra) and repeats, so listeners hear only real transitions. Any
		// transition cancels pending timeouts.
		if (newStatus != bluetoothConnectionStatus && newStatus != -1){
			scoTimeout.removeCallbacksAndMessages(null);
			int oldBluetoothStatus = bluetoothConnectionStatus;
			bluetoothConnectionStatus = newStatus;
			
			// Bluetooth was just switched on, use the voice call stream
			if (bluetoothConnectionStatus == STATUS_CONNECTED && SoundHelper.getStreamType() != AudioManager.STREAM_VOICE_CALL){
				SoundHelper.setStreamType(AudioManager.STREAM_VOICE_CALL);
			}
			
			// Bluetooth was just turned off, use the music stream
			if (bluetoothConnectionStatus == STATUS_DISCONNECTED && SoundHelper.getStreamType() != AudioManager.STREAM_MUSIC){
				SoundHelper.setStreamType(AudioManager.STREAM_MUSIC);
			}
			
			// Now tell everyone what happened!
			for(BluetoothServiceListener bcl : bluetoothServiceListeners){
				bcl.onBluetoothUpdate(bluetoothConnectionStatus, oldBluetoothStatus);
			}
		}
	}
	
	// Update the status from a received bluetooth sco status message
    private void updateStatusFromAudioManager(int intExtra){
    	// Unmapped values, including the -1 default, leave the status unchanged.
    	switch (intExtra){
    	case AudioManager.SCO_AUDIO_STATE_CONNECTED:
    		updateStatus(STATUS_CONNECTED);
    		break;
    	case AudioManager.SCO_AUDIO_STATE_CONNECTING:
    		updateStatus(STATUS_CONNECTING);
    		break;
    	case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
    		updateStatus(STATUS_DISCONNECTED);
    		break;
    	}
    }
    
    // Update the status from a received headset status message
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateStatusFromBluetoothHeadset(int intExtra){
    	switch (intExtra){
    	case BluetoothHeadset.STATE_AUDIO_CONNECTED:
    		updateStatus(STATUS_CONNECTED);
    		break;
    	case BluetoothHeadset.STATE_AUDIO_CONNECTING:
    		updateStatus(STATUS_CONNECTING);
    		break;
    	case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
    		updateStatus(STATUS_DISCONNECTED);
    		break;
    	}
    }
    
    
    // !!! AND INNER CLASSES!!! 
    // Class to shuttle between interface and bluetooth service
    public class LocalBinder extends Binder {
    	/**
    	 * The cast to this binder only works for clients in the same process.
    	 */
    	BluetoothService getService() {
            return BluetoothService.this;
        }
    }
	
	// Broadcast receiver to receive messages from the bluetooth classes and update listeners
	private class BluetoothScoReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatusFromAudioManager(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1));
		}
	}

	
	// Again in the Broadcast receiver, this time for Honeycomb+ devices.
	// @TargetApi(Build.VERSION_CODES.HONEYCOMB) tells android Lint that
	// this code is only registered on Honeycomb or higher.
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class BluetoothHeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateStatusFromBluetoothHeadset(intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1));
		}
	}
	
	
	
	// Listener that keeps track of the headset profile proxy
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class BluetoothHeadsetListener implements android.bluetooth.BluetoothProfile.ServiceListener{
		@Override
		public void onServiceDisconnected(int profile){
			// While null, turnScoOn and turnScoOff use the AudioManager path.
			headset = null;
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy){
			try{
				// Only a headset proxy is kept. Other profiles are ignored.
				if (proxy instanceof BluetoothHeadset){
					headset = (BluetoothHeadset)proxy;
				}
			}
			catch (Exception e){
			}
		}
	}
}
