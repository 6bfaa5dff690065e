// Stand-in for the phone's media device: JSR-135 (Mobile Media API) javax.microedition.media.PlayerListener
// (the events the stand-in player sends).
package javax.microedition.media;

public interface PlayerListener {
	String STARTED = "started";
	String STOPPED = "stopped";
	String END_OF_MEDIA = "endOfMedia";
	String VOLUME_CHANGED = "volumeChanged";

	void playerUpdate(Player player, String event, Object eventData);
}
