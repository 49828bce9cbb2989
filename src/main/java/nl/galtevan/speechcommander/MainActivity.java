/*
 * Runs one voice command round at a time. The Bluetooth service is bound in onResume, and
 * onBluetoothServiceBound creates the recognition and then either listens, goes back to standby or
 * shows the idle text. VoiceInput and recognitionStart prepare the recognition, take audio focus
 * and keep the screen on. STATUS_DONE launches the recognizer with startActivityForResult, and
 * onActivityResult hands the result to SpeechHandler.processSpeech. onSpeechResult then acts on
 * the outcome. The static helpers are initialized in onResume and cleaned up in onPause, so they
 * can only be used between those two calls.
 */
package nl.galtevan.speechcommander;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class MainActivity extends Activity implements LanguagePickerListener, SpeechRecognitionListener, TTSListener,
  SoundHelperListener, SpeechHandlerListener, BluetoothServiceHelperListener{

  /**
   * Set when the activity is launched by a search long press, media button or voice command, so
   * reset() finishes the activity instead of returning to idle.
   */
  private Boolean closeOnComplete = false;
  /**
   * Pending request to listen once the service is bound, set by such a launch or by a key press
   * made before binding; onBluetoothServiceBound consumes it.
   */
  private Boolean runSpeech = false;
  /**
   * Set when the recognizer returns without RESULT_OK. onActivityResult runs before onResume, so
   * the callback after the next bind sees this flag and resets.
   */
  private Boolean goStandby = false;
  /**
   * Set once recognition reports STATUS_INITIALIZED and cleared only in onResume; VoiceInput
   * ignores presses while it is set.
   */
  private Boolean lockButtons = false;

  /**
   * Milliseconds to wait before listening when speech output is off (METHOD_NONE).
   */
  private static final int NO_TTS_DIALOG_DELAY = 2000;

  private TextView TVResponse;
  private ProgressBar PBProgress;

  /**
   * Snapshot of SpeechSettings taken in recognitionStart and put back in onActivityResult before
   * the speech is processed.
   */
  private SpeechSettings speechSettings;

  /**
   * Non-null only from a service bind until onPause, which is why VoiceInput, the delayed start
   * and onStatusUpdate check it.
   */
  private SpeechRecognition speechRecognition = null;
  private LanguagePicker languagePicker = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);

    PackageManager pm = getPackageManager();
    List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
      RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
    // No activity answers the speech recognition intent, so the app cannot work and closes with a
    // message.
    if (activities.size() == 0) {
      Toast.makeText(this, getResources().getString(R.string.error_no_speech_intent), Toast.LENGTH_LONG).show();
      finish();
    }

    TVResponse = (TextView) findViewById(R.id.VoiceResponse);
    PBProgress = (ProgressBar) findViewById(R.id.MainProgressBar);
    // Volume keys follow SoundHelper's stream; streamTypeChanged keeps them in step when it
    // changes.
    setVolumeControlStream(SoundHelper.getStreamType());
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Created on each onStart and released in onStop, with the seven action buttons registered on
    // it.
    languagePicker = new LanguagePicker(this);
    languagePicker.setLanguagePickerListener(this);
    languagePicker.setLanguageButton((Button) findViewById(R.id.buttonLanguage));
    languagePicker.addActionButton((ActionButton) findViewById(R.id.buttonCall));
    languagePicker.addActionButton((ActionButton) findViewById(R.id.buttonSms));
    languagePicker.addActionButton((ActionButton) findViewById(R.id.buttonNavigate));
    languagePicker.addActionButton((ActionButton) findViewById(R.id.buttonOpen));
    languagePicker.addActionButton((ActionButton) findViewById(R.id.buttonYoutube));
    languagePicker.addActionButton((ActionButton) findViewById(R.id.buttonMedia));
    languagePicker.addActionButton((ActionButton) findViewById(R.id.buttonSearch));

    // The service is started and stopped with onStart/onStop; binding to it follows
    // onResume/onPause.
    startService(new Intent(this, BluetoothService.class));

    String launchedAction = getIntent().getAction();
    if (Intent.ACTION_SEARCH_LONG_PRESS.equals(launchedAction)
      || Intent.ACTION_MEDIA_BUTTON.equals(launchedAction)
      || Intent.ACTION_VOICE_COMMAND.equals(launchedAction))
    {
      closeOnComplete = true;
      runSpeech = true;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    lockButtons = false;

    // These helpers are static and emptied in onPause, so every resume must set them up again;
    // TTS.setLanguage needs LanguageHelper initialized first.
    PreferenceHelper.initialize(this);
    SpeechHelper.initialize(this);
    LanguageHelper.initialize(this);
    SoundHelper.addSoundHelperListener(this);
    TTS.initialize(this);
    TTS.setLanguage(LanguageHelper.getAppLocale());

    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    // Both preferences default to true, so a fresh install gets METHOD_ONLINE.
    if (!sharedPref.getBoolean(getResources().getString(R.string.pref_use_tts_key), true))
    {
      TTS.setSpeechMethod(TTS.METHOD_NONE);
    }
    else
    {
      if (sharedPref.getBoolean(getResources().getString(R.string.pref_use_online_google_tts_key), true))
      {
        TTS.setSpeechMethod(TTS.METHOD_ONLINE);
      }
      else
      {
        TTS.setSpeechMethod(TTS.METHOD_LOCAL);
      }
    }

    SpeechHandler.setSpeechHandlerListener(this);

    BluetoothServiceHelper.setBluetoothServiceHelperListener(this);
    // Binding is asynchronous, so recognition is only created in onBluetoothServiceBound.
    BluetoothServiceHelper.doBindService(this);
  }

  @Override
  public void onBluetoothServiceBound()
  {
    speechRecognition = new SpeechRecognition(this);
    speechRecognition.setSpeechRecognitionListener(this);
    SpeechHandler.initialize();

    // A pending listen request takes precedence over standby; otherwise only the idle text is
    // shown.
    if (runSpeech) {
      runSpeech = false;
      VoiceInput(null);
    }
    else if (goStandby)
    {
      reset();
    }
    else {
      text();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Everything set up in onResume is released here; nulling speechRecognition stops a delayed
    // start or a key press from using it.
    SpeechHandler.cleanup();
    BluetoothServiceHelper.doUnbindService(this);
    if (speechRecognition != null) {
      speechRecognition.cleanup();
      speechRecognition = null;
    }
    SoundHelper.removeSoundHelperListener(this);
    SpeechHelper.cleanup();
    PreferenceHelper.cleanup();

    TTS.cleanup();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // If closeOnComplete is still set, this reset finishes the activity.
    reset();
    languagePicker.cleanup();
    languagePicker = null;
    SpeechSettings.clear();

    stopService(new Intent(this, BluetoothService.class));
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    TVResponse = null;
    PBProgress = null;
  }

  /**
   * Returns to idle by stopping recognition and speech handling, giving up audio focus, turning
   * SCO off and clearing the window flags set in recognitionStart. It finishes instead when the
   * round was started by a launch trigger.
   */
  public void reset() {
    if (speechRecognition != null) {
      speechRecognition.reset();
    }
    SpeechHandler.reset();
    SoundHelper.loseAudioFocus();
    BluetoothServiceHelper.turnScoOff();

    // Without this, the next TTS STATUS_IDLE would call reset again.
    TTS.removeTTSListener(this);

    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    if (closeOnComplete) {
      closeOnComplete = false;
      finish();
    }
    else {
      progress(false);
      text();
      goStandby = false;
    }
  }

  @Override
  public boolean onKeyDown(int keycode, KeyEvent e) {
    boolean handled;

    switch(keycode) {
      // The search and play/pause keys start listening just as a launch trigger does.
      case KeyEvent.KEYCODE_SEARCH:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
          VoiceInput(null);
        handled = true;
        break;
      default:
        handled = super.onKeyDown(keycode, e);
        break;
    }

    return handled;
  }

  /**
   * A null view means a key press or launch trigger, which always uses REQUEST_DEFAULT. Button
   * requests switch off language and speech output for that round. It starts with no delay.
   */
  public void VoiceInput(View view) {
    // Before the service is bound there is no recognition yet: a key press listens once it is.
    if (speechRecognition == null) {
      runSpeech = runSpeech || view == null;
    }
    else if (!lockButtons)
    {
      // Button requests switch off language and speech output, so SpeechHandler is also told not
      // to change language.
      SpeechHandler.reset();
      int request = SpeechHelper.REQUEST_DEFAULT;
      if (view != null){
        request = SpeechHelper.getRequestFromButton(view.getId());
      }
      SpeechHelper helper = new SpeechHelper(request);

      if (request != SpeechHelper.REQUEST_DEFAULT){
        helper.setLanguage(false);
        helper.setTTS(false);
        SpeechHandler.setActionLanguage(false);
      }
      else
      {
        text(helper);
      }

      // The delay only matters when speech output is off; with 0 a button press still listens at
      // once.
      recognitionStart(helper, 0);
    }
  }

  /**
   * Follow-up requests use NO_TTS_DIALOG_DELAY, so without speech output the user gets 2000 ms
   * before listening.
   */
  private void recognitionStart(SpeechHelper settings){
    recognitionStart(settings, NO_TTS_DIALOG_DELAY);
  }

  private void recognitionStart(SpeechHelper settings, int delay){
    speechRecognition.setSettings(settings);
    recognitionStart(delay);
  }

  private void recognitionStart(){
    recognitionStart(NO_TTS_DIALOG_DELAY);
  }

  /**
   * Starts listening at once unless TTS is METHOD_NONE, in which case it posts the start. For
   * example, recognitionStart() with METHOD_NONE listens 2 s later, while with METHOD_ONLINE the
   * delay is ignored.
   */
  private void recognitionStart(int delay){
    speechRecognition.reset();
    speechRecognition.prepare();
    speechSettings = SpeechSettings.getInstance();

    // Audio focus and both window flags stay in place until reset() undoes them.
    SoundHelper.requestAudioFocus((AudioManager)getSystemService(Context.AUDIO_SERVICE));
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

    // Start right away unless speech output is disabled, in which case start after the delay
    if (TTS.getSpeechMethod() != TTS.METHOD_NONE)
    {
      speechRecognition.start();
    }
    else
    {
      // new Handler() binds to the calling thread's looper; callers here run on the UI thread.
      Handler mHandler = new Handler();

      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // Left before the delay ran out: onPause has released the recognition.
          if (speechRecognition != null) {
            speechRecognition.start();
          }
        }
      }, delay);

    }
  }

  // This callback is run when the initial speech recognition from speech to text has taken place
  @Override
  protected void onActivityResult(int request, int resultCode, Intent data) {
    super.onActivityResult(request, resultCode, data);

    // Any result other than RESULT_OK, including a cancel, sends the activity to standby after the
    // rebind.
    if (resultCode != RESULT_OK) {
      goStandby = true;
    }
    else {
      // onStop calls SpeechSettings.clear(), which can happen while the recognizer is in front, so
      // the saved snapshot is put back first.
      SpeechSettings.restore(speechSettings);
      progress(true);
      SpeechHandler.processSpeech(this, request, data);
    }
  }

  // This callback is run when the speech handler has processed the recognized speech
  @Override
  public void onSpeechResult(final int resultCode) {
    // The handler may call back off the UI thread, so the work is posted to it.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        switch (resultCode) {
          case SpeechHandler.RESULT_ACTION_CLOSE:
            finish();
            break;
          case SpeechHandler.RESULT_ACTION_NEW_REQUEST:
            SpeechHelper settings = SpeechHandler.getResultSpeechHelper(SpeechHandler.RESULT_DATA_SPEECHHELPER);
            text(settings);
            // A new request from the handler is shown and then listened for with the default
            // delay.
            recognitionStart(settings);
            break;
          case SpeechHandler.RESULT_ACTION_REPEAT_REQUEST:
            text(SpeechHandler.getResultString(SpeechHandler.RESULT_DATA_TEXT));
            // The recognition was made anew on the last bind: ask again with the same request.
            speechRecognition.setSettings(new SpeechHelper(SpeechSettings.getInstance().getRequestCode()));
            speechRecognition.setSpeechString(SpeechHandler.getResultString(SpeechHandler.RESULT_DATA_TTS));
            recognitionStart();
            break;
          case SpeechHandler.RESULT_ACTION_OPEN_INTENT:
            // Opening another app ends this round's progress display; see startIntent.
            startIntent(SpeechHandler.getResultIntent(SpeechHandler.RESULT_DATA_INTENT));
            break;
          case SpeechHandler.RESULT_ACTION_FINISH:
            text(SpeechHandler.getResultString(SpeechHandler.RESULT_DATA_TEXT));
            speak(SpeechHandler.getResultString(SpeechHandler.RESULT_DATA_TTS));
            // After speaking, TTS STATUS_IDLE reaches onStatusUpdate, which resets to idle.
            TTS.addTTSListener(MainActivity.this);
            progress(false);
            break;
          default:
            // Unknown codes are only logged, leaving the progress bar and flags as they are.
            Log.e("Speech Commander", "Unhandled result from SpeechHandler, resultcode: " + resultCode);
            break;
        }
      }
    });
  }

  private void startIntent(Intent intent) {
    progress(false);
    // The flag is added before starting. An app that cannot handle the intent only produces a
    // toast.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException a) {
      Toast.makeText(this, R.string.error_no_intent_found, Toast.LENGTH_LONG).show();
    }
  }

  public void text(SpeechHelper settings) {
    text(settings.toString());
  }

  public void text() {
    text(SpeechHelper.getResponse(SpeechHelper.RESPONSE_IDLE));
  }

  /**
   * Callable from any thread; null shows the idle response.
   */
  public void text(final String txt) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (txt == null) {
          MainActivity.this.TVResponse.setText(SpeechHelper.getResponse(SpeechHelper.RESPONSE_IDLE));
        } else {
          MainActivity.this.TVResponse.setText(txt);
        }
      }
    });
  }

  public void speak(SpeechHelper settings) {
    speak(settings.toString());
  }

  /**
   * The text must be set and prepared before play.
   */
  public void speak(String say) {
    TTS.setSpeechText(say);
    TTS.prepare();
    TTS.play();
  }

  /**
   * true shows the bar as indeterminate; false hides it.
   */
  public void progress(final boolean show) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        if (!show) {
          MainActivity.this.PBProgress.setVisibility(View.GONE);
        } else {
          MainActivity.this.PBProgress.setVisibility(View.VISIBLE);
          MainActivity.this.PBProgress.setIndeterminate(true);
        }
      }
    });
  }

  /**
   * Visible only strictly between 0 and 100. For example, 50 shows it, while 100 from
   * STATUS_SPEAKING or 0 hides it.
   */
  public void progress(final int percent) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        MainActivity.this.PBProgress.setProgress(percent);
        if (percent < 100 && percent > 0) {
          MainActivity.this.PBProgress.setVisibility(View.VISIBLE);
        }
        else {
          MainActivity.this.PBProgress.setVisibility(View.GONE);
        }
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    if (item.getItemId() == R.id.menu_settings) {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
    }
    else if (item.getItemId() == R.id.menu_help) {
      Intent intent = new Intent(this, ActivityHelp.class);
      startActivity(intent);
    }
    else if (item.getItemId() == R.id.menu_buy_pro) {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=nl.galtevan.speechcommander.pro"));
      startActivity(intent);
    }
    else {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onLanguagePickerOpened() {
    // With no quick-selection languages the picker has nothing to offer, so the error is shown and
    // spoken.
    if (LanguageHelper.getQuickSelectionSize() == 0){
      String response = SpeechHelper.getResponse(SpeechHelper.RESPONSE_ERROR_NO_SELECTABLE_LANGUAGES);
      text(response);
      speak(response);
    }
  }

  /**
   * STATUS_IDLE resets to idle only when recognition exists and is not running; before binding it
   * is ignored.
   */
  @Override
  public void onStatusUpdate(int status)  {
    if (status == TTS.STATUS_IDLE)
    {
      if (speechRecognition != null){
        if (speechRecognition.isRunning() == false) {
          reset();
        }
      }
    }
  }

  @Override
  public void onRecognitionStatusChange(int status, SpeechRecognition speechRecognition) {
    // STATUS_DONE means the recognizer intent is ready. Its request code returns as the request in
    // onActivityResult and is passed on to processSpeech.
    if (status == SpeechRecognition.STATUS_DONE) {
      startActivityForResult(speechRecognition.getRecognitionIntent(), speechRecognition.getRequestCode());
      return;
    }

    // Each status moves the bar forward: 10, 25, 45, 50, then 100, which hides it. Buttons stay
    // locked from STATUS_INITIALIZED until the next onResume.
    if (status == SpeechRecognition.STATUS_INITIALIZED) {
      progress(10);
      lockButtons = true;
    }
    else if (status == SpeechRecognition.STATUS_BLUETOOTH) {
      progress(25);
    }
    else if (status == SpeechRecognition.STATUS_PREPARING_AUDIO) {
      progress(45);
    }
    else if (status == SpeechRecognition.STATUS_WAITING_SPEECH){
      progress(50);
    }
    else if (status == SpeechRecognition.STATUS_SPEAKING) {
      progress(100);
    }
  }

  @Override
  public void streamTypeChanged(int streamType) {
    setVolumeControlStream(streamType);
  }
}
