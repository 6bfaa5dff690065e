// Stand-in for the phone's media device: JSR-135 (Mobile Media API) javax.microedition.media.Control.
package javax.microedition.media;

public interface Control {
}
