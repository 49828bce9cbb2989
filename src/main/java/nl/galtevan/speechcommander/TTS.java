package nl.galtevan.speechcommander;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static state machine around one shared speech: one text, one language and one method at a time,
 * with status changes sent to registered listeners.
 */
public class TTS {
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_PREPARING = 1;
	public static final int STATUS_PREPARED = 2;
	public static final int STATUS_PLAYING = 3;
	public static final int STATUS_DONE = 4;
	public static final int STATUS_ERROR_PREPARING_ONLINE = 5;
	public static final int STATUS_ERROR_PLAYING_OFFLINE = 8;
	
	private static final int ONLINE_PLAYER_IDLE = 0;
	private static final int ONLINE_PLAYER_LOADING = 1;
	private static final int ONLINE_PLAYER_LOADED = 2;
	
	public static final int METHOD_NONE = 0;
	public static final int METHOD_ONLINE = 1;
	public static final int METHOD_LOCAL = 2;

	public static final String UTTERANCE_ID = "SpeechCommanderTTS";

	private static final String  GOOGLE_TRANSLATE_AUDIO = "http://translate.google.com/translate_tts?ie=UTF-8&q=";
	/**
	 * Most characters sent per online request; getSpeechPart splits longer text into parts no
	 * longer than this.
	 */
	private static final int GOOGLE_SPEECH_LENGTH = 75;
	
	private static int status = STATUS_IDLE;
	private static int statusOnlinePlayer = ONLINE_PLAYER_IDLE;

	/**
	 * Set true only by a successful onInit; cleanup sets it back to false.
	 */
	private static Boolean Local_tts_ready = false;
	/**
	 * Marks a play request made before the local engine or the online loader was ready; onInit or
	 * onPrepared then starts it.
	 */
	private static Boolean playOnReady = false;
	
	/**
	 * Character offset in speechText where the next online part starts; reset sets it back to 0.
	 */
	private static int speechPart = 0;
	private static int speechMethod = METHOD_ONLINE;

	private static TextToSpeech ttsLocal = null;
	private static MediaPlayer ttsOnlinePlayer = null;
	/**
	 * Two players: the loader prepares the next part while the player speaks the current one, and
	 * playOnline swaps them.
	 */
	private static MediaPlayer ttsOnlineLoader = null;
	
	private static String speechText = null;
	private static Locale speechLanguage = null;
	
	private static ArrayList<TTSListener> ttsListeners = new ArrayList<TTSListener>();
	private static ArrayList<TTSProgressListener> ttsProgressListeners = new ArrayList<TTSProgressListener>();
	
	
	/**
	 * Initializes this static class and starts the local TextToSpeech engine
	 * 
	 * @param context Context to use for TextToSpeech
	 */
	public static void initialize(Context context) {
		// Only the first call creates an engine; it can only be made again after cleanup.
		if(ttsLocal == null) { 
			ttsLocal = new TextToSpeech(context, new TTSOnInitListener()); 
		}
	}
	
	/**
	 * Cleans up and stops all local and online TTS objects.
	 */
	public static void cleanup() {
    	// Reset first so any speech is stopped and listeners get IDLE before the objects are
    	// released.
    	reset();
		if(ttsOnlinePlayer != null) {
			ttsOnlinePlayer.release();
			ttsOnlinePlayer = null;
		}
		if(ttsOnlineLoader != null) {
			ttsOnlineLoader.release();
			ttsOnlineLoader = null;
		}
		
		if(ttsLocal != null) {
			ttsLocal.shutdown();
			ttsLocal = null;
			Local_tts_ready = false;
		}
	}		
	
	/**
	 * Resets playback and state to the initial status
	 */
	public static void reset() {
		// Does nothing when already idle, so listeners get no repeated IDLE update.
		if(status != STATUS_IDLE) {
			if(ttsOnlinePlayer != null) { ttsOnlinePlayer.reset(); }
			if(ttsOnlineLoader != null) { ttsOnlineLoader.reset(); }
			if(ttsLocal != null && ttsLocal.isSpeaking()) { ttsLocal.stop(); }
			setStatus(STATUS_IDLE);
			statusOnlinePlayer = ONLINE_PLAYER_IDLE;
			speechPart = 0;
			playOnReady = false;
		}
	}

	
	// ----------------
	// Listeners
	
