package nl.galtevan.speechcommander;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A ListPreference whose dialog lets several entries be checked. The checked entry values are
 * stored together in one string, joined by SEPARATOR; parseStoredValue splits them again.
 */
public class ListPreferenceMultiSelect extends ListPreference {
	private static final String SEPARATOR = "|";

	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		String[] stored = parseStoredValue(getValue());
		List<String> storedList = Arrays.asList(stored == null ? new String[0] : stored);

		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			checked[i] = storedList.contains(values[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
		// Unlike a single choice, a pick does not close the dialog: OK stores the checked values.
		builder.setPositiveButton(android.R.string.ok, this);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			CharSequence[] values = getEntryValues();
			StringBuilder value = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (checked[i]) {
					value.append(value.length() == 0 ? "" : SEPARATOR).append(values[i]);
				}
			}
			if (callChangeListener(value.toString())) {
				setValue(value.toString());
			}
		}
	}

	/**
	 * The values held in a stored string, or null when nothing is stored.
	 */
	public static String[] parseStoredValue(String value) {
		return (value == null || value.length() == 0) ? null : value.split(Pattern.quote(SEPARATOR));
	}
}
