/*
 * Called when the Bluetooth service binding completes and listeners can be attached.
 */
package nl.galtevan.speechcommander;

public interface BluetoothServiceHelperListener {
	public void onBluetoothServiceBound();
}
