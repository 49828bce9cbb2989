/*
 * Settings entry whose dialog edits an integer with a slider, with its range, default and summary
 * prefix read from XML attributes. The constructor reads those attributes. onCreateDialogView
 * builds a label above a slider shifted by minValue, and onProgressChanged keeps curValue and the
 * label in step. onDialogClosed saves curValue only when the dialog is confirmed and the change
 * listener accepts it.
 */
package nl.galtevan.speechcommander;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference
		implements SeekBar.OnSeekBarChangeListener
{
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	/**
	 * Namespace of the app's own attributes, used for minValue and maxValue; summary and
	 * defaultValue are read from the platform namespace.
	 */
	private static final String PREFERENCE_NS = "http://schemas.android.com/apk/res-auto";

	/**
	 * Used when the XML leaves the matching attribute out.
	 */
	private static final int DEFAULT_CURRENT_VALUE = 50;
	private static final int DEFAULT_MIN_VALUE = 1;
	private static final int DEFAULT_MAX_VALUE = 100;

	private static final String ATTR_DEFAULT_SUMMARY = "summary";
	private static final String ATTR_MIN_VALUE = "minValue";
	private static final String ATTR_MAX_VALUE = "maxValue";
	private static final String ATTR_DEFAULT_VALUE = "defaultValue";

	private SeekBar seekbar;
	private TextView tvValue;
	/**
	 * curValue is the value being edited; it changes on every slider move, before anything is
	 * saved.
	 */
	private int minValue, maxValue, defValue, curValue;
	private String defaultSummary;
	
	public SeekBarPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.minValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
		this.maxValue = attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
		this.defValue = attrs.getAttributeIntValue(ANDROID_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);

		// A literal summary, or none, has no resource id and is taken as it stands.
		int defaultSummaryResId = attrs.getAttributeResourceValue(ANDROID_NS, ATTR_DEFAULT_SUMMARY, 0);
		this.defaultSummary = (defaultSummaryResId != 0) ? context.getResources().getString(defaultSummaryResId)
				: attrs.getAttributeValue(ANDROID_NS, ATTR_DEFAULT_SUMMARY);
	}

	@Override
	protected View onCreateDialogView()
	{
		// Reloads the saved value on each opening, so a drag in a cancelled dialog does not
		// reappear.
		if (shouldPersist())
			curValue = getPersistedInt(defValue);

		LinearLayout SeekBarLayout = new LinearLayout(getContext());
		SeekBarLayout.setOrientation(LinearLayout.VERTICAL);
		
		tvValue = new TextView(getContext());
		tvValue.setTextSize(24);
		tvValue.setGravity(Gravity.CENTER_HORIZONTAL);
		SeekBarLayout.addView(tvValue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		seekbar = new SeekBar(getContext());
		// The slider always starts at 0, so its range is shifted: with min 1 and max 100, the
		// slider runs 0..99 and the value 50 sits at progress 49.
		seekbar.setMax(maxValue - minValue);
		seekbar.setOnSeekBarChangeListener(this);
		// The label is filled here, because setProgress calls onProgressChanged only when the
		// progress changes, which it does not for the minimum.
		tvValue.setText(Integer.toString(curValue));
		seekbar.setProgress(curValue - minValue);
		SeekBarLayout.addView(seekbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		return SeekBarLayout;
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch)
	{
		// Undoes the shift: progress 0 gives minValue.
		curValue = minValue + value;
		tvValue.setText(Integer.toString(curValue));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek)
	{
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		// A listener returning false rejects the value, so nothing is saved or redrawn.
		if (positiveResult && callChangeListener(curValue))
		{
			if (shouldPersist())
				persistInt(curValue);
			notifyChanged();
		}
	}

	@Override
	public void setSummary(CharSequence summary)
	{
		// Any summary is shown after the fixed text, so "Volume" and "75" become "Volume 75".
		super.setSummary(defaultSummary + " " + summary);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue)
	{
		super.onSetInitialValue(restore, defaultValue);
		// On restore the saved value is used, falling back to defValue; otherwise the XML default
		// from onGetDefaultValue is taken and saved at once.
		if (restore)
			curValue = getPersistedInt(defValue);
		else
		{
			curValue = (Integer) defaultValue;
			persistInt(curValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index)
	{
		// Reads android:defaultValue as an integer, falling back to defValue if it cannot be read.
		return ta.getInteger(index, defValue);
	}
}