	/**
	 * Removes all listeners from this class
	 */
	public static void removeAllListeners() {
		ttsListeners.clear();
		ttsProgressListeners.clear();
	}

	/**
	 * Adds listener for TTS status updates
	 * 
	 * @param listener
	 */
	public static void addTTSListener(TTSListener listener) {
		// Status listeners are added once; progress listeners are added on every call.
		if( ! ttsListeners.contains(listener)) { ttsListeners.add(listener); }
	}

	/**
	 * Removes listener for TTS status updates
	 * 
	 * @param listener
	 */
	public static void removeTTSListener(TTSListener listener) {
		ttsListeners.remove(listener);
	}

	
	/**
	 * Adds listener for TTS progress updates
	 * 
	 * @param listener
	 */
	public static void addTTSProgressListener(TTSProgressListener listener) {
		ttsProgressListeners.add(listener);
	}

	/**
	 * Removes listener for TTS progress updates
	 * 
	 * @param listener
	 */
	public static void removeTTSProgressListener(TTSProgressListener listener) {
		ttsProgressListeners.remove(listener);
	}

	
	// ----------------
	// General methods 
	
	/**
	 * Sets the TTS speech method to be used
	 * 
	 * @param method METHOD_* constants from this class
	 */
	public static void setSpeechMethod(int method) {
		speechMethod = method;
		// Switching method drops any prepared or running speech.
		reset();
	}

	/**
	 * Returns the speech method that will be used for TTS
	 * 
	 * @return METHOD_* constants from this class
	 */
	public static int getSpeechMethod() {
		return speechMethod;
	}
	
	
	/**
	 * Sets the text to be spoken
	 * 
	 * @param text
	 */
	public static void setSpeechText(String text) {
		speechText = text;
	}
	
	/**
	 * Sets language to be used for the selected TTS method
	 * 
	 * @param language
	 */
	public static void setLanguage(Locale language) {
		speechLanguage = language;
	}
	
	
	/**
	 * Prepares the currently selected TTS method to play the selected text
	 */
	public static void prepare() {
		reset();
		if(speechMethod == METHOD_ONLINE) { prepareOnline();	}
		// Local speech needs no preloading, so it is marked prepared at once when there is text.
		if(speechMethod == METHOD_LOCAL && speechText != null) { setStatus(STATUS_PREPARED); }
	}
	
	/**
	 * Plays the selected text using the currently selected TTS method
	 */
	public static void play() {
		if(speechMethod != METHOD_NONE) {
			if(speechMethod == METHOD_ONLINE) { playOnline(); }
			if(speechMethod == METHOD_LOCAL) { playLocal(); }
		}  
	}
	
	
	// ----------------
	// TTS local methods

	private static void playLocal() {
		// This reset also clears playOnReady, which is set again below if the engine is not ready.
		reset();
		
		// Check if text is set
    	if(speechText != null) {
    		
    		// Check if local tts is initialized, set waiting for play until it is
    		if( ! Local_tts_ready) {
    			// onInit calls playLocal once the engine is ready, but only if the method is still
    			// METHOD_LOCAL.
    			playOnReady = true;
    		} 
    		
    		// Speak text with preset language and current stream
    		else {
    			playOnReady = false;

    			// Set the language of the local TTS if it is not yet set, or differs, and is available
    			if(ttsLocal.getLanguage() == null || ttsLocal.getLanguage() != speechLanguage) {
    				// Available for the language, its country or its variant; a missing or unsupported
    				// language keeps the engine's current language.
    				if(ttsLocal.isLanguageAvailable(speechLanguage) >= TextToSpeech.LANG_AVAILABLE) {
    					ttsLocal.setLanguage(speechLanguage);
    				}
    			}

    			// Build attributes for speaking, and speak 
    			HashMap<String, String> params = new HashMap<String, String>();
    			params.put( TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_ID );
    			params.put( TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(SoundHelper.getStreamType()));
    			// Status is set before speak so listeners see PLAYING before the done callback can
    			// report DONE.
    			setStatus(STATUS_PLAYING);
    			// QUEUE_FLUSH drops anything the engine still had queued.
    			ttsLocal.speak(speechText, TextToSpeech.QUEUE_FLUSH, params);
    		}
    	}
	}

	
	
	// ----------------
	// TTS online methods
	
