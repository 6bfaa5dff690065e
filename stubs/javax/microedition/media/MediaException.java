// Stand-in for the phone's media device: JSR-135 (Mobile Media API) javax.microedition.media.MediaException.
package javax.microedition.media;

public class MediaException extends Exception {
	public MediaException() {
	}

	public MediaException(String reason) {
		super(reason);
	}
}
