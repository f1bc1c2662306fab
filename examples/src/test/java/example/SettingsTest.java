/*
 * Exercises the manager's settings and tools through its screens. These are an access code that
 * gates later starts, the backlight gauges, the Phone Memory screen with its recovery and sleep
 * toggles, and the General Settings form. Most tests save and then restart with start(MANAGER,
 * false), so the record stores survive and the saved values must be read back.
 */
package example;

import static example.Phone.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The manager's own tools: the password gate, backlight, memory, sleep timer and settings. */
public class SettingsTest {

	/**
	 * Field 8 of General Settings holds the access code, and Save goes back to the menu.
	 */
	static void saveSettings(String accessCode) throws Exception {
		fire("General Settings");
		screen("General Settings");
		type(8, accessCode);
		fire("Save");
		screen("Apps MENU ");
	}

	@Test
	public void aSavedAccessCodeGatesTheManager() throws Exception {
		start();
		saveSettings("1234");
		// A start that keeps the record stores must ask for the code before the menu shows.
		MIDlet manager = start(MANAGER, false);
		screen("Password");
		type(0, "4321");
		fire("Confirm");
		assertEquals("Password Error", alert());
		Thread.sleep(1600);
		// After the error, the Password screen comes back for another try.
		screen("Password");
		type(0, "1234");
		fire("Confirm");
		screen("Apps MENU ");
		// saving the settings again keeps the code, which the form shows
		fire("General Settings");
		assertEquals("1234", text(8));
		fire("Save");

		start(MANAGER, false);
		screen("Password");
		// Exit on the Password screen ends the manager without showing the menu. The current
		// MIDlet is then none of the suite's DRAVINEX classes.
		fire("Exit");
		assertNotSame(manager, MIDletBridge.getCurrentMIDlet());
		assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("DRAVINEX"));
	}

	@Test
	public void backlightGaugesFollowEachOtherAndTheLevelIsKept() throws Exception {
		MIDlet manager = start();
		fire("Set Backlight");
		Form form = (Form) screen("Backlight Adjustment");
		Gauge fine = (Gauge) form.get(0), coarse = (Gauge) form.get(1);
		// The fine gauge starts at 30. Under MIDP, setting a value in code doesn't call the
		// listener, so itemStateChanged is called by hand on the manager.
		assertEquals(30, fine.getValue());
		coarse.setValue(7);
		printed();
		((ItemStateListener) manager).itemStateChanged(coarse);
		// The fine gauge takes the coarse value times ten, so 7 gives 70, and the level goes to
		// DeviceControl.setLights(0, 70), which prints.
		assertEquals(70, fine.getValue());
		assertTrue(printed().contains("DeviceControl.setLights(0, 70)"));
		fine.setValue(45);
		((ItemStateListener) manager).itemStateChanged(fine);
		// The other way uses integer division, 45 / 10 = 4, while the light level stays 45.
		assertEquals(4, coarse.getValue());
		fire("Save");
		screen("Apps MENU ");

		printed();
		// The saved level is applied at start, so the restart prints setLights(0, 45).
		start(MANAGER, false);
		assertTrue(printed().contains("DeviceControl.setLights(0, 45)"));
	}

	@Test
	public void phoneMemoryShowsTheRamAndTogglesRecovery() throws Exception {
		start();
		fire("Adv. Settings");
		Displayable memory = screen("Phone Memory");
		// Rows 0 to 2 give the total RAM, the free RAM in k and the thread count.
		assertTrue(((String) call(memory, "getString", 0)).matches("RAM:\\d+ k"));
		assertTrue(((String) call(memory, "getString", 1)).matches("Free RAM:\\d+ k"));
		assertTrue(((String) call(memory, "getString", 2)).matches("Threads:\\d+"));

		// Each command's label names the state it turns on. After Recovery (ON), Recover RAM
		// leaves recoveryThread set, and Recovery (OFF) clears it.
		fire("Recovery (ON)");
		fire("Recover RAM");
		assertNotNull(field(MIDletBridge.getCurrentMIDlet(), "recoveryThread"));
		fire("Recovery (OFF)");
		assertNull(field(MIDletBridge.getCurrentMIDlet(), "recoveryThread"));
		fire("Back");
		screen("Apps MENU ");

		// the last screen left and the last error are shown too
		key(-5);
		waitForApp();
		hold(42, 600);
		screen("Apps MENU ");
		fire("General Settings");
		// Field 7 is the backup path. A root that doesn't exist makes Create Backup fail, and its
		// alert is dismissed.
		type(7, "file:///nowhere/backup.db");
		fire("Save");
		fire("General Settings");
		fire("Create Backup");
		alert();
		fire("Back");
		fire("Adv. Settings");
		memory = screen("Phone Memory");
		// Rows 3 to 6 pair labels with values: the class of the last screen left, here the app's
		// canvas, and the last error.
		assertEquals("Display : ", call(memory, "getString", 3));
		assertTrue(((String) call(memory, "getString", 4)).startsWith("example.HostedApp"));
		assertEquals("Exception : ", call(memory, "getString", 5));
		assertTrue(((String) call(memory, "getString", 6)).contains("Exception"));
	}

	@Test
	public void sleepEndsTheAppsAndTheManagerOnceTheSleepTimeHasPassed() throws Exception {
		MIDlet manager = start();
		fire("General Settings");
		// Field 2 is the sleep time; with 1, the timer fires within the test's 10-second poll.
		type(2, "1");
		fire("Save");
		key(-5);
		waitForApp();
		hold(42, 600);
		fire("Adv. Settings");
		screen("Phone Memory");
		fire("Sleep (ON)");
		// Sleep (OFF) right after Sleep (ON) cancels the timer, so 1.5 s later the manager is
		// still current.
		fire("Sleep (OFF)");
		Thread.sleep(1500);
		assertSame("Sleep (OFF) stops the timer", manager, MIDletBridge.getCurrentMIDlet());

		printed();
		fire("Sleep (ON)");
		// Polls up to 500 times at 20 ms, 10 s in all, for the manager to stop being current.
		for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == manager; i++) {
			Thread.sleep(20);
		}
		assertTrue(printed().contains("HostedApp destroyed"));
		assertNotSame(manager, MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void generalSettingsShowSaveAndApplyTheirValues() throws Exception {
		start();
		fire("General Settings");
		screen("General Settings");
		// Defaults of the 13 fields. In these tests field 0 sets the menu key, 3 the icon size, 7
		// the backup path, 8 the access code, and 9 to 12 the apps' screenshots.
		String[] shown = { "42", "500", "300", "20*20", "5000", "100", "file:///E:/file.png",
				"file:///E:/DRAVINEX.db", "", "-10", "200", "1", "file:///E:/" };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], text(i));
		}
		String[] typed = { "35", "800", "60", "32*16", "9000", "200", "", "file:///E:/b.db", "", "49", "300",
				"9", "file:///E:/shot" };
		for (int i = 0; i < typed.length; i++) {
			type(i, typed[i]);
		}
		fire("Save");
		Displayable menu = screen("Apps MENU ");
		// The icon size "32*16" gives icons 32 wide and 16 high, and field 0 sets lib.Canvas's
		// static menukey, read through the suite's loader.
		assertEquals(32, ((Image) call(menu, "getImage", 0)).getWidth());
		assertEquals(16, ((Image) call(menu, "getImage", 0)).getHeight());
		assertEquals(35, field("lib.Canvas", "menukey"));

		// After a restart, the form shows the saved values.
		start(MANAGER, false);
		fire("General Settings");
		screen("General Settings");
		for (int i = 0; i < typed.length; i++) {
			assertEquals(i == 2 ? "60" : typed[i], text(i));
		}
		// a field that isn't a number falls back on the code's default
		type(0, "");
		type(1, "");
		type(3, "a*b");
		fire("Save");
		fire("General Settings");
		assertEquals("42", text(0));
		assertEquals("500", text(1));
		assertEquals("20*20", text(3));
	}
}
