/*
 * Pairs a package name with a display label and turns that package into a launch intent through
 * PackageManager. The static getAppList builds a label-to-package map of the activities that
 * answer the MAIN action with the LAUNCHER category.
 */
package nl.galtevan.speechcommander;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.HashMap;
import java.util.List;

public class AppData {
	private String appPackageName;
	private String appLabel;
	
	public AppData(final Context context, String packageName, String label){
		appPackageName = packageName; 
		appLabel = label;
	}
	
	public String getLabel(){
		return appLabel;
	}
	
	public String getPackageName(){
		return appPackageName;
	}
	
	public Intent getAppIntent(final Context context){
		final PackageManager pm = context.getPackageManager();
		// Returns null when the package has no launchable activity.
		return pm.getLaunchIntentForPackage(appPackageName);
	}
	
	// Public static methods
	public static HashMap<String, String> getAppList(final Context context){
		final PackageManager pm = context.getPackageManager();
		
		final HashMap<String, String> tempList = new HashMap<String, String>();
		final Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		final List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo rInfo : list) {
			final ApplicationInfo appInfo = rInfo.activityInfo.applicationInfo;
			// Keys are labels, so two apps with the same label keep only the last package put. An
			// app with several launcher activities is put once per activity under the same key.
			tempList.put(appInfo.loadLabel(pm).toString(), appInfo.packageName);
		}
		return tempList;
	}
}
