/*
 * Changes each option through the running menus and checks both its in-memory effect and, where a
 * value is saved, the int stored in the "opt" record store. Reset data, a rebound run-left key and
 * auto jump are then checked together in a real game. The test ends by switching the language and
 * reading translated texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 8: the options: sound, vibration, jump mode, key setting, reset data, language. */
public class OptionsTest extends EmulatorTestBase {

	static int[] settings() {
		return (int[]) get(Navigator.class, "settings");
	}

	/**
	 * The store's record 1 holds the settings as consecutive 4-byte ints, so setting i starts at
	 * byte 4 × i.
	 */
	static int storedSetting(int i) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("opt", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		in.skipBytes(4 * i);
		return in.readInt();
	}

	@Test
	public void everyOptionTakesEffect() throws Exception {
		startToMainMenu(); // the sound prompt answered: the language menu still returns to the options
		open(26, 15); // Options
		assertEquals(4, highlightedText());
		assertEquals("Sound: Off", ResourceManager.getText(4));
		press(FIRE);
		assertEquals("Sound: On", ResourceManager.getText(4));
		// Sound on is stored as 50 and off as 0.
		assertEquals(50, settings()[0]);
		press(FIRE);
		assertEquals("Sound: Off", ResourceManager.getText(4));
		assertEquals(0, settings()[0]);
		choose(53); // Vibration
		assertEquals(1, settings()[1]);
		choose(5); // Auto jump
		assertEquals("Auto jump: On", ResourceManager.getText(5));
		assertEquals(1, Keys.jumpMode);
		// Auto jump is setting 16 in the store.
		assertEquals(1, storedSetting(16));

		open(48, 17); // Tempo, from the options
		open(51, 15); // Fast
		assertEquals(2, GameState.tempo);

		open(54, 12); // Keys
		open(165, 34); // Run left
		assertEquals("Press the new key for:\nRun left", ResourceManager.getText(11));
		press('7');
		awaitMenu(12);
		// 8 | (32 << 7) = 4104: the left key stays in the low bits and the new key is added in a
		// higher field.
		assertEquals("LEFT and the new key 7", 8 | 32 << 7, Keys.key[0]);
		assertEquals(Keys.key[0], storedSetting(11));
		press(SOFT_RIGHT);
		awaitMenu(15);

		open(55, 0); // Reset data
		// Reset data clears the tempo and its stored setting 6, but keeps the key binding at
		// setting 11.
		assertEquals("tempo back to slow", 0, GameState.tempo);
		assertEquals(0, storedSetting(6));
		assertEquals("key bindings are settings, not data", Keys.key[0], storedSetting(11));

		choose(25); // Play
		waitFor("the game", EmulatorTestBase::inGame, 5000);
		int x = Game.getPlayerX();
		hold('7', 5 * FRAME_MS);
		assertTrue("the new key runs left", Game.getPlayerX() < x);
		waitFor("standing", () -> grounded() && getInt(Game.class, "charge") == 0, 3000);
		display().keyPressed(UP);
		int jumps = 0;
		boolean wasUp = false;
		// Counts the moments isAnimating turns on while UP is held, giving up after 8 s. Two
		// counted jumps show that holding the key repeats the jump.
		for (long end = System.currentTimeMillis() + 8000; jumps < 2 && System.currentTimeMillis() < end; sleep(5)) {
			boolean up = Game.isAnimating();
			if (up && !wasUp) {
				++jumps;
			}
			wasUp = up;
		}
		display().keyReleased(UP);
		assertTrue("auto jump: jumping on while the key is held (" + jumps + ")", jumps >= 2);

		press(SOFT_RIGHT); // pause
		awaitMenu(9);
		open(41, 0); // Main menu
		open(26, 15);
		open(89, 28); // Language
		// The language choice is stored as setting 2, and the texts load from the new language at
		// once.
		open(150, 15); // Deutsch
		assertEquals(1, ResourceManager.languageIndex);
		assertEquals(1, storedSetting(2));
		assertEquals("Optionen", ResourceManager.getText(26));
		assertEquals("Ton: Aus", ResourceManager.getText(4));
	}
}
