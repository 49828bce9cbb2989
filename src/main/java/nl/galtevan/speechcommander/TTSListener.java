/*
 * Callback interface that receives each new TTS status code.
 */
package nl.galtevan.speechcommander;

public interface TTSListener {
	public void onStatusUpdate(int newStatus);
}
