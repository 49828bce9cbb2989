package nl.galtevan.speechcommander;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start: Robolectric is the host. This does the host's part (a speech recognizer that tells its
 * languages, install-time permissions, the binding of BluetoothService), starts the activity that
 * the manifest names as LAUNCHER and prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  @SuppressWarnings("unchecked")
  public void start() throws Exception {
    Application app = RuntimeEnvironment.getApplication();

    // The device's speech recognizer.
    ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
    ComponentName recognizer = new ComponentName("com.example.recognizer", "com.example.recognizer.RecognizeActivity");
    packageManager.addActivityIfNotPresent(recognizer);
    packageManager.addIntentFilterForActivity(recognizer, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    // It tells its languages when asked for language details.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        getResultExtras(true).putString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-US");
        getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES,
            new ArrayList<String>(Arrays.asList("en-US", "de-DE", "nl-NL")));
      }
    }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));

    // Android grants the install-time permissions that the manifest asks for.
    shadowOf(app).grantPermissions(app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);

    // Android creates BluetoothService and hands its binder to whoever binds it.
    BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));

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
