/*
 * Reads and writes both tags through the Edit Tag form, whose text fields sit at 1 to 3 for ID3v1
 * and 5 to 7 for ID3v2; the file changes only on Assign, carried out on the tags thread, and the
 * checks cover length limits, Cyrillic bytes, long frames and Back during a write.
 */
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class TagTest extends Phone {
	static final byte[] AUDIO = frames(40);

	/** The six fields of Edit Tag: ID3v1 artist, song, album, then ID3v2 artist, song, album. */
	static String fields() {
		Form form = (Form) current();
		String shown = "";
		for (int i : new int[] {1, 2, 3, 5, 6, 7}) {
			shown += ((TextField) form.get(i)).getString() + "|";
		}
		return shown;
	}

	/**
	 * Fills the first values.length fields in that order and presses Assign; fields left out keep
	 * what the form showed.
	 */
	static void assign(String... values) {
		Form form = (Form) current();
		int[] at = {1, 2, 3, 5, 6, 7};
		for (int i = 0; i < values.length; i++) {
			((TextField) form.get(at[i])).setString(values[i]);
		}
		press("Assign");
	}

	@Test
	public void editTagShowsBothTagsAndTheFieldCommandsChangeOnlyTheForm() throws Exception {
		// ID3v1 holds 30 characters a field: ID3v2 -> ID3v1 cuts a longer song to that.
		String song2 = "Song2 with more than thirty characters", cut = song2.substring(0, 30);
		byte[] song = concat(tagV2("TPE1", "Artist2", "TIT2", song2, "TALB", "Album2"), AUDIO,
				tagV1("Song1", "Artist1", "Album1"));
		write("a/tag/both.mp3", song);
		open("/a/", "tag/");
		select("both.mp3");
		press("Edit Tag");
		assertEquals("Artist1|Song1|Album1|Artist2|" + song2 + "|Album2|", fields());
		press("ID3v2 -> ID3v1");
		assertEquals("Artist2|" + cut + "|Album2|Artist2|" + song2 + "|Album2|", fields());
		press("Delete ID3v2 tag");
		assertEquals("Artist2|" + cut + "|Album2||||", fields());
		press("ID3v1 -> ID3v2");
		press("Delete ID3v1 tag");
		assertEquals("|||Artist2|" + cut + "|Album2|", fields());
		// No Assign was pressed, so the file must still hold the bytes written at the start.
		assertArrayEquals(song, read("a/tag/both.mp3"));
	}

	@Test
	public void assignRewritesBothTagsAndKeepsTheAudio() throws Exception {
		write("a/tag/new.mp3", concat(tagV2("TIT2", "Old"), AUDIO));
		open("/a/", "tag/");
		// Two rounds, so the second edits a file whose tags this form already wrote.
		for (int round = 0; round < 2; round++) {
			select("new.mp3");
			press("Edit Tag");
			assign("Me" + round, "Tune", "Disc", "Me2", "Tune2", "Disc2");
			ended("tags");
			byte[] out = read("a/tag/new.mp3");
			byte[] v1 = Arrays.copyOfRange(out, out.length - 128, out.length);
			// tagV1 takes title, artist, album, so Tune comes first though the form lists the
			// artist first.
			assertArrayEquals(tagV1("Tune", "Me" + round, "Disc"), v1);
			assertArrayEquals(AUDIO, Arrays.copyOfRange(out, out.length - 128 - AUDIO.length, out.length - 128));
			press("Edit Tag");
			assertEquals("Me" + round + "|Tune|Disc|Me2|Tune2|Disc2|", fields());
			press("Back");
			// Properties must still find the first frame header after the rewritten ID3v2 tag.
			fileOption(2);
			Form form = (Form) current();
			assertEquals("128 kbps MPEG v1 Layer III", ((StringItem) form.get(0)).getText() + " "
					+ ((StringItem) form.get(1)).getText() + " " + ((StringItem) form.get(2)).getText());
			press("Back");
		}
	}

	@Test
	public void longFramesCyrillicAndBack() throws Exception {
		// A 300-character COMM frame comes before TIT2, so reading must step over a long frame to
		// reach After.
		String comment = new String(new char[300]).replace('\0', 'c');
		write("a/tag/long.mp3", concat(tagV2("COMM", comment, "TIT2", "After"), AUDIO,
				tagV1("\u00c0\u00c1\u00ff", "", "")));
		byte[] big = concat(tagV2("TIT2", "Big"), frames(3000), tagV1("Big", "", ""));
		write("a/tag/big.mp3", big);
		open("/a/", "tag/");
		select("long.mp3");
		press("Edit Tag");
		// ID3v1 bytes 0xC0, 0xC1 and 0xFF show as U+0410, U+0411 and U+044F, one letter per byte.
		assertEquals("|\u0410\u0411\u044f|||After||", fields());
		// A song of 255 characters: its frame size takes two bytes.
		String song = comment.substring(0, 255);
		assign("", "\u0410\u0411\u044f", "", "", song);
		ended("tags");
		byte[] out = read("a/tag/long.mp3");
		// Writing those letters back yields the same three bytes.
		assertArrayEquals(tagV1("\u00c0\u00c1\u00ff", "", ""), Arrays.copyOfRange(out, out.length - 128, out.length));
		press("Edit Tag");
		assertEquals("|\u0410\u0411\u044f|||" + song + "||", fields());
		press("Back");
		// Part size 100 makes rewriting the 3000-frame file slow, so Back stops it: the file keeps
		// its bytes and no big.mp3x is left.
		settings("100", 0);
		select("big.mp3");
		press("Edit Tag");
		assign("Changed");
		press("Back");
		ended("tags");
		assertArrayEquals(big, read("a/tag/big.mp3"));
		assertFalse(file("a/tag/big.mp3x").exists());
	}
}
