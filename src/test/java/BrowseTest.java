/*
 * Walks the folder list down from the roots with Open and back up with Atrás, checking the title
 * and entries at each level.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BrowseTest extends Phone {

	@Test
	public void opensFoldersAndGoesBackUpToTheRoots() throws Exception {
		write("a/music/rock/song.mp3", frames(2));
		assertTrue(listed("/a/") && listed("/c/"));
		open("/a/", "music/");
		assertEquals("/a/music/", MP3Tools.mainList.getTitle());
		assertTrue(listed("rock/"));
		open("rock/");
		assertTrue(listed("song.mp3"));
		press("Atrás");
		waitFor(() -> "/a/music/".equals(MP3Tools.mainList.getTitle()));
		// Two more Atrás steps: /a/music/ to /a/, then /a/ to the roots.
		press("Atrás");
		press("Atrás");
		waitFor(() -> "MP3 Tools".equals(MP3Tools.mainList.getTitle()));
		assertTrue(listed("/a/"));
	}
}
