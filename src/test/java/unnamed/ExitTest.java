package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 10: exit directly: the splash's Exit soft key (action 37) ends the MIDlet at once, records saved. */
public class ExitTest extends EmulatorTestBase {

	@Test
	public void exitSoftKeyEndsTheMidletAtOnce() throws Exception {
		startToMainMenu();
		open(38, 23); // Exit
		open(58, 7); // Yes
		long shown = System.currentTimeMillis();
		// The soft key ends the MIDlet at once, well inside the splash's 5 s.
		press(SOFT_LEFT); // Exit
		waitFor("the MIDlet to end", EmulatorTestBase::midletDestroyed, 2000);
		assertTrue(System.currentTimeMillis() - shown < 2000);
		assertFalse(Board.active);
		// false: the store must already exist, which proves the settings were saved.
		RecordStore settings = RecordStore.openRecordStore("opt", false);
		assertTrue(settings.getRecordSize(1) > 0);
		settings.closeRecordStore();
	}
}
