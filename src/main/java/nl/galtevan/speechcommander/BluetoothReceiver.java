/*
 * Handles broadcasts whose action contains the media button action, reads the attached key event
 * and compares its code with the play key.
 */
package nl.galtevan.speechcommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class BluetoothReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (intentAction.contains(Intent.ACTION_MEDIA_BUTTON)){
			KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event.getKeyCode() != KeyEvent.KEYCODE_MEDIA_PLAY){
				event.getKeyCode();
			}
		}
	}

}
