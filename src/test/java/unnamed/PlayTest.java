package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: run (keys and touch corner buttons), charge, jump, land higher, score bar, floors scrolling once the timed run starts. */
public class PlayTest extends EmulatorTestBase {

	static int floorsOrigin() {
		return Lanes.getOriginY();
	}

	static void standStill() {
		waitFor("the player to stand still", () -> grounded() && charge() == 0, 5000);
	}

	/**
	 * Steps under floor 1 and jumps from a standstill until the player stands on it: a standing
	 * jump climbs one floor at most, never high enough to start the timed run.
	 */
	static void climbFirstFloor() {
		// At most 60 tries, so a game that never lands here fails instead of looping.
		for (int i = 0; i < 60 && GameState.playerFloor < 1; ++i) {
			Obstacle floor = Lanes.getPlatform(1);
			int centre = Game.getPlayerX() + Game.getInsetX() + Game.getPlayerWidth() / 2;
			// A 6 px margin on each side keeps the centre well inside the floor's ends.
			int left = floor.getX() + 6, right = floor.getX() + floor.getWidth() - 6;
			if (centre < left || centre > right) {
				int far = Math.max(left - centre, centre - right);
				// Moves more than 40 px away are held for 4 frames, nearer ones for 2.
				hold(centre < left ? RIGHT : LEFT, far > 40 ? 4 * FRAME_MS : 2 * FRAME_MS); // a press's first frame does not move
			} else {
				int y = Game.getPlayerY();
				hold(UP, 4 * FRAME_MS);
				assertTrue("jumps", Game.getPlayerY() < y);
			}
			standStill();
		}
	}

	/** Holds the pointer on (x, y) for five frames; returns how far the player went. */
	static int touchAndMove(int x, int y) {
		int from = Game.getPlayerX();
		display().pointerPressed(x, y);
		sleep(5 * FRAME_MS);
		int button = Board.sSelect;
		display().pointerReleased(x, y);
		// Pointer x below 20 holds button 0, the left corner. Otherwise it holds button 1.
		assertEquals("the button under the pointer is held", x < 20 ? 0 : 1, button);
		int moved = Game.getPlayerX() - from;
		standStill();
		return moved;
	}

	@Test
	public void runChargeJumpLandHigherAndFloorsScroll() {
		startToMainMenu();
		choose(25); // Play
		waitFor("the game", EmulatorTestBase::inGame, 5000);
		sleep(5 * FRAME_MS);
		int origin = floorsOrigin();
		assertEquals(0, GameState.playerFloor);
		assertEquals(0, Lanes.getScore());

		int x = Game.getPlayerX();
		display().keyPressed(LEFT);
		int charge = runUpToTopSpeed();
		assertEquals("running", 1, getInt(Game.class, "state"));
		display().keyReleased(LEFT);
		assertTrue("runs left", Game.getPlayerX() < x);
		// The run-up's top charge is column 3 of row 0 in table 79.
		assertEquals("the run-up reaches top speed", ResourceManager.getValueAt(79, 0, 3), charge);
		standStill();
		assertTrue("top-right corner button runs right", touchAndMove(230, 80) > 0);
		assertTrue("top-left corner button runs left", touchAndMove(5, 80) < 0);

		climbFirstFloor();
		assertEquals("landed on floor 1", 1, GameState.playerFloor);
		assertEquals(1, GameState.floorReached);
		// Floor 1's top is 62 px above the floors' origin.
		assertEquals("feet on the floor's top", floorsOrigin() - 62, Game.getPlayerY() + Game.footHeight);
		assertEquals("score bar: 10 a floor", 10, Lanes.getScore());
		assertEquals("the floors stand still before the timed run", origin, floorsOrigin());

		// Alternates right and left, with at most 20 tries, and stops once the run starts or the
		// game ends.
		for (int i = 0; i < 20 && !GameState.runStarted && inGame(); ++i) {
			runAndJump(i % 2 == 0 ? RIGHT : LEFT);
		}
		assertTrue("the timed run started: the floors scroll down", floorsOrigin() > origin && Lanes.frameSpeed > 0);
	}
}
