import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs MP3Tools under MicroEmulator's Headless, as the phone starts it, with its storage roots /a/
 * and /c/ in a temporary home, and presses its commands and keys as a user does.
 */
public abstract class Phone {
	static File fs;

	@Before
	public void startPhone() throws Exception {
		// Set once per JVM, before the first start, because MicroEmulator keeps its files under
		// user.home/.microemulator/filesystem; folders a and c become roots /a/ and /c/.
		if (fs == null) {
			File home = Files.createTempDirectory("phone").toFile();
			System.setProperty("user.home", home.getPath());
			fs = new File(home, ".microemulator/filesystem");
			new File(fs, "a").mkdirs();
			new File(fs, "c").mkdirs();
		}
		// One MIDlet serves all tests; it is started again only after a test has ended it.
		if (!(MIDletBridge.getCurrentMIDlet() instanceof MP3Tools)) {
			start();
		}
		// Each test starts from part size 100000, profile 0 and the roots list.
		midlet().cutSize = 100000;
		midlet().profile[0] = 0;
		midlet().currentPath = "";
		midlet().refreshList();
		MP3Tools.display.setCurrent(MP3Tools.mainList);
		waitFor(() -> current() == MP3Tools.mainList);
	}

	static void start() {
		Object before = MIDletBridge.getCurrentMIDlet();
		// "--rms file" keeps record stores on disk, so settings survive another start(); the
		// FileSystem impl gives the MIDlet its file connections.
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem", "MP3Tools"});
		// Waits for a new instance with a screen, not the one from before.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet() instanceof MP3Tools && current() != null);
	}

	static MP3Tools midlet() {
		return (MP3Tools) MIDletBridge.getCurrentMIDlet();
	}

