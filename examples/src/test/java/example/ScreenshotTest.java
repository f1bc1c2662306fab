/*
 * Tests the game's screenshot canvas and the manager's screenshot key end to end. A game is
 * launched from game.jad and keys are held on its teldetec Canvas. The PNGs written under DRIVE
 * are read back with ImageIO and compared pixel by pixel with what the current screen paints. The
 * form opened by the set key is filled, saved to the agrj_jie record store and read back after a
 * restart. The last test goes through the manager's General Settings instead.
 */
package example;

import static example.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Screenshots of a game's teldetec Canvas and of the apps' lib.Canvas. */
public class ScreenshotTest {
	/**
	 * Key codes of the default screenshot and set keys that the game's JAD gives.
	 */
	static final int STAR = 42, POUND = 35;

	/**
	 * Lists the PNGs on DRIVE whose names start with prefix, or none when DRIVE can't be listed.
	 * Names carry a time stamp, so the tests delete each shot after checking it, which keeps index
	 * 0 the newest.
	 */
	static File[] shots(final String prefix) {
		File[] files = DRIVE.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return file.getName().startsWith(prefix) && file.getName().endsWith(".png");
			}
		});
		return files == null ? new File[0] : files;
	}

	/** Checks that the PNG holds what the current screen paints, and deletes it. */
	static long assertShows(File png) throws Exception {
		Displayable screen = current();
		// Paints the current screen off-screen to get the frame the shot should hold.
		Image frame = Image.createImage(screen.getWidth(), screen.getHeight());
		display().paint(frame.getGraphics());
		int[] expected = new int[frame.getWidth() * frame.getHeight()];
		frame.getRGB(expected, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		BufferedImage read = ImageIO.read(png);
		assertEquals(frame.getWidth(), read.getWidth());
		assertEquals(frame.getHeight(), read.getHeight());
		for (int i = 0; i < expected.length; i++) {
			// Compares RGB only, because the writer stores no alpha and getRGB's ARGB carries it.
			// Index i maps to x = i % width and y = i / width.
			assertEquals("pixel " + i, expected[i] & 0xffffff, read.getRGB(i % read.getWidth(), i / read.getWidth()) & 0xffffff);
		}
		// Returns the size, read before the delete, so that levels can be compared.
		long size = png.length();
		png.delete();
		return size;
	}

	static void setCompression(String level) throws Exception {
		// The set key held past the 500 ms wait opens the settings, and field 4 is the compression
		// level.
		hold(POUND, 600);
		screen("Set Screenshot");
		type(4, level);
		fire("Save");
	}

	@Test
	public void theScreenshotKeyHeldSavesThePngOfTheCanvas() throws Exception {
		start(GAME, true);
		// 100 ms is under the JAD's 500 ms wait, so keyReleased returns before saving.
		hold(STAR, 100);
		assertEquals("a short press saves nothing", 0, shots("GameYourshot_").length);
		setCompression("0");
		hold(STAR, 600);
		long stored = assertShows(shots("GameYourshot_")[0]);
		setCompression("9");
		hold(STAR, 600);
		long deflated = assertShows(shots("GameYourshot_")[0]);
		// The flat-coloured game screen shrinks to under a tenth of its stored size at level 9.
		assertTrue(deflated + " < " + stored, deflated < stored / 10);
	}

	@Test
	public void aHigherLevelNeverMakesALargerFileOfTheSameFrame() throws Exception {
		start(GAME, true);
		Image frame = Image.createImage(64, 48);
		// Draws 400 rectangles whose colour and place vary with i, so the frame isn't one flat
		// colour.
		for (int i = 0; i < 400; i++) {
			frame.getGraphics().setColor(i * 7919 % 0xffffff);
			frame.getGraphics().fillRect(i * 31 % 64, i * 17 % 48, i % 9 + 1, i % 5 + 1);
		}
		// PNGWriter is loaded through the suite's class loader, so this is the same class the game
		// uses.
		Class writer = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
				.loadClass("teldetec.microedition.lcdui.PNGWriter");
		long last = Long.MAX_VALUE;
		for (int level = 0; level <= 9; level++) {
			File png = new File(DRIVE, "level" + level + ".png");
			// Each level must round-trip every pixel exactly and give a file no larger than the
			// level below. This holds because zlib keeps the smallest of the stored stream and all
			// lower levels' streams.
			writer.getMethod("save", Image.class, String.class, int.class).invoke(null, frame,
					"file:///E:/level" + level + ".png", level);
			BufferedImage read = ImageIO.read(png);
			for (int i = 0; i < 64 * 48; i++) {
				int[] rgb = new int[1];
				frame.getRGB(rgb, 0, 1, i % 64, i / 64, 1, 1);
				assertEquals(rgb[0] & 0xffffff, read.getRGB(i % 64, i / 64) & 0xffffff);
			}
			assertTrue("level " + level, png.length() <= last);
			last = png.length();
		}
	}

	@Test
	public void theSetKeyHeldOpensTheSettingsThatSaveKeepsAndLoadReads() throws Exception {
		start(GAME, true);
		Displayable canvas = current();
		hold(POUND, 600);
		screen("Set Screenshot");
		// Defaults from the JAD in field order: path prefix, screenshot key, set key, wait in ms
		// and level.
		String[] shown = { "file:///E:/GameYourshot_", "42", "35", "500", "1" };
		for (int i = 0; i < shown.length; i++) {
			assertEquals("from the JAD", shown[i], text(i));
		}
		fire("Cancel");
		assertSame(canvas, current());
		// Cancel must not create the settings store.
		try {
			RecordStore.openRecordStore("agrj_jie", false);
			fail("Cancel stores nothing");
		} catch (RecordStoreNotFoundException e) {
		}

		hold(POUND, 600);
		// Switch Screen turns full-screen mode off from its starting state of on, and a second
		// press turns it back on.
		fire("Switch Screen");
		assertFalse(display().isFullScreenMode());
		hold(POUND, 600);
		fire("Switch Screen");
		assertTrue(display().isFullScreenMode());

		hold(POUND, 600);
		// An empty level field keeps Save from storing: afterward the store exists but has no
		// records.
		String[] typed = { "file:///E:/x_", "49", "51", "300", "" };
		for (int i = 0; i < typed.length; i++) {
			type(i, typed[i]);
		}
		fire("Save");
		assertSame(canvas, current());
		assertEquals("an empty level stores nothing", 0, RecordStore.openRecordStore("agrj_jie", false).getNumRecords());
		// The set key is now 51 and the wait 300 ms, so a 400 ms hold of 51 opens the form.
		hold(51, 400);
		screen("Set Screenshot");
		type(4, "7");
		fire("Save");
		RecordStore store = RecordStore.openRecordStore("agrj_jie", false);
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		assertEquals(49, record.readInt());
		assertEquals(51, record.readInt());
		assertEquals(300, record.readInt());
		assertEquals(7, record.readByte());
		assertEquals("file:///E:/x_", new String(store.getRecord(1), 13, 13, "UTF-8"));
		store.closeRecordStore();

		// A restart without wiping reads the record back, so key 51 still opens the form and every
		// field shows what was saved.
		start(GAME, false);
		hold(51, 400);
		screen("Set Screenshot");
		for (int i = 0; i < typed.length; i++) {
			assertEquals(i == 4 ? "7" : typed[i], text(i));
		}
	}

	@Test
	public void inAnAppTheScreenshotKeySavesWithTheGeneralSettings() throws Exception {
		start();
		fire("General Settings");
		// General Settings fields 9 to 12 set the apps' screenshot key, wait, level and path.
		type(9, "49");
		type(10, "100");
		type(11, "9");
		type(12, "file:///E:/app_");
		fire("Save");
		key(-5);
		waitForApp();
		// 200 ms is longer than the 100 ms wait, so one shot of the app's canvas is saved with the
		// app_ prefix.
		hold(49, 200);
		assertEquals(1, shots("app_").length);
		assertShows(shots("app_")[0]);

		// Goes back to the menu, where the path is pointed at a root that doesn't exist.
		hold(42, 600);
		fire("General Settings");
		type(12, "file:///nowhere/app_");
		fire("Save");
		key(-5);
		hold(49, 200);
		// Saving there fails, and the manager shows the exception in an alert.
		assertTrue(alert().contains("Exception"));
	}
}
