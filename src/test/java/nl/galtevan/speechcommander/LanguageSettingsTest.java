/*
 * Drives the main activity through settings and language changes and checks which language each
 * speech request carries, where the spoken prompt goes, and how call certainty and the navigation
 * app setting steer the outcome. Every test starts from Host.setUp, with Host.recognizer given
 * en-US, de-DE and fr-FR and online speech switched off, and Host.tearDown runs after each. Tests
 * that need an activity call start, which keeps the controller for later lifecycle steps and for
 * Host.answer. The last tests call LanguageHelper and ListPreferenceMultiSelect directly, with no
 * activity.
 */
package nl.galtevan.speechcommander;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.RecognizerIntent;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Switching the recognition language, and the settings taking effect. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSettingsTest {
  /**
   * Kept so a test can move the activity through pause, stop, restart and resume and pass it to
   * Host.answer.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    Host.setUp();
    // A test that needs other codes calls Host.recognizer again before start, replacing this
    // setup.
    Host.recognizer("en-US", "en-US", "de-DE", "fr-FR");
    // Online speech is off by default so prompts go to the local engine, where Host.spoken can
    // read them; the online test turns it back on itself.
    Host.prefs().edit().putBoolean("use_online_google_tts", false).commit();
  }

  @After
  public void tearDown() {
    Host.tearDown();
  }

  /**
   * Must run before any helper that reads activity or controller.
   */
  private void start() {
    controller = Host.start();
    activity = controller.get();
  }

  /** Checks these quick-selection languages in the settings screen's multi-select and presses OK. */
  @SuppressWarnings("deprecation")
  private void pickInSettings(int... items) {
    // The menu click records the settings start intent, and SettingsActivity is then built from
    // that very intent.
    shadowOf(activity).clickMenuItem(R.id.menu_settings);
    // The main activity is paused and stopped as if covered by settings, and at the end restarted
    // and resumed, so the choice has to take effect through the same lifecycle a user goes
    // through.
    controller.pause().stop();
    PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, Host.lastStarted(activity)).setup().get();
    // Position 3 of the preference screen is taken to be the quick-selection languages entry;
    // reordering the settings screen breaks this helper.
    settings.getPreferenceScreen().onItemClick(null, null, 3, 0);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Indices follow the multi-select's entry order, and each click toggles that entry.
    for (int item : items) {
      shadowOf(dialog).clickOnItem(item);
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs what the OK click posted to the main looper, so the value is stored before the main
    // activity comes back.
    shadowOf(Looper.getMainLooper()).idle();
    controller.restart().resume();
    Host.settle();
  }

  @Test
  public void pickedQuickLanguageNamesButtonAndIsRecognizedByActionButtons() {
    start();
    // Items 1 and 2 select French and German, and the stored value joins their display names with
    // a bar.
    pickInSettings(1, 2);
    assertEquals("French (France)|German (Germany)", Host.prefs().getString("recognizer_languages", null));

    Host.press(R.id.buttonLanguage);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The quick dialog puts Default first, so index 2 here is German.
    assertArrayEquals(new CharSequence[] {"Default", "French (France)", "German (Germany)"}, shadowOf(dialog).getItems());
    shadowOf(dialog).clickOnItem(2);

    assertEquals("German (Germany)", ((Button) activity.findViewById(R.id.buttonLanguage)).getText().toString());
    // Picking a quick language fills the call button's flag field, and picking Default at index 0
    // below empties it again.
    assertNotNull(ReflectionHelpers.getField(activity.findViewById(R.id.buttonCall), "flag"));
    Host.press(R.id.buttonCall);
    // The call button now asks in the picked de-DE, while the default button below still asks in
    // en-US, so the quick language applies to the action buttons only.
    assertEquals("de-DE", Host.answer(controller, (String[]) null).intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    Host.press(R.id.buttonDefault);
    assertEquals("en-US", Host.answer(controller, (String[]) null).intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

    Host.press(R.id.buttonLanguage);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertNull(ReflectionHelpers.getField(activity.findViewById(R.id.buttonCall), "flag"));
  }

  @Test
  public void languageOfACountryWithoutFlagShowsTheUnknownFlag() {
    // Replaces the setUp codes so en-SS is offered, and stores its display name directly as the
    // only quick language instead of going through settings.
    Host.recognizer("en-US", "en-US", "en-SS");
    Host.prefs().edit().putString("recognizer_languages", "English (South Sudan)").commit();
    start();

    Host.press(R.id.buttonLanguage);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

    Button language = (Button) activity.findViewById(R.id.buttonLanguage);
    assertEquals("English (South Sudan)", language.getText().toString());
    // Index 0 of getCompoundDrawables is the left drawable, where the flag sits; a country with no
    // flag drawable shows flag_unknown.
    assertEquals(R.drawable.flag_unknown, shadowOf(language.getCompoundDrawables()[0]).getCreatedFromResId());
  }

  @Test
  public void actionWithLanguageNameAsksAgainInThatLanguageForTheWholeRequest() {
    Host.prefs().edit().putString("recognizer_languages", "German (Germany)").commit();
    start();
    Host.press(R.id.buttonDefault);

    // An action word followed by a language name opens the call question in that language.
    ShadowActivity.IntentForResult request = Host.answer(controller, "call german");
    // This answers the call request that "call german" opened, which already asks in de-DE.
    request = Host.answer(controller, "nobody at all");
    assertEquals(SpeechHelper.REQUEST_CALL, request.requestCode);
    assertEquals("de-DE", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // No contacts exist in this test, so those words match nobody and the question is asked again;
    // answering it with null shows it is still in de-DE.
    request = Host.answer(controller, (String[]) null);
    assertEquals(SpeechHelper.REQUEST_CALL, request.requestCode);
    assertEquals("de-DE", request.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
  }

  @Test
  public void emptyQuickListIsSpokenAndShown() {
    start();

    // No quick language is stored in this test, so the language button has nothing to offer and
    // reports the error both on screen and aloud.
    Host.press(R.id.buttonLanguage);

    String error = activity.getString(R.string.response_error_no_selectable_language);
    assertEquals(error, Host.shown(activity));
    assertEquals(error, Host.spoken());
  }

  @Test
  public void speechOutputOffSpeaksNothingAndWaitsTwoSecondsBeforeListeningAgain() {
    Host.prefs().edit().putBoolean("use_tts", false).commit();
    start();
    Host.press(R.id.buttonDefault);

    long before = SystemClock.uptimeMillis();
    // With speech output off, at least 2000 ms of uptime pass before listening again, as nothing
    // spoken can mark the end of the prompt.
    Host.answer(controller, "call");

    assertTrue(SystemClock.uptimeMillis() - before >= 2000);
    assertEquals(SpeechHelper.REQUEST_CALL, Host.answer(controller, (String[]) null).requestCode);
    // Host.spoken stays null, so nothing reached the speech engine.
    assertNull(Host.spoken());

    // A press followed at once by pause must start no recognizer, even after the delay has run
    // out.
    activity.findViewById(R.id.buttonDefault).performClick();
    controller.pause();
    Host.settle();
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void onlineSpeechSettingChoosesOnlineAudioOrTheLocalEngine() {
    Host.prefs().edit().putBoolean("use_online_google_tts", true).commit();
    final List<DataSource> sources = new ArrayList<DataSource>();
    // Records every data source handed to a MediaPlayer and reports each as 100 ms long with no
    // preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      sources.add(source);
      return new ShadowMediaPlayer.MediaInfo(100, 0);
    });
    start();
    Host.press(R.id.buttonDefault);
    // The prompt reaches the player as a translate_tts URL with the text form-encoded, spaces as
    // plus and the question mark as %3F, and tl=en for the language.
    assertTrue(sources.contains(DataSource.toDataSource("http://translate.google.com/translate_tts?ie=UTF-8&q=What+do+you+want+to+do%3F&tl=en")));
    assertNull(Host.spoken());

    // Switched off without restarting the activity; the next prompt already goes to the local
    // engine, so the setting is read on each press, not only at start.
    Host.prefs().edit().putBoolean("use_online_google_tts", false).commit();
    // Closes the still-open recognizer request before pressing again.
    Host.answer(controller, (String[]) null);
    Host.press(R.id.buttonDefault);
    assertEquals("What do you want to do?", Host.spoken());
  }

  @Test
  public void callCertaintyDecidesBetweenCallingAtOnceAndConfirming() {
    Host.contact("John Smith", Phone.TYPE_MOBILE, "0612345678");
    // At 90 the close match of "Jon Smith" to John Smith is certain enough to dial at once; at 100
    // the same answer falls short and asks for confirmation first.
    Host.prefs().edit().putInt("call_certain", 90).commit();
    start();

    Host.press(R.id.buttonCall);
    Host.answer(controller, "Jon Smith");
    assertEquals("tel:0612345678", Host.lastStarted(activity).getDataString());

    Host.prefs().edit().putInt("call_certain", 100).commit();
    Host.press(R.id.buttonCall);
    Host.answer(controller, "Jon Smith");
    // Nothing is started until the confirmation request is answered with yes.
    assertNull(Host.lastStarted(activity));
    assertEquals(SpeechHelper.REQUEST_CALL_CONFIRM, Host.answer(controller, "yes").requestCode);
    assertEquals("tel:0612345678", Host.lastStarted(activity).getDataString());

    // The summary attribute is kept as a prefix, and a summary set later is appended after one
    // space.
    SeekBarPreference literal = new SeekBarPreference(activity,
        Robolectric.buildAttributeSet().addAttribute(android.R.attr.summary, "Call at once from").build());
    literal.setSummary("90%");
    assertEquals("Call at once from 90%", literal.getSummary());
  }

  @Test
  public void navigationAppSettingPicksWaze() {
    Host.install("com.google.android.apps.maps", "Maps");
    Host.install("com.waze", "Waze");
    // In the navigation list value 2 belongs to Waze.
    Host.prefs().edit().putString("navigation_app", "2").commit();
    start();
    Host.press(R.id.buttonDefault);

    Host.answer(controller, "navigate to Utrecht");

    // The spoken place is lowercased in the waze query.
    assertEquals("waze://?q=utrecht", Host.lastStarted(activity).getDataString());
  }

  @Test
  public void languageCodesAreReadInTheirForms() {
    // Both a hyphen and an underscore separate language and region, and cmn yields the same Locale
    // as the zh tag.
    assertEquals(new Locale("en", "US"), LanguageHelper.codeToLocale("en-US"));
    assertEquals(new Locale("en", "US"), LanguageHelper.codeToLocale("en_US"));
    assertEquals(Locale.forLanguageTag("zh-Hans-CN"), LanguageHelper.codeToLocale("cmn-Hans-CN"));
    // A code without a region, with a language the helper does not accept, or null all give null.
    assertNull(LanguageHelper.codeToLocale("en"));
    assertNull(LanguageHelper.codeToLocale("zh-Hans"));
    assertNull(LanguageHelper.codeToLocale("xyz-AB"));
    assertNull(LanguageHelper.codeToLocale(null));
  }

  @Test
  public void defaultRecognitionCodeFallsBackFromAppLanguageToDisplayNameToRecognizer() {
    LanguageHelper.initialize(Host.app());
    Host.settle();
    // With the setUp codes the default comes out as en-US.
    assertEquals("en-US", LanguageHelper.getVoiceRecognitionDefaultCode());

    // With de-DE and en_US on offer, en_US wins over de-DE and is returned in the underscore form
    // it was listed in.
    Host.recognizer("de-DE", "de-DE", "en_US");
    LanguageHelper.initialize(Host.app());
    Host.settle();
    assertEquals("en_US", LanguageHelper.getVoiceRecognitionDefaultCode());

    // Neither code here is English, so the result is de-DE.
    Host.recognizer("de-DE", "de-DE", "nl-NL");
    LanguageHelper.initialize(Host.app());
    Host.settle();
    assertEquals("de-DE", LanguageHelper.getVoiceRecognitionDefaultCode());
  }

  @Test
  public void storedMultiSelectValueIsSplitAndNothingStoredGivesNull() {
    // The stored value is split on the bar into display names, in stored order.
    assertArrayEquals(new String[] {"French (France)", "German (Germany)"},
        ListPreferenceMultiSelect.parseStoredValue("French (France)|German (Germany)"));
    // Both a missing and an empty stored value give null rather than an empty array.
    assertNull(ListPreferenceMultiSelect.parseStoredValue(null));
    assertNull(ListPreferenceMultiSelect.parseStoredValue(""));
  }
}
