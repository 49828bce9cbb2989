/*
 * Starts the main activity under different recognizer and install setups and checks its first
 * screen, the error exit when no recognizer is set up, and where the settings, help and buy-pro
 * menu items lead. Every test starts from Host.setUp and ends with Host.tearDown. The settings
 * test builds SettingsActivity from the intent the menu started, so its lists show the recognizer
 * codes and installed apps prepared before start.
 */
package nl.galtevan.speechcommander;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, and the menu's settings screen, help and buy pro. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  @Before
  public void setUp() throws Exception {
    Host.setUp();
  }

  @After
  public void tearDown() {
    Host.tearDown();
  }

  @Test
  public void startShowsIdleResponseAndRecognizerLanguage() {
    Host.recognizer("en-US", "en-US", "de-DE");
    MainActivity activity = Host.start().get();

    assertEquals("Press a button or say a command.", Host.shown(activity));
    // With no quick language picked, the language button names the recognizer language.
    assertEquals("English (United States)", ((Button) activity.findViewById(R.id.buttonLanguage)).getText().toString());
    assertEquals("Call", ((TextView) activity.findViewById(R.id.textButtonCall)).getText().toString());
  }

  @Test
  public void startWithoutRecognizerShowsErrorAndCloses() {
    // There is no Host.recognizer call and the activity is only created, so a toast names the
    // missing speech intent and the activity finishes itself.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

    assertEquals(activity.getString(R.string.error_no_speech_intent), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void settingsListRecognizerLanguagesAndInstalledNavigationApps() {
    Host.recognizer("en-US", "nl-NL", "en-US", "de-DE");
    Host.install("com.google.android.apps.maps", "Maps");
    Host.install("com.waze", "Waze");
    // Navigon is installed together with its START_PUBLIC intent filter so that it appears in the
    // navigation list.
    Host.install("com.navigon.navigator", "Navigon", new IntentFilter("android.intent.action.navigon.START_PUBLIC"));
    MainActivity activity = Host.start().get();

    shadowOf(activity).clickMenuItem(R.id.menu_settings);
    Intent intent = Host.lastStarted(activity);
    assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

    @SuppressWarnings("deprecation")
    PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    @SuppressWarnings("deprecation")
    ListPreference languages = (ListPreference) settings.findPreference(settings.getString(R.string.pref_recognizer_languages_key));
    assertArrayEquals(new CharSequence[] {"Dutch (Netherlands)", "English (United States)", "German (Germany)"}, languages.getEntries());
    @SuppressWarnings("deprecation")
    ListPreference navigation = (ListPreference) settings.findPreference(settings.getString(R.string.pref_navigation_app_key));
    assertArrayEquals(new CharSequence[] {"Google", "Waze", "Navigon"}, navigation.getEntries());
    // Entry values are 1, 2 and 4, not list positions; the setting stores one of these.
    assertArrayEquals(new CharSequence[] {"1", "2", "4"}, navigation.getEntryValues());

    // Position 4 of the settings list opens the navigation app list, and item 2 of its dialog is
    // Navigon, whose value is 4.
    settings.getListView().performItemClick(null, 4, 4);
    Host.settle();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
    Host.settle();
    assertEquals("4", navigation.getValue());
  }

  @Test
  public void helpShowsVersion() {
    Host.recognizer("en-US", "en-US");
    MainActivity activity = Host.start().get();

    shadowOf(activity).clickMenuItem(R.id.menu_help);
    ActivityHelp help = Robolectric.buildActivity(ActivityHelp.class, Host.lastStarted(activity)).setup().get();

    // The help screen fills helpVersionDisplay with the version name, 1.0 under test.
    assertEquals("1.0", ((TextView) help.findViewById(R.id.helpVersionDisplay)).getText().toString());
  }

  @Test
  public void buyProOpensMarket() {
    Host.recognizer("en-US", "en-US");
    MainActivity activity = Host.start().get();

    shadowOf(activity).clickMenuItem(R.id.menu_buy_pro);

    Intent intent = Host.lastStarted(activity);
    // Buy pro opens the market details page of the pro package through ACTION_VIEW.
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals("market://details?id=nl.galtevan.speechcommander.pro", intent.getDataString());
  }
}
