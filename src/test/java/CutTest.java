/*
 * Cuts songs made of an ID3v2 tag, whole 417-byte frames and an ID3v1 block, by time or by bytes,
 * and compares the written _cut file byte for byte with ranges of the source; each test fills the
 * Cut MP3 form through cut() and waits on the Cut thread before reading.
 */
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CutTest extends Phone {
	static final byte[] V2 = tagV2("TIT2", "Song"), V1 = tagV1("Song", "Me", "Album");

	static byte[] song(String name, int frames) throws Exception {
		byte[] b = concat(V2, frames(frames), V1);
		write("a/cut/" + name, b);
		return b;
	}

	/** Cut MP3 on a file of /a/cut/, then Cut by time (vbr) or by bytes. */
	static void cut(String name, boolean vbr, String start, String end) {
		select(name);
		press("Cut MP3");
		Form form = (Form) current();
		((ChoiceGroup) form.get(0)).setSelectedIndex(0, vbr);
		((TextField) form.get(2)).setString(start);
		((TextField) form.get(3)).setString(end);
		press("Cut");
	}

	static byte[] part(byte[] b, int from, int length) {
		return Arrays.copyOfRange(b, from, from + length);
	}

	/**
	 * Waits for the Cut thread to end, checks that the new file's name sits just below its source
	 * in the list, and returns the file's bytes.
	 */
	static byte[] cutShown(String source, String cut) throws Exception {
		ended("Cut");
		select(source);
		assertEquals(cut, MP3Tools.mainList.getString(MP3Tools.mainList.getSelectedIndex() + 1));
		return read("a/cut/" + cut);
	}

	@Test
	public void timeCutKeepsTheTagsAndWholeFramesOfTheRange() throws Exception {
		byte[] source = song("t.mp3", 200);
		open("/a/", "cut/");
		cut("t.mp3", true, "1000", "3000");
		byte[] out = cutShown("t.mp3", "t_cut.mp3");
		assertArrayEquals(V2, part(out, 0, V2.length));
		assertArrayEquals(V1, part(out, out.length - 128, 128));
		byte[] audio = part(out, V2.length, out.length - V2.length - 128);
		// Whole frames only: 2000 ms of 26.12 ms frames is about 77 frames, and 60 ms lets the
		// count be off by two.
		assertEquals(0, audio.length % FRAME);
		assertEquals(2000, audio.length / FRAME * 26.12, 60);
		int first = 0;
		// Slides over the source one frame at a time to find where the cut's audio starts, near
		// frame 38 for 1000 ms; the bound turns a mismatch into a failure instead of an endless
		// loop.
		while (!Arrays.equals(audio, part(source, V2.length + first * FRAME, audio.length))) {
			assertTrue(++first < 200);
		}
		assertEquals(1000, first * 26.12, 60);
		// An end past the song: the frames up to the last, then the ID3v1 tag, nothing more.
		cut("t.mp3", true, "4000", "99999");
		out = cutShown("t.mp3", "t_cut.mp3");
		audio = part(out, V2.length, out.length - V2.length - 128);
		assertArrayEquals(part(source, source.length - 128 - audio.length, audio.length), audio);
		assertEquals(0, audio.length % FRAME);
		assertArrayEquals(V1, part(out, out.length - 128, 128));
	}

	@Test
	public void byteCutEchoesTheFrameHeaderButNotForSiemens() throws Exception {
		byte[] source = song("b.mp3", 200);
		open("/a/", "cut/");
		// 1000 ms at 128 kbps is byte 16000 after the tag; the echoed header is counted too.
		cut("b.mp3", false, "1000", "3000");
		byte[] out = cutShown("b.mp3", "b_cut.mp3");
		// Expected: the first frame's 4 header bytes, then 31872 audio bytes from byte 16004 after
		// the tag.
		assertArrayEquals(concat(V2, part(source, V2.length, 4),
				part(source, V2.length + 16004, 32000 - 128), V1), out);
		// Profile 3 is Siemens: the same cut starts at byte 16000, with no echoed header.
		settings("100000", 3);
		cut("b.mp3", false, "1000", "3000");
		ended("Cut");
		assertArrayEquals(concat(V2, part(source, V2.length + 16000, 32000 - 128), V1),
				read("a/cut/b_cut.mp3"));
		// An end past the song stops at its last frame; a range of nothing copies no audio.
		cut("b.mp3", false, "4000", "99999");
		ended("Cut");
		// 4000 ms is byte 64000; the expected tail runs to the source's end, so its ID3v1 block
		// comes once, inside the copied range.
		assertArrayEquals(concat(V2, part(source, V2.length + 64000, source.length - V2.length - 64000)),
				read("a/cut/b_cut.mp3"));
		cut("b.mp3", false, "0", "0");
		ended("Cut");
		assertArrayEquals(concat(V2, V1), read("a/cut/b_cut.mp3"));
	}

	@Test
	public void backStopsACut() throws Exception {
		song("long.mp3", 3000);
		// A part size of 100 bytes makes cutting 3000 frames slow enough for Back to stop it
		// midway.
		settings("100", 0);
		open("/a/", "cut/");
		cut("long.mp3", true, "0", "70000");
		press("Back");
		ended("Cut");
		assertFalse(file("a/cut/long_cut.mp3").exists());
		cut("long.mp3", false, "0", "70000");
		press("Back");
		ended("Cut");
		// A stopped byte cut keeps what it wrote, under the 1,120,000 bytes that 70 s at 16000
		// bytes a second would take.
		assertTrue(listed("long_cut.mp3"));
		assertTrue(file("a/cut/long_cut.mp3").length() < 70 * 16000);
	}
}