	private static void prepareOnline() {
		reset();
		
		// Check if text is set
		if(speechText != null) {
			
			// Set status to preparing, as the preparation is async
			setStatus(STATUS_PREPARING);
			
			// Create player objects if not yet created
			if(ttsOnlinePlayer == null) {
				// Both players get the same listeners because they swap roles between parts.
				ttsOnlinePlayer = new MediaPlayer();
	    		ttsOnlinePlayer.setOnCompletionListener(new TTSOnCompletionListener());
				ttsOnlinePlayer.setOnErrorListener(new TTSOnErrorListener());
				ttsOnlinePlayer.setOnPreparedListener(new TTSOnPreparedListener());
			}
			if(ttsOnlineLoader == null) {
				ttsOnlineLoader = new MediaPlayer();
				ttsOnlineLoader.setOnCompletionListener(new TTSOnCompletionListener());
				ttsOnlineLoader.setOnErrorListener(new TTSOnErrorListener());
				ttsOnlineLoader.setOnPreparedListener(new TTSOnPreparedListener());
	    	}
	    	
	    	// Start preparing speech
			prepareOnlineStart();
		}
	}

	/**
	 * Loads the next part into the loader; with nothing left the loader stays IDLE, so playOnline
	 * ends with DONE after the current part.
	 */
	private static void prepareOnlineStart() {
		String speech = getSpeechPart();
		// A used MediaPlayer must be reset before a new data source can be set.
		ttsOnlineLoader.reset();
		
		// Check if there is more to load from the server
		if(speech == null || speech.length() == 0) {
			statusOnlinePlayer = ONLINE_PLAYER_IDLE;
		} 
		
		// Prepare next part for speech 
		else {
			try {
				// A null speechLanguage throws here and is handled as a failed preparation below.
				URL url = new URL(GOOGLE_TRANSLATE_AUDIO + URLEncoder.encode(speech, "UTF-8") + "&tl=" + speechLanguage.getLanguage());
				ttsOnlineLoader.setDataSource(url.toString());
				ttsOnlineLoader.setAudioStreamType(SoundHelper.getStreamType());
				
				// This method is asynchronous
				ttsOnlineLoader.prepareAsync();
				statusOnlinePlayer = ONLINE_PLAYER_LOADING;
			}
			
			// If error, notify and switch to local tts
			catch (Exception e) {
				e.printStackTrace();
				// During the first prepare the error is only reported, and play() falls back to
				// local; mid-playback local speech starts at once.
				if(status == STATUS_PREPARING) {
					setStatus(STATUS_ERROR_PREPARING_ONLINE);
				} else {
					Log.e("TTS", "Error preparing online player, trying local");
					playLocal();
				}
			}
		}
    }

	/**
	 * Returns the next part and moves speechPart past it, or null when all text is used. Example:
	 * 200 characters with the last '.' at index 40 of the first 75 gives 40 characters; the '.'
	 * begins the next part.
	 */
	private static String getSpeechPart() {
		String speech;
		int speechLength = speechText.length();

		// Check if we have to speak more
		if(speechPart >= speechLength) {
			speech = null;
		}
		
		else {
			
			// Speech with parts
	    	if(speechLength > speechPart + GOOGLE_SPEECH_LENGTH) {
	    		speech = speechText.substring(speechPart, speechPart + GOOGLE_SPEECH_LENGTH);

	    		// Check if we can cut the speech on a . or a space
	    		int dotLoc = speech.lastIndexOf(".");
	    		int spaceLoc = speech.lastIndexOf(" ");
	    		// A cut at a '.' wins over a cut at a space; too early a match is ignored so parts
	    		// do not get very short.
	    		if(dotLoc >= 2) {
					speech = speech.substring(0, dotLoc);
				} else if(spaceLoc >= 10) { 
					speech = speech.substring(0, spaceLoc);
				}

    		}
	    	
	    	// Speech without parts
	    	else {
				speech = speechText.substring(speechPart);
	    	}

	    	// Add length of part we are going to read to counter
	    	speechPart += speech.length();
		}

		return speech;
    }

