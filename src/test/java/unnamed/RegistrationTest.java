/*
 * Checks that a locked licence feature shows as an item the cursor skips until refreshMenu picks
 * up the unlock. It also checks the registration text and that the Store key ends the MIDlet while
 * the host is asked to open a URL. A host message listener collects the texts the emulator
 * reports.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** Job 9: the registration text, locked features, and the store link through the Licensing stand-in. */
public class RegistrationTest extends EmulatorTestBase {

	@Test
	public void unregisteredLockedAndTheStoreLinkLeavesTheGame() {
		// The listener runs on the host's threads while the test reads the list, so the list must
		// be thread-safe.
		List<String> hostMessages = new CopyOnWriteArrayList<String>();
		Message.addListener((level, title, text, t) -> hostMessages.add(text));
		startToMainMenu();
		open(30, 33); // More
		byte[][] items = Navigator.menuItems[33];
		// Item ids are unsigned bytes, hence the mask.
		assertEquals("Online ranking: licence feature 0", 65, items[0][0] & 0xff);
		assertEquals("locked", 0, items[0][4]);
		assertEquals("the cursor skips the locked item", 1, Navigator.cursorIndex);
		press(UP);
		assertTrue("never lands on it", Navigator.cursorIndex != 0);
		Licensing.unlockForTest(0);
		// Menu items keep their enabled flag in column 4 until refreshMenu recomputes it.
		Navigator.refreshMenu();
		assertEquals("unlocked", 1, Navigator.menuItems[33][0][4]);

		open(63, 3); // Full version
		String registration = ResourceManager.getText(13);
		// Text 13 is text 120 followed by a newline, with text 121 inside it.
		assertTrue(registration, registration.startsWith(ResourceManager.getText(120) + "\n"));
		assertTrue(registration.contains(ResourceManager.getText(121)));
		String page = String.join(" ", pageLines());
		assertTrue(page, page.startsWith("Unregistered version"));
		assertTrue(page, page.contains("Features shown in grey need the full version."));

		press(SOFT_LEFT); // Store
		waitFor("the MIDlet to end", EmulatorTestBase::midletDestroyed, 5000);
		// The host is asked only after the MIDlet has ended, so this waits separately.
		waitFor("the host to be asked for the link", () -> hostMessages.toString().contains("http://localhost/"), 2000);
		assertTrue(hostMessages.toString(), hostMessages.toString().contains("handle the following URL: http://localhost/"));
	}
}
