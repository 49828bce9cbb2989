/*
 * Keeps the recognizer language state in static fields: a map from localized display name to
 * recognizer language code, a quick-pick list read from shared preferences, and the picked entry.
 * initialize sets applicationLocale, which localeToDisplay and getVoiceRecognitionDefaultCode
 * read, so it has to run before them. It then sends an ordered broadcast; the map is filled later,
 * when onReceive gets the results. After a list load or a new pick, every registered listener's
 * onLanguagePickerUpdate is called.
 */
package nl.galtevan.speechcommander;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Get list of available languages for voice recognition. Provides a human-readable (translated and sorted) listing
 * to the user.
 */
public class LanguageHelper extends BroadcastReceiver {

    /** The language list that is currently loaded */
    private static HashMap<String, String> languageCodeList = new HashMap<String, String>();

    /** The quick language list, reflecting the quick selection in the Preferences screen */
    private static List<String> languageQuickList = null;

    /** The quick language selected from languageQuickList */
    private static String languageQuickSelected = null;

    /**
     * Listeners called from onReceive and setVoiceRecognitionLanguage; they stay registered until
     * they are removed.
     */
    private static ArrayList<LanguageHelperListener> languageHelperListener = new ArrayList<LanguageHelperListener>();

    /**
     * Null until initialize runs; getVoiceRecognitionDefaultCode dereferences it.
     */
    private static Locale applicationLocale = null;

    private static String languageListDefault = null;

    /**
     * The recognizer's own preferred language code from the broadcast result; it stays null until
     * a result carries EXTRA_LANGUAGE_PREFERENCE.
     */
    private static String voiceRecognitionDefaultCode = null;

    private LanguageHelper() {
        // cannot be instantiated.
    }

    public static void initialize(Context context) {

        Locale systemLocale = Locale.getDefault();
        // The app locale comes from the R.string.Language resource code; when its language differs
        // from the system locale's, that resource locale becomes applicationLocale, and display
        // names are rendered in it.
        Locale appLocale = LanguageHelper.codeToLocale(context.getResources().getString(R.string.Language));
        if (systemLocale.getLanguage() != appLocale.getLanguage()) {
            applicationLocale = appLocale;
        } else {
            applicationLocale = systemLocale;
        }
        // This only starts the broadcast, so getCompleteLanguageList may still return null right
        // after initialize returns.
        updateLanguageList(context);
        updateQuickSelectionList(context);
    }

    public static void addLanguageHelperListener(LanguageHelperListener listener) {
        languageHelperListener.add(listener);
    }

    public static void removeLanguageHelperListener(LanguageHelperListener listener) {
        languageHelperListener.remove(listener);
    }

    /**
     * Although it is an instance method, it clears the shared static listener list, which removes
     * the listeners of every picker.
     */
    public void removeLanguageHelperListener() {
        languageHelperListener.clear();
    }

    public static void updateLanguageList(Context context) {
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        LanguageHelper lh = new LanguageHelper();
        // A new LanguageHelper is the final result receiver; its onReceive reads the result extras
        // that the recognizer sets.
        context.sendOrderedBroadcast(detailsIntent, null, lh, null, Activity.RESULT_OK, null, null);
    }

    public static int getQuickSelectionSize() {
        // Minus one leaves out the default entry at index 0; two stored languages give a list of
        // three and a size of 2.
        return (languageQuickList == null) ? 0 : languageQuickList.size() - 1;
    }

    public static void updateQuickSelectionList(Context context) {
        // Set list of quick selection, used in several selection pickers
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String quickSelectionRaw = sharedPref.getString(context.getResources().getString(R.string.pref_recognizer_languages_key), null);

        // A null result, when nothing is stored, leaves a list that holds only the default entry.
        String[] quickSelectionList = ListPreferenceMultiSelect.parseStoredValue(quickSelectionRaw);
        List<String> al;

        if (quickSelectionList != null) {
            al = new ArrayList<String>(Arrays.asList(quickSelectionList));

            // The list is sorted before the default entry is inserted, so the default stays at
            // index 0.
            Collections.sort(al);
        } else {
            al = new ArrayList<String>();
        }

        // Add the default language option to the top of the list.
        languageListDefault = context.getResources().getString(R.string.Language_default);
        al.add(0, languageListDefault);

        languageQuickList = al;
    }

    public static CharSequence[] getQuickLanguageList() {
        // The array order matches languageQuickList, so the dialog's item index can go straight to
        // setVoiceRecognitionLanguage.
        return languageQuickList.toArray(new String[languageQuickList.size()]);
    }

    public static CharSequence[] getCompleteLanguageList() {
        CharSequence[] langlist;
        if (languageCodeList.size() == 0) {
            langlist = null;
        } else {
            // Keys are display names, sorted alphabetically; an empty map gives null instead of an
            // empty array.
            langlist = languageCodeList.keySet().toArray(new CharSequence[languageCodeList.size()]);
            Arrays.sort(langlist);
        }
        return langlist;
    }