	static DisplayAccess screen() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return screen().getCurrent();
	}

	/** Presses the command with this label on the current screen. */
	static void press(String label) {
		screen().commandAction(command(label), current());
		settle();
	}

	static Command command(String label) {
		for (Object ui : screen().getCurrentUI().getCommandsUI()) {
			Command c = ((CommandUI) ui).getCommand();
			if (c.getLabel().equals(label)) {
				return c;
			}
		}
		fail("no command " + label + " on " + current());
		// Never reached, as fail throws.
		return null;
	}

	/** Waits until the display has handled what is queued, a screen change among it. */
	static void settle() {
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		// callSerially runs after the events queued before it, so its countdown shows those are
		// done.
		MP3Tools.display.callSerially(done::countDown);
		waitFor(() -> done.getCount() == 0);
	}

	/** Settings: the part size and the profile (0 Motorola ... 3 Siemens), then Assign. */
	static void settings(String size, int profile) {
		press("Settings");
		Form form = (Form) current();
		((ChoiceGroup) form.get(0)).setSelectedIndex(profile, true);
		((TextField) form.get(1)).setString(size);
		try {
			press("Assign");
		} catch (RuntimeException e) {
			// a size that isn't a number throws before anything is saved
		}
		// An alert after Assign is dismissed, so the next press finds the list again.
		if (current() instanceof Alert) {
			screen().commandAction(Alert.DISMISS_COMMAND, current());
			settle();
		}
	}

	/** Holds a game key down for a while, or just taps it when ms is 0. */
	static void key(int gameAction, long ms) throws InterruptedException {
		// The key code comes from the canvas's own mapping of the game action.
		int code = ((Canvas) current()).getKeyCode(gameAction);
		screen().keyPressed(code);
		Thread.sleep(ms);
		screen().keyReleased(code);
	}

	/** Opens a folder from the roots with Open, one level at a time: "/a/", "x/". */
	static void open(String... names) {
		for (String name : names) {
			select(name);
			press("Open");
		}
		waitFor(() -> current() == MP3Tools.mainList);
	}

	static void select(String name) {
		assertTrue(name + " not listed in " + MP3Tools.mainList.getTitle(), listed(name));
		// Selecting doesn't fire a command, so callers press one afterwards.
		MP3Tools.mainList.setSelectedIndex(indexOf(name), true);
	}

	static boolean listed(String name) {
		return indexOf(name) >= 0;
	}

	static int indexOf(String name) {
		for (int i = 0; i < MP3Tools.mainList.size(); i++) {
			if (MP3Tools.mainList.getString(i).equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Chooses an entry of File options (0 Delete ... 5 tone databases). */
	static void fileOption(int index) {
		press("File options");
		((javax.microedition.lcdui.List) current()).setSelectedIndex(index, true);
		press("Ok");
	}

	static File file(String path) {
		return new File(fs, path);
	}

	static File write(String path, byte[] data) throws Exception {
		File f = file(path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f;
	}

	static byte[] read(String path) throws Exception {
		return Files.readAllBytes(file(path).toPath());
	}

	/** Waits until the MIDlet's worker thread of this name has ended, and its last screen is shown. */
	static void ended(String thread) {
		// Polls until no live thread has that name, then lets the display catch up.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals(thread)));
		settle();
	}

	static void waitFor(BooleanSupplier condition) {
		// Gives up after 20 s and checks every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * 144 × 128000 / 44100 = 417.96, so a frame without padding takes 417 bytes.
	 */
	static final int FRAME = 417;

	/**
	 * MPEG v1 Layer III frames at 128 kbps, 44.1 kHz, stereo, 26.12 ms each; every audio byte
	 * tells its frame and place and is below 0x80, so no frame header appears inside.
	 */
	static byte[] frames(int count) {
		byte[] b = new byte[count * FRAME];
		for (int f = 0; f < count; f++) {
			int at = f * FRAME;
			// FF FB: sync, MPEG v1, Layer III, no CRC; 90: 128 kbps, 44.1 kHz, no padding; 00:
			// stereo.
			b[at] = (byte) 0xFF;
			b[at + 1] = (byte) 0xFB;
			b[at + 2] = (byte) 0x90;
			b[at + 3] = 0;
			for (int i = 4; i < FRAME; i++) {
				// Below 0x80 no 0xFF sync byte can appear; f * 31 makes each frame differ, so a
				// shifted copy can't match.
				b[at + i] = (byte) ((f * 31 + i) % 0x80);
			}
		}
		return b;
	}

	/** An ID3v2.3 tag of text frames, given as id, text, id, text... */
	static byte[] tagV2(String... frames) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int i = 0; i < frames.length; i += 2) {
			byte[] text = frames[i + 1].getBytes();
			// The size counts one encoding byte before the text: "Song" gives 5.
			int size = text.length + 1;
			body.write(frames[i].getBytes(), 0, 4);
			// Four size bytes, two flag bytes, then encoding 0 (ISO-8859-1).
			body.write(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8),
					(byte) size, 0, 0, 0}, 0, 7);
			body.write(text, 0, text.length);
		}
		int size = body.size();
		ByteArrayOutputStream tag = new ByteArrayOutputStream();
		// Version 3.0, no flags, then the size in four 7-bit bytes: 300 gives 0, 0, 2, 44.
		tag.write(new byte[] {'I', 'D', '3', 3, 0, 0, (byte) (size >> 21 & 0x7F),
				(byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)}, 0, 10);
		tag.write(body.toByteArray(), 0, size);
		return tag.toByteArray();
	}

	/** An ID3v1 block: title, artist and album at 3, 33 and 63. */
	static byte[] tagV1(String title, String artist, String album) {
		// Each field is 30 bytes; unused bytes stay 0.
		byte[] b = new byte[128];
		System.arraycopy("TAG".getBytes(), 0, b, 0, 3);
		System.arraycopy(title.getBytes(), 0, b, 3, title.length());
		System.arraycopy(artist.getBytes(), 0, b, 33, artist.length());
		System.arraycopy(album.getBytes(), 0, b, 63, album.length());
		return b;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.write(p, 0, p.length);
		}
		return out.toByteArray();
	}
}
