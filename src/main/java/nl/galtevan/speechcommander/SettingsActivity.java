package nl.galtevan.speechcommander;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

/**
 * The settings screen over pref_general. Its two lists are filled here: the recognizer's languages
 * for the quick selection, and the installed navigation apps.
 */
public class SettingsActivity extends PreferenceActivity {

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.pref_general);

    // Display names as LanguageHelper received them from the recognizer; none before its answer.
    CharSequence[] languages = LanguageHelper.getCompleteLanguageList();
    if (languages == null) {
      languages = new CharSequence[0];
    }
    ListPreference languagePreference = (ListPreference) findPreference(getString(R.string.pref_recognizer_languages_key));
    languagePreference.setEntries(languages);
    languagePreference.setEntryValues(languages);

    // The stored value is the NAVIGATION_* key that SpeechHandler reads.
    NavigationHelper.updateNavigationList(this);
    ListPreference navigationPreference = (ListPreference) findPreference(getString(R.string.pref_navigation_app_key));
    navigationPreference.setEntries(NavigationHelper.getAvailableNavigationDisplayNames());
    navigationPreference.setEntryValues(NavigationHelper.getAvailableNavigationKeys());
  }
}
