package nl.galtevan.speechcommander;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * All state is static, so one binding is shared by every caller in the process.
 */
public class BluetoothServiceHelper {
	private static boolean mBound = false;
	/**
	 * Set from the bind request until the unbind, also while the bind has not completed yet or
	 * the service was lost.
	 */
	private static boolean mBindRequested = false;
	private static BluetoothService mService;
	private static BluetoothServiceHelperListener bluetoothServiceHelperListener = null;

	// Connection used for the client Binder. Because this service always
	// runs in the same process as its clients, we don't need to deal with IPC.
	// This is the interface between the bluetooth service and the activity.
	private static ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to BluetoothService, cast the IBinder and get the BluetoothService instance
			mService = ((BluetoothService.LocalBinder)service).getService();
			// Listeners can be attached only from here on. onBluetoothServiceBound signals this
			// point.
			mBound = true;

			// Check if the listener is available and if so call the notifying method.
			if (bluetoothServiceHelperListener != null){
				bluetoothServiceHelperListener.onBluetoothServiceBound();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called only when the service is lost unexpectedly, not on unbind.
			mService = null;
			mBound = false;
		}
	};

	public static void doBindService(Context context){
		// Asynchronous: mBound stays false until onServiceConnected runs. BIND_AUTO_CREATE starts
		// the service if needed.
		mBindRequested = context.bindService(new Intent(context, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	public static void doUnbindService(Context context) {
		if (mBindRequested) {
			mBindRequested = false;
			context.unbindService(mConnection);
			// onServiceDisconnected is not called for an explicit unbind, so the flag is reset
			// here. mService stays set.
			mBound = false;
		}
	}

	/**
	 * Requires a service that has been bound at least once.
	 */
	public static void cleanup(){
		mService.removeAllListeners();
	}

	public static void addBluetoothListener(BluetoothServiceListener listener){
		if (mBound){
			mService.addBluetoothListener(listener);
		}
		else{
			Log.e("BluetoothServiceHelper", "Cannot attach listener to an unbound service.");
		}
	}

	public static void removeBluetoothListener(BluetoothServiceListener listener){
		if (mBound){
			mService.removeBluetoothListener(listener);
		}
		else{
			Log.e("BluetoothServiceHelper", "Cannot detach listener to an unbound service.");
		}		
	}

	public static int getConnectionStatus() {
		// -1 means not bound.
		int status = -1;
		if (mBound){
			status = mService.getStatus();
		}
		return status;
	}

	public static boolean turnScoOn() {
		// False both when unbound and when the service did not request a start.
		boolean retval = false;
		if (mBound){
			retval = mService.turnScoOn();
		}
		else{
			Log.e("BluetoothServiceHelper", "Cannot call a method to an unbound service. tson");
		}
		return retval;
	}

	/**
	 * Does nothing when unbound.
	 */
	public static void turnScoOff() {
		if (mBound){
			mService.turnScoOff();
		}
	}

	public static boolean isBound() {
		return mBound;
	}

	/**
	 * Only one listener is kept, and setting another replaces it. It is notified only on a later
	 * bind, not if already bound.
	 */
	public static void setBluetoothServiceHelperListener(BluetoothServiceHelperListener listener) {
		bluetoothServiceHelperListener = listener;
	}
}
