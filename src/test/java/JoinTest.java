/*
 * Builds a joining list in a folder, joins it into glue.mp3 and checks that the output is only the
 * listed files' frames; then Back, or a listed file gone from disk, must end a join with no
 * glue.mp3 left.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class JoinTest extends Phone {

	static List joinList() {
		press("Joinning list");
		return (List) current();
	}

	@Test
	public void joinsTheListedFilesAudioAndBackStopsIt() throws Exception {
		byte[] first = frames(50), second = frames(30);
		write("a/join/one.mp3", concat(tagV2("TIT2", "One"), first, tagV1("One", "", "")));
		write("a/join/two.mp3", second);
		write("a/join/long.mp3", frames(3000));
		file("a/join/sub").mkdirs();
		open("/a/", "join/");
		joinList();
		// Emptied first, since the running MIDlet carries over from earlier tests.
		press("Clean list");
		press("Back");
		for (String name : new String[] {"one.mp3", "two.mp3", "sub/"}) {
			select(name);
			press("Add to joining list");
		}
		List list = joinList();
		// sub/ is a folder and is not added, so two entries, each a full path.
		assertEquals(2, list.size());
		assertEquals("/a/join/one.mp3", list.getString(0));
		press("Join");
		ended("Glue");
		assertTrue(listed("glue.mp3"));
		// one.mp3's ID3v2 and ID3v1 tags are left out of the glued file.
		assertArrayEquals(concat(first, second), read("a/join/glue.mp3"));

		list = joinList();
		list.setSelectedIndex(0, true);
		press("Remove from list");
		assertEquals("/a/join/two.mp3", list.getString(0));
		press("Clean list");
		assertEquals(0, list.size());
		press("Back");
		// A part size of 100 bytes keeps the 3000-frame join running long enough for Back to stop
		// it; afterwards not even the earlier glue.mp3 remains.
		settings("100", 0);
		select("long.mp3");
		press("Add to joining list");
		joinList();
		press("Join");
		press("Back");
		ended("Glue");
		assertFalse(file("a/join/glue.mp3").exists());
		// A listed file that is gone by then ends the join: the list again, no glue.mp3.
		joinList();
		press("Clean list");
		press("Back");
		select("two.mp3");
		press("Add to joining list");
		file("a/join/two.mp3").delete();
		joinList();
		press("Join");
		ended("Glue");
		waitFor(() -> current() == MP3Tools.mainList);
		assertFalse(file("a/join/glue.mp3").exists());
	}
}
