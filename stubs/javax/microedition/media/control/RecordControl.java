/*
 * Stand-in for the phone's recorder (JSR-135 RecordControl), which MicroEmulator does not have:
 * the members the MIDlet calls, implemented by the camera player of the stand-in Manager.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {
	void setRecordStream(OutputStream stream);

	String getContentType();

	int setRecordSizeLimit(int size) throws MediaException;

	void startRecord();

	void commit() throws IOException;

	void close();
}
