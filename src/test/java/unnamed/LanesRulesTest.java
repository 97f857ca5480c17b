/*
 * Tests how Lanes builds floors and what its items do, by setting the game's static state directly
 * in a frozen emulator instead of playing. floors() sets a seed and rebuilds the floors, and the
 * tests compare their types, widths and locks with resource tables 91, 87 and 86. Other tests put
 * the player on a floor with standOn and run one step at a time: handleCollision, updateObjects,
 * processTimeouts or GameState.updateGame. They then read the flags, timers, physics rates and
 * score this leaves behind. A new frozen game before each test keeps one test's changes out of the
 * next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The floors' rules (Lanes): plain floors, the item pattern of table 91, speed levels of tables 87 and 86,
 * the items' effects, crumbling floors, the combo.
 */
public class LanesRulesTest extends EmulatorTestBase {

	@BeforeClass
	public static void start() {
		startFrozen();
	}

	@Before
	public void newGame() {
		newFrozenGame();
	}

	/** The floors from index 0 up to last, as a new game builds them with this seed. */
	static Obstacle[] floors(int seed, int last) {
		// The seed must be set before reset, because reset and every later spawn draw from it; the
		// same seed always gives the same floors.
		SaveSlot.seed = seed;
		Lanes.reset(); // floors 0..6 on screen, the next ones as the tower scrolls
		Obstacle[] floors = new Obstacle[last + 1];
		for (int i = 0; i <= last; ++i) {
			// Floors 0..6 already exist after reset, and each reflective spawn call makes the next
			// one. The index check catches a gap or a repeat in that order.
			floors[i] = i < 7 ? Lanes.getPlatform(i) : (Obstacle) call(Lanes.class, "spawn", 0, null);
			assertEquals(i, floors[i].getIndex());
		}
		return floors;
	}

	@Test
	public void everyTenthFloorIsPlainSoftAndFullWidth() {
		// The inner width is the playfield between the two edges. The 60% bound below uses integer
		// division: an inner width of 200 allows an ordinary floor of at most 120 px.
		int inner = GameState.gameWidth - 2 * Lanes.getEdgeWidth();
		for (Obstacle f : floors(7, 60)) {
			// Index 0 counts as a tenth floor too. Locked, type 3, full width and rate 0 must hold
			// together for tenth floors and never all hold for any other floor.
			boolean tenth = f.getIndex() % 10 == 0;
			assertEquals("floor " + f.getIndex(), tenth, f.isLocked());
			assertEquals(tenth, f.getType() == 3 && f.getWidth() == inner && f.getRate() == 0);
			if (!tenth) {
				assertTrue(f.getWidth() <= inner * 60 / 100);
			}
		}
	}

	@Test
	public void itemTypesKeepToTheLimitsOfTable91AndOffTheFirstNineFloorsAtEveryTempo() {
		// Each row of table 91 covers one of these index ranges. Column 0 or 1 gives the most
		// items of that type allowed in the range, and -1 means no limit.
		int[][] ranges = {{1, 9}, {10, 19}, {20, 49}, {50, 99}, {100, 127}};
		for (int tempo = 0; tempo < 3; ++tempo) {
			GameState.tempo = tempo;
			for (int seed = 1; seed <= 20; ++seed) {
				Obstacle[] floors = floors(seed, 127);
				// Floors 1 to 9 may never carry an item of type 0 or 1.
				for (int i = 1; i <= 9; ++i) {
					assertTrue("tempo " + tempo + " seed " + seed + " floor " + i, floors[i].getType() >= 2);
				}
				for (int row = 0; row < ranges.length; ++row) {
					// The counter has four slots, so any type outside 0..3 fails the test with an
					// exception.
					int[] count = new int[4];
					for (int i = ranges[row][0]; i <= ranges[row][1]; ++i) {
						count[floors[i].getType()]++;
					}
					for (int type = 0; type < 2; ++type) {
						int limit = ResourceManager.getValueAt(91, row, type);
						assertTrue("tempo " + tempo + " seed " + seed + " floors " + ranges[row][0] + ".." + ranges[row][1]
								+ " type " + type, limit == -1 || count[type] <= limit);
					}
				}
			}
		}
		// The tempo goes back to 1 because the other tests run with that static value.
		GameState.tempo = 1;
	}

