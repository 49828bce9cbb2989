package nl.galtevan.speechcommander;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric does not do by itself, for the tests: a speech recognizer, the
 * binding of BluetoothService, a contacts provider, installed apps and a speech engine that gets
 * ready. Background tasks wait until settle() runs them, as a worker thread would after the UI.
 */
final class Host {
  static final List<Runnable> backgroundTasks = new ArrayList<Runnable>();
  static BluetoothService service;
  static ActivityController<MainActivity> controller;
  /** Every text the main screen's response showed, in order. */
  static final List<String> shownTexts = new ArrayList<String>();
  private static TextToSpeech readyEngine;

  private Host() {
  }

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Run first in each test: install-time permissions, background tasks on call, no contacts. */
  static void setUp() throws Exception {
    backgroundTasks.clear();
    ShadowPausedAsyncTask.overrideExecutor(backgroundTasks::add);
    grantPermissions();
    Contacts.rows.clear();
    Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    Places.places.clear();
    readyEngine = null;
    // Every sound the app plays is a short clip the player can prepare at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
  }

  /** Closes the activity and puts the app's static helpers back as a fresh process has them. */
  static void tearDown() {
    if (controller != null) {
      controller.close();
      controller = null;
    }
    SpeechHandler.cleanup();
    SpeechSettings.clear();
    TTS.cleanup();
    TTS.removeAllListeners();
    TTS.setSpeechMethod(TTS.METHOD_ONLINE);
    SoundHelper.setStreamType(android.media.AudioManager.STREAM_MUSIC);
    ReflectionHelpers.setStaticField(LanguageHelper.class, "languageQuickSelected", null);
    ReflectionHelpers.setStaticField(LanguageHelper.class, "voiceRecognitionDefaultCode", null);
    ReflectionHelpers.<Map<?, ?>>getStaticField(LanguageHelper.class, "languageCodeList").clear();
  }

  /** Android grants the install-time permissions that the manifest asks for. */
  static void grantPermissions() throws PackageManager.NameNotFoundException {
    shadowOf(app()).grantPermissions(app().getPackageManager()
        .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
  }

  /** Android creates BluetoothService and hands its binder to whoever binds it. */
  static void bindService() {
    service = Robolectric.buildService(BluetoothService.class).create().get();
    shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothService.class), service.onBind(null));
  }

  static SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app());
  }

  /** A recognizer activity that answers language details with these codes. */
  static void recognizer(final String preference, final String... languages) {
    ComponentName recognizer = new ComponentName("com.example.recognizer", "com.example.recognizer.RecognizeActivity");
    shadowOf(app().getPackageManager()).addActivityIfNotPresent(recognizer);
    shadowOf(app().getPackageManager()).addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    app().registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        getResultExtras(true).putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, preference);
        getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<String>(Arrays.asList(languages)));
      }
    }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
  }

  /** An installed app with a launcher activity, plus activities for the given intent filters. */
  static void install(String packageName, String label, IntentFilter... filters) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = packageName;
    info.applicationInfo.nonLocalizedLabel = label;
    shadowOf(app().getPackageManager()).installPackage(info);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    ComponentName main = new ComponentName(packageName, packageName + ".Main");
    shadowOf(app().getPackageManager()).addActivityIfNotPresent(main).applicationInfo = info.applicationInfo;
    shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
    for (IntentFilter filter : filters) {
      shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }
  }

  /** Starts MainActivity as the launcher does, with BluetoothService bindable. */
  static ActivityController<MainActivity> start(Intent intent) {
    bindService();
    controller = Robolectric.buildActivity(MainActivity.class, intent).create();
    shownTexts.clear();
    ((TextView) controller.get().findViewById(R.id.VoiceResponse)).addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        shownTexts.add(s.toString());
      }
    });
    controller.start().postCreate(null).resume().visible();
    settle();
    return controller;
  }

  static ActivityController<MainActivity> start() {
    return start(new Intent(Intent.ACTION_MAIN));
  }

  /** Presses a button of the started main screen. */
  static void press(int button) {
    controller.get().findViewById(button).performClick();
    settle();
  }

  /** Runs what is posted, the engine's start and the background tasks until nothing is left. */
  static void settle() {
    do {
      shadowOf(Looper.getMainLooper()).runToEndOfTasks();
      TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
      if (engine != null && engine != readyEngine) {
        readyEngine = engine;
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
      }
      List<Runnable> tasks = new ArrayList<Runnable>(backgroundTasks);
      backgroundTasks.clear();
      for (Runnable task : tasks) {
        task.run();
      }
      shadowOf(Looper.getMainLooper()).runToEndOfTasks();
    } while (!backgroundTasks.isEmpty() || !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
  }

  /**
   * The recognizer, opened now, returns these words (null: the user cancels). The activity is
   * paused while the recognizer shows, as on a device. Returns the recognizer's request.
   */
  static ShadowActivity.IntentForResult answer(ActivityController<MainActivity> controller, String... words) {
    ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
    assertNotNull("the recognizer was not opened", request);
    controller.pause();
    Intent data = new Intent();
    if (words != null) {
      data.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words)));
    }
    shadowOf(controller.get()).callOnActivityResult(request.requestCode, words == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    controller.resume();
    settle();
    return request;
  }

  /** The newest activity started other than the recognizer, leaving none behind; null if none. */
  static Intent lastStarted(Activity activity) {
    Intent last = null;
    for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
      if (last == null && !RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(next.getAction())) {
        last = next;
      }
    }
    return last;
  }

  static String shown(Activity activity) {
    return ((TextView) activity.findViewById(R.id.VoiceResponse)).getText().toString();
  }

  static String spoken() {
    return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
  }

  static void contact(String name, int type, String number) {
    Contacts.rows.add(new Object[] {name, type, number});
  }

  /** The device's geocoder: knows the places a test puts in, with their coordinates. */
  @Implements(Geocoder.class)
  public static class Places {
    static final Map<String, Address> places = new HashMap<String, Address>();

    static void add(String name, double latitude, double longitude) {
      Address address = new Address(Locale.US);
      address.setLatitude(latitude);
      address.setLongitude(longitude);
      places.put(name, address);
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
      List<Address> found = new ArrayList<Address>();
      if (places.containsKey(name)) {
        found.add(places.get(name));
      }
      return found;
    }
  }

  /** The phone's contacts: one row a number, answering Phone queries by name or all visible. */
  public static class Contacts extends ContentProvider {
    static final List<Object[]> rows = new ArrayList<Object[]>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(projection);
      for (Object[] row : rows) {
        if (args.length == 2 && !row[0].equals(args[0])) {
          continue;
        }
        List<Object> values = new ArrayList<Object>();
        for (String column : projection) {
          values.add(column.equals(Phone.DISPLAY_NAME) ? row[0] : column.equals(Phone.TYPE) ? row[1] : row[2]);
        }
        cursor.addRow(values);
      }
      return cursor;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }
}
