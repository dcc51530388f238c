/*
 * Drives each entry of File options on files written into /a/ and checks both the disk and the
 * list: delete with its confirmation, rename, properties, the two moves and removing the tone
 * databases. Refused actions must end in an alert and leave files and list entries as they were.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class FileOptionsTest extends Phone {

	@Test
	public void deleteAsksAndCancelKeepsTheFile() throws Exception {
		write("a/del/keep.mp3", frames(1));
		write("a/del/full/inside.mp3", frames(1));
		open("/a/", "del/");
		select("keep.mp3");
		// Entry 0 asks first, and Cancel must leave the file on disk.
		fileOption(0);
		press("Cancel");
		assertTrue(file("a/del/keep.mp3").exists());
		fileOption(0);
		press("Delete");
		assertFalse(file("a/del/keep.mp3").exists());
		assertFalse(listed("keep.mp3"));
		// A folder with a file in it can't be deleted: the alert tells so.
		select("full/");
		fileOption(0);
		press("Delete");
		assertEquals(AlertType.INFO, ((Alert) current()).getType());
		assertTrue(listed("full/"));
	}

	@Test
	public void renamesAFileAndLeavesAFolder() throws Exception {
		write("a/ren/old.mp3", frames(1));
		write("a/ren/big.mp3", frames(2));
		file("a/ren/sub").mkdirs();
		open("/a/", "ren/");
		select("old.mp3");
		fileOption(1);
		((TextBox) current()).setString("new.mp3");
		press("Ok");
		assertTrue(file("a/ren/new.mp3").exists());
		assertFalse(file("a/ren/old.mp3").exists());
		assertTrue(listed("new.mp3") && !listed("old.mp3"));
		// Rename on a folder opens no text box: the list stays current and the folder is
		// untouched.
		select("sub/");
		fileOption(1);
		assertEquals(MP3Tools.mainList, current());
		assertTrue(file("a/ren/sub").isDirectory());
		// A name that another file has is refused, as on the phone: both files stay as they were.
		int entries = MP3Tools.mainList.size();
		select("new.mp3");
		fileOption(1);
		((TextBox) current()).setString("big.mp3");
		press("Ok");
		assertEquals(AlertType.INFO, ((Alert) current()).getType());
		assertArrayEquals(frames(1), read("a/ren/new.mp3"));
		assertArrayEquals(frames(2), read("a/ren/big.mp3"));
		// Same count as before the refused rename, so no extra or duplicate entry was added.
		assertEquals(entries, MP3Tools.mainList.size());
		assertTrue(listed("new.mp3") && listed("big.mp3"));
	}

	@Test
	public void propertiesShowTheFrameHeader() throws Exception {
		write("a/prop/song.mp3", concat(tagV2("TIT2", "Song"), frames(10)));
		open("/a/", "prop/");
		select("song.mp3");
		fileOption(2);
		Form form = (Form) current();
		String shown = "";
		for (int i = 0; i < form.size(); i++) {
			shown += ((StringItem) form.get(i)).getText() + "|";
		}
		// frames() writes 128 kbps MPEG v1 Layer III stereo headers; 25 tag bytes plus 10 frames
		// of 417 bytes make 4195 bytes, shown as 4 kb.
		assertEquals("128 kbps|MPEG v1|Layer III|Stereo|4 kb|", shown);
	}

	@Test
	public void movesToAnExistingFolderAndAlertsOnAMissingOne() throws Exception {
		byte[] song = frames(30);
		write("a/mov/song.mp3", song);
		write("a/mov/other.mp3", song);
		file("a/mobile/audio").mkdirs();
		open("/a/", "mov/");
		select("song.mp3");
		// Entry 3 moves into /a/mobile/audio/: the copy there must match, and both the original
		// and its entry must go.
		fileOption(3);
		assertArrayEquals(song, read("a/mobile/audio/song.mp3"));
		assertFalse(file("a/mov/song.mp3").exists());
		assertFalse(listed("song.mp3"));
		press("Back");
		select("other.mp3");
		// Entry 4 aims at a folder absent from this storage, so an alert comes and the file stays.
		fileOption(4);
		assertTrue(current() instanceof Alert);
		assertTrue(file("a/mov/other.mp3").exists());
		assertTrue(listed("other.mp3"));
		// Moved onto itself: the file stays.
		screen().commandAction(Alert.DISMISS_COMMAND, current());
		// Lets the list replace the dismissed alert before going up with Atrás.
		settle();
		press("Atrás");
		open("mobile/", "audio/");
		select("song.mp3");
		fileOption(3);
		// Both the alert and the unchanged bytes are checked, so neither an emptied nor a deleted
		// file passes.
		assertTrue(current() instanceof Alert);
		assertArrayEquals(song, read("a/mobile/audio/song.mp3"));
	}

	@Test
	public void deletesBothToneDatabases() throws Exception {
		write("a/mobile/audio/MyToneDB.db", new byte[10]);
		write("a/mobile/audio/TempToneDB.db", new byte[10]);
		open("/a/", "mobile/");
		select("audio/");
		// Entry 5 runs on the selected folder, removes both database files in it and returns to
		// the list.
		fileOption(5);
		assertFalse(file("a/mobile/audio/MyToneDB.db").exists());
		assertFalse(file("a/mobile/audio/TempToneDB.db").exists());
		assertEquals(MP3Tools.mainList, current());
	}
}
