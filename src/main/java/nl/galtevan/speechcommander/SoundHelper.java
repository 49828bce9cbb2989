/*
 * Holds process-wide audio state in static fields: the stream type, with listeners told when it
 * changes, and a transient audio-focus request on that stream. requestAudioFocus records whether
 * focus was granted. loseAudioFocus releases it only in that case, and a permanent focus loss
 * reported by the system calls it too.
 */
package nl.galtevan.speechcommander;

import android.media.AudioManager;

import java.util.ArrayList;

public class SoundHelper
{
	public static final String ASSET_VOICE_DIALOG = "VoiceDialog.mp3";
	
	private static class OnSoundHelperAudioFocusChange implements AudioManager.OnAudioFocusChangeListener
	{
		private AudioManager audioManager;
		
		public void setAudioManager(AudioManager am)
		{
			audioManager = am;
		}
		
		public AudioManager getAudioManager()
		{
			return audioManager;
		}
		
		@Override
		public void onAudioFocusChange(int FocusType)
		{
			switch (FocusType)
			{
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: // Focus temporarily lost.
					// Nothing to do in this case
					break;
				case AudioManager.AUDIOFOCUS_GAIN: // We have gained focus
					// Nothing to do in this case
					break;
				case AudioManager.AUDIOFOCUS_LOSS: // lost focus
					// Stop using the audio focus.
					if (audioManager != null)
						SoundHelper.loseAudioFocus();
					break;
			}
		}
	}

	/**
	 * Starts on the music stream; later focus requests use whatever value is current.
	 */
	private static int StreamType = AudioManager.STREAM_MUSIC;

	public static void setStreamType(int streamType)
	{
		// Listeners hear only real changes; setting the same type again is silent.
		if (StreamType != streamType)
		{
			StreamType = streamType;

			// Notify all listeners;
			for (SoundHelperListener shl : soundHelperListeners)
				shl.streamTypeChanged(streamType);
		}
	}

	public static int getStreamType()
	{
		return StreamType;
	}

	private static ArrayList<SoundHelperListener> soundHelperListeners = new ArrayList<SoundHelperListener>();
	public static void addSoundHelperListener(SoundHelperListener listener)
	{
		soundHelperListeners.add(listener);
	}
	public static void removeSoundHelperListener(SoundHelperListener listener)
	{
		soundHelperListeners.remove(listener);
	}

	private static OnSoundHelperAudioFocusChange focusChangeListener;
	private static boolean hasFocus = false;
	public static void requestAudioFocus(AudioManager audioManager)
	{
		// Reused between requests; after loseAudioFocus it is null and a new one is made.
		if (focusChangeListener == null)
			focusChangeListener = new OnSoundHelperAudioFocusChange();

		focusChangeListener.setAudioManager(audioManager);
		int result = audioManager.requestAudioFocus(focusChangeListener, StreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		// A denied request leaves hasFocus false, so a later loseAudioFocus does nothing.
		hasFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	}

	public static void loseAudioFocus()
	{
		if (hasFocus)
		{
			// Focus is abandoned with the same listener object and manager that requested it; both
			// references are then dropped.
			focusChangeListener.getAudioManager().abandonAudioFocus(focusChangeListener);
			focusChangeListener.setAudioManager(null);
			focusChangeListener = null;
			hasFocus = false;
		}
	}
}
