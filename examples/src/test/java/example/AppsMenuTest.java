/*
 * Drives the manager's app menu through Phone's helpers: each test starts the manager with its
 * record stores wiped, presses keys or fires commands on its screens, and checks the menu's items
 * and icons and the suite's static state, reached by reflection. FIRE starts the selected app, and
 * a STAR hold of 600 ms brings the menu back while the app keeps its state. The menu's commands
 * then stop, minimize or end apps.
 */
package example;

import static example.Phone.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The Apps MENU: the suite's apps, started, stopped, minimized and ended. */
public class AppsMenuTest {
	/**
	 * Key codes passed to Phone.key and Phone.hold; in these tests STAR is also the key whose long
	 * hold goes back to the menu.
	 */
	static final int FIRE = -5, UP = -1, STAR = 42;

	static Image icon(Displayable menu, int i) throws Exception {
		return (Image) call(menu, "getImage", i);
	}

	/**
	 * Reads one pixel as ARGB with alpha included, so the expected values below carry 0xff in
	 * their top byte.
	 */
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	@Test
	public void listsTheSuiteAppsWithTheirIcons() throws Exception {
		start();
		Displayable menu = screen("Apps MENU ");
		// Two apps are listed, and only the first has an icon, sized by the icon-size setting,
		// which is 20*20 by default.
		assertEquals(2, call(menu, "size"));
		assertEquals("Hosted App", call(menu, "getString", 0));
		assertEquals("Hosted App 2", call(menu, "getString", 1));
		assertEquals(20, icon(menu, 0).getWidth());
		assertEquals(20, icon(menu, 0).getHeight());
		assertNull(icon(menu, 1));
	}

	@Test
	public void startAppRunsTheAppAndMarksItsIconAndBringsItsScreenBack() throws Exception {
		start();
		Displayable menu = screen("Apps MENU ");
		Image icon = icon(menu, 0);
		// FIRE starts the selected app, here the first one.
		key(FIRE);
		Displayable app = waitForApp();
		// The mark is drawn on a new image: the running app's icon gets a green bottom-right pixel
		// and keeps its top-left pixel, while the original icon's corner stays white.
		assertNotSame(icon, icon(menu, 0));
		assertEquals(0xff00ff00, pixel(icon(menu, 0), 19, 19));
		assertEquals(pixel(icon, 0, 0), pixel(icon(menu, 0), 0, 0));
		assertEquals(0xffffffff, pixel(icon, 19, 19));

		// UP reaches the app's canvas, which adds one to its number; the 600 ms hold then returns
		// to the same menu object.
		key(UP);
		hold(STAR, 600);
		assertSame(menu, screen("Apps MENU "));
		// FIRE on a running app resumes its screen instead of making a new one, so the number is
		// still 1; this$0 is the anonymous canvas's outer HostedApp.
		key(FIRE);
		assertSame(app, current());
		assertEquals(1, field(field(app, "this$0"), "number"));
	}

	@Test
	public void stopAppEndsTheAppAndRestoresItsIcon() throws Exception {
		start();
		Displayable menu = screen("Apps MENU ");
		Image icon = icon(menu, 0);
		key(FIRE);
		Displayable app = waitForApp();
		hold(STAR, 600);
		screen("Apps MENU ");
		// Clears the captured output so the next check sees only what Stop App prints.
		printed();
		fire("Stop App.");
		assertTrue(printed().contains("HostedApp destroyed"));
		// Stopping puts back the very icon object that was shown before the start.
		assertSame(icon, icon(menu, 0));
		assertSame(menu, current());

		key(FIRE);
		// After a stop, FIRE builds a new app screen rather than resuming the old one.
		assertNotSame(app, waitForApp());
	}

	@Test
	public void anAppThatCannotStartShowsWhyAndCanBeTriedAgain() throws Exception {
		File jad = new File("target/broken.jad");
		// The manager is the suite's MIDlet-1, and the entry under key 0 names a class that
		// doesn't exist, so starting it must fail.
		Files.write(jad.toPath(), ("MIDlet-Name: DRAVINEX\nMIDlet-1: DRAVINEX,,DRAVINEX.DRAVINEX_2\n"
				+ "MIDlet-Jar-URL: examples-1.0.jar\n0: Broken,,example.Missing\n").getBytes());
		start(jad.getPath(), true);
		screen("Apps MENU ");
		key(FIRE);
		assertTrue(alert().matches(".*ClassNotFoundException: example.Missing"));
		// The failed start leaves the app's slot empty, so the same entry can be started again and
		// fails the same way.
		assertNull(((Object[]) field("DRAVINEX.DRAVINEX_2", "mids"))[0]);
		Thread.sleep(1600);
		key(FIRE);
		assertTrue(alert().endsWith("Missing"));
	}

	@Test
	public void theMinimizeKeyHeldShowsTheMenuWhileTheAppGoesOn() throws Exception {
		start();
		key(FIRE);
		Displayable app = waitForApp();
		// A 100 ms hold is too short to leave the app. A 600 ms hold shows the menu, with the app
		// kept in mids and its canvas in pausedDisplayable.
		hold(STAR, 100);
		assertSame("a short press stays in the app", app, current());
		hold(STAR, 600);
		screen("Apps MENU ");
		Object[] mids = (Object[]) field("DRAVINEX.DRAVINEX_2", "mids");
		assertSame(field(app, "this$0"), mids[0]);
		assertSame(app, field("DRAVINEX.DRAVINEX_2", "pausedDisplayable"));

		MIDlet manager = MIDletBridge.getCurrentMIDlet();
		fire("Minimize");
		// Minimize keeps the manager as the current MIDlet and the app's slot filled.
		assertSame(manager, MIDletBridge.getCurrentMIDlet());
		assertNotNull(((Object[]) field("DRAVINEX.DRAVINEX_2", "mids"))[0]);
	}

	@Test
	public void theBackgroundImageIsDrawnTranslucentOverTheAppsScreens() throws Exception {
		DRIVE.mkdirs();
		BufferedImage red = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 100; i++) {
			red.setRGB(i % 10, i / 10, 0xff0000);
		}
		// start() wipes DRIVE, so the red image is written after it, and the second start passes
		// false to keep it; file.png is the default background path.
		start();
		ImageIO.write(red, "png", new File(DRIVE, "file.png"));
		start(MANAGER, false);
		key(FIRE);
		Displayable app = waitForApp();
		Image frame = Image.createImage(app.getWidth(), app.getHeight());
		display().paint(frame.getGraphics());
		// transparency 100 of 255: red over the app's white
		int blended = pixel(frame, 5, 5) & 0xffffff;
		// Worked number: white under red at 100 of 255 keeps 255 - 100 = 155, or 0x9b, of green
		// and blue, which is inside the 0x90 to 0xa8 range, and red stays 0xff. Pixel (15, 15)
		// lies outside the 10 by 10 image and stays white.
		assertEquals(0xff, blended >> 16);
		assertTrue(Integer.toHexString(blended), (blended & 0xff) > 0x90 && (blended & 0xff) < 0xa8);
		assertEquals(0xffffff, pixel(frame, 15, 15) & 0xffffff);
	}

	@Test
	public void exitEndsTheRunningAppsAndTheManager() throws Exception {
		MIDlet manager = start();
		key(FIRE);
		waitForApp();
		hold(STAR, 600);
		screen("Apps MENU ");
		printed();
		// Exit runs the running app's destroyApp, and the manager stops being the current MIDlet.
		fire("Exit");
		assertTrue(printed().contains("HostedApp destroyed"));
		assertNotSame(manager, MIDletBridge.getCurrentMIDlet());
	}
}