	/**
	 * Called by play(), by onPrepared when playOnReady is set, and by onCompletion at the end of
	 * each part.
	 */
	private static void playOnline() {
		
		// Check if preparation of MediaPlayer failed, do local speech instead.
		if(status == STATUS_ERROR_PREPARING_ONLINE) {
			Log.e("TTS", "Couldn't prepare online player, trying local player.");
			playLocal();
		}
		
		// Check if we are in the correct play state, if not, ignore play
		else if((status == STATUS_PREPARING) || (status == STATUS_PREPARED) || (status == STATUS_PLAYING)) {
			
			// Check if the loader is ready for playing
			if(statusOnlinePlayer == ONLINE_PLAYER_LOADING ) {
				Log.d("TTS", "Player hasn't finished loading, starting when loaded.");
				playOnReady = true;
			}

			// Start playing
			else {
				playOnReady = false;
				
				
				// Swap preloader with player if preloader is ready
				if(statusOnlinePlayer == ONLINE_PLAYER_LOADED ) {
					// The loaded part becomes the player; the finished player becomes the loader
					// and is reused for the next part before this one starts.
					MediaPlayer mp = ttsOnlineLoader;
					ttsOnlineLoader = ttsOnlinePlayer;
					ttsOnlinePlayer = mp;
					prepareOnlineStart();
					setStatus(STATUS_PLAYING);
					ttsOnlinePlayer.start();
				}
				
				// Otherwise we are done playing
				else {
					// Loader is IDLE here, so no parts are left.
					setStatus(STATUS_DONE);
					reset();
				}
			}
			
		}
		
		// Ignore the play command when in invalid state
		else {
			Log.e("TTS", "Play called in invalid state.");
		}
	}

	
	// ----------------
	// Status listeners and status checking

	private static void setStatus(int newStatus) {
		status = newStatus;
		// Iterate over a copy so listeners can add or remove listeners from inside onStatusUpdate.
		List<TTSListener> iterationList = new ArrayList<TTSListener>(ttsListeners);
		Collections.copy(iterationList, ttsListeners);
		for(TTSListener ttsl : iterationList) { ttsl.onStatusUpdate(status); }
	}

	/**
	 * Checks if the TTS is running, but not done yet.
	 * 
	 * @return true if TTS is running
	 */
	public static boolean isBusyState() {
		// True for every status but IDLE, including the error statuses.
		return (status == STATUS_IDLE) ? false : true;
	}
	
	/**
	 * Returns the TTS status
	 * 
	 * @return STATUS_* constants from this class
	 */
	public static int getStatus() {
		return status;
	}
	
	@TargetApi(value=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private static class TTSUtteranceProgressListener extends UtteranceProgressListener {
		
		@Override public void onStart(String utteranceId) { }

		@Override
		public void onDone(String utteranceId) {
			setStatus(STATUS_DONE);
			reset();
		}
		
		@Override
		public void onError(String utteranceId) {
			setStatus(STATUS_ERROR_PLAYING_OFFLINE);
			reset();
		}
		
	}


	@SuppressWarnings("deprecation")
	private static class TTSOnUtteranceCompletedListener implements TextToSpeech.OnUtteranceCompletedListener {
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			setStatus(STATUS_DONE);
			reset();
		}
	}


	private static class TTSOnInitListener implements TextToSpeech.OnInitListener {
		@Override
		@SuppressLint("NewApi")
		public void onInit(int status) {
			// Ignores a late init after cleanup cleared the engine, and a failed init.
			if ((ttsLocal != null) && (status == TextToSpeech.SUCCESS)) {
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
					ttsLocal.setOnUtteranceProgressListener(new TTSUtteranceProgressListener());
				} else {
					ttsLocal.setOnUtteranceCompletedListener(new TTSOnUtteranceCompletedListener());
				}
				Local_tts_ready = true;
				if(playOnReady && speechMethod == METHOD_LOCAL) { playLocal(); }
			}
		}
	}
	
	
	private static class TTSOnPreparedListener implements OnPreparedListener {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Only the first part moves PREPARING to PREPARED; later preloads happen while
			// PLAYING.
			if(status == STATUS_PREPARING) { setStatus(STATUS_PREPARED); }
			statusOnlinePlayer = ONLINE_PLAYER_LOADED;
			if(playOnReady) { playOnline(); }
		}
	}
	
	
	private static class TTSOnErrorListener implements OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error handled, so MediaPlayer does not also call
			// onCompletion.
			if(status == STATUS_PREPARING) {
				setStatus(STATUS_ERROR_PREPARING_ONLINE);
            } else {
	            Log.e("TTS", "Error playing/preparing online, trying local");
	            playLocal();
            }
			
			return true;
		}
	}
	
	
	private static class TTSOnCompletionListener implements OnCompletionListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Each finished part moves on to the preloaded next part.
			playOnline();
		}
	}

}
