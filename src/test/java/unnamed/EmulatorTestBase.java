package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import telvavio.Midlet;

/**
 * Runs the real MIDlet in MicroEmulator, headless and in this JVM, on a 240x320 device with the
 * project's JAD. The game's classes are the test's own (system class loader): tests read its
 * statics. Keys go in through the host's DisplayAccess. Midlet.startApp starts the game once per
 * JVM: surefire runs every test class in a JVM of its own.
 */
public abstract class EmulatorTestBase {
	/**
	 * Negative codes are the device's special keys; STAR is the character code of '*'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, STAR = 42;
	/** One frame of the game's loop (18 a second); it latches keys once a frame. */
	static final int FRAME_MS = 1000 / 18;

	/** Starts the MIDlet; extra host options (e.g. "--rms", "file") come before the MIDlet class. */
	static void launch(String... extra) {
		// With the system class loader, the game's statics are the ones the test reads.
		List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320"));
		args.addAll(Arrays.asList(extra));
		args.addAll(Arrays.asList("telvavio.Midlet", "--propertiesjad", new File("telvavio.jad").getAbsolutePath()));
		Headless.main(args.toArray(new String[0]));
		// Board.active marks the frame loop as running.
		waitFor("the MIDlet to start", () -> Midlet.instance != null && Board.active, 10000);
	}

	/** Start-up as a user goes through it, up to the sound prompt (menu 29). */
	static void startToSoundPrompt(String... extra) {
		launch(extra);
		awaitMenu(28);
		press(FIRE); // the highlighted language
		// Gives up after 20 s; awaitMenu then reports the failure.
		for (long end = System.currentTimeMillis() + 20000; !inMenu(29) && System.currentTimeMillis() < end;) {
			press(LEFT); // a held key skips a loading screen; LEFT does nothing in menu 29
		}
		awaitMenu(29);
	}

