/*
 * Reads the default shared preferences by key string resource id. initialize stores the resources
 * and preferences in static fields that the getters use, so it must run first; cleanup empties
 * them again. MainActivity calls these in onResume and onPause.
 */
package nl.galtevan.speechcommander;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

public class PreferenceHelper
{
  /**
   * These are resource ids, not keys; each getter resolves the id to the key string first.
   */
  public static final int PREFERENCE_NAVIGATION_APP_KEY = R.string.pref_navigation_app_key;
  public static final int PREFERENCE_PRESENT_YOUTUBE_VIDEO_KEY = R.string.pref_present_youtube_video_key;
  public static final int PREFERENCE_CALL_CERTAIN_KEY = R.string.pref_call_certain_key;

  private static SharedPreferences prefs;
  private static Resources resources;

  public static void initialize(Context context) {
    resources = context.getResources();
    prefs = PreferenceManager.getDefaultSharedPreferences(context);
  }

  public static void cleanup() {
    prefs = null;
    resources = null;
  }

  public static String getPreferenceString(int resource, String defValue){
    // The stored value is returned if present, otherwise defValue.
    return prefs.getString(resources.getString(resource), defValue);
  }

  public static Boolean getPreferenceBoolean(int resource, boolean defValue){
    return prefs.getBoolean(resources.getString(resource), defValue);
  }

  public static Integer getPreferenceInteger(int resource, int defValue){
    return prefs.getInt(resources.getString(resource), defValue);
  }
}
