/*
 * Application subclass that sets up ACRA crash reporting when the process starts. Reports carry
 * the listed fields, go to the form URI, and the user is notified with a toast.
 */
package nl.galtevan.speechcommander;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
	formKey="",
	customReportContent = {
			ReportField.APP_VERSION_CODE,
			ReportField.APP_VERSION_NAME,
			ReportField.ANDROID_VERSION,
			ReportField.PHONE_MODEL,
			ReportField.CUSTOM_DATA,
			ReportField.STACK_TRACE,
			ReportField.LOGCAT,
			ReportField.PACKAGE_NAME
	},
	formUri = "http://reports.example/submitcrashreport",
	mode = ReportingInteractionMode.TOAST
)

public class ApplicationMain extends Application{
	private static final String AUTHENTICATION_KEY = "YOUR_AUTHENTICATION_KEY";

	@Override
	public void onCreate() {
		// Setup ACRA configuration and setup error reporting.
		ACRAConfiguration config = ACRA.getNewDefaultConfig(this);
		// The toast text comes from a string resource, so it can be localized.
		config.setResToastText(R.string.error_crash_report);
		ACRA.setConfig(config);
		// Init comes after setConfig, so the custom toast text is part of the active
		// configuration.
		ACRA.init(this);
	
		// Added after init, so the error reporter exists and this entry is attached to each
		// report.
		ACRA.getErrorReporter().putCustomData("AUTHENTICATION", AUTHENTICATION_KEY);
		super.onCreate();
	}

}
