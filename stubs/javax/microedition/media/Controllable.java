// Stand-in for the phone's media device: JSR-135 (Mobile Media API) javax.microedition.media.Controllable.
package javax.microedition.media;

public interface Controllable {
	Control[] getControls();

	Control getControl(String controlType);
}
