/*
 * Stand-in for the phone's media engine and camera (JSR-135). MicroEmulator's own Manager reports
 * no content types and has no capture player; this class shadows it (stubs/ come first on the
 * class path). The phone plays the types in TYPES: a player reads its stream to the end and plays
 * it at BYTES_PER_SECOND, with the events a real player sends. "capture://" gives the camera.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {
	static final String[] TYPES = { "audio/mpeg", "audio/x-wav", "audio/amr", "video/3gpp", "video/mp4",
			"image/png", "image/jpeg" };

	public static String[] getSupportedContentTypes(String protocol) {
		if (protocol == null || protocol.equals("http") || protocol.equals("file")) {
			return (String[]) TYPES.clone();
		}
		return new String[0];
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(type)) {
				return new StreamPlayer(stream, type);
			}
		}
		throw new MediaException("Unsupported type " + type);
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator.startsWith("capture://")) {
			return new CameraPlayer(locator.substring(10));
		}
		throw new MediaException("Can't play " + locator);
	}
}
