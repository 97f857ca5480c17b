package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: game mode, tempo and start level. */
public class GameSetupTest extends EmulatorTestBase {

	static int[] settings() {
		return (int[]) get(Navigator.class, "settings");
	}

	@Test
	public void chooseModeTempoAndAnUnlockedStartLevel() {
		startToMainMenu();
		open(45, 11); // Game mode
		// The cursor starts on the current mode, mode 0.
		assertEquals("the current mode is highlighted", 0, Navigator.cursorIndex);
		open(47, 0); // Journey
		assertEquals(1, GameState.gameMode);
		assertEquals(1, settings()[5]);

		open(48, 16); // Tempo
		open(51, 0); // Fast
		assertEquals(2, GameState.tempo);
		assertEquals(2, settings()[6]);

		// Start levels 0 to 2 are unlocked for mode 1.
		Lanes.unlockedStart[1] = 2; // as after climbing 200 floors in Journey: start levels 0..2 unlocked
		open(26, 15); // Options
		open(52, 27); // Start floor // Journey's start levels
		int[] seen = new int[4];
		for (int i = 0; i < 4; ++i) {
			seen[i] = Navigator.cursorIndex;
			press(DOWN);
		}
		// After level 2 the cursor wraps back to 0.
		assertEquals("only the three unlocked levels are offered", "[0, 1, 2, 0]", java.util.Arrays.toString(seen));
		press(FIRE); // level 1
		awaitMenu(15);
		assertEquals(1, Lanes.startPos);
		assertEquals(1, settings()[8]);
		press(SOFT_RIGHT);
		awaitMenu(0);

		choose(25); // Play
		waitFor("the game", EmulatorTestBase::inGame, 5000);
		// A floor's lanePos shows the chosen start level.
		assertEquals("the floors start at level 1's look", 1, get(Obstacle.class, Lanes.getPlatform(1), "lanePos"));
		assertEquals(1, GameState.gameMode);
	}
}
