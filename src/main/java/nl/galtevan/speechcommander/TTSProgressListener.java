/*
 * Declares no methods; TTS keeps instances of it in a separate list.
 */
package nl.galtevan.speechcommander;

public interface TTSProgressListener {
}
