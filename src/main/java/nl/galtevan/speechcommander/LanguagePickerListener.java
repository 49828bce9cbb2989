package nl.galtevan.speechcommander;

/**
 * Listener used by LanguagePicker.
 */
public interface LanguagePickerListener {
    /**
     * Called when the Language Picker from quick selection has been opened.
     */
    public abstract void onLanguagePickerOpened();
}
