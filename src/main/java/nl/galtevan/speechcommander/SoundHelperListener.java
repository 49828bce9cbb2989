/*
 * Callback that SoundHelper.setStreamType calls on each registered listener after a change.
 */
package nl.galtevan.speechcommander;

public interface SoundHelperListener
{
	public void streamTypeChanged(int streamType); 
}
