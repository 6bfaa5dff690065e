// Stand-in for the phone's media device: JSR-135 (Mobile Media API) javax.microedition.media.TimeBase.
package javax.microedition.media;

public interface TimeBase {
	long getTime();
}
