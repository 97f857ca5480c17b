package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Job 1: start-up from the start class. */
public class StartupTest extends EmulatorTestBase {

	@Test
	public void loadingBarScreensLanguageSoundPromptThenMainMenu() throws Exception {
		// The sampler thread appends while the test thread waits; the copy below is taken only
		// after join, so it sees every entry.
		List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		Thread sampler = new Thread(() -> {
			String last = "";
			while (!Thread.currentThread().isInterrupted()) {
				// the game's classes need the host's device: touch them only once the MIDlet runs
				String now = telvavio.Midlet.instance == null ? "" : Navigator.menuMode == 0 ? "loading " + getInt(Navigator.class, "loadingScreen")
						: "menu " + Navigator.currentMenu;
				// Only changes are recorded, so the list is the sequence of distinct states, not
				// one entry per poll.
				if (!now.equals(last)) {
					seen.add(last = now);
				}
				try {
					// A state shorter than one 5 ms poll can be missed; the loading screens last
					// seconds.
					Thread.sleep(5);
				} catch (InterruptedException e) {
					// The interrupt arrived during sleep, which clears the flag, so the loop is
					// left here.
					return;
				}
			}
		});
		sampler.start();
		launch();
		awaitMenu(28);
		assertEquals(240, Board.width);
		assertEquals(320, Board.height);
		// the loading bar is full: every resource loaded, and the bar's scale is their count
		assertTrue(ResourceManager.getResourceCount() > 0);
		assertEquals(ResourceManager.getResourceCount(), ResourceManager.getLoadedCount());
		assertEquals(ResourceManager.getResourceCount(), getInt(Navigator.class, "loadTotal"));
		assertEquals(ResourceManager.getLoadedCount(), getInt(Navigator.class, "loadProgress"));
		assertEquals("English", ResourceManager.getText(23));

		press(FIRE); // English; the three loading screens follow, two seconds each
		awaitMenu(29);
		assertTrue(ResourceManager.getText(22), ResourceManager.getText(22).startsWith("Enable sound? (Off, "));
		long asked = System.currentTimeMillis();
		// unanswered, the sound prompt goes on to the main menu by itself after about 10 s
		waitFor("the main menu", () -> inMenu(0), 15000);
		long waited = System.currentTimeMillis() - asked;
		assertTrue("prompt lasted " + waited + " ms", waited > 8000 && waited < 12500);
		sleep(100); // the sampler's last look
		sampler.interrupt();
		sampler.join();

		List<String> order = new ArrayList<String>(seen);
		int at = -1;
		for (String step : new String[] {"loading 0", "menu 28", "loading 1", "loading 2", "loading 3", "menu 29", "menu 0"}) {
			// Each step is searched only after the previous match, so other states may sit between
			// steps, but none may come out of order.
			int next = order.subList(at + 1, order.size()).indexOf(step);
			assertTrue(step + " missing or out of order in " + order, next >= 0);
			at += next + 1;
		}
		assertEquals("no sound asked for", 0, ((int[]) get(Navigator.class, "settings"))[0]);
	}
}
