/*
 * Runs the steps that come before speech recognition: open a Bluetooth audio link, prepare and
 * speak the question through TTS, play a notification sound, then report done. Status moves one
 * step at a time from STATUS_INITIALIZED to STATUS_DONE. Each step ends by calling processFinished
 * with its own status, either at once or later from a Bluetooth or TTS callback. Every status
 * change goes to the registered listener. Callers use setSettings, then prepare, then start, and
 * build the recognizer Intent from the same settings.
 */
package nl.galtevan.speechcommander;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.speech.RecognizerIntent;
import android.util.Log;

public class SpeechRecognition implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, BluetoothServiceListener, TTSListener {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_INITIALIZED = 1;
    public static final int STATUS_BLUETOOTH = 2;
    public static final int STATUS_PREPARING_AUDIO = 3;
    public static final int STATUS_WAITING_SPEECH = 4;
    public static final int STATUS_SPEAKING = 5;
    public static final int STATUS_WAITING_NOTIFICATION = 6;
    public static final int STATUS_NOTIFYING = 7;
    public static final int STATUS_DONE = 8;
    public static final int STATUS_STOPPED = 9;


    /**
     * This listener is told of every status change, including the return to idle in reset; it is
     * null after cleanup.
     */
    private SpeechRecognitionListener speechRecognitionListener;
    private int status = STATUS_IDLE;

	private String speechString = null;
	private String notificationAsset = SoundHelper.ASSET_VOICE_DIALOG;
	private String recognizerLanguage = null;
    private int recognizerMaxResults = SpeechHelper.RESULTS_DEFAULT;
    private int recognizerRequestCode = -1;
    private String recognizerDialogTitle = "";

    private Context AppContext;

    /**
     * Registers with the shared Bluetooth and TTS listener lists, and stays registered until
     * cleanup.
     */
    public SpeechRecognition(Context appContext){
        AppContext = appContext;

		BluetoothServiceHelper.addBluetoothListener(this);
        TTS.addTTSListener(this);
    }

	public void cleanup(){
		if(status != STATUS_IDLE)
			reset();

		BluetoothServiceHelper.removeBluetoothListener(this);
		TTS.removeTTSListener(this);
		speechRecognitionListener = null;
	}

	/**
	 * Setting idle turns any pending Bluetooth or TTS callback into a no-op, because no step
	 * passes STATUS_IDLE to processFinished.
	 */
	public void reset(){
		setStatus(STATUS_IDLE);
		TTS.reset();
	}

    public void setSpeechRecognitionListener(SpeechRecognitionListener Listener) {
        speechRecognitionListener = Listener;
    }

	public void setNotificationAsset(String Asset){
		notificationAsset = Asset;
	}

	public void setLanguage(String Language){
		recognizerLanguage = Language;
	}

	public String getLanguage(){
		return recognizerLanguage;
	}

	public void setMaxResults(int MaxResults){
		recognizerMaxResults = MaxResults;
	}

	public void setRequestCode(int RequestCode){
		recognizerRequestCode = RequestCode;
	}

	public int getRequestCode(){
		return recognizerRequestCode;
	}

	public void setDialogTitle(String DialogTitle){
		recognizerDialogTitle = DialogTitle;
	}

	public void setSpeechString(String SpeechString){
		speechString = SpeechString;
	}

    /**
     * Loads all needed data to start the RecognitionDialog
     *
     * @param Settings SpeechHelper object that needs to be used.
     */
    public void setSettings(SpeechHelper Settings){

        // With TTS on, the spoken text is the question followed by its options, as
        // SpeechHelper.toString builds it; with TTS off, null goes to TTS.
        if(Settings.getTTS())
            speechString = Settings.toString();
        else
            speechString = null;

		setRequestCode(Settings.getRequest());
		setMaxResults(Settings.getMaxResults());
		setDialogTitle(Settings.getDialogTitle());
		setLanguage(Settings.getLanguage());
	}

	private void setStatus(int Status){
		status = Status;

		if(speechRecognitionListener != null)
			speechRecognitionListener.onRecognitionStatusChange(status, this);
	}

	public int getStatus(){
		return status;
	}

	/**
	 * Running covers every step from prepare until the notification step ends.
	 */
	public boolean isRunning(){
		return status != STATUS_IDLE
				&& status != STATUS_STOPPED
				&& status != STATUS_DONE;
	}

	public void prepare(){
		if(status != STATUS_IDLE){
			Log.e("SpeechRecognition", "prepare called in invalid state " + status);
		} else {
			this.setStatus(STATUS_INITIALIZED);
		}
	}

	public boolean isInitialized(){
		return status == STATUS_INITIALIZED;
	}

	/**
     * Requests a Bluetooth connection. This is asynchronous action and will report its status through listeners.
     */
    public void start(){
		if(!isInitialized()){
			Log.e("SpeechRecognition", "start called in invalid state " + status);
		} else {
			processFinished(STATUS_INITIALIZED);
		}
	}

