/*
 * Stand-in for the phone's media player, which MicroEmulator lacks: it makes silent players
 * (SilentPlayer) whose duration comes from the track's own MP3 frames. It must come before
 * microemu-midp on the classpath, and it stays out of the MIDlet jar.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import TeldeFen.TextUtil;

public final class Manager {

	/**
	 * Takes a file:/// URL with %XX escapes, as TextUtil.toMediaUrl makes it.
	 */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!locator.startsWith("file:///"))
			throw new MediaException("Unsupported locator: " + locator);
		FileConnection fc = (FileConnection) Connector.open(TextUtil.decodeName(locator), Connector.READ);
		try {
			return createPlayer(fc.openInputStream(), "audio/mpeg");
		} finally {
			fc.close();
		}
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		try {
			return new SilentPlayer(stream);
		} finally {
			stream.close();
		}
	}
}
