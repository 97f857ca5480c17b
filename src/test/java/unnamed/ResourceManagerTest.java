/*
 * Tests ResourceManager on the game's own data. Text templates are filled from their placeholders,
 * and a wrong value count is logged to System.out, which log() captures. Named records go through
 * save, replace, cached read, delete and status codes. An image slot is decoded once from its
 * bytes, and numeric tables are read row by row according to their element type.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Text templates, records and table lookups of ResourceManager, on the game's own data. */
public class ResourceManagerTest extends EmulatorTestBase {

	@BeforeClass
	public static void start() {
		startFrozen();
	}

	/** What the game logs (System.out) while running r. */
	static String log(Runnable r) {
		// System.out is put back in finally, so a failing run cannot leave it redirected.
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}

	@Test
	public void templatesAreFilledFromTheOriginalByPlaceholderNumberAWrongCountIsLogged() {
		String logged = log(() -> {
			ResourceManager.setVarText(7, "5");
			// Each fill starts from the stored template, not from the text it produced before.
			ResourceManager.setVarText(7, "12"); // from the template again, not from "Score: 5"
			// Values fill placeholders by number, not by position in the text: a, b and c fill %1,
			// %2 and %3 wherever they appear.
			ResourceManager.setVarText(13, new String[] {"a", "b", "c"});
			ResourceManager.setVarText(1, "X");
		});
		assertEquals("Score: 12", ResourceManager.getText(7));
		assertEquals("a\nc\n\nb", ResourceManager.getText(13));
		assertEquals("placeholders without a value stay", "X version %2", ResourceManager.getText(1));
		assertEquals("", logged);
		// Two values for a one-placeholder template still fill it with the first value, but the
		// count mismatch is logged.
		logged = log(() -> ResourceManager.setVarText(8, new String[] {"3", "4"}));
		assertEquals("set all the same", "Floor: 3", ResourceManager.getText(8));
		assertTrue(logged, logged.contains("VarText(id: 8) - wrong value count"));
	}

	/** Forgets what was read or written, as a new start of the game would. */
	static void forgetRecords() {
		set(ResourceManager.class, "loadedRecordMask", 0);
		set(ResourceManager.class, "recordData", new byte[2][]);
	}

	@Test
	public void recordsAreSavedReplacedReadBackAndDeleted() throws Exception {
		ResourceManager.setRecordNames(new String[] {"t-ints", "t-bytes"});
		ResourceManager.setIntRecord(0, new int[] {7, -1, 1 << 20});
		ResourceManager.setRecord(1, new byte[] {1, 2, 3});
		// After saving, each store holds one record, and saving again replaces that record rather
		// than adding another.
		ResourceManager.saveAllRecords();
		ResourceManager.setRecord(1, new byte[] {9, 8});
		ResourceManager.saveRecord(1);
		RecordStore rs = RecordStore.openRecordStore("t-bytes", false);
		assertEquals("one record a store, replaced", 1, rs.getNumRecords());
		rs.closeRecordStore();

		// With the cache flags cleared, the next reads must come from the stores.
		forgetRecords();
		assertArrayEquals(new int[] {7, -1, 1 << 20}, ResourceManager.readIntRecord(0));
		assertArrayEquals("read again", new int[] {7, -1, 1 << 20}, ResourceManager.readIntRecord(0));
		assertArrayEquals(new byte[] {9, 8}, ResourceManager.loadRecord(1, false));
		// Status 0 after reads that all succeeded. Reading consumes the status, which is reset
		// afterwards.
		assertEquals(0, ResourceManager.consumeStoreStatus());

		RecordStore.deleteRecordStore("t-bytes");
		// The data equals the cached copy, so saving skips writing and the deleted store is not
		// recreated.
		ResourceManager.setRecord(1, new byte[] {9, 8});
		ResourceManager.saveRecord(1);
		assertFalse("unchanged: not written", java.util.Arrays.asList(RecordStore.listRecordStores()).contains("t-bytes"));

		ResourceManager.deleteRecord(0);
		// A missing record reads as null and leaves status 1.
		assertNull(ResourceManager.loadRecord(0, false));
		assertEquals("missing", 1, ResourceManager.consumeStoreStatus());
	}

	@Test
	public void aTransparencyFlaggedImageIsDecodedFromItsBytesOnce() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Slot 5 has no entry of its own, so it takes a 6 × 4 PNG and the image and transparency
		// flags.
		ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_ARGB), "png", png);
		((Object[]) get(ResourceManager.class, "resources"))[5] = png.toByteArray(); // id 5: no entry
		((byte[]) get(ResourceManager.class, "resourceTypes"))[5] = ResourceManager.RSC_IMAGE | ResourceManager.RSCF_TRANSP;
		Image image = ResourceManager.getImage(5);
		// The second call returns the same object, so the bytes are decoded only once.
		assertSame(image, ResourceManager.getImage(5));
		assertEquals(6, ResourceManager.getWidth(5));
		assertEquals(4, ResourceManager.getHeight(5));
	}

	@Test
	public void tablesAreReadRowMajorByTheirElementType() {
		assertEquals("shorts: tempo 1, level 2", 60, ResourceManager.getValueAt(87, 1, 2));
		assertEquals("signed bytes", -24, ResourceManager.getValueAt(88, 1, 9));
		assertEquals("ints", 3072, ResourceManager.getValueAt(95, 0, 4));
		// Table 87 has 8 columns and is stored row-major, so row 2, column 3 is element 2 × 8 + 3
		// = 19.
		assertEquals(ResourceManager.getValueAt(87, 2, 3), ResourceManager.getValue(87, 2 * 8 + 3));
		assertEquals(7, ResourceManager.getValue(86, 7));
		assertEquals("rows", 5, ResourceManager.getHeight(91));
		assertEquals("elements", 300, ResourceManager.getArea(96));
		try {
			// Id 25 is an image, and a table read on it throws with the id in the message.
			ResourceManager.getValueAt(25, 0, 0); // an image
			throw new AssertionError("no table");
		} catch (IllegalArgumentException expected) {
			assertTrue(expected.getMessage().contains("type mismatch (id = 25)"));
		}
	}
}
