package nl.galtevan.speechcommander;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric is the host. This does the host's part through the tests' Host (a speech
 * recognizer that tells its languages, install-time permissions, the binding of BluetoothService),
 * starts the activity that the manifest names as LAUNCHER and prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    Application app = Host.app();
    // The device's speech recognizer, which tells its languages when asked for language details.
    Host.recognizer("en-US", "en-US", "de-DE", "nl-NL");
    Host.grantPermissions();
    Host.bindService();

    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("Application: " + app.getClass().getName());
    System.out.println("Response: " + text(activity, R.id.VoiceResponse));
    System.out.println("Language button: " + text(activity, R.id.buttonLanguage));
    int[] labels = {R.id.textButtonDefault, R.id.textButtonCall, R.id.textButtonSms, R.id.textButtonNavigate,
        R.id.textButtonOpen, R.id.textButtonYoutube, R.id.textButtonMedia, R.id.textButtonSearch};
    for (int label : labels) {
      System.out.println("Button: " + text(activity, label));
    }
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