	/** Start-up, sound "No", main menu. */
	static void startToMainMenu(String... extra) {
		startToSoundPrompt(extra);
		press(SOFT_RIGHT);
		awaitMenu(0);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Midlet.instance).getDisplayAccess();
	}

	static void hold(int code, long ms) {
		DisplayAccess display = display(); // kept: the key may end the MIDlet
		display.keyPressed(code);
		sleep(ms);
		display.keyReleased(code);
	}

	/** One key press (held three frames), then a pause so that the next press is a new one. */
	static void press(int code) {
		// Three frames is about 165 ms, so the once-a-frame latch sees the key down.
		hold(code, 3 * FRAME_MS);
		sleep(2 * FRAME_MS);
	}

	static void press(int code, int times) {
		for (int i = 0; i < times; ++i) {
			press(code);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
		// Polls every 10 ms; fail throws, which ends the loop.
		for (long end = System.currentTimeMillis() + timeoutMs; !condition.getAsBoolean(); sleep(10)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what + " (menu mode " + Navigator.menuMode + ", menu " + Navigator.currentMenu + ")");
			}
		}
	}

	static boolean inMenu(int menu) {
		return Navigator.menuMode == 1 && Navigator.currentMenu == menu;
	}

	static void awaitMenu(int menu) {
		waitFor("menu " + menu, () -> inMenu(menu), 15000);
		// Two more frames pass before the next key goes in.
		sleep(2 * FRAME_MS);
	}

	static boolean inGame() {
		return Navigator.menuMode == 2;
	}

	/** The text id of the highlighted item of the current menu. */
	static int highlightedText() {
		// Byte 0 of an item is its text id, read unsigned.
		return Navigator.menuItems[Navigator.currentMenu][Navigator.cursorIndex][0] & 0xff;
	}

	/** Moves down the current menu to the item with this text and selects it. */
	static void choose(int textId) {
		// At most 20 presses; a menu that wraps round comes back to the wanted item.
		for (int i = 0; i < 20 && highlightedText() != textId; ++i) {
			press(DOWN);
		}
		if (highlightedText() != textId) {
			fail("menu " + Navigator.currentMenu + " offers no item " + textId);
		}
		press(FIRE);
	}

	/** Chooses the item with this text and waits for the menu it opens. */
	static void open(int textId, int menu) {
		choose(textId);
		awaitMenu(menu);
	}

	/** The text ids of a menu's items whose condition holds. */
	static String shown(int menu) {
		StringBuilder s = new StringBuilder();
		for (byte[] item : Navigator.menuItems[menu]) {
			// Byte 4 nonzero means the item's condition holds.
			s.append(item[4] != 0 ? (item[0] & 0xff) + " " : "");
		}
		return s.toString().trim();
	}

	/** The lines of the text page on screen (Navigator wraps the item texts into them). */
	static List<String> pageLines() {
		List<String> lines = new ArrayList<String>();
		for (byte[] line : (byte[][]) get(Navigator.class, "subItems")) {
			// -1 marks an empty line.
			lines.add(line[0] == -1 ? "" : ResourceManager.getRegisteredString(line[0] & 0xff));
		}
		return lines;
	}

	// ---- playing ----

	static boolean grounded() {
		return !Game.isAnimating() && !Game.isEnded();
	}

	static int charge() {
		return getInt(Game.class, "charge");
	}

	/** While a run key is held: waits for top speed; returns the highest charge seen. */
	static int runUpToTopSpeed() {
		// Top speed is column 3 of table 79 in the current mode's row; the wait is capped at 20
		// frames.
		int top = ResourceManager.getValueAt(79, GameState.gameMode, 3), max = 0;
		for (long end = System.currentTimeMillis() + 20 * FRAME_MS; max < top && System.currentTimeMillis() < end; sleep(2)) {
			max = Math.max(max, charge());
		}
		return max;
	}

	/** A top-speed run-up, a jump, the landing. */
	static void runAndJump(int dir) {
		// The direction stays held through the jump so the charge is still there at launch.
		display().keyPressed(dir);
		runUpToTopSpeed();
		display().keyPressed(UP);
		// A game that ends mid-jump also ends the wait.
		waitFor("the jump", () -> !grounded() || !inGame(), 1000);
		display().keyReleased(UP);
		display().keyReleased(dir);
		waitFor("the landing", () -> grounded() || !inGame(), 8000);
	}

	/** From the main menu: Play, then jumps until the timed run starts (the player got into the top quarter). */
	static void playUntilRunStarts() {
		choose(25);
		waitFor("the game", EmulatorTestBase::inGame, 5000);
		sleep(5 * FRAME_MS);
		// At most 20 jumps, alternating right and left.
		for (int i = 0; i < 20 && inGame() && !GameState.runStarted; ++i) {
			runAndJump(i % 2 == 0 ? RIGHT : LEFT);
		}
	}

	/**
	 * From the main menu: plays until a game ends with a new highscore (the name entry, menu 31):
	 * then runs off the floors and drops out at the bottom. A game scores the floor the player last
	 * stood on, so it may end with 0: no highscore.
	 */
	static void playToNameEntry() {
		for (int game = 0; game < 5; ++game) {
			playUntilRunStarts();
			// Running right with no jump takes the player off the floors until the game ends.
			display().keyPressed(RIGHT);
			// Menu 31 is the name entry; menu 10 is reached when there is no highscore.
			waitFor("the game's end", () -> inMenu(31) || inMenu(10), 30000);
			display().keyReleased(RIGHT);
			sleep(2 * FRAME_MS);
			if (inMenu(31)) {
				return;
			}
			press(SOFT_RIGHT); // Menu
			awaitMenu(0);
		}
		fail("no highscore in five games");
	}

	static boolean midletDestroyed() {
		// Read from MIDlet's own private field.
		return (Boolean) get(MIDlet.class, Midlet.instance, "destroyed");
	}

	/**
	 * Starts up to the language menu (resources, records, texts loaded), then stops the frame loop
	 * (the MIDlet ends as on exit): rule tests call the game's methods and step its frames alone.
	 */
	static void startFrozen() {
		launch();
		for (int i = 0; i < 50 && !inMenu(28); ++i) {
			press(LEFT); // skips the first loading screen
		}
		awaitMenu(28);
		// Clearing active ends the frame loop; the MIDlet then ends as on exit.
		Board.active = false;
		waitFor("the frame loop to end", EmulatorTestBase::midletDestroyed, 5000);
	}

	/** A new game of mode 0 at the normal tempo in the frozen game: the player stands on floor 0. */
	static void newFrozenGame() {
		GameState.gameMode = 0;
		GameState.tempo = 1;
		GameState.startGame(true);
	}

	/** One frame of the frozen game with this key pressed in it (0: none). */
	static void frame(int key) {
		// Press, tick and release within one call, so the key counts in this frame only.
		if (key != 0) {
			Board.onKeyPress(key);
		}
		InputController.tick();
		if (key != 0) {
			Board.onKeyRelease(key);
		}
	}

	// ---- the game's private statics ----

	static Field field(Class<?> c, String name) throws NoSuchFieldException {
		// Private fields need setAccessible before they can be read or set.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Class<?> c, Object o, String name) {
		try {
			// A null object reads a static field.
			return field(c, name).get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object get(Class<?> c, String name) {
		return get(c, null, name);
	}

	static int getInt(Class<?> c, String name) {
		// Read through Number, so byte, short and int fields all work.
		return ((Number) get(c, name)).intValue();
	}

	static void set(Class<?> c, String name, Object value) {
		try {
			field(c, name).set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Class<?> c, String name, Object... args) {
		for (Method m : c.getDeclaredMethods()) {
			// Matches by name and argument count only; argument types are not checked.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				try {
					return m.invoke(null, args);
				} catch (InvocationTargetException e) {
					// Unwrapped so a test sees the game's own exception.
					throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}
}