	@Test
	public void theScrollSpeedRisesOneLevelPastEachTimeOfTheTempo() {
		for (int tempo = 0; tempo < 3; ++tempo) {
			GameState.tempo = tempo;
			Lanes.reset();
			LaserSight.deactivate();
			GameState.runTime = 0;
			// While runTime is 0 the speed stays at level 0, whatever the tempo.
			assertEquals("level 0 until the run starts", 0, Lanes.computeSpeed(false));
			for (int level = 0; level < 8; ++level) {
				// Table 87 gives, for each tempo, the second at which each level ends. At tempo 1,
				// level 2 it is 60, so 60000 ms still gives table 86's value for level 2 and 60001
				// ms gives the value for level 3. Level 7 is the cap.
				long time = ResourceManager.getValueAt(87, tempo, level) * 1000L;
				GameState.runTime = time;
				assertEquals("tempo " + tempo + " at " + time + " ms", ResourceManager.getValue(86, level), Lanes.computeSpeed(false));
				GameState.runTime = time + 1;
				assertEquals("tempo " + tempo + " past " + time + " ms", ResourceManager.getValue(86, Math.min(level + 1, 7)),
						Lanes.computeSpeed(false));
				// The LaserSight flag starts false after deactivate, so it must be set by
				// computeSpeed, from the second rise on.
				assertEquals("hurry up from the second rise on", level > 0, get(LaserSight.class, "active"));
			}
		}
		Lanes.reset();
		// With runTime far past every threshold, each call still climbs only one level and the cap
		// flag stays off.
		GameState.runTime = 1000000;
		assertEquals("one level a call", 1, Lanes.computeSpeed(false));
		assertEquals(2, Lanes.computeSpeed(false));
		assertFalse((Boolean) get(Lanes.class, "speedCapped"));
	}

	@Test
	public void theBannerFontSpacesItsGlyphsAsItMeasuresThem() {
		// The text is drawn at the origin, and pixel row 10 is read back. Each x where the colour
		// changes marks the edge of a glyph.
		Image image = Image.createImage(100, 30);
		BitmapFont.drawText(image.getGraphics(), "AB", 0, 0);
		int[] row = new int[100];
		image.getRGB(row, 0, 100, 0, 10, 100, 1);
		String edges = "";
		for (int x = 1; x < 100; ++x) {
			if (row[x] != row[x - 1]) {
				edges += x + " ";
			}
		}
		// A fills 0..20 and B starts at 26, so B ends at 26 + 23 = 49.
		assertEquals("A 21 px, 5 px apart (overlap -5), B 23 px", "21 26 49 ", edges);
		// The euro sign has no glyph, so it adds nothing to the measured width.
		assertEquals("measured as drawn; no glyph, no width", 54, BitmapFont.textWidth("A\u20acB"));
	}

	/** Puts the player in the middle of floor row, standing, as the frame finds it there. */
	static Obstacle standOn(int row) {
		Obstacle f = Lanes.getPlatform(row);
		set(Game.class, "playerX", f.getX() + (f.getWidth() - Game.getPlayerWidth() >> 1) - Game.getInsetX());
		// Floor rows are 62 px apart, measured up from the origin, and the feet rest on the
		// floor's top.
		Game.playerY = Lanes.getOriginY() - row * 62 - Game.footHeight;
		GameState.playerFloor = row;
		return f;
	}

	/** Puts an item of this type on floor row, the player on it, and runs the frame's item check. */
	static Obstacle touchItem(int row, int type) {
		// Rebuilds the floor on that row so that it carries an item of the given type before the
		// player is placed on it.
		Lanes.getPlatform(row).reset(type, 0, row, false);
		Obstacle f = standOn(row);
		Lanes.handleCollision();
		return f;
	}

	static String physics() {
		return getInt(Game.class, "dragRate") + "/" + getInt(Game.class, "liftRate");
	}

