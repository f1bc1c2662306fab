/*
 * Runs MIDlet suites in MicroEmulator's Headless and acts on them as a user would, for the test
 * classes. start launches a JAD and waits for its first screen. key, hold and fire send input and
 * then sync waits for the event thread. screen, waitForApp and alert poll for what the phone
 * shows, each failing after 10 seconds. printed reads a copy of System.out, and field and call
 * reach members of objects and classes through reflection.
 */
package example;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts a JAD in MicroEmulator's Headless and works its screens as a user
 * would. The MIDlet's classes come from its own class loader: they are
 * reached through javax types and reflection.
 */
class Phone {
	static final File HOME = new File(System.getProperty("user.home"), ".microemulator");
	static final File DRIVE = new File(HOME, "filesystem/E:");
	static final String MANAGER = "manager.jad";
	static final String GAME = "game.jad";
	/**
	 * Holds everything printed since the last printed() call; the System.out wrapper below fills
	 * it.
	 */
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	static {
		final PrintStream console = System.out;
		// Text printed through the new System.out goes both to log and to the console. The lock
		// keeps printed() from reading log while a MIDlet thread writes to it.
		System.setOut(new PrintStream(console, true) {
			public void write(byte[] b, int off, int len) {
				synchronized (log) {
					log.write(b, off, len);
				}
				super.write(b, off, len);
			}
		});
	}

	/** Starts the JAD; a first start forgets the record stores of earlier ones. */
	static MIDlet start(String jad, boolean first) throws Exception {
		// Removes the suite- directories under HOME and the whole drive, so record stores and
		// files from earlier tests are gone.
		if (first) {
			File[] suites = HOME.listFiles();
			for (int i = 0; suites != null && i < suites.length; i++) {
				if (suites[i].getName().startsWith("suite-")) {
					delete(suites[i]);
				}
			}
			delete(DRIVE);
		}
		DRIVE.mkdirs();
		// The wait compares against the MIDlet that was current before the launch, so a MIDlet
		// left from an earlier start isn't taken for the new one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "relaxed", "--impl",
				"org.microemu.cldc.file.FileSystem", jad });
		long end = System.currentTimeMillis() + 10000;
		// Also waits for a current screen, because the MIDlet can become current before it sets
		// one.
		while (MIDletBridge.getCurrentMIDlet() == before || current() == null) {
			assertTrue("the MIDlet starts", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return MIDletBridge.getCurrentMIDlet();
	}

	static MIDlet start() throws Exception {
		return start(MANAGER, true);
	}

	/**
	 * Deletes depth first. listFiles gives null for a plain or missing file, which then just gets
	 * deleted.
	 */
	static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	static Displayable current() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet == null ? null : MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent();
	}

	/** Waits until the phone's events are handled, and those that they made. */
	static void sync() throws Exception {
		// The runnable counts down and queues itself once more. callSerially runs calls in order,
		// so the second run comes after anything queued while the first ran, and await returns
		// only then or fails after 10 seconds.
		final CountDownLatch done = new CountDownLatch(2);
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				done.countDown();
				if (done.getCount() > 0) {
					display().getDisplay().callSerially(this);
				}
			}
		});
		assertTrue("the phone handles its events", done.await(10, TimeUnit.SECONDS));
	}

	/** Waits for a screen with this title, and gives it. */
	static Displayable screen(String title) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Titles must match exactly, trailing spaces included, as with "Apps MENU ".
		while (current() == null || !title.equals(current().getTitle())) {
			assertTrue("screen " + title + " shows, not " + (current() == null ? null : current().getTitle()),
					System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return current();
	}

	/** The text of the alert shown, which is then dismissed. */
	static String alert() throws Exception {
		Alert alert = (Alert) screen("Tips");
		// Reads the private nextDisplayable and makes it current, so the test needn't wait for the
		// alert's timeout.
		display().setCurrent((Displayable) field(alert, "nextDisplayable"));
		sync();
		return alert.getString();
	}

	/** Waits for the screen of the app that the manager started, and gives it. */
	static Displayable waitForApp() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Matches by prefix so that HostedApp's anonymous canvas class, whose name starts with
		// example.HostedApp, counts as the app's screen.
		while (!current().getClass().getName().startsWith("example.HostedApp")) {
			assertTrue("the app shows its screen", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return current();
	}

	static void key(int keyCode) throws Exception {
		hold(keyCode, 0);
	}

	/**
	 * The MIDlet sees the key held for at least ms plus the first sync's time. That lets a hold
	 * stay under or cross a long-press threshold, as the tests' 100 and 600 ms holds do.
	 */
	static void hold(int keyCode, long ms) throws Exception {
		display().keyPressed(keyCode);
		sync();
		Thread.sleep(ms);
		display().keyReleased(keyCode);
		sync();
	}

	/** Fires the command with this label on the current screen, as its listener gets it. */
	static void fire(String label) throws Exception {
		Displayable d = current();
		// A lib.List keeps its commands and listener in fields, and other screens return them from
		// getCommands and getCommandListener. The first command with the label goes straight to
		// commandAction.
		boolean list = d.getClass().getName().equals("lib.List");
		Vector commands = (Vector) (list ? field(d, "commands") : call(d, "getCommands"));
		for (int i = 0; i < commands.size(); i++) {
			Command command = (Command) commands.elementAt(i);
			if (command.getLabel().equals(label)) {
				((CommandListener) (list ? field(d, "commandListener") : call(d, "getCommandListener")))
						.commandAction(command, d);
				sync();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d.getTitle());
	}

	/**
	 * Form items count from 0, and the item must be a TextField or the cast fails.
	 */
	static void type(int field, String text) {
		((TextField) ((Form) current()).get(field)).setString(text);
	}

	static String text(int field) {
		return ((TextField) ((Form) current()).get(field)).getString();
	}

	/** Everything printed since the last call. */
	static String printed() {
		synchronized (log) {
			String text = log.toString();
			log.reset();
			return text;
		}
	}

	/**
	 * Given a Class, reads its static field; otherwise reads the instance field. It walks up the
	 * superclasses so that a field declared in a parent is found, and the subclass's field wins
	 * where names repeat.
	 */
	static Object field(Object o, String name) throws Exception {
		for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/**
	 * Takes the first method with the name and argument count, searching the class before its
	 * parents. invoke unboxes boxed arguments, as in call(list, "setSelectedIndex", 2, true).
	 * Among overloads with the same count, the pick follows getDeclaredMethods' order, which isn't
	 * fixed.
	 */
	static Object call(Object o, String name, Object... args) throws Exception {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(o, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A static field of the running suite's class. */
	static Object field(String className, String name) throws Exception {
		// The suite's classes come from the MIDlet's own class loader, so the name is loaded
		// there, where the class's static fields live.
		return field(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className), name);
	}
}
