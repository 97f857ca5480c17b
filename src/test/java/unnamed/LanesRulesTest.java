package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The floors' rules (Lanes): plain floors, the item pattern of table 91, speed levels of tables 87 and 86. */
public class LanesRulesTest extends EmulatorTestBase {

	@BeforeClass
	public static void start() {
		startFrozen();
	}

	@Before
	public void newGame() {
		GameState.gameMode = 0;
		GameState.frameCounter = 1;
		GameState.startGame(true);
	}

	/** The floors from index 0 up to last, as a new game builds them with this seed. */
	static Obstacle[] floors(int seed, int last) {
		SaveSlot.seed = seed;
		Lanes.reset(); // floors 0..6 on screen, the next ones as the tower scrolls
		Obstacle[] floors = new Obstacle[last + 1];
		for (int i = 0; i <= last; ++i) {
			floors[i] = i < 7 ? Lanes.getPlatform(i) : (Obstacle) call(Lanes.class, "spawn", 0, null);
			assertEquals(i, floors[i].getIndex());
		}
		return floors;
	}

	@Test
	public void everyTenthFloorIsPlainSoftAndFullWidth() {
		int inner = GameState.gameWidth - 2 * Lanes.getEdgeWidth();
		for (Obstacle f : floors(7, 60)) {
			boolean tenth = f.getIndex() % 10 == 0;
			assertEquals("floor " + f.getIndex(), tenth, f.isLocked());
			assertEquals(tenth, f.getType() == 3 && f.getWidth() == inner && f.getRate() == 0);
			if (!tenth) {
				assertTrue(f.getWidth() <= inner * 60 / 100);
			}
		}
	}

	@Test
	public void itemTypesKeepToTheLimitsOfTable91ExceptAtTheSlowTempo() {
		int[][] ranges = {{1, 19}, {20, 49}, {50, 99}, {100, 127}};
		boolean freezeItemEarly = false;
		for (int seed = 1; seed <= 20; ++seed) {
			Obstacle[] floors = floors(seed, 127);
			for (int row = 0; row < ranges.length; ++row) {
				int[] count = new int[4];
				for (int i = ranges[row][0]; i <= ranges[row][1]; ++i) {
					count[floors[i].getType()]++;
				}
				for (int type = 0; type < 2; ++type) {
					int limit = ResourceManager.getValueAt(91, row, type);
					assertTrue("seed " + seed + " floors " + ranges[row][0] + ".." + ranges[row][1] + " type " + type,
							limit == -1 || count[type] <= limit);
				}
			}
			GameState.frameCounter = GameState.speedScale;
			Obstacle[] unlimited = floors(seed, 19);
			for (int i = 1; i < 20; ++i) {
				freezeItemEarly |= unlimited[i].getType() == 0;
			}
			GameState.frameCounter = 1;
		}
		assertTrue("the slow tempo has no pattern", freezeItemEarly);
	}

	@Test
	public void theScrollSpeedRisesOneLevelPastEachTimeOfTheTempo() {
		for (int tempo = 0; tempo < 3; ++tempo) {
			GameState.frameCounter = tempo;
			Lanes.reset();
			LaserSight.deactivate();
			GameState.pauseDuration = 0;
			assertEquals("level 0 until the run starts", 0, Lanes.computeSpeed(false));
			for (int level = 0; level < 8; ++level) {
				long time = ResourceManager.getValueAt(87, tempo, level) * 1000L;
				GameState.pauseDuration = time;
				assertEquals("tempo " + tempo + " at " + time + " ms", ResourceManager.getValue2(86, level), Lanes.computeSpeed(false));
				GameState.pauseDuration = time + 1;
				assertEquals("tempo " + tempo + " past " + time + " ms", ResourceManager.getValue2(86, Math.min(level + 1, 7)),
						Lanes.computeSpeed(false));
				assertEquals("hurry up from the second rise on", level > 0, get(LaserSight.class, "active"));
			}
		}
		Lanes.reset();
		GameState.pauseDuration = 1000000;
		assertEquals("one level a call", 1, Lanes.computeSpeed(false));
		assertEquals(2, Lanes.computeSpeed(false));
		assertFalse((Boolean) get(Lanes.class, "speedCapped"));
	}
}
