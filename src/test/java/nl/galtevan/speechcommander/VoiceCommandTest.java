/*
 * Follows each kind of voice command end to end: a press, key or launch intent opens the
 * recognizer, Host.answer replies with words or with null, and the test checks what is shown and
 * spoken, the next request and the intent or SMS that results. Every test starts from Host.setUp
 * with Host.recognizer given en-US and de-DE and online speech off. Host.Places is installed as a
 * shadow so navigation looks up only the coordinates a test adds. Answers are chained in order,
 * each replying to the request the step before opened.
 */
package nl.galtevan.speechcommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A command from a button, key or launch, through the recognizer to its action. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Places.class)
public class VoiceCommandTest {
  /**
   * The text the main screen shows when no command is in progress.
   */
  private static final String IDLE = "Press a button or say a command.";

  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    Host.setUp();
    Host.recognizer("en-US", "en-US", "de-DE");
    Host.prefs().edit().putBoolean("use_online_google_tts", false).commit();
  }

  @After
  public void tearDown() {
    Host.tearDown();
  }

  private void start() {
    controller = Host.start();
    activity = controller.get();
  }

  @Test
  public void defaultButtonSpeaksPromptPlaysSoundAndOpensRecognizer() {
    final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    // Collects the shadow of every MediaPlayer created, to count the sound players and check their
    // state.
    ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
    start();

    Host.press(R.id.buttonDefault);

    assertEquals("What do you want to do?", Host.spoken());
    // Exactly one player is made for the press, and END shows it has been released.
    assertEquals(1, players.size());
    assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    // This replies to the default request, whose intent carries the prompt, the language and the
    // result count.
    ShadowActivity.IntentForResult request = Host.answer(controller, "play the beatles");
    assertEquals(SpeechHelper.REQUEST_DEFAULT, request.requestCode);
    assertEquals("Say a command", request.intent.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
    assertEquals("en-US", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    assertEquals(SpeechHelper.RESULTS_DEFAULT, request.intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
    Intent media = Host.lastStarted(activity);
    assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, media.getAction());
    // "play" leads to a media search with the remaining words as the query.
    assertEquals("the beatles", media.getStringExtra(SearchManager.QUERY));
  }

  @Test
  public void voiceCommandLaunchListensAtOnceAndClosesAfterOneCommand() {
    // A VOICE_COMMAND launch opens the recognizer without any button press.
    controller = Host.start(new Intent("android.intent.action.VOICE_COMMAND"));
    activity = controller.get();

    Host.answer(controller, "search weather tomorrow");
    assertEquals(Intent.ACTION_WEB_SEARCH, Host.lastStarted(activity).getAction());
    // After one command and leaving the activity, it finishes instead of waiting for another.
    controller.pause().stop();

    assertTrue(activity.isFinishing());
  }

  @Test
  public void searchAndMediaKeysOpenRecognizerAlsoWhenPressedBeforeTheServiceIsBound() {
    Host.bindService();
    controller = Host.controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
    activity = controller.get();

    activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
    Host.settle();
    // Both keys open a default request; the first is answered with null so the second shows up as
    // a new one.
    assertEquals(SpeechHelper.REQUEST_DEFAULT, Host.answer(controller, (String[]) null).requestCode);
    activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    Host.settle();
    assertEquals(SpeechHelper.REQUEST_DEFAULT, shadowOf(activity).getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void noActionIsShownSpokenAndAskedAgain() {
    start();
    Host.press(R.id.buttonDefault);

    Host.answer(controller, "hello there");

    // The no-action error is shown and spoken, and the default question is asked again, as the
    // next answer shows.
    String error = activity.getString(R.string.response_error_no_action);
    assertEquals(error, Host.shown(activity));
    assertEquals(error, Host.spoken());
    assertEquals(SpeechHelper.REQUEST_DEFAULT, Host.answer(controller, "search cats").requestCode);
    assertEquals("cats", Host.lastStarted(activity).getStringExtra(SearchManager.QUERY));
  }

  @Test
  public void cancelWordAnswersCancelledThenIdle() {
    start();
    Host.press(R.id.buttonDefault);

    Host.answer(controller, "cancel");

    // shownTexts keeps every text shown, so "Cancelled." can be found even though the screen is
    // back to idle.
    assertTrue(Host.shownTexts.contains("Cancelled."));
    assertEquals("Cancelled.", Host.spoken());
    assertEquals(IDLE, Host.shown(activity));
    assertFalse(activity.isFinishing());
  }

  @Test
  public void quitWordClosesApp() {
    start();
    Host.press(R.id.buttonDefault);

    Host.answer(controller, "quit");

    // Unlike cancel, quit finishes the activity.
    assertTrue(activity.isFinishing());
  }

  @Test
  public void recognizerCancelledGoesBackToIdle() {
    start();
    Host.press(R.id.buttonDefault);

    // A null answer means the recognizer was cancelled: the screen goes back to idle and nothing
    // new is asked.
    Host.answer(controller, (String[]) null);

    assertEquals(IDLE, Host.shown(activity));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void callAsksPhoneTypeOfferingOnlyTheContactsTypes() {
    Host.contact("John Smith", Phone.TYPE_HOME, "0201234567");
    Host.contact("John Smith", Phone.TYPE_MOBILE, "0612345678");
    Host.contact("Mary Jones", Phone.TYPE_WORK, "0307654321");
    start();
    Host.press(R.id.buttonDefault);

    Host.answer(controller, "call John Smith");
    // Only home and mobile are offered, the types John has, plus cancel; Mary's work number plays
    // no part.
    assertEquals("Which number of John Smith: home, mobile or cancel", Host.shown(activity));
    assertEquals(SpeechHelper.REQUEST_CALL_PHONETYPE, Host.answer(controller, "mobile").requestCode);

    Intent call = Host.lastStarted(activity);
    assertEquals(Intent.ACTION_CALL, call.getAction());
    // ACTION_CALL dials the mobile number chosen by the answer.
    assertEquals("tel:0612345678", call.getDataString());
  }

  @Test
  public void callConfirmationRetryAsksWhoAgainAndCancelStops() {
    Host.contact("John Smith", Phone.TYPE_MOBILE, "0612345678");
    // At 100 even the close match "Jon Smith" must be confirmed first.
    Host.prefs().edit().putInt("call_certain", 100).commit();
    start();
    Host.press(R.id.buttonCall);

    Host.answer(controller, "Jon Smith");
    assertEquals("Call John Smith on mobile?", Host.shown(activity));
    // Retry replies to the confirmation and asks who to call again.
    assertEquals(SpeechHelper.REQUEST_CALL_CONFIRM, Host.answer(controller, "retry").requestCode);
    assertEquals("Who do you want to call?", Host.shown(activity));
    assertEquals(SpeechHelper.REQUEST_CALL, Host.answer(controller, "Jon Smith").requestCode);
    // Cancel replies to the repeated confirmation and stops without starting anything.
    Host.answer(controller, "cancel");

    assertEquals("Cancelled.", Host.spoken());
    assertNull(Host.lastStarted(activity));
  }

  @Test
  public void textIsWrittenConfirmedAndSentToTheMobileNumber() {
    Host.contact("John Smith", Phone.TYPE_HOME, "0201234567");
    Host.contact("John Smith", Phone.TYPE_MOBILE, "0612345678");
    start();
    Host.press(R.id.buttonDefault);

    Host.answer(controller, "text John Smith");
    // The text flow asks write, open or cancel; write asks for the message, which is read back
    // lowercased with send, retry or cancel.
    assertEquals("Text John Smith: write, open or cancel?", Host.shown(activity));
    Host.answer(controller, "write");
    assertEquals("What is your message?", Host.shown(activity));
    Host.answer(controller, "I am running late");
    assertEquals("Your message: i am running late. Send, retry or cancel?", Host.shown(activity));
    Host.answer(controller, "send");

    assertEquals("Your text has been sent.", Host.spoken());
    // The SMS goes to the mobile number, not the home one.
    assertEquals("0612345678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    assertEquals("i am running late", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
  }

  @Test
  public void textOpenAndContactWithoutMobile() {
    Host.contact("John Smith", Phone.TYPE_MOBILE, "0612345678");
    Host.contact("Mary Jones", Phone.TYPE_HOME, "0201234567");
    start();
    Host.press(R.id.buttonSms);

    Host.answer(controller, "John Smith");
    // Open hands the mobile number to a messaging app through an sms: URI instead of sending.
    Host.answer(controller, "open");
    Intent open = Host.lastStarted(activity);
    assertEquals(Intent.ACTION_VIEW, open.getAction());
    assertEquals("sms:0612345678", open.getDataString());

    Host.press(R.id.buttonSms);
    Host.answer(controller, "Mary Jones");
    // Mary only has a home number, so texting her ends in a spoken error.
    assertEquals("Mary Jones has no mobile number.", Host.spoken());
  }

  @Test
  public void searchButtonSearchesTheWordsAndSearchAloneAsksForThem() {
    start();
    Host.press(R.id.buttonSearch);

    // The search button uses all heard words as the query, with no action word needed.
    Host.answer(controller, "cheap flights");
    Intent search = Host.lastStarted(activity);
    assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
    assertEquals("cheap flights", search.getStringExtra(SearchManager.QUERY));

    Host.press(R.id.buttonDefault);
    // "search" alone leaves no subject, so the search question is asked next.
    Host.answer(controller, "search");
    assertEquals("What do you want to search for?", Host.shown(activity));
    assertEquals(SpeechHelper.REQUEST_SEARCH, shadowOf(activity).getNextStartedActivityForResult().requestCode);
  }

  @Test
  public void navigateStartsGoogleNavigation() {
    Host.install("com.google.android.apps.maps", "Maps");
    Host.install("com.waze", "Waze");
    start();
    Host.press(R.id.buttonDefault);

    // With Maps and Waze installed and no navigation_app stored, Google navigation is used, with
    // the place lowercased.
    Host.answer(controller, "navigate to Amsterdam");

    Intent navigation = Host.lastStarted(activity);
    assertEquals(Intent.ACTION_VIEW, navigation.getAction());
    assertEquals("google.navigation:q=amsterdam", navigation.getDataString());
  }

  @Test
  public void navigateWithoutAppAnswersErrorAndSygicGetsCoordinatesOfKnownPlacesOnly() {
    // Amsterdam gets coordinates in the shadowed place lookup; Nowhere Street gets none.
    Host.Places.add("amsterdam", 52.37, 4.89);
    start();
    Host.press(R.id.buttonNavigate);
    Host.answer(controller, "Amsterdam");
    // With no navigation app installed, the command ends in a spoken error.
    assertEquals("No navigation app is installed.", Host.spoken());

    Host.install("com.sygic.aura", "Sygic");
    Host.press(R.id.buttonNavigate);
    Host.answer(controller, "Nowhere Street");
    // Sygic needs coordinates, so a place the lookup cannot find ends in an error and starts no
    // intent.
    assertEquals("That place could not be found.", Host.spoken());
    assertNull(Host.lastStarted(activity));

    Host.press(R.id.buttonNavigate);
    Host.answer(controller, "Amsterdam");
    // Sygic's URI gives longitude before latitude, 4.89 then 52.37, and then the travel mode.
    assertEquals("http://com.sygic.aura/coordinate|4.89|52.37|car", Host.lastStarted(activity).getDataString());
  }

  @Test
  public void openStartsBestMatchingAppAndTellsWhenItCannotBeStarted() {
    Host.install("com.example.calculator", "Calculator");
    Host.install("com.example.calendar", "Calendar");
    // Listed by the launcher query alone, so it has no launch intent.
    ResolveInfo notes = new ResolveInfo();
    notes.activityInfo = new ActivityInfo();
    notes.activityInfo.applicationInfo = new ApplicationInfo();
    notes.activityInfo.applicationInfo.packageName = notes.activityInfo.packageName = "com.example.notes";
    notes.activityInfo.applicationInfo.nonLocalizedLabel = "Notes";
    shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notes);
    start();
    Host.press(R.id.buttonDefault);

    // "calculator" matches Calculator better than Calendar, and its launch intent is started.
    Host.answer(controller, "open calculator");

    assertEquals("com.example.calculator", Host.lastStarted(activity).getComponent().getPackageName());

    Host.press(R.id.buttonOpen);
    Host.answer(controller, "notes");
    // Notes is found by name but has no launch intent, so the error is spoken and nothing starts.
    assertEquals("No app was found for this action.", Host.spoken());
    assertNull(Host.lastStarted(activity));
  }

  @Test
  public void youtubeWithoutAppOpensBrowserSearch() {
    start();
    Host.press(R.id.buttonDefault);

    Host.answer(controller, "youtube funny cats");

    Intent browser = Host.lastStarted(activity);
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // With no YouTube app, the query opens the YouTube results page in a browser, its space
    // encoded as %20.
    assertEquals("http://www.youtube.com/results?search_query=funny%20cats", browser.getDataString());
  }

  @Test
  public void mediaButtonAsksWhatAndSearchesMedia() {
    start();
    Host.press(R.id.buttonMedia);

    // The media button asks for the title, so the whole answer becomes the media search query.
    Host.answer(controller, "bohemian rhapsody");

    Intent media = Host.lastStarted(activity);
    assertEquals(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH, media.getAction());
    assertEquals("bohemian rhapsody", media.getStringExtra(SearchManager.QUERY));
  }
}
