/*
 * Stand-in for the YouTube Android Player API's YouTubeIntents, which no registry serves: only the
 * members SpeechHandler calls, doing their work through the PackageManager.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class YouTubeIntents {
  private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

  private YouTubeIntents() {
  }

  public static boolean isYouTubeInstalled(Context context) {
    try {
      context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  public static boolean canResolveSearchIntent(Context context) {
    return canResolve(context, createSearchIntent(context, ""));
  }

  public static boolean canResolvePlayVideoIntent(Context context) {
    return canResolve(context, createPlayVideoIntent(context, ""));
  }

  /** Opens the YouTube app's search for the query. */
  public static Intent createSearchIntent(Context context, String query) {
    return new Intent(Intent.ACTION_SEARCH).setPackage(YOUTUBE_PACKAGE).putExtra("query", query);
  }

  /** Plays the video with the given id in the YouTube app. */
  public static Intent createPlayVideoIntent(Context context, String videoId) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)).setPackage(YOUTUBE_PACKAGE);
  }

  private static boolean canResolve(Context context, Intent intent) {
    return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
  }
}
