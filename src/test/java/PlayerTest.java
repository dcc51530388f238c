/*
 * Plays songs in the Mp3Cutter screen with game keys and checks the range handed to the Cut MP3
 * form: a start marked with FIRE, an end that follows the play position, and times in microseconds
 * under profile 1.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayerTest extends Phone {

	/**
	 * Reads a Cut MP3 form field as a number: index 2 is the start, 3 the end.
	 */
	static long field(int index) {
		return Long.parseLong(((TextField) ((Form) current()).get(index)).getString());
	}

	@Test
	public void seeksMarksAndHandsTheRangeToTheCutForm() throws Exception {
		// 1150 frames of 26.12 ms: 30 s.
		write("a/play/song.mp3", concat(tagV2("TIT2", "Song"), frames(1150)));
		open("/a/", "play/");
		select("song.mp3");
		press("Open");
		assertTrue(current() instanceof Mp3Cutter);
		key(Canvas.RIGHT, 120);
		Thread.sleep(300);
		key(Canvas.FIRE, 0);
		key(Canvas.RIGHT, 120);
		Thread.sleep(300);
		press("Cut MP3");
		long start = field(2), end = field(3);
		// 1150 frames end near 30038 ms, so 30100 leaves a little slack above the song's length.
		assertTrue(start + " " + end, start > 1000 && end > start && end < 30100);
		press("Back");
		// Samsung's player counts in microseconds, and a seek key moves it by as many.
		settings("100000", 1);
		select("song.mp3");
		press("Open");
		key(Canvas.RIGHT, 300);
		Thread.sleep(200);
		press("Cut MP3");
		// Under 3000000, which is 3 s in microseconds.
		assertTrue("" + field(3), field(3) > 0 && field(3) < 3000000);
	}

	@Test
	public void cutFormWithNoFileOpenStartsAtZeroAndAShortSongCounts() throws Exception {
		write("a/play/other.mp3", frames(100));
		write("a/play/short.mp3", frames(20));
		open("/a/", "play/");
		select("other.mp3");
		press("Open");
		press("Back");
		press("Cut MP3");
		// With the player left through Back, the form opens at 0 and 0.
		assertEquals(0, field(2));
		assertEquals(0, field(3));
		press("Back");
		// Half a second of song: its time still follows the player.
		select("short.mp3");
		press("Open");
		Thread.sleep(300);
		press("Cut MP3");
		assertTrue(field(3) > 0);
	}
}
