/*
 * Exercises the headset, speech output and timing helpers against Robolectric's shadows: Bluetooth
 * SCO state broadcasts, online and local text to speech, the recognition sequence, HCSDebug
 * logging and delayed tasks, the DistanceInstance ordering and the media button receiver. Every
 * test runs between Host.setUp and Host.tearDown, so background tasks wait in Host's queue until
 * Host.settle runs them, and the app's static helpers start fresh each time. The statuses list
 * collects the codes that TTS and SpeechRecognition listeners report, and tests assert its exact
 * order. Time moves only when a test idles the paused main looper, which is what lets the delays
 * and timeouts be checked to the millisecond.
 */
package nl.galtevan.speechcommander;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;

import com.wcohen.ss.api.DistanceInstance;
import com.wcohen.ss.api.StringWrapper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** The Bluetooth headset, speech output, HCSDebug, DistanceInstance, BluetoothReceiver. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetSpeechTest {
  /**
   * Filled by listener method references in speakOnline and the recognition test; JUnit builds a
   * new test instance per test, so each test starts with an empty list.
   */
  private final List<Integer> statuses = new ArrayList<Integer>();

  @Before
  public void setUp() throws Exception {
    Host.setUp();
  }

  /**
   * Without this reset, static state in SpeechHandler, TTS, SoundHelper and LanguageHelper would
   * carry one test's results into the next.
   */
  @After
  public void tearDown() {
    Host.tearDown();
  }

  /**
   * Advances the main looper's clock by millis and runs every task due by then; this is what fires
   * the timeouts and HCSDebug's delays.
   */
  private static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /**
   * Idling right after the broadcast makes the receivers handle the new SCO state before the
   * test's next step.
   */
  private static void scoState(int state) {
    Host.app().sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED).putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, state));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * With SCO available off call, pressing the default button does not open the recognizer at once;
   * it opens only after the headset's audio connects, and the streams move to the voice call
   * stream.
   */
  @Test
  public void headsetConnectedDuringPromptMovesStreamsAndRecognizerStillOpens() {
    Host.recognizer("en-US", "en-US");
    Host.prefs().edit().putBoolean("use_online_google_tts", false).commit();
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, null);
    shadowOf((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).setIsBluetoothScoAvailableOffCall(true);
    ActivityController<MainActivity> controller = Host.start();
    MainActivity activity = controller.get();

    activity.findViewById(R.id.buttonDefault).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Null here shows the recognizer waits for the headset instead of opening straight away.
    assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    Host.settle();

    assertEquals(AudioManager.STREAM_VOICE_CALL, SoundHelper.getStreamType());
    assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
    assertNotNull(shadowOf(activity).peekNextStartedActivityForResult());
    scoState(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
    // Only the volume control stream is checked after the disconnect.
    assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
  }

  /**
   * Each update is recorded as "new<old". The third entry, "1<2", shows the status was still
   * connecting (2) when the connected state arrived, so the "0<0" entry before it left that status
   * alone; the headset's own AUDIO_DISCONNECTED broadcast then gives "0<1".
   */
  @Test
  public void bluetoothStatesMapToStatusesAndTimeoutReportsConnectingAsDisconnected() {
    BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
    final List<String> updates = new ArrayList<String>();
    service.addBluetoothListener((newStatus, oldStatus) -> updates.add(newStatus + "<" + oldStatus));

    scoState(AudioManager.SCO_AUDIO_STATE_CONNECTING);
    scoState(AudioManager.SCO_AUDIO_STATE_ERROR);
    service.runBluetoothConnectionTimeout(2000);
    idleFor(2000);
    scoState(AudioManager.SCO_AUDIO_STATE_CONNECTED);
    service.runBluetoothConnectionTimeout(2000);
    Host.app().sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED));
    idleFor(2000);

    assertEquals(Arrays.asList("2<0", "0<0", "1<2", "0<1"), updates);
    assertEquals(BluetoothService.STATUS_DISCONNECTED, service.getStatus());
  }

  /**
   * Passes as long as creating, turning SCO on and destroying throw nothing; turnScoOn must report
   * failure.
   */
  @Test
  public void serviceWithoutBluetoothAdapterStartsAndStops() {
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);

    BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
    assertTrue(!service.turnScoOn());
    service.onDestroy();
  }

  /**
   * The URL TTS is expected to hand to the media player for one part with Locale.US; URLEncoder
   * turns spaces into '+', so the expected and actual strings must be encoded the same way.
   */
  private static DataSource onlinePart(String part) throws Exception {
    return DataSource.toDataSource("http://translate.google.com/translate_tts?ie=UTF-8&q="
        + URLEncoder.encode(part, "UTF-8") + "&tl=en");
  }

  /** Speaks the text online and returns the audio asked for, part after part. */
  private List<DataSource> speakOnline(String text) {
    // Every source is recorded and given a 100 ms duration, so each part prepares and completes
    // and the next part is asked for in turn.
    final List<DataSource> sources = new ArrayList<DataSource>();
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      sources.add(source);
      return new ShadowMediaPlayer.MediaInfo(100, 0);
    });
    TTS.initialize(Host.app());
    // This settle lets Host fire the engine's init callback before language and method are set.
    Host.settle();
    TTS.setLanguage(Locale.US);
    TTS.setSpeechMethod(TTS.METHOD_ONLINE);
    TTS.addTTSListener(statuses::add);
    TTS.setSpeechText(text);
    TTS.prepare();
    TTS.play();
    Host.settle();
    return sources;
  }

  @Test
  public void onlineSpeechPlaysPartsCutAtDotOrSpaceAndFailureFallsBackToLocalEngine() throws Exception {
    String text = "The weather today is sunny with a light breeze from the west. Tomorrow brings clouds and some rain"
        + " in the afternoon, clearing up by the evening. The weekend looks warm and dry, good for a walk in the park.";

    List<DataSource> sources = speakOnline(text);

    // Parts hold at most 75 characters. The first 75 contain a dot at index 60, so the first part
    // is the 60 characters before it, and the dot starts the next part. The second window has a
    // dot only at its start, so the cut falls at its last space, after "by" (71 characters). The
    // rest is 74 characters and is taken whole, dot and all.
    assertEquals(Arrays.asList(onlinePart("The weather today is sunny with a light breeze from the west"),
        onlinePart(". Tomorrow brings clouds and some rain in the afternoon, clearing up by"),
        onlinePart(" the evening. The weekend looks warm and dry, good for a walk in the park.")), sources);
    // One PLAYING per part, three in all, before DONE and IDLE.
    assertEquals(Arrays.asList(TTS.STATUS_PREPARING, TTS.STATUS_PREPARED, TTS.STATUS_PLAYING, TTS.STATUS_PLAYING,
        TTS.STATUS_PLAYING, TTS.STATUS_DONE, TTS.STATUS_IDLE), statuses);

    // Second run: the media player now gets no media info for any source, so online preparing
    // fails and the local engine, with US English available, speaks the text.
    statuses.clear();
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    ShadowMediaPlayer.setMediaInfoProvider(source -> null);
    TTS.setSpeechText("Who do you want to call?");
    TTS.prepare();
    TTS.play();
    Host.settle();
    assertEquals("Who do you want to call?", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    assertEquals(Locale.US, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getCurrentLanguage());
    // The failure reports ERROR_PREPARING_ONLINE and IDLE before the local engine's PLAYING, DONE,
    // IDLE.
    assertEquals(Arrays.asList(TTS.STATUS_PREPARING, TTS.STATUS_ERROR_PREPARING_ONLINE, TTS.STATUS_IDLE, TTS.STATUS_PLAYING,
        TTS.STATUS_DONE, TTS.STATUS_IDLE), statuses);
  }

  @Test
  public void partsWithoutDotAreCutAtLastSpaceAndWithoutSpaceAtTheLimit() throws Exception {
    // This sentence has no dot, so its first part ends at the last space within 75 characters.
    assertEquals(Arrays.asList(onlinePart("Say the name of the contact that you want to call now or say cancel to"),
        onlinePart(" stop the call")), speakOnline("Say the name of the contact that you want to call now or say cancel to stop the call"));

    // 80 letters with no space or dot are cut hard at 75, leaving a part of 5.
    String word = String.join("", Collections.nCopies(80, "a"));
    assertEquals(Arrays.asList(onlinePart(word.substring(0, 75)), onlinePart(word.substring(75))), speakOnline(word));
  }

  @Test
  public void recognitionStepsRunInOrderAndIgnoreLateCallbacks() throws Exception {
    final List<DataSource> sources = new ArrayList<DataSource>();
    // File descriptor sources compare by their start offset, so the asset played can be matched
    // against VoiceDialog.mp3's offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      sources.add(source);
      return new ShadowMediaPlayer.MediaInfo(100, 0);
    });
    TTS.initialize(Host.app());
    TTS.setSpeechMethod(TTS.METHOD_LOCAL);
    SpeechRecognition recognition = new SpeechRecognition(Host.app());
    recognition.setSpeechRecognitionListener((status, source) -> statuses.add(status));
    recognition.setSpeechString("What do you want to do?");

    // The first start comes before prepare; only the final status list is checked, not what this
    // call did.
    recognition.start();
    recognition.prepare();
    recognition.start();
    shadowOf(Looper.getMainLooper()).idle();
    // Idling the main looper alone yields statuses 1 to 5; the rest wait for the engine's init and
    // the background tasks that settle runs.
    assertEquals(Arrays.asList(1, 2, 3, 4, 5), statuses);
    Host.settle();
    assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8), statuses);
    long offset = Host.app().getAssets().openFd("VoiceDialog.mp3").getStartOffset();
    assertEquals(Arrays.asList(DataSource.toDataSource("asset at " + offset)), sources);

    // Calls each callback the recognition listens to, as late reports after the run finished; none
    // adds a status and the recognition stays stopped.
    recognition.onBluetoothUpdate(BluetoothService.STATUS_CONNECTED, BluetoothService.STATUS_DISCONNECTED);
    recognition.onStatusUpdate(TTS.STATUS_DONE);
    recognition.onPrepared(null);
    recognition.onCompletion(null);
    recognition.prepare();
    assertEquals(8, statuses.size());
    assertTrue(!recognition.isRunning());
  }

  @Test
  public void hcsDebugLogsStepsAndTotalAndRunsTaskAfterDelayOffTheMainThread() throws Exception {
    HCSDebug.startLogging("Steps");
    idleFor(200);
    HCSDebug.addLog("load");
    idleFor(300);
    // 200 ms plus 300 ms of looper time gives the 500 ms total.
    assertEquals(500, HCSDebug.stopLogging(true));
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Steps")) {
      lines.add(item.msg);
    }
    assertTrue(lines.toString(), lines.contains("load: Difference Previous 200ms") && lines.contains("Total elapsed time: 500ms"));

    // Synchronized because the task adds to it from another thread; the latch signals the first
    // run.
    final List<Thread> runs = Collections.synchronizedList(new ArrayList<Thread>());
    final CountDownLatch started = new CountDownLatch(1);
    HCSDebug.runTask(() -> {
      runs.add(Thread.currentThread());
      started.countDown();
    }, "Task", 3, false, 1000);
    // At 999 ms the 1000 ms delay has not passed, so nothing has run yet.
    idleFor(999);
    assertEquals(0, runs.size());
    idleFor(1);
    assertTrue(started.await(5, TimeUnit.SECONDS));
    // Joining the first run's thread gives the three runs and the final log line time to finish
    // before they are checked.
    runs.get(0).join(5000);
    List<ShadowLog.LogItem> task = ShadowLog.getLogsForTag("Task");
    assertEquals("Average time: 0", task.get(task.size() - 1).msg);
    assertEquals(3, runs.size());
    assertTrue("the task ran on the main thread", !runs.contains(Thread.currentThread()));
  }

  /**
   * Only the distance carries a value; getA and getB return null, so this sort can read nothing
   * but the distance.
   */
  private static DistanceInstance distance(final double value) {
    return new DistanceInstance() {
      private double distance = value;

      public StringWrapper getA() {
        return null;
      }

      public StringWrapper getB() {
        return null;
      }

      public double getDistance() {
        return distance;
      }

      public boolean isCorrect() {
        return false;
      }

      public void setDistance(double newVal) {
        distance = newVal;
      }
    };
  }

  @Test
  @SuppressWarnings("unchecked")
  public void increasingDistanceSortsLargerDistanceFirst() {
    DistanceInstance near = distance(0.2);
    DistanceInstance far = distance(0.9);
    DistanceInstance middle = distance(0.5);
    DistanceInstance[] sorted = {near, far, middle};

    // With values 0.2, 0.9 and 0.5, this comparator yields 0.9, 0.5, 0.2, the largest distance
    // first.
    Arrays.sort(sorted, DistanceInstance.INCREASING_DISTANCE);

    assertArrayEquals(new DistanceInstance[] {far, middle, near}, sorted);
  }

  @Test
  public void mediaButtonBroadcastReachesBluetoothReceiver() {
    Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));

    // The manifest must register BluetoothReceiver as the first receiver that matches a media
    // button press.
    assertEquals(BluetoothReceiver.class.getName(),
        Host.app().getPackageManager().queryBroadcastReceivers(press, 0).get(0).activityInfo.name);
    // Delivered to the receiver, whose body reads the event's key code.
    Host.app().sendBroadcast(press);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
