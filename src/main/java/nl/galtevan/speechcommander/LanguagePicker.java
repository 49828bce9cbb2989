package nl.galtevan.speechcommander;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The picker for languages, including buttons to show the quick language list and a list of action buttons that depend on the
 * selected language.
 */
public class LanguagePicker implements LanguageHelperListener {

    private ArrayList<ActionButton> actionButtonList = new ArrayList<ActionButton>();
    private Button langButton;
    private LanguagePickerListener languagePickerListener;
    private Context context;

    /**
     * Instantiates a new language picker.
     *
     * @param ctx The context to the application.
     */
    public LanguagePicker(Context ctx) {
        context = ctx;
        // The static listener list holds this picker and its context until cleanup() is called.
        LanguageHelper.addLanguageHelperListener(this);
    }

    /**
     * After cleanup updateButtons() does nothing, because langButton is null.
     */
    public void cleanup() {
        actionButtonList.clear();
        langButton = null;
        languagePickerListener = null;
        context = null;
        LanguageHelper.removeLanguageHelperListener(this);
    }

    public void setLanguagePickerListener(LanguagePickerListener listener) {
        languagePickerListener = listener;
    }

    public void setLanguageButton(Button button) {
        langButton = button;
        langButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (languagePickerListener != null) {
                    // The listener is told before the dialog is shown.
                    languagePickerListener.onLanguagePickerOpened();
                }
                openQuickSelection();
            }
        });
    }

    public void addActionButton(ActionButton actionbutton) {
        actionButtonList.add(actionbutton);
    }

    /**
     * Updates the language button with the language display name and flag. Also sets the flag on the action buttons (only if the
     * picked language differs from the default voice recognition language).
     */
    public void updateButtons() {
        // Nothing is drawn until a language button has been set.
        if (langButton != null) {
            String voiceRecognitionPickedCode = LanguageHelper.getVoiceRecognitionPickedCode();
            String voiceRecognitionDefaultCode = LanguageHelper.getVoiceRecognitionDefaultCode();
            // The picked code already falls back to the default, so the locale is null only when
            // that code cannot be parsed.
            Locale voiceRecognitionLocale = LanguageHelper.codeToLocale(voiceRecognitionPickedCode);

            String voiceRecognitionDisplay = LanguageHelper.localeToDisplay(voiceRecognitionLocale);

            int FlagResourceId;
            Resources resources = context.getResources();

            if (voiceRecognitionLocale == null) {
                voiceRecognitionDisplay = resources.getString(R.string.button_language);
                FlagResourceId = resources.getIdentifier("flag_unknown", "drawable", context.getPackageName());
            } else {
                // The drawable name is "flag_" plus the lower-case country, e.g. "flag_nl" for
                // nl_NL; getIdentifier returns 0 when no such drawable exists, and the unknown flag is
                // shown instead.
                FlagResourceId = resources.getIdentifier("flag_" + voiceRecognitionLocale.getCountry().toLowerCase(Locale.US),
                        "drawable", context.getPackageName());
            }
            if (FlagResourceId == 0) {
                FlagResourceId = R.drawable.flag_unknown;
            }
            Drawable flag = resources.getDrawable(FlagResourceId);

            langButton.setText(voiceRecognitionDisplay);
            langButton.setCompoundDrawablesWithIntrinsicBounds(flag, null, null, null);

            // Set flags for action buttons
            for (ActionButton ab : actionButtonList) {
                // Action buttons show a flag only when the picked language differs from the
                // default; -1 clears it.
                if (!voiceRecognitionPickedCode.contentEquals(voiceRecognitionDefaultCode)) {
                    ab.setFlag(FlagResourceId);
                } else {
                    ab.setFlag(-1);
                }
            }
        }
    }

    /**
     * Opens the quick selection for languages.
     */
    public void openQuickSelection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The item index matches the quick list index; picking notifies the listeners, which calls
        // updateButtons() here.
        builder.setTitle(context.getResources().getString(R.string.Dialog_pick_language)).setItems(LanguageHelper.getQuickLanguageList(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LanguageHelper.setVoiceRecognitionLanguage(which);
                    }
                });

        builder.create().show();
    }

    @Override
    public void onLanguagePickerUpdate() {
        updateButtons();
    }
}
