/*
 * Finds which navigation apps are installed and builds intents that send a spoken location to one
 * of them. updateNavigationList rebuilds a static table keyed by the NAVIGATION_ constants with a
 * display label for each app found. The two getters turn that table into parallel label and key
 * arrays, and hasNavigation checks it. Until the list is updated, the table is empty.
 * getNavigation picks an intent builder by key; for NAVIGATION_SYGIC it geocodes the text first
 * and throws if no coordinates come back.
 */
package nl.galtevan.speechcommander;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.util.SparseArray;

import java.util.List;

public class NavigationHelper
{
  public static final String GOOGLE_NAVIGATION_LABEL = "Google";

  public static final int NAVIGATION_GOOGLE = 1;
  public static final int NAVIGATION_WAZE = 2;
  public static final int NAVIGATION_SYGIC = 3;
  public static final int NAVIGATION_NAVIGON = 4;

  /**
   * SparseArray keeps its keys sorted, so index i in both getters' arrays refers to the same app,
   * in ascending key order.
   */
  private static SparseArray<String> navigationList = new SparseArray<String>();

  public static CharSequence[] getAvailableNavigationDisplayNames() {
    CharSequence[] cs = new CharSequence[navigationList.size()];
    for (int i = 0; i < cs.length; i++)
    {
      cs[i] = navigationList.valueAt(i);
    }
    return cs;
  }

  public static CharSequence[] getAvailableNavigationKeys() {
    CharSequence[] cs = new CharSequence[navigationList.size()];
    for (int i = 0; i < cs.length; i++)
    {
      // Keys are returned as decimal strings, for example NAVIGATION_WAZE becomes "2".
      cs[i] = Integer.toString(navigationList.keyAt(i));
    }
    return cs;
  }

  public static void updateNavigationList(Context context)
  {
    // A fresh table is built on each call, so apps removed since the last call disappear.
    navigationList = new SparseArray<String>();
    PackageManager pm = context.getPackageManager();
    SparseArray<Intent> navigationPackages = new SparseArray<Intent>();

    // getLaunchIntentForPackage gives null for a package that is not installed, and those entries
    // are skipped below. The NAVIGATION_NAVIGON entry is never null, so only the query decides for
    // it.
    navigationPackages.put(NavigationHelper.NAVIGATION_GOOGLE, pm.getLaunchIntentForPackage("com.google.android.apps.maps"));
    navigationPackages.put(NavigationHelper.NAVIGATION_WAZE, pm.getLaunchIntentForPackage("com.waze"));
    navigationPackages.put(NavigationHelper.NAVIGATION_SYGIC, pm.getLaunchIntentForPackage("com.sygic.aura"));
    navigationPackages.put(NavigationHelper.NAVIGATION_NAVIGON, new Intent("android.intent.action.navigon.START_PUBLIC"));

    for (int i = 0; i < navigationPackages.size(); i++)
    {
      int key = navigationPackages.keyAt(i);
      Intent intent = navigationPackages.get(key);

      if (intent != null)
      {
        if (key == NAVIGATION_GOOGLE)
        {
          // Google needs no query and gets the fixed label.
          navigationList.put(key, GOOGLE_NAVIGATION_LABEL);
        }
        else
        {
          List<ResolveInfo> handlers = pm.queryIntentActivities(intent, 0);
          if (handlers.size() > 0)
          {
            // Labelled by the app whose activity answers the intent, as Navigon's intent names no package.
            navigationList.put(key, (String)handlers.get(0).activityInfo.applicationInfo.loadLabel(pm));
          }
        }
      }
    }
  }

  public static Boolean hasNavigation(int navigationApp)
  {
    return (navigationList.get(navigationApp) != null) ? true : false;
  }

  /**
   * An unknown key returns null. The location text is put into the URI for Google and
   * NAVIGATION_WAZE without encoding.
   */
  public static Intent getNavigation(Context context, int navigationApp, String location) throws NavigationHelperException
  {
    Intent navigation = null;
    switch(navigationApp)
    {
      case NavigationHelper.NAVIGATION_GOOGLE:
        navigation = getGoogleNavigation(location);
        break;
      case NavigationHelper.NAVIGATION_WAZE:
        navigation = getWaze(location);
        break;
      case NavigationHelper.NAVIGATION_SYGIC:
        Address address = getAddressFromString(context, location);

        if (address != null && address.hasLatitude() && address.hasLongitude()) {
          navigation = getSygic(address.getLongitude(), address.getLatitude());
        } else {
          throw new NavigationHelperException();
        }
        break;
      case NavigationHelper.NAVIGATION_NAVIGON:
        navigation = getNavigon(location);
        break;
    }

    return navigation;
  }

  public static Intent getWaze(String location) {
    Intent wazeIntent;
    try
    {
      String strUri = "waze://?q=" + location;
      wazeIntent = new Intent(
        Intent.ACTION_VIEW, Uri.parse(strUri)
      );

    } catch (ActivityNotFoundException ex)
    {
      wazeIntent = new Intent(
        Intent.ACTION_VIEW, Uri
        .parse("market://details?id=com.waze")
      );
    }
    return wazeIntent;
  }

  public static Intent getSygic(Double Longitude, Double Latitude){
    // The values are joined with '|' as longitude, latitude, then car. For example, 4.9 and 52.3
    // give "|4.9|52.3|car" after the prefix.
    String strUri = "http://com.sygic.aura/coordinate|"+Longitude+"|"+Latitude+"|car";
    return new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
  }

  public static Intent getGoogleNavigation(String location) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + location));
  }

  public static Intent getNavigon(String location) {
    // The address goes in as free text in the extra rather than in a URI.
    Intent navigationIntent = new Intent("android.intent.action.navigon.START_PUBLIC");
    navigationIntent.putExtra("free_text_address", location);
    return navigationIntent;
  }

  /**
   * Applies the same test that getNavigation uses for NAVIGATION_SYGIC.
   */
  public static Boolean isValidLocation(Address address) {
    if (address == null) {
      return false;
    }
    else if (!address.hasLatitude() || !address.hasLongitude()) {
      return false;
    }
    return true;
  }

  public static Address getAddressFromString(Context context, String location)
  {
    Geocoder geocoder = new Geocoder(context);
    Address address = null;
    try {
      // Only the first match is used. An empty result list throws on get(0), and that exception,
      // like any geocoder error, is caught so null is returned.
      address = geocoder.getFromLocationName(location, 1).get(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return address;
  }
}