	@Test
	public void itemsFreezeTheFloorsOrHalveThePhysicsFor7500msOfPlay() {
		// The position is stored in fixed point with 10 fraction bits, so this puts the floor 10
		// px inside the left edge.
		Obstacle moving = Lanes.getPlatform(1);
		moving.setPosition((Lanes.getEdgeWidth() + 10) << 10);
		moving.linkTo(Lanes.getPlatform(0), 3);
		Obstacle freeze = touchItem(2, 0);
		assertTrue(GameState.platformsFrozen);
		assertTrue("taken", freeze.isCollected() && !freeze.isCollidable());
		// While frozen, an update leaves the floor where it was.
		Lanes.updateObjects();
		assertEquals("the floors stand still", Lanes.getEdgeWidth() + 10, moving.getX());

		// The string is drag rate/lift rate, and low gravity halves both.
		assertEquals("2/2", physics());
		touchItem(3, 2);
		assertTrue(GameState.lowGravity);
		assertEquals("half of table 79's drag and lift", "1/1", physics());
		// Clearing the start time and checking again shows the collected item does not restart the
		// effect.
		GameState.lowGravityStart = 0;
		Lanes.handleCollision();
		assertEquals("an item is taken once", 0, GameState.lowGravityStart);

		long now = System.currentTimeMillis();
		// Both effects started 7000 ms ago and a pause began 1000 ms ago. resumeTimers counts the
		// pause out, so the effects are still within their 7500 ms.
		GameState.freezeStart = GameState.lowGravityStart = now - 7000;
		GameState.pauseStartTime = now - 1000;
		GameState.resumeTimers(now); // a pause of 1000 ms does not count
		GameState.updateGame();
		assertTrue(GameState.platformsFrozen && GameState.lowGravity);
		// At 7600 ms both effects have run out. The next update moves the floor 3 px, from edge +
		// 10 to edge + 13.
		GameState.freezeStart = GameState.lowGravityStart = now - 7600;
		GameState.updateGame();
		assertFalse("7500 ms on: the floors move again", GameState.platformsFrozen);
		Lanes.updateObjects();
		assertEquals(Lanes.getEdgeWidth() + 13, moving.getX());
		assertFalse(GameState.lowGravity);
		assertEquals("full physics again", "2/2", physics());
	}

	@Test
	public void theType1ItemTakesAwayTheFloorsFromItsRowUpOnce() {
		// A type 1 item on row 3 removes floors 3 to 6 and keeps 0 to 2.
		touchItem(3, 1);
		assertTrue(GameState.coinItemTaken);
		for (int row = 0; row < 7; ++row) {
			assertEquals("floor " + row, row >= 3, Lanes.getPlatform(row).isRemoved());
		}
		// A second type 1 item is still collected, but it removes no floors.
		assertTrue("taken", touchItem(1, 1).isCollected());
		assertFalse("a second one removes nothing", Lanes.getPlatform(2).isRemoved());
	}

	@Test
	public void aFloorStoodOnFlashesThenGivesWay2500msLaterUnlessItsItemWasTaken() {
		// The floor on row 2 has its item taken, so standing there starts no timer.
		Obstacle steady = touchItem(2, 0);
		Game.standOnFloor();
		Obstacle floor = standOn(1);
		Game.standOnFloor();
		assertTrue("stood on: the timer runs", floor.isActive());
		assertFalse("a floor whose item was taken holds", steady.isActive());
		long now = System.currentTimeMillis();
		// 2300 ms falls in the last 312 ms before the 2500 ms limit (2188..2500), so the floor
		// shakes but does not expire yet.
		floor.setStandTime(now - 2300);
		Lanes.processTimeouts();
		assertTrue("the last 312 ms: the player shakes", floor.getShakeOffset() != 0 && !floor.isExpired());
		// 2600 ms is past the limit: the timeout expires the floor and the next update destroys
		// it.
		floor.setStandTime(now - 2600);
		Lanes.processTimeouts();
		Lanes.updateObjects();
		assertTrue("released", floor.isExpired() && floor.isDestroyed());
		// With the floor gone, standing on it ends the game.
		Game.standOnFloor();
		assertTrue("the player falls", Game.isEnded());
	}

	/** Lands on these floors in turn; returns the score bar then. */
	static int landOn(int... floors) {
		// Each landing is scored first, and only then is Lanes' level moved to that floor.
		for (int f : floors) {
			Score.land(f);
			Lanes.setLevel(f);
		}
		return Lanes.getScore();
	}

	@Test
	public void aComboOfTwoJumpsOrMoreAddsItsFloorsToTheScoreBar() {
		// The score bar is 10 for each floor reached plus the floors of every combo that has
		// ended. Landing on 2 and then 5 gives 50, with a combo of 5 still running.
		assertEquals("2 and 3 floors up: a combo of 5 floors running", 50, landOn(2, 5));
		assertEquals(5, Score.comboFloors);
		// Floor 6 is one floor up, which ends the combo: 60 + 5 = 65.
		assertEquals("one floor up ends it and adds its 5 floors", 65, landOn(6));
		assertEquals("the best combo", 5, GameState.bestCombo);
		// 90 + 5 = 95: the jump of 2 to floor 8 is followed by a jump of 1, so it does not count
		// as a combo.
		assertEquals("a single jump of 2 is no combo", 95, landOn(8, 9));
		// Jumps of 2 and 2 make a combo of 4, and landing on 13 again ends it: 130 + 5 + 4 = 139.
		assertEquals("a smaller combo adds its floors too", 139, landOn(11, 13, 13));
		assertEquals("the best stays", 5, GameState.bestCombo);
	}
}
