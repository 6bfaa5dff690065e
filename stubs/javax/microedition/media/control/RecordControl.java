// Stand-in for the phone's media device: JSR-135 (Mobile Media API) javax.microedition.media.control.RecordControl
// (the capture://audio player's recorder; see Manager).
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	void startRecord();

	void stopRecord();

	void commit() throws IOException;
}
