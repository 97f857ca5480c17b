package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: exit through the exit question (menu 23) and the exit splash (menu 7), which ends the MIDlet after 5 s. */
public class ExitSplashTest extends EmulatorTestBase {

	@Test
	public void theSplashEndsTheMidletByItself() {
		startToMainMenu();
		open(38, 23); // Exit
		open(58, 7); // Yes
		long shown = System.currentTimeMillis();
		waitFor("the MIDlet to end", EmulatorTestBase::midletDestroyed, 10000);
		long waited = System.currentTimeMillis() - shown;
		// The splash lasts 5 s; the window allows for frame and polling delays.
		assertTrue("splash shown " + waited + " ms", waited > 4000 && waited < 8000);
		assertFalse(Board.active);
	}
}
