/*
 * Checks that the highscore table chooser (menu 30) offers only tables that hold entries. It plays
 * a real game up to the name entry and saves it under the name T. Then it opens the highest-floors
 * list and checks its rows and the cursor it returns to.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 7: the highscore tables, chooser (menu 30) and list (menu 32). */
public class HighscoreTablesTest extends EmulatorTestBase {

	@Test
	public void onlyFilledTablesAreOfferedAndListed() {
		startToMainMenu();
		open(28, 30); // Highscores
		assertEquals("empty tables: only Back", "31", shown(30));
		press(SOFT_RIGHT);
		awaitMenu(0);

		playToNameEntry();
		int floor = GameState.floorReached;
		// The combos table (item 95) holds an entry only if the game scored a best combo above 0.
		String combos = GameState.bestCombo > 0 ? " 95" : "";
		press('8'); // T
		press(SOFT_LEFT); // OK
		awaitMenu(18);
		press(SOFT_RIGHT); // Menu
		awaitMenu(0);

		open(28, 30);
		assertEquals("Classic scores, floors (and combos)", "93 94" + combos + " 31", shown(30));
		assertEquals(93, highlightedText());
		open(94, 32); // Classic: highest floors
		assertEquals("Highest floors", ResourceManager.getText(10));
		assertArrayEquals(new String[] {"T", "- - -", "- - -", "- - -", "- - -"}, (String[]) get(Navigator.class, "highscoreNames"));
		assertEquals("" + floor, ((String[]) get(Navigator.class, "highscoreScores"))[0]);
		press(SOFT_RIGHT);
		awaitMenu(30);
		assertEquals("back on the table's item", 94, highlightedText());
	}
}
