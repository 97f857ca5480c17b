package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import telvavio.Midlet;

/** Job 5: pause and resume, from the right soft key and when the host pauses the MIDlet. */
public class PauseTest extends EmulatorTestBase {

	static String frozenState() {
		// Frame count, position and run clock together. Any change means the game advanced.
		return GameState.frameTicks + "," + Game.getPlayerX() + "," + Game.getPlayerY() + "," + GameState.runTime;
	}

	/** While paused nothing of the game moves, the clock included. */
	static void assertFrozen() {
		String before = frozenState(); // the game's frame count, the player and the clock
		// 15 frames is enough for any movement to show.
		sleep(15 * FRAME_MS);
		assertEquals(before, frozenState());
	}

	static void assertRunning() {
		int frame = GameState.frameTicks;
		sleep(10 * FRAME_MS);
		assertTrue("the game runs again", GameState.frameTicks > frame);
	}

	@Test
	public void softKeyAndHostPauseStopTheGameUntilResumed() throws Exception {
		startToMainMenu();
		choose(25); // Play
		waitFor("the game", EmulatorTestBase::inGame, 5000);

		press(SOFT_RIGHT);
		awaitMenu(9);
		assertFrozen();
		press(SOFT_RIGHT); // Resume
		waitFor("the game", EmulatorTestBase::inGame, 2000);
		assertRunning();

		// A host pause opens the same pause menu 9 as the soft key.
		MIDletBridge.getMIDletAccess(Midlet.instance).pauseApp();
		awaitMenu(9);
		assertFrozen();
		// startApp does not resume. The game waits in its pause menu with the cursor on item 0,
		// Resume.
		MIDletBridge.getMIDletAccess(Midlet.instance).startApp();
		sleep(10 * FRAME_MS);
		assertTrue("back from the host the game waits in its pause menu", inMenu(9));
		assertEquals(0, Navigator.cursorIndex);
		press(FIRE); // Resume
		waitFor("the game", EmulatorTestBase::inGame, 2000);
		assertRunning();
	}
}
