/*
 * Checks the MIDlet's own screens: settings that must survive a restart, the About form with its
 * heap figure, and Exit, which must hand the emulator back to its launcher.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppTest extends Phone {

	@Test
	public void settingsAreSavedAndReadBackAtTheNextStart() throws Exception {
		// Size 4096 with profile 3 is saved, and start() then launches a fresh MIDlet that must
		// read both back.
		settings("4096", 3);
		start();
		assertEquals(4096, midlet().cutSize);
		assertEquals(3, midlet().profile[0]);
		// An empty size makes Assign throw before anything is saved, so the restart still gives
		// 4096 and profile 3.
		settings("", 1);
		start();
		assertEquals(4096, midlet().cutSize);
		assertEquals(3, midlet().profile[0]);
	}

	@Test
	public void aboutShowsVersionAndHeap() throws Exception {
		press("About...");
		Form form = (Form) current();
		assertEquals("MP3 Tools v2.0 ", ((StringItem) form.get(0)).getLabel());
		assertEquals("Total Heap:", ((StringItem) form.get(2)).getLabel());
		assertTrue(((StringItem) form.get(3)).getText().matches("\\d+ kb"));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		screen().commandAction(command("Exit"), current());
		// The emulator then shows its own launcher in place of the ended MIDlet.
		waitFor(() -> MIDletBridge.getMIDletContext().isLauncher());
	}
}
