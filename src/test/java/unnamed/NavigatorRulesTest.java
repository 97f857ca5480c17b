/*
 * Checks Navigator's rules without key timing. It fills the highscore tables through reflection
 * and calls prepareHighscores and handleAction directly to test ranking and insertion. The name
 * editor is driven one frame at a time, and the texts menus show are read after enterMenu. The
 * frozen start keeps frames from advancing on their own, so each frame() call is exactly one step.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Navigator's rules: highscore ranking and insertion, the name editor, menu item conditions. */
public class NavigatorRulesTest extends EmulatorTestBase {

	@BeforeClass
	public static void start() {
		startFrozen();
	}

	static int[][] scores() {
		return (int[][]) get(Navigator.class, "highscoreTable");
	}

	static String[][] names() {
		return (String[][]) get(Navigator.class, "highscoreNamesTable");
	}

	@Test
	public void confirmedNameGoesIntoEveryTableWithANewHighscoreLowerEntriesMoveDown() {
		// Table 0 gets 200 below 300, so it goes in at place 2 and the trailing 0 drops off. Table
		// 1 gets 4, below its lowest entry of 5, so it is skipped. Table 2 gets 0, which is never
		// entered.
		scores()[0] = new int[] {500, 300, 100, 0, 0};
		names()[0] = new String[] {"AAA", "BBB", "CCC", null, null};
		scores()[1] = new int[] {9, 8, 7, 6, 5};
		names()[1] = new String[] {"a", "b", "c", "d", "e"};
		scores()[2] = new int[5];
		Navigator.prepareHighscores(0, 200, null, 1, 4, null, 2, 0, null);
		assertEquals("asks for the name", 31, getInt(Navigator.class, "nextMenu"));
		set(Navigator.class, "nameBuffer", new StringBuffer("NEW"));
		call(Navigator.class, "handleAction", 38, -1); // OK
		assertArrayEquals(new int[] {500, 300, 200, 100, 0}, scores()[0]);
		assertArrayEquals(new String[] {"AAA", "BBB", "NEW", "CCC", null}, names()[0]);
		assertArrayEquals("4 is not a highscore", new int[] {9, 8, 7, 6, 5}, scores()[1]);
		assertArrayEquals("a 0 is never entered", new int[5], scores()[2]);
		assertEquals(18, Navigator.currentMenu);

		// The name buffer still holds NEW. A 10 in table 1 tops the table and pushes e out.
		Navigator.prepareHighscores(0, 0, null, 1, 10, null, 2, 0, null);
		call(Navigator.class, "handleAction", 38, -1);
		assertArrayEquals("the last one drops out", new int[] {10, 9, 8, 7, 6}, scores()[1]);
		assertArrayEquals(new String[] {"NEW", "a", "b", "c", "d"}, names()[1]);

		// With no score in any table, no name is asked for.
		Navigator.prepareHighscores(3, 0, null, 4, 0, null, 5, 0, null);
		assertEquals("no highscore: the game over summary", 10, getInt(Navigator.class, "nextMenu"));
	}

	static String name() {
		return get(Navigator.class, "nameBuffer").toString();
	}

	/**
	 * Each frame passes key 0, meaning no key is pressed.
	 */
	static void idle(int frames) { // the caret moves on after 12
		for (int i = 0; i < frames; ++i) {
			frame(0);
		}
	}

	/** The name entry with no name remembered. */
	static void newNameEntry() {
		Navigator.enterMenu(0, false);
		// Clears the three remembered name characters in settings 19..21 and the saved name text,
		// so the entry starts as three spaces.
		java.util.Arrays.fill((int[]) get(Navigator.class, "settings"), 19, 22, 0);
		set(Navigator.class, "lastNameText", null);
		Navigator.enterMenu(31, false);
	}

	@Test
	public void nameEditorMultiTapCaseModesAndDelete() {
		newNameEntry();
		assertEquals("   ", name());
		StringBuilder taps = new StringBuilder();
		// Each tap on 2 steps through A, B, C and 2 and then starts over, all at place 0.
		for (int i = 0; i < 5; ++i) {
			frame('2');
			taps.append(name().charAt(0));
		}
		assertEquals("ABC2A", taps.toString());
		// The idle frames move the caret on, so the two taps on 7 go to place 1: P and then Q.
		idle(12);
		frame('7');
		frame('7');
		assertEquals("AQ ", name());
		frame('1'); // another key: the next place
		assertEquals("AQ_", name());
		idle(12);
		// Star steps the case mode from ABC to abc to 123 and back to ABC, and text 158 shows the
		// current mode.
		frame(STAR);
		assertEquals("Name (abc)", ResourceManager.getText(158));
		frame('4');
		assertEquals("a full name: the last letter is replaced", "AQg", name());
		frame(STAR);
		assertEquals("Name (123)", ResourceManager.getText(158));
		frame('4');
		assertEquals("AQ4", name());
		frame(STAR);
		assertEquals("Name (ABC)", ResourceManager.getText(158));

		newNameEntry();
		frame('2');
		idle(12);
		frame('3');
		idle(12);
		assertEquals("AD ", name());
		// Clear deletes the D before the caret, and the next letter goes into its place.
		frame(CLEAR);
		frame(0); // the clear key is taken up the frame after
		assertEquals("A  ", name());
		frame('5');
		assertEquals("typing goes on after the remaining letters", "AJ ", name());
	}

	@Test
	public void itemConditions() {
		Navigator.enterMenu(0, false);
		Navigator.enterMenu(15, true);
		// Opened from the main menu, Options shows eight items. From the pause menu only the first
		// five show.
		assertEquals("options from the main menu", "4 53 89 54 5 48 52 55", shown(15));
		Navigator.enterMenu(9, false);
		Navigator.enterMenu(15, true);
		assertEquals("from the pause menu: no game settings", "4 53 89 54 5", shown(15));
		// Every place the cursor lands on has column 4 set to 1.
		for (int i = 0; i < 7; ++i) {
			frame(DOWN);
			assertEquals("the cursor skips hidden items", 1, Navigator.menuItems[15][Navigator.cursorIndex][4]);
		}

		for (int[] table : scores()) {
			java.util.Arrays.fill(table, 0);
		}
		// Only table 4 has an entry now, so the chooser lists a single table.
		scores()[4][0] = 7;
		Navigator.enterMenu(30, true);
		assertEquals("only tables with an entry", "97 31", shown(30));

		assertTrue(!GameState.isEnabled(11) && !GameState.isEnabled(16));
		// Unlocking licence feature 3 enables condition 14 and leaves condition 13 off.
		Licensing.unlockForTest(3);
		assertTrue("condition 14 is licence feature 3", GameState.isEnabled(14) && !GameState.isEnabled(13));

		set(GameState.class, "sIsIntroPhase", true);
		// During the intro phase, item 40 is hidden from the pause menu.
		Navigator.enterMenu(9, false);
		assertEquals("no Restart before the game runs", "39 26 27 41", shown(9));
		set(GameState.class, "sIsIntroPhase", false);
		Navigator.enterMenu(9, false);
		assertEquals("39 40 26 27 41", shown(9));
	}
}
