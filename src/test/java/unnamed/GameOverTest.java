package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 6: game over, the highscore check, name entry by keypad and TextBox, the saved highscores. */
public class GameOverTest extends EmulatorTestBase {

	static String name() {
		return get(Navigator.class, "nameBuffer").toString();
	}

	/** "name score" of a row of a table in the highscore record. */
	static String entry(byte[] his, int table, int row) throws java.io.IOException {
		// A row is 10 bytes, 3 chars of 2 bytes plus an int; table 1, row 0 starts at byte 50.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(his, (table * 5 + row) * 10, 10));
		// The leading "" makes the chars join as text instead of adding up as numbers.
		return "" + in.readChar() + in.readChar() + in.readChar() + " " + in.readInt();
	}

	static void waitForCaret() {
		// caretTimer falls below 0 once the caret has moved on.
		waitFor("the caret to move on", () -> getInt(Navigator.class, "caretTimer") < 0, 3000);
	}

	@Test
	public void newHighscoreNameByKeypadAndTextBoxIsSaved() throws Exception {
		startToMainMenu();
		playToNameEntry(); // the tables are empty: any score above 0 asks for the name
		int score = Lanes.getScore();
		int floor = GameState.floorReached;
		int combo = GameState.bestCombo;
		assertTrue(score > 0 && floor > 0);

		// Two presses of '2' within the multi-tap time give A, then B.
		press('2', 2); // multi-tap: A, B
		assertEquals("B  ", name());
		press('3'); // another key: the next letter
		assertEquals("BD ", name());
		waitForCaret(); // the caret moves on by itself
		press(STAR); // letter case: lower
		press('4');
		assertEquals("BDg", name());
		waitForCaret();
		press(STAR); // letter case: digits
		press('5'); // the name is full: the last letter is replaced
		assertEquals("BD5", name());
		waitForCaret();
		press(CLEAR);
		assertEquals("BD ", name());
		press(DOWN); // the second row
		press(FIRE); // the digits row's action: the host's TextBox
		waitFor("the TextBox", () -> display().getCurrent() instanceof TextBox, 2000);
		TextBox box = (TextBox) display().getCurrent();
		assertEquals("BD", box.getString());
		box.setString("Ze"); // shorter than the three places: padded
		display().commandAction((Command) get(Navigator.class, "okCommand"), box);
		waitFor("the game's screen", () -> display().getCurrent() == Board.getDisplayable(), 2000);
		assertEquals("Ze ", name());
		press(SOFT_LEFT); // OK
		awaitMenu(18);

		RecordStore rs = RecordStore.openRecordStore("his", false);
		byte[] his = rs.getRecord(1);
		rs.closeRecordStore();
		// 6 tables of 5 rows of 10 bytes make 300.
		assertEquals("6 tables of 5 rows: 3 chars, an int", 300, his.length);
		// Two spaces: the padded name "Ze " plus the separator.
		assertEquals("Ze  " + score, entry(his, 0, 0));
		assertEquals("Ze  " + floor, entry(his, 1, 0));
		assertEquals("best combo (0: none)", combo == 0 ? "    0" : "Ze  " + combo, entry(his, 2, 0));
		// An empty row holds three spaces and score 0.
		assertEquals("    0", entry(his, 0, 1));
		int[] settings = (int[]) get(Navigator.class, "settings");
		// settings 19 to 21 hold the name's three chars.
		assertEquals("the name is kept for next time", "Ze ", "" + (char) settings[19] + (char) settings[20] + (char) settings[21]);
	}
}
