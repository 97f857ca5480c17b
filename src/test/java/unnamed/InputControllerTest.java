/*
 * Tests the pointer state machine in a frozen game. Commands are queued with queuePress, queueDrag
 * and queueRelease. Each call to InputController.tick then applies at most one of them, and the
 * test reads the resulting private state by reflection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The pointer state machine: 1 press, 3 drag, 2 release; 0 idle, 1 pressed, 2 dragging, 3 released (one tick). */
public class InputControllerTest extends EmulatorTestBase {

	@BeforeClass
	public static void start() {
		startFrozen();
	}

	/**
	 * Resets the state and the queued command to 0, so that each test starts idle with nothing
	 * pending.
	 */
	@Before
	public void idle() {
		set(InputController.class, "state", 0);
		set(InputController.class, "pendingInput", 0);
	}

	/**
	 * Advances the machine one tick and returns its new state.
	 */
	static int tick() {
		InputController.tick();
		return getInt(InputController.class, "state");
	}

	@Test
	public void pressOrDragThenReleaseGivesOneTickOfReleased() {
		InputController.queuePress(10, 20);
		assertEquals(1, tick());
		assertTrue(InputController.isActive());
		assertEquals("a command acts on one tick only", 1, tick());
		InputController.queueRelease(10, 20);
		assertEquals(3, tick());
		assertFalse(InputController.isActive());
		assertEquals("released lasts one tick", 0, tick());

		InputController.queueDrag(10, 20);
		assertEquals(2, tick());
		assertTrue(InputController.isActive());
		InputController.queueRelease(10, 20);
		assertEquals(3, tick());
		assertEquals(0, tick());
		InputController.queueRelease(10, 20);
		assertEquals("a release with nothing pressed does nothing", 0, tick());
	}

	@Test
	public void aReleaseWinsWithinATickOtherwiseTheLastCommand() {
		// Three commands queued within one tick: the release comes first, yet it still beats the
		// later drag and press.
		InputController.queuePress(1, 1);
		assertEquals(1, tick());
		InputController.queueRelease(1, 1);
		InputController.queueDrag(1, 1);
		InputController.queuePress(1, 1);
		assertEquals("the release queued first is kept", 3, tick());
		assertEquals(0, tick());
		InputController.queuePress(1, 1);
		InputController.queueDrag(1, 1);
		assertEquals("of press and drag the last counts", 2, tick());
	}
}
