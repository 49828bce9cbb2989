package nl.galtevan.speechcommander;

/**Interface that provides an listener method for handling the data resulting from speech
 * processing.
 * */
public interface SpeechHandlerListener{
    /**Called when the speech processing task has completed.
     * @param resultCode The result code of the speech processing, one of the SpeechHandler 
     * RESULT_ACTION_X codes. */
    public void onSpeechResult(int resultCode);
}