	/**
	 * A callback or repeated call for a step that has already moved on returns without effect, so
	 * each step advances at most once per run.
	 */
	private void processFinished(int substatus){
		if(status != substatus){
			return;
		}

		switch(status){
			case STATUS_INITIALIZED:	// start Bluetooth
				setStatus(STATUS_BLUETOOTH);
				processBluetooth();
				break;
			case STATUS_BLUETOOTH:		// prepare audio
				setStatus(STATUS_PREPARING_AUDIO);
				prepareAudio();
				break;
			case STATUS_PREPARING_AUDIO: // wait for prepare audio to finish
				setStatus(STATUS_WAITING_SPEECH);
				checkSpeech();
				break;
			case STATUS_WAITING_SPEECH: // trigger playing of audio
				setStatus(STATUS_SPEAKING);
				speak();
				break;
			case STATUS_SPEAKING:	// wait for audio to finish.
				setStatus(STATUS_WAITING_NOTIFICATION);
				checkNotification();
				break;
			case STATUS_WAITING_NOTIFICATION: // trigger notification
				setStatus(STATUS_NOTIFYING);
				playNotification();
				break;
			case STATUS_NOTIFYING: // notification finished
				setStatus(STATUS_DONE);
				break;
		}
	}

	private void processBluetooth(){
		// When turnScoOn returns false, the step ends at once; otherwise onBluetoothUpdate ends
		// it.
		if(!BluetoothServiceHelper.turnScoOn()){
			processFinished(STATUS_BLUETOOTH);
		}
	}

	private void prepareAudio(){
		TTS.setSpeechText(speechString);
		TTS.prepare();
		// Advances right away; checkSpeech then decides from the TTS status whether to wait for
		// preparation.
		processFinished(STATUS_PREPARING_AUDIO);
	}

	private void checkSpeech(){
		// If TTS reports STATUS_PREPARING, this waits for onStatusUpdate with STATUS_PREPARED. Any
		// other status moves on at once.
		if(TTS.getStatus() != TTS.STATUS_PREPARING){
			processFinished(STATUS_WAITING_SPEECH);
		}
	}

	private void speak(){
		// Audio plays only when TTS status is STATUS_PREPARED, and the end of playback then arrives
		// through onStatusUpdate with STATUS_DONE or STATUS_ERROR_PLAYING_OFFLINE. Any other status
		// skips speaking.
		if(TTS.getStatus() != TTS.STATUS_PREPARED){
			processFinished(STATUS_SPEAKING);
		} else {
			TTS.play();
		}
	}

	private void checkNotification(){
		processFinished(STATUS_WAITING_NOTIFICATION);
	}

	private void playNotification(){
		// This player releases itself when playback ends, or in the catch below when the asset
		// fails to play. The class's own onCompletion is not attached to it.
		final MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(SoundHelper.getStreamType());
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});

		try{
			AssetFileDescriptor afd = AppContext.getAssets().openFd(notificationAsset);
			mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.prepare();
			mp.start();
			// The run ends as soon as playback starts, without waiting for the sound to finish.
			processFinished(STATUS_NOTIFYING);
		} catch(Exception exc){
			exc.printStackTrace();
			mp.release();
		}
		// After a successful start, status is already STATUS_DONE, so this call returns at once;
		// after a failure, this call moves the run to STATUS_DONE.
		processFinished(STATUS_NOTIFYING);
	}

	/**
     * Creates the SpeechRecognition Intent.
	 */
	public Intent getRecognitionIntent(){
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

		// These values come from setSettings or the setters, and the language stays null until one
		// of them sets it.
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, recognizerDialogTitle);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, recognizerMaxResults);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, recognizerLanguage);

		return intent;
	}

	@Override
	public void onBluetoothUpdate(int Status, int previousStatus) {
		// Connected and disconnected both end the Bluetooth step.
		if(Status == BluetoothService.STATUS_CONNECTED || Status == BluetoothService.STATUS_DISCONNECTED){
			processFinished(STATUS_BLUETOOTH);
		}
	}

	@Override
	public void onCompletion(MediaPlayer Player){
		processFinished(STATUS_NOTIFYING);
	}

	@Override
	public void onPrepared(MediaPlayer Player) {
		processFinished(STATUS_WAITING_NOTIFICATION);
	}

	@Override
	public void onStatusUpdate(int Status) {
		// PREPARED ends the waiting step; DONE or the offline playing error ends the speaking
		// step, so a playback error still moves on to the notification.
		if(Status == TTS.STATUS_PREPARED){
			processFinished(STATUS_WAITING_SPEECH);
		} if(Status == TTS.STATUS_DONE || Status == TTS.STATUS_ERROR_PLAYING_OFFLINE){
			processFinished(STATUS_SPEAKING);
		}
	}
}
