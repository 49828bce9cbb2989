package nl.galtevan.speechcommander;

/**
 * Listener used by LanguageHelper.
 */
public interface LanguageHelperListener {
    /**
     * Called when the language list has been updated or the language was picked using the picker.
     */
    public abstract void onLanguagePickerUpdate();
}
