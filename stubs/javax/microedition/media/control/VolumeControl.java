// Stand-in for the phone's media device: JSR-135 (Mobile Media API) javax.microedition.media.control.VolumeControl
// (the level only; no sound is made).
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {
	int setLevel(int level);

	int getLevel();
}