    public static void setVoiceRecognitionLanguage(int index) {
        // Index 0 picks the default entry, which makes getVoiceRecognitionPickedCode fall back to
        // the default code.
        languageQuickSelected = languageQuickList.get(index);

        for (LanguageHelperListener lhl : languageHelperListener) {
            lhl.onLanguagePickerUpdate();
        }
    }

    public static String getVoiceRecognitionCode(boolean useDefaultLanguage) {
        return useDefaultLanguage ? getVoiceRecognitionDefaultCode() : getVoiceRecognitionPickedCode();
    }

    public static String getVoiceRecognitionPickedCode() {
        // The picked entry is compared by reference with languageListDefault, the object stored at
        // index 0; a default, null or unknown pick falls back to the default code.
        return ((languageQuickSelected != languageListDefault) && (languageQuickSelected != null) && languageCodeList.containsKey(languageQuickSelected)) ? languageCodeList
                .get(languageQuickSelected) : getVoiceRecognitionDefaultCode();
    }

    public static String getVoiceRecognitionDefaultCode() {
        // For example, nl_NL becomes "nl-NL"; that code is returned if no recognizer preference
        // was received or the supported codes contain it.
        String appLanguage = applicationLocale.toString().replace("_", "-");
        // Otherwise the app locale's display name is looked up in the map, and failing that, the
        // recognizer's preferred code is returned.
        return (voiceRecognitionDefaultCode == null || languageCodeList.containsValue(appLanguage)) ? appLanguage : languageCodeList
                .containsKey(localeToDisplay(applicationLocale)) ? languageCodeList.get(localeToDisplay(applicationLocale))
                : voiceRecognitionDefaultCode;
    }

    public static Locale getAppLocale() {
        return applicationLocale;
    }

    public static Locale codeToLocale(String langCode) {
        Locale locale = null;
        // an iso3 standard is allowed, which is not translated by java.
        // This makes sure that an incoming iso3 code is translated to something readable by java.

        if (langCode != null) {
            // For example, "en-US" or "en_US" becomes Locale("en", "US").
            if (langCode.length() == 5) {
                // Short code with either "_" or "-" separator: a two letter ISO 639-1 language code combined with a two letter
                // ISO 3166-1 alpha-2 country code.
                locale = new Locale(langCode.substring(0, 2), langCode.substring(3));
            } else {
                // Otherwise expect something like [language code]-[optional 4 letter ISO 15924 script code]-[country code],
                // where a 3 letter ISO 639-3 language code is translated to a 2 letter one.
                String[] langPieces = langCode.split("-");
                // For example, "cmn-Hans-CN" splits into three pieces: cmn maps to zh, Hans is the
                // script, CN the country. A code with no "-" gives null.
                if (langPieces.length >= 2) {
                    String language = langPieces[0];
                    String script = "";
                    if (language.length() == 3) {
                        language = iso3to2(language);
                    }
                    // iso3to2 returns "" for an unknown code, which fails this length check and
                    // leaves the locale null.
                    if (language != null && language.length() == 2) {
                        if (langPieces[1].length() == 4) {
                            script = langPieces[1];
                        }
                            // With two pieces, the second one is the country, so "xx-Hans" has a
                            // four-letter country and gives null.
                            String country = (langPieces.length < 3) ? langPieces[1] : langPieces[2];
                        if (country.length() == 2) {
                            locale = new Locale.Builder().setLanguage(language).setScript(script).setRegion(country).build();
                        }
                    }
                }
            }
        }
        return locale;
    }

    public static String iso3to2(String lang) {
        // Lower-casing first means "CMN" also maps; cmn and yue are the only codes mapped.
        String iso6393 = lang.toLowerCase(Locale.US);
        if (iso6393.contentEquals("cmn") || iso6393.contentEquals("yue")) {
            return "zh"; // both Chinese dialects are in zh.
        } else {
            Log.e("LanguageHelper", "Could not find iso 639-3 code for " + lang);
            return "";
        }
    }

    public static String localeToDisplay(Locale locale) {
        // The name is rendered in applicationLocale; for example, nl_NL under an English locale
        // gives "Dutch (Netherlands)".
        return (locale == null) ? null : locale.getDisplayName(applicationLocale);
    }

    public static String codeToDisplay(String code) {
        Locale l = codeToLocale(code);
        return (l != null) ? localeToDisplay(l) : null;
    }

    public static String displayToCode(String language) {
        return languageCodeList.get(language);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With true, getResultExtras returns an empty bundle instead of null when no extras were
        // set.
        Bundle results = getResultExtras(true);
        if (results.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
            voiceRecognitionDefaultCode = results.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
        }
        if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
            List<String> supportedLanguages = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);

            // The map is rebuilt from scratch; codes that codeToLocale cannot parse are dropped,
            // and if two codes share a display name, the later one wins.
            languageCodeList.clear();
            for (String lang : supportedLanguages) {
                Locale locale = codeToLocale(lang);
                if (locale != null) {
                    String displayLang = localeToDisplay(locale);
                    languageCodeList.put(displayLang, lang);
                }
            }

            // Listeners are notified only when the result contains a supported-language list.
            for (LanguageHelperListener lhl : languageHelperListener) {
                lhl.onLanguagePickerUpdate();
            }

        }
    }
}
