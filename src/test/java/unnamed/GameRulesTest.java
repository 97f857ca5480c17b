/*
 * Tests Game's player rules in a frozen game, with no frame loop running. Before the class runs,
 * startFrozen stops the loop. Each test then starts a new game on floor 0, sets Game's private
 * fields by reflection, calls one step at a time (pressDirection, beginJump, updateRelease,
 * updatePhysics) and reads back charge, state, velocity and position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The player's rules (Game) with the physics of table 79 row 0: charge, jump tiers, wall bounce, landing. */
public class GameRulesTest extends EmulatorTestBase {

	@BeforeClass
	public static void start() {
		startFrozen();
	}

	@Before
	public void newGame() {
		newFrozenGame();
		// A combo raises the charge cap by one, so a combo left active by an earlier test would
		// skew the charges.
		Score.comboActive = false;
	}

	static int state() {
		return getInt(Game.class, "state");
	}

	@Test
	public void runningChargesUpToTopSpeedAndTurningKeepsLittle() {
		String charges = "";
		for (int i = 0; i < 8; ++i) {
			// Each call is one frame with direction 2 held; the trace shows the charge grows 2 a
			// frame and stops at 12.
			Game.pressDirection(2);
			charges += charge() + " ";
		}
		assertEquals("2 a frame up to 12", "2 4 6 8 10 12 12 12 ", charges);
		assertEquals("running", 1, state());
		set(Game.class, "playerX", 60);
		set(Game.class, "charge", 11);
		Score.comboActive = true;
		// With a combo active the cap rises to 13, so 11 + 2 gives 13 instead of 12.
		Game.pressDirection(2);
		assertEquals("one more during a combo", 13, charge());
		Game.pressDirection(1);
		assertEquals("turning round keeps 3 (column 10), then adds 2", 5, charge());
	}

	/** Jumps at this charge: "state/velocity", then stands again. */
	static String jumpAt(int charge) {
		set(Game.class, "charge", charge);
		set(Game.class, "state", 0);
		// beginJump reads the charge set above and picks the state (4 standing, 5 run-up, 6 glide)
		// and the launch velocity.
		Game.beginJump();
		String tier = state() + "/" + Game.velocity + (get(Game.class, "fullJump") == Boolean.TRUE ? " glide" : "")
				+ (get(Game.class, "boosting") == Boolean.TRUE ? " boost" : "");
		set(Game.class, "boosting", false);
		return tier;
	}

	@Test
	public void jumpTierAndLaunchSpeedFollowTheCharge() {
		assertEquals("standing jump", "4/18", jumpAt(0));
		assertEquals("charge*3.2 not above 18: standing", "4/18", jumpAt(5));
		// Charge 6 times 3.2 gives 19.2, truncated to 19; charge 9 gives 28.8, which becomes 28,
		// and charge 12 gives 38.
		assertEquals("run-up jump", "5/19", jumpAt(6));
		assertEquals("5/28", jumpAt(9));
		assertEquals("from charge 10: glide", "6/32 glide", jumpAt(10));
		assertEquals("from charge 12: boost trail", "6/38 glide boost", jumpAt(12));
		GameState.tempo = 0;
		assertEquals("slow tempo: 120% standing jump", "4/21", jumpAt(0));
		// beginJump consumes the flag, as the assertion on the next lines shows.
		GameState.sideJump = true;
		assertEquals("jump left/right keys: a slide, not a hop", "5/18", jumpAt(3));
		assertFalse(GameState.sideJump);
		// State is 5 here, already in the air, so the velocity of the last jump stays.
		Game.beginJump();
		assertEquals("no jump in the air", 18, Game.velocity);
	}

	@Test
	public void theWallsReflectTheOvershootAndTurnThePlayer() {
		// The largest playerX at which the sprite still clears the right edge strip.
		int right = GameState.gameWidth - Lanes.getEdgeWidth() - Game.getPlayerWidth() - Game.getInsetX();
		set(Game.class, "playerX", right - 4);
		set(Game.class, "direction", 2);
		set(Game.class, "charge", 10);
		Game.pressDirection(2); // charge 12 takes it 8 past the wall
		// The traced example: right - 4 + 12 overshoots to right + 8, which is reflected to right
		// - 8, and the charge goes 12 - 2 = 10, then 80% of that gives 8.
		assertEquals(right - 8, Game.getPlayerX());
		assertEquals("turned left", 1, getInt(Game.class, "direction"));
		assertEquals("the bounce costs 2 (column 0), then keeps 80% (column 11)", 8, charge());

		int left = Lanes.getEdgeWidth() - Game.getInsetX();
		set(Game.class, "playerX", left + 3);
		Game.updateRelease(); // friction 2 (charge above 6), then 6 px left: 3 past the wall
		assertEquals(left + 3, Game.getPlayerX());
		assertEquals("turned right", 2, getInt(Game.class, "direction"));
		assertEquals("80% of 6 - 2", 3, charge());
	}

	/** Drops the player from 40 px above floor 1 (moved to the left wall) at x; returns where its feet stop. */
	static int dropOntoFloor1(int x) {
		// Positions are fixed point with 10 fraction bits, so the floor's left end sits exactly at
		// the edge strip.
		Lanes.getPlatform(1).setPosition(Lanes.getEdgeWidth() << 10);
		GameState.playerFloor = 1;
		set(Game.class, "playerX", x);
		Game.playerY = Lanes.getOriginY() - 62 - Game.footHeight - 40;
		Game.velocity = 0;
		set(Game.class, "launchVelocity", 10);
		set(Game.class, "state", 7);
		// The loop keeps stepping physics only while the player is still falling, for at most 12
		// frames.
		for (int i = 0; i < 12 && Game.isEnded(); ++i) {
			Game.updatePhysics();
		}
		return Game.playerY + Game.footHeight;
	}

	@Test
	public void aFallingPlayerLandsOnTheFloorBelowOnlyOverIt() {
		int top = Lanes.getOriginY() - 62;
		assertEquals("feet on floor 1's top", top, dropOntoFloor1(Lanes.getEdgeWidth()));
		assertEquals("standing", 0, state());
		assertEquals(0, Game.velocity);
		// At x = gameWidth - 40 the player is not over floor 1, so it falls past the floor's top.
		assertTrue("past a floor at the other wall", dropOntoFloor1(GameState.gameWidth - 40) > top);
		assertTrue(Game.isEnded());

		dropOntoFloor1(Lanes.getEdgeWidth());
		set(Game.class, "playerX", GameState.gameWidth - 40);
		set(Game.class, "charge", 1);
		// The player stands beyond floor 1's end with charge 1; friction uses it up, and the
		// player drops into the falling state 7.
		Game.updateRelease();
		assertEquals("slid off floor 1 as its speed ran out: falls", 7, state());
	}
}
