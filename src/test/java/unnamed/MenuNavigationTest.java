/*
 * Drives the running emulator with key presses and checks the state Navigator keeps for menu lists
 * and text pages. Lists wrap the cursor at either end and return to the item that opened a
 * submenu. Text pages must not wrap the cursor, and they must scroll smoothly. assertWrapped
 * checks that the help and about pages fit the box and keep every word of their texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 2: moving through the menus, and the help and about text pages. */
public class MenuNavigationTest extends EmulatorTestBase {

	static String words(String s) {
		// Collapses all whitespace, so the line breaks added by wrapping do not affect the word
		// comparison.
		return s.replaceAll("\\s+", " ").trim();
	}

	/** Every line fits the menu box and no word is lost or cut. */
	static void assertWrapped(List<String> lines, int... textIds) {
		StringBuilder all = new StringBuilder();
		for (int id : textIds) {
			all.append(ResourceManager.getText(id)).append(' ');
		}
		// A line may be at most the board width less 8 px.
		int maxWidth = Board.width - 8;
		for (String line : lines) {
			assertTrue("too wide: " + line, Board.defaultFont.stringWidth(line) <= maxWidth);
		}
		assertEquals(words(all.toString()), words(String.join(" ", lines)));
		// Having more lines than texts shows that wrapping split at least one text.
		assertTrue(lines.size() > textIds.length);
	}

	@Test
	public void listsWrapAndRememberTheCursorTextPagesWrapAndScroll() {
		startToMainMenu();
		assertEquals(0, Navigator.cursorIndex);
		press(DOWN);
		assertEquals(1, Navigator.cursorIndex);
		// From item 1, two presses up pass item 0 and wrap to the last item.
		press(UP, 2);
		assertEquals("up from the first item wraps to the last", Navigator.menuItems[0].length - 1, Navigator.cursorIndex);
		press(DOWN, 2);
		assertEquals(1, Navigator.cursorIndex);
		press(FIRE);
		awaitMenu(11);
		press(SOFT_RIGHT);
		awaitMenu(0);
		assertEquals("back on the item that opened it", 1, Navigator.cursorIndex);
		press(SOFT_RIGHT); // the main menu's parent: the exit question
		awaitMenu(23);
		open(62, 0); // No

		open(27, 1); // Help
		List<String> help = pageLines();
		assertWrapped(help, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 14);
		assertTrue(ResourceManager.getText(14), ResourceManager.getText(14).contains("the left soft key selects"));
		assertEquals(0, Navigator.scrollPos);
		press(UP);
		assertEquals("a text page does not wrap around", 0, Navigator.cursorIndex);
		press(DOWN, 3);
		assertEquals(3, Navigator.cursorIndex);
		// scrollPos is in fixed point with 10 fraction bits. Multiplication binds tighter than the
		// shift, so the target is (-3 × row height) << 10.
		int line = Navigator.getRowHeight(((byte[][]) get(Navigator.class, "subItems"))[0]);
		waitFor("the page to scroll down three lines", () -> Navigator.scrollPos == -3 * line << 10, 3000);
		press(SOFT_RIGHT);
		awaitMenu(0);

		open(29, 6); // About
		List<String> about = pageLines();
		assertWrapped(about, 2, 1);
		String text = words(String.join(" ", about));
		assertTrue(text, text.startsWith("Tower Jumper Made by Telvavio. Tower Jumper is a jumping game"));
		assertTrue(text, text.endsWith("Thank you for playing Tower Jumper! Tower Jumper version 1.0.0"));
		int last = Navigator.cursorIndex;
		// Presses down until the cursor stops moving; the page's line count bounds the loop.
		for (int i = 0; i < about.size(); ++i) {
			press(DOWN);
			if (Navigator.cursorIndex == last) {
				break;
			}
			last = Navigator.cursorIndex;
		}
		assertTrue("stops at the last screenful", last > 0 && last < about.size() - 1);
		assertFalse((Boolean) get(Navigator.class, "canScrollDown"));
		press(FIRE); // Select on a text page runs item 0: back
		awaitMenu(0);
	}
}
