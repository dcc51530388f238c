/*
 * Stand-in for the phone's media player (MMAPI Manager), which MicroEmulator lacks: it opens the
 * MP3 file that a locator names and plays it silently, so the player screen can seek and mark.
 * On a phone the phone has the real one; it stays out of the MIDlet jar.
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

	/**
	 * Any locator gets a FilePlayer here, unlike MMAPI, which picks a player by protocol.
	 */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		return new FilePlayer(locator);
	}
}
