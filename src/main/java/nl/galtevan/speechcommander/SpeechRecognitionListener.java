/*
 * Callback that receives each status change of a SpeechRecognition run.
 */
package nl.galtevan.speechcommander;

public interface SpeechRecognitionListener {
    public void onRecognitionStatusChange(int Status, SpeechRecognition recognition);
}
