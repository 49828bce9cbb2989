package nl.galtevan.speechcommander;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The help screen, showing the app's version.
 */
public class ActivityHelp extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);

    TextView version = (TextView) findViewById(R.id.helpVersionDisplay);
    try {
      version.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e) {
      // The app's own package is always installed.
    }
  }
}
