/*
 * Receives Bluetooth status updates as new and previous STATUS_* values.
 */
package nl.galtevan.speechcommander;

public interface BluetoothServiceListener {
	public void onBluetoothUpdate(int connectionStatusNew, int connectionStatusOld);
}
