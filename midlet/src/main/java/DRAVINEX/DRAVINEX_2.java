/*
 * Lists the apps named by the numbered application properties "0", "1", … and starts each one on
 * its own thread through MidletInfo. Running instances are kept in mids, whose slots line up with
 * the midletInfos entries and the appList rows. Settings and a key/value directory are each stored
 * as a single DataOutputStream record, record id 1, in two record stores. The constructor loads
 * both and then shows either a password form or the app menu. Every screen reports to
 * commandAction, which dispatches on the command's priority, so each priority acts as a command
 * id. Backups copy every record store into one file, and importing replays that file.
 */
package DRAVINEX;

import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import lib.Canvas;
import lib.List;
import lib.MidControl;

/**
 * A MIDlet that can manage other midlets.
 */
public class DRAVINEX_2 extends MIDlet implements Runnable, CommandListener, ItemStateListener, MidControl {

	// commands
	private static final Command recoverRamCommand = new Command("Recover RAM", Command.OK, 11);
	/**
	 * Both recovery commands share priority 27, so commandAction toggles the thread in one case,
	 * and showPhoneMemory adds whichever label matches recoveryThread.
	 */
	private static final Command recoveryOnCommand = new Command("Recovery (ON)", Command.OK, 27);
	private static final Command recoveryOffCommand = new Command("Recovery (OFF)", Command.OK, 27);
	private static final Command backCommand = new Command("Back", Command.BACK, 10);
	/**
	 * Both sleep commands share priority 25 and are chosen by whether sleepThread is null, the
	 * same way as the recovery pair.
	 */
	private static final Command sleepOnCommand = new Command("Sleep (ON)", Command.OK, 25);
	private static final Command sleepOffCommand = new Command("Sleep (OFF)", Command.OK, 25);

	/**
	 * Priority 26 returns to previousDisplayable, the screen that was current when the directory
	 * opened. backCommand's priority 10 always goes to appList.
	 */
	private static final Command backFromSavedCommand = new Command("Back", Command.BACK, 26);
	private static final Command saveUrlCommand = new Command("Save", Command.SCREEN, 21);
	private static final Command deleteCommand = new Command("Delete", Command.SCREEN, 19);
	private static final Command editCommand = new Command("Edit", Command.SCREEN, 20);
	private static final Command addNewCommand = new Command("Add New", Command.SCREEN, 18);

	/**
	 * One list object is reused for both the Phone Memory and Saved Directory screens, so openList
	 * must strip the other screen's commands before reuse.
	 */
	private static List listView;
	private Thread sleepThread;
	private Thread recoveryThread;

	/**
	 * -1 means the edit form adds a new entry. Any other value is the row in the Saved Directory
	 * list being renamed or changed.
	 */
	private int editIndex;
	/**
	 * When loaded non-empty, startup shows a password form that must match this value before the
	 * app menu appears.
	 */
	private static String accessCode;
	private static String backupPath;
	private static String backgroundPath = "file:///E:/file.png";

	/**
	 * Milliseconds: 300000 is five minutes. The settings form shows it in seconds and appends
	 * "000" on save.
	 */
	private static long sleepDelay = 300000;
	/**
	 * Milliseconds between System.gc calls in the recovery thread. A value of 0 or less makes that
	 * thread return at once.
	 */
	private static long ramRecoveryInterval = 5000;

	/**
	 * Last throwable passed to showError(Throwable, Object), listed on the Phone Memory screen.
	 */
	private static Throwable lastException;
	private static Displayable previousDisplayable;
	private static Displayable editReturnDisplayable;

	/**
	 * Cleared when a launch thread is created and set again when run finishes starting the app, so
	 * a second Start is ignored while one launch is in progress.
	 */
	private boolean canStart = true;

	private static Alert tipAlert;
	/**
	 * Time of the last alert shown; showError(String) drops messages within 1500 ms of it.
	 */
	private static long lastAlertTime = 0;
	/**
	 * Brightness 0–100 passed to DeviceControl.setLights, kept in step by the two gauges of the
	 * backlight form.
	 */
	private static int backlightLevel = 30;
	private static Display display;
	private static Displayable pausedDisplayable;
	private static List appList;

	public static int now;
	/**
	 * One slot per appList row, null while that app is not running; sized in showAppMenu once the
	 * rows are known.
	 */
	private static lib.MIDlet[] mids;
	/**
	 * Fixed at 30 slots, filled from index 0 in showAppMenu and indexed the same as appList rows
	 * and mids.
	 */
	private static MidletInfo[] midletInfos = new MidletInfo[30];

	public static final PrintStream debugout = System.out;
	/**
	 * Key/value strings of the Saved Directory, persisted as one record by saveUrlMap and read
	 * back in loadSettings.
	 */
	public static final Hashtable map = new Hashtable();

	// index of the app to start, -1 for the sleep timer, -2 for RAM recovery
	private static int launchIndex;
	/**
	 * Alpha value placed in the top byte of every background pixel by loadBackground; changing it
	 * reloads the background.
	 */
	private static int transparency = 100;

	/**
	 * Reuses listView: clears its items and removes the previous screen's commands, so the caller
	 * can add its own set without duplicates.
	 */
	private List openList(String title) {
		if (listView == null) {
			listView = new List(title, Choice.IMPLICIT);
			listView.setCommandListener(this);
		} else {
			String oldTitle = listView.getTitle();
			listView.deleteAll();
			// The old title decides which command set to strip. The Saved Directory set and the
			// Phone Memory set share no command.
			if(oldTitle == "Saved Directory") {
				listView.removeCommand(addNewCommand);
				listView.removeCommand(editCommand);
				listView.removeCommand(deleteCommand);
				listView.removeCommand(saveUrlCommand);
				listView.removeCommand(backFromSavedCommand);
			} else {
				listView.removeCommand(recoverRamCommand);
				listView.removeCommand(recoveryOnCommand);
				listView.removeCommand(recoveryOffCommand);
				listView.removeCommand(backCommand);
				listView.removeCommand(sleepOnCommand);
				listView.removeCommand(sleepOffCommand);
			}
			listView.setTitle(title);
		}
		return listView;
	}

	private void showUrlMap() {
		// Remembered so that command 26 can return here when the directory is closed.
		previousDisplayable = display.getCurrent();

		List list = openList("Saved Directory");
		list.addCommand(addNewCommand);
		list.addCommand(editCommand);
		// Selecting a row fires Edit, the same as the menu command.
		list.setSelectCommand(editCommand);
		list.addCommand(deleteCommand);
		list.addCommand(saveUrlCommand);
		list.addCommand(backFromSavedCommand);
		// Rows follow Hashtable enumeration order, not insertion order. Delete and Edit therefore
		// look entries up by row text, never by position.
		for (Enumeration e = map.keys(); e.hasMoreElements();) {
			list.append((String) e.nextElement(), null);
		}
		list.setCommandListener(this);
		display.setCurrent(list);
	}

	/**
	 * Each toggle command shows ON when its thread is null, so pressing it starts the thread.
	 * Memory values are whole kilobytes, e.g. 2097152 bytes shows as 2048 k.
	 */
	private void showPhoneMemory() {
		List list = openList("Phone Memory");
		list.addCommand(recoverRamCommand);
		list.addCommand(recoveryThread == null ? recoveryOnCommand : recoveryOffCommand);
		list.addCommand(backCommand);
		list.addCommand(sleepThread == null ? sleepOnCommand : sleepOffCommand);
		list.setFitPolicy(Choice.TEXT_WRAP_ON);
		Runtime r = Runtime.getRuntime();
		list.append("RAM:" + r.totalMemory() / 1024 + " k", null);
		list.append("Free RAM:" + r.freeMemory() / 1024 + " k", null);
		list.append("Threads:" + Thread.activeCount(), null);
		if (pausedDisplayable != null) {
			list.append("Display : ", null);
			list.append(pausedDisplayable.toString(), null);
		}
		if (lastException != null) {
			list.append("Exception : ", null);
			list.append(lastException.toString(), null);
		}
		display.setCurrent(list);
	}

	private void showEditForm(String key, String url) {
		// Confirm and Cancel (22 and 23) return here. For Confirm this must be the Saved Directory
		// list, since case 22 casts it to List.
		editReturnDisplayable = display.getCurrent();
		Form form = new Form("Edit");
		// Item 0 holds the key and item 1 the value; case 22 reads them by these positions.
		form.append(new TextField("Default", key, 512, TextField.ANY));
		form.append(new TextField("New:", url, 512, TextField.ANY));
		form.setCommandListener(this);
		form.addCommand(new Command("Confirm", Command.OK, 22));
		form.addCommand(new Command("Cancel", Command.BACK, 23));
		display.setCurrent(form);
	}

	/**
	 * Writes every pair as alternating writeUTF key and value into record 1, replacing it if
	 * present.
	 */
	private static void saveUrlMap() {
		try {
			RecordStore rs = RecordStore.openRecordStore("DRAVINEX_rms_urlmap", true);
			// With an empty map and an existing record, a zero-length record is stored.
			// loadSettings then reads no pairs, because the first readUTF fails immediately.
			if (map.isEmpty() && rs.getNumRecords() > 0) {
				rs.setRecord(1, new byte[0], 0, 0);
				rs.closeRecordStore();
				return;
			}
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
			for (Enumeration e = map.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				dataoutputstream.writeUTF(key);
				dataoutputstream.writeUTF((String) map.get(key));
			}
			dataoutputstream.flush();
			dataoutputstream.close();
			byte data[] = bytearrayoutputstream.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			lib.Display.mc.showError(e, lib.Display.mc);
		}
	}

	/**
	 * Assumes item i is a TextField; any other item type raises ClassCastException.
	 */
	private static String getFormText(Form form, int i) {
		return ((TextField) form.get(i)).getString();
	}

	/**
	 * Any parse failure, including null or empty text, gives defaultValue, e.g. "abc" with default
	 * 20 returns 20.
	 */
	private static int parseIntOrDefault(String text, int defaultValue) {
		try {
			return Integer.parseInt(text);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	private static long parseLongOrDefault(String text, long defaultValue) {
		try {
			return Long.parseLong(text);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	private void showAppMenu() {
		appList = new List("Apps MENU ", Choice.IMPLICIT);
		if (backupPath == null) {
			// The default backup file is only used when settings did not supply a path.
			backupPath = "file:///E:/" + getAppProperty("MIDlet-Name") + ".db";
		}

		// Scans properties "0", "1", … until the first missing one, so a gap ends the list. With
		// properties 0, 1 and 3, only two apps appear.
		for (int i = 0; getAppProperty(String.valueOf(i)) != null; i++) {
			MidletInfo midletInfo = MidletInfo.getInstance(getAppProperty(String.valueOf(i)));
			midletInfos[i] = midletInfo;
			appList.append(midletInfo.name, midletInfo.icon);
		}
		// Sized to the row count, so mids, appList rows and the filled midletInfos slots share
		// indexes.
		mids = new lib.MIDlet[appList.size()];
		// Each priority (0, 1, 5, 8, 4, 3, 2) is the key commandAction switches on; the labels
		// play no part.
		appList.addCommand(new Command("Start App.", Command.SCREEN, 0)); // run
		appList.addCommand(new Command("Stop App.", Command.SCREEN, 1)); // stop
		appList.addCommand(new Command("Minimize", Command.SCREEN, 5)); // minimize
		appList.addCommand(new Command("Set Backlight", Command.SCREEN, 8)); // backlight
		appList.addCommand(new Command("Adv. Settings", Command.SCREEN, 4)); // advance setting
		appList.addCommand(new Command("General Settings", Command.SCREEN, 3)); // setting
		appList.addCommand(new Command("Exit", Command.EXIT, 2)); // exit
		appList.setCommandListener(this);
		display.setCurrent(appList);

		// load the background image
		if (backgroundPath != null)
			loadBackground();
	}

	/**
	 * Starts the selected app, or runs the sleep timer or the periodic
	 * garbage collection, depending on launchIndex.
	 */
	public void run() {
		// The branch is chosen by the static launchIndex, which commandAction sets just before
		// starting this thread.
		if (launchIndex >= 0) {
			lib.MIDlet midlet = null;
			try {
				MidletInfo midletInfo = midletInfos[launchIndex];
				if ((midlet = midletInfo.newInstance()) != null) {
					mids[launchIndex] = midlet;
					// Swaps the row icon for MidletInfo.runimg to mark the app as running. destroy
					// restores the plain icon.
					appList.set(launchIndex, midletInfo.name, MidletInfo.runimg(midletInfo.icon));
					midlet.start();
				}
			} catch (Throwable t) {
				showError(t, this);
			}
			// Reset after start returns or throws, and also when newInstance returns null, so
			// Start works again.
			canStart = true;
		} else if (launchIndex == -1) {
			try {
				// Sleep OFF interrupts this sleep. The InterruptedException lands in the catch and
				// returns without exiting anything.
				Thread.sleep(sleepDelay);
				// When the timer expires, every running app is destroyed, errors are ignored, and
				// then this MIDlet exits.
				for (int i = 0; i < mids.length; i++) {
					if (mids[i] != null) {
						try {
							mids[i].notifyDestroyed();
						} catch (Throwable t) {
						}
					}
				}
				notifyDestroyed();
				return;
			} catch (Exception e) {
				return;
			}
		} else if (ramRecoveryInterval > 0) {
			try {
				while (true) {
					Thread.sleep(ramRecoveryInterval);
					System.gc();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 
	 * @param t
	 *            Throwables.
	 * @param s
	 *            source of the error, shown before the message
	 */
	public void showError(Throwable t, Object s) {
		// Kept for the Phone Memory screen; the message has the form "source: throwable".
		lastException = t;
		showError(s + ": " + t.toString());
	}

	/**
	 * All messages that the user is to see is redirected here.
	 * 
	 * @param s
	 *            String description
	 */
	public static void showError(String s) {
		// Throttles alerts: a second message within 1500 ms of the last shown one is dropped, e.g.
		// two errors 1 s apart show only the first.
		if (System.currentTimeMillis() - lastAlertTime > 1500) {
			lastAlertTime = System.currentTimeMillis();
			tipAlert.setTimeout(Alert.FOREVER);
			tipAlert.setString(s);
			// An Alert cannot be the screen shown after another Alert, so appList is used whenever
			// the current screen is itself an Alert.
			display.setCurrent(tipAlert, display.getCurrent() instanceof Alert ? appList : display.getCurrent());
		}
	}

	/**
	 * Create backup file.
	 */
	private static void createBackup() {
		// File format: for each record store, its UTF name, then (recordId, length, bytes) per
		// record, ended by int 0. Record ids start at 1, so 0 cannot be taken for an id.
		FileConnection outFileConn = null;
		try {
			outFileConn = (FileConnection) Connector.open(backupPath, Connector.WRITE);

			try {
				// Truncating empties an existing file; if that throws, for example because the
				// file does not exist, the file is created instead.
				outFileConn.truncate(0);
			} catch (Exception e) {
				outFileConn.create();
			}
		} catch (Throwable t) {
			lib.Display.mc.showError(t, lib.Display.mc);
		}
		DataOutputStream outPutStream;
		try {
			outPutStream = outFileConn.openDataOutputStream();
		} catch (Exception ioe) {
			lib.Display.mc.showError(ioe, lib.Display.mc);
			try {
				outFileConn.close();
			} catch (Exception e) {
			}
			return;
		}
		try {
			try {
				String[] recordStoreNames = RecordStore.listRecordStores();
				int recordCount = recordStoreNames == null ? 0 : recordStoreNames.length;
				if(recordCount > 0) {
					for (int index = 0; index < recordCount; ++index) {
						final String rsName = recordStoreNames[index];
						outPutStream.writeUTF(rsName);
						RecordStore recordstore = RecordStore.openRecordStore(rsName, false); // open recordstore
						try {
							// Records come in whatever order enumerateRecords gives. importBackup
							// accepts any order because it fills id gaps before each setRecord.
							for (RecordEnumeration renum = recordstore.enumerateRecords(null, null, false); renum.hasNextElement();) {
								int recordId = renum.nextRecordId();
								byte buf[] = recordstore.getRecord(recordId);
								outPutStream.writeInt(recordId);
								// An empty record writes length 0 and no bytes; import recreates
								// the id and leaves it empty.
								if (buf == null || buf.length <= 0) {
									outPutStream.writeInt(0);
								} else {
									outPutStream.writeInt(buf.length);
									// individual record
									outPutStream.write(buf);
									outPutStream.flush();
								}
							}
							outPutStream.writeInt(0);
						} finally {
							recordstore.closeRecordStore(); //close recordstore
						}
					}
				}
				showError("Backup Created");
				return;
			} catch (Throwable t) {
				lib.Display.mc.showError(t, lib.Display.mc);
				return;
			}
		} finally {
			// Runs after both returns above, so the stream and the file are closed whether the
			// dump succeeded or failed.
			try {
				outPutStream.flush();
				outPutStream.close();
				outFileConn.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Import the previously saved backup file.
	 */
	private static void importBackup() {
		// Reads the whole backup into memory, then parses it in the format createBackup writes.
		byte[] buffer = readFileBytes(backupPath);
		if (buffer == null)
			return;
		DataInputStream inputstream;
		try {
			inputstream = new DataInputStream(new ByteArrayInputStream(buffer));
			byte[] empty = new byte[0];
			while (true) {
				String rsName;
				try {
					// Running out of data makes readUTF throw, which is the normal end of the
					// backup.
					rsName = inputstream.readUTF();
				} catch (Exception e) {
					break;
				}
				// Stores are created if absent. Records with ids in the backup are overwritten,
				// and other existing records are kept.
				RecordStore recordstore = RecordStore.openRecordStore(rsName, true);
				try {
					// Stops at the 0 written after each store's records.
					for (int index; (index = inputstream.readInt()) > 0;) {
						int length = inputstream.readInt();
						// fill the gap so that the record id exists
						while (recordstore.getNextRecordID() <= index) {
							recordstore.addRecord(empty, 0, 0);
						}
						// Length 0 leaves the placeholder record empty, matching what createBackup
						// wrote.
						if (length > 0) {
							buffer = new byte[length];
							inputstream.readFully(buffer);
							recordstore.setRecord(index, buffer, 0, buffer.length);
						}
					}
				} finally {
					recordstore.closeRecordStore();
				}
			}
			inputstream.close();
			showError("Backup Imported!");
		} catch (Throwable t) {
			lib.Display.mc.showError(t, lib.Display.mc);
		}
	}

	/**
	 * Read all the contents of a file into a byte array
	 */
	private static byte[] readFileBytes(String fileURL) {
		// Connect to the file
		FileConnection inFileConn;
		try {
			// Only an open failure is reported to the user; read failures below return null
			// without a message.
			inFileConn = (FileConnection) Connector.open(fileURL, Connector.READ);
		} catch (Throwable t) {
			lib.Display.mc.showError(t, lib.Display.mc);
			return null;
		}

		InputStream inputStream = null;
		try {
			// Open input stream & read everything into the byte array
			inputStream = inFileConn.openInputStream();
			// The buffer is sized from fileSize, so the whole file is read in one array.
			int totalBytes = (int) inFileConn.fileSize();
			int remaining = totalBytes;
			byte[] buffer = new byte[remaining];

			while (remaining > 0) {
				// The next offset is totalBytes minus what remains. For a 1000-byte file with a
				// first read of 600, the second read starts at 600 for 400 bytes.
				remaining -= inputStream.read(buffer, totalBytes - remaining, remaining);
			}

			inputStream.close();
			inFileConn.close();
			return buffer;
		} catch (Exception ioe) {
			try {
				inFileConn.close();
				inputStream.close();
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * The backlight form holds two gauges kept in step: item 0 runs 0–100, item 1 runs 0–10 in
	 * tens.
	 */
	public void itemStateChanged(Item item) {
		try {
			Form form = (Form) display.getCurrent();
			Gauge gauge = (Gauge) item;
			// The fine gauge (max 100) sets the level directly, e.g. 73 sets the coarse gauge to
			// 7. The coarse gauge is scaled up, e.g. 7 gives 70.
			if (gauge.getMaxValue() > 10) {
				backlightLevel = gauge.getValue();
				((Gauge) form.get(1)).setValue(backlightLevel / 10);
			} else {
				backlightLevel = gauge.getValue() * 10;
				((Gauge) form.get(0)).setValue(backlightLevel);
			}
			// Applied at once, but stored only when Save (24) writes the settings. Any failure,
			// such as unsupported lights, is ignored.
			DeviceControl.setLights(0, backlightLevel);
		} catch (Throwable t) {
		}
	}

	private static void loadBackground() {
		// The old images are dropped and collected before decoding, so the old and new bitmaps
		// need not be in memory together.
		Canvas.buff = null;
		Canvas.image = null;
		System.gc();
		if (backgroundPath == null || backgroundPath.length() <= 0) {
			return;
		}
		Image image = null;

		// A path starting with "/" is a resource inside the application; anything else is opened
		// as a file URL.
		if(backgroundPath.startsWith("/")) {
			try {
				image = Image.createImage(backgroundPath);
			} catch(Throwable t) {
			}
		} else {
			byte[] backgroundFileBytes;
			if ((backgroundFileBytes = readFileBytes(backgroundPath)) != null) {
				try { // try to decode the image
					image = Image.createImage(backgroundFileBytes, 0, backgroundFileBytes.length);
				} catch (Throwable t) {
				}
			} else {
				return;
			}
		}

		if(image != null) {
			int width = image.getWidth();
			int height = image.getHeight();
			int rgb[] = new int[width * height];
			image.getRGB(rgb, 0, width, 0, 0, width, height);
			// apply the transparency as alpha channel
			int alphaMask = transparency << 24 | 0xffffff;

			for (int index = rgb.length - 1; index >= 0; --index) {
				rgb[index] &= alphaMask;
			}
			// processAlpha is true, so the alpha byte set above is honoured when drawing.
			Canvas.image = Image.createRGBImage(rgb, width, height, true);
			System.gc();
		}
	}

	/**
	 * Destroy a MIDlet from the running list...
	 * 
	 * @param midlet
	 *            To be destroyed midlet object
	 */
	public void destroy(lib.MIDlet midlet) {
		// Finds the app's slot by identity, clears it, restores the plain icon, and makes appList
		// the screen resume returns to.
		int index = 0;
		display.setCurrent(appList);
		lib.Display.midlets.remove(midlet);
		for (; index < mids.length; index++) {
			if (midlet == mids[index]) {
				break;
			}
		}
		mids[index] = null;
		MidletInfo midletInfo = midletInfos[index];
		appList.set(index, midletInfo.name, midletInfo.icon);
		pausedDisplayable = appList;
		midletInfo.destroy(midlet);
		System.gc();
	}

	/**
	 * Remembers the current screen and shows the app menu.
	 */
	public void pause() {
		if (display.getCurrent() != null) {
			// A null current screen is not stored, so resume keeps the last real screen.
			pausedDisplayable = display.getCurrent();
		}
		display.setCurrent(appList);
	}

	/**
	 * Shows the screen remembered by pause().
	 */
	public void resume() {
		display.setCurrent(pausedDisplayable);
	}

	public DRAVINEX_2() {
		// Runs first so that display, the alert and the saved backlight level exist before
		// setLights and any screen.
		loadSettings();
		try {
			DeviceControl.setLights(0, backlightLevel);
		} catch (Throwable t) {
		}
	}

	/**
	 * Nothing happens here, because the constructor has already shown the first screen.
	 */
	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean arg) {
	}

	public void commandAction(Command command, Displayable d) {
		// Read from appList whatever screen sent the command. Cases 0 and 1 also check that d is
		// appList before using it.
		int index = 0;
		if (appList != null) {
			index = appList.getSelectedIndex();
		}
		// Priorities are unique per action except Back (10), which every settings-style screen
		// uses to return to appList.
		switch (command.getPriority()) {
		case 4:
			showPhoneMemory();
			return;
			/*
			 * GeneralSettings
			 */
		case 3:
			Form form;
			(form = new Form("General Settings")).addCommand(new Command(
					"Back", Command.BACK, 10));
			form.addCommand(new Command("Save", Command.OK, 9));
			// Items are appended in the order case 9 reads them by index, 0 through 12; inserting
			// one shifts every later index.
			form.append(new TextField("-Minimize Key-\nexample: 42 = *\n(hold key *) ", String
					.valueOf(Canvas.menukey), 10, TextField.NUMERIC));
			form.append(new TextField("Response Time:", String
					.valueOf(Canvas.waittime), 10, TextField.NUMERIC));
			// Shown in seconds, e.g. 300000 ms displays as 300.
			form.append(new TextField("Sleep Timer:", String.valueOf(sleepDelay / 1000),
					12, TextField.NUMERIC));
			form.append(new TextField("Icon Size (width* height):",
					String.valueOf(MidletInfo.iconwidth) + "*"
							+ MidletInfo.iconheight, 12,
					TextField.ANY));
			form.append(new TextField("RAM Recovery Interval:", String
					.valueOf(ramRecoveryInterval), 12, TextField.NUMERIC));
			form.append(new TextField("Transparency (1-255):", String
					.valueOf(transparency), 3, TextField.NUMERIC));
			form.append(new TextField("Background Path:",
					String.valueOf(backgroundPath), 256, TextField.ANY));
			form.append(new TextField("Backup Path:", backupPath, 256,
					TextField.ANY));
			form.append(new TextField("Access Code:", accessCode, 20, TextField.ANY));
			form.append(new TextField("-Screenshot Key-\nexample: 35 = #\n(hold key #) ", String
					.valueOf(Canvas.jiekey), 10, TextField.NUMERIC));
			form.append(new TextField("Screenshot Time:", String
					.valueOf(Canvas.jietime), 10, TextField.NUMERIC));
			form.append(new TextField("Compress Quality:", String
					.valueOf(Canvas.savelevel), 10, TextField.NUMERIC));
			form.append(new TextField("Save",
					Canvas.savepath, 200, TextField.ANY));
			form.addCommand(new Command("Create Backup", Command.OK, 6));
			form.addCommand(new Command("Import Backup", Command.OK, 7));
			form.addCommand(new Command("Saved Directory", Command.OK, 17));
			form.setCommandListener(this);
			display.setCurrent(form);
			return;
		/*
		 * Back
		 */
		case 10:
			display.setCurrent(appList);
			editReturnDisplayable = null;
			previousDisplayable = null;
			return;
		/*
		 * Exit
		 */
		case 2:
			// Every running app is told to destroy itself, ignoring failures, before this MIDlet
			// exits.
			for (int i = 0; i < mids.length; i++) {
				if (mids[i] != null) {
					try {
						mids[i].notifyDestroyed();
					} catch (Throwable t) {
					}
				}
			}
			notifyDestroyed();
			return;

		/*
		 * Set back Light
		 */
		case 8:
			Form f;
			(f = new Form("Backlight Adjustment")).setCommandListener(this);
			// The coarse gauge starts at the level divided by 10 in integer steps, e.g. 35 shows
			// as 3.
			f.append(new Gauge("Brightness", true, 100, backlightLevel));
			f.append(new Gauge("Brightness", true, 10, backlightLevel / 10));
			f.setItemStateListener(this);
			f.addCommand(new Command("Back", Command.BACK, 10));
			f.addCommand(new Command("Save", Command.OK, 24));
			display.setCurrent(f);
			return;

		/*
		 * Minimize
		 */
		case 5:
			// A null screen asks the platform to put this MIDlet in the background.
			display.setCurrent(null);
			notifyPaused();
			return;

		case 0:
			if (d == appList && index >= 0 && index < mids.length) {
				// An app that is already running is brought forward instead of being started
				// again.
				if (mids[index] != null) {
					mids[index].showDisplay();
					return;
				}
		        /*
		         * Run Apps
		         */
				if (canStart) {
					launchIndex = index;
					canStart = false;
					new Thread(this).start();
				}
			}
			return;
		/*
		 * Stop Apps
		 */
		case 1:
			// Stop only applies to a running app selected in appList.
			if (d == appList && index >= 0 && index < mids.length && mids[index] != null) {
				try {
					mids[index].notifyDestroyed();
					return;
				} catch (Exception e) {
					showError(e, this);
					return;
				}
			}
			return;

		case 9:
			form = (Form) d;
			Canvas.menukey = parseIntOrDefault(getFormText(form, 0), Canvas.KEY_STAR);
			Canvas.waittime = parseLongOrDefault(getFormText(form, 1), 500);
			// "300" becomes "300000" ms. An empty field becomes "000", which parses to 0 rather
			// than the default.
			sleepDelay = parseLongOrDefault(getFormText(form, 2) + "000",
					300000);
			String s = getFormText(form, 3);
			int k;
			// Expects "width*height" with at least one character before '*', e.g. "24*24": k is 2,
			// the width is "24", k becomes 3, the height is "24". Without '*' the sizes stay
			// unchanged.
			if ((k = s.indexOf('*')) > 0) {
				MidletInfo.iconwidth = parseIntOrDefault(s.substring(0, k++), 20);
				MidletInfo.iconheight = parseIntOrDefault(s.substring(k), 20);
				MidletInfo midinfo;
				// Rebuilds every icon at the new size and keeps the running marker on rows whose
				// app is active.
				for (int i = 0; i < mids.length; i++) {
					(midinfo = midletInfos[i]).updateIcon();
					appList.set(i, midinfo.name, mids[i] == null ? midinfo.icon
							: MidletInfo.runimg(midinfo.icon));
				}
			}
			// The old values are kept so that the background is reloaded only when the path or the
			// transparency changed.
			String lastBackgroundPath = backgroundPath;
			int lastTransparency = transparency;
			ramRecoveryInterval = parseLongOrDefault(getFormText(form, 4), 5000);
			transparency = parseIntOrDefault(getFormText(form, 5), 100);
			backgroundPath = getFormText(form, 6);
			backupPath = getFormText(form, 7);
			accessCode = getFormText(form, 8);

			Canvas.jiekey = parseIntOrDefault(getFormText(form, 9), -10);
			Canvas.jietime = parseIntOrDefault(getFormText(form, 10), 200);
			Canvas.savelevel = parseIntOrDefault(getFormText(form, 11), 1);
			Canvas.savepath = getFormText(form, 12);

			// saveSettings also switches back to appList, so clearing the form afterwards is not
			// visible.
			saveSettings();
			form.deleteAll();
			// A path of one character or less does not trigger a reload, but a transparency change
			// reloads the existing path.
			if ((backgroundPath != null && backgroundPath.length() > 1 && !backgroundPath
					.equals(lastBackgroundPath)) || lastTransparency != transparency) {
				loadBackground();
			}
			return;
		/*
		 * Refresh Ram
		 */
		case 11:
			System.gc();
			showPhoneMemory();
			return;
		/*
		 * Password check
		 */
		case 12:
			Form form0 = (Form) d;
			// A match clears the password form and opens the menu; otherwise only an alert is
			// shown.
			if (getFormText(form0, 0).equals(accessCode)) {
				form0.deleteAll();
				showAppMenu();
			} else {
				showError("Password Error");
			}
			return;
		/*
		 * Sleep timer
		 */
		case 25:
			// Interrupting the sleeping thread makes run return without exiting.
			if (sleepThread != null) {
				sleepThread.interrupt();
				sleepThread = null;

			} else {
				launchIndex = -1;
				sleepThread = new Thread(this);
				/*
				 * Sleep
				 */
				sleepThread.start();
			}
			showPhoneMemory();
			return;

		case 26:
			display.setCurrent(previousDisplayable);
			return;

		// Same toggle pattern as the sleep timer, with launchIndex -2 selecting the gc loop.
		case 27:
			if (recoveryThread != null) {
				recoveryThread.interrupt();
				recoveryThread = null;

			} else {
				launchIndex = -2;
				recoveryThread = new Thread(this);
				/*
				 * Recovery
				 */
				recoveryThread.start();
			}
			showPhoneMemory();
			return;

		case 13:
			notifyDestroyed();

			return;

		case 6:
			createBackup();
			return;

		case 7:
			importBackup();
			return;

		case 17:
			showUrlMap();
			return;

		case 18:
			editIndex = -1;
			showEditForm("", "");
			return;

		// Removes the entry by its row text, then the row. Errors, such as no selection, are
		// ignored. Nothing is stored until Save (21).
		case 19: {
			List list = (List) d;
			try {
				map.remove(list.getString(list.getSelectedIndex()));
				list.delete(list.getSelectedIndex());
			} catch (Exception e) {
			}
			return;
		}

		case 20: {
			List list = (List) d;
			try {
				editIndex = list.getSelectedIndex();
				// The edit form opens with the current key and value; editIndex marks the row to
				// update on Confirm.
				showEditForm(list.getString(editIndex), (String) map.get(list.getString(editIndex)));
			} catch (Exception e) {
			}
			return;
		}

		case 21:
			saveUrlMap();
			return;

		case 22:
			Form editForm = (Form) d;
			// editReturnDisplayable was set by showEditForm to the Saved Directory list.
			List returnList = (List) editReturnDisplayable;
			String key = getFormText(editForm, 0);
			String url = getFormText(editForm, 1);
			// When editing, the old key is removed first, so renaming a row leaves no stale entry;
			// its row text is updated in place.
			if (editIndex >= 0) {
				map.remove(returnList.getString(editIndex));
				returnList.set(editIndex, key, null);
			} else {
				returnList.append(key, null);
			}
			map.put(key, url);
			// falls through to close the edit form
		case 23:
			display.setCurrent(editReturnDisplayable);
			return;

		case 24:
			saveSettings();
			return;
		}
	}

	/**
	 * Field order and widths must match loadSettings exactly: int, int, UTF, UTF, short, long,
	 * UTF, short, short, short, long, int, int, byte, UTF. A null string among them throws, and
	 * the catch reports it without saving.
	 */
	private static void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore(
					"DRAVINEX_rms_setting", true);
			ByteArrayOutputStream bytearrayoutputstream;
			DataOutputStream dataoutputstream = new DataOutputStream(
					bytearrayoutputstream = new ByteArrayOutputStream());
			dataoutputstream.writeInt(Canvas.menukey);
			// The long response time is narrowed to int because loadSettings reads it back with
			// readInt.
			dataoutputstream.writeInt((int) Canvas.waittime);
			dataoutputstream.writeUTF(accessCode == null ? "" : accessCode);
			dataoutputstream.writeUTF(backupPath);
			dataoutputstream.writeShort(backlightLevel);
			dataoutputstream.writeLong(sleepDelay);
			dataoutputstream.writeUTF(backgroundPath);
			dataoutputstream.writeShort(transparency);
			dataoutputstream.writeShort(MidletInfo.iconwidth);
			dataoutputstream.writeShort(MidletInfo.iconheight);
			dataoutputstream.writeLong(ramRecoveryInterval);
			dataoutputstream.writeInt(Canvas.jiekey);
			dataoutputstream.writeInt((int) Canvas.jietime);
			dataoutputstream.writeByte(Canvas.savelevel);
			dataoutputstream.writeUTF(Canvas.savepath);
			dataoutputstream.close();
			byte b[] = bytearrayoutputstream.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, b, 0, b.length);
			} else {
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			lib.Display.mc.showError(e, lib.Display.mc);
		}
		// Runs on success and on failure, so every save returns to the app menu.
		display.setCurrent(appList);
	}

	private void loadSettings() {
		// These shared references must be set before any other code uses the display or reports
		// through lib.Display.mc.
		lib.Display.mc = this;
		lib.MIDlet.mid = this;
		lib.Display.d = display = Display.getDisplay(this);
		tipAlert = new Alert("Tips", "", null, AlertType.INFO);
		/*
		 * Url Maps
		 */
		try {
			// The store is not created here. If it is missing, the catch installs a single default
			// entry.
			RecordStore rs = RecordStore.openRecordStore("DRAVINEX_rms_urlmap", false);
			byte b[];
			if (rs.getNumRecords() > 0 && (b = rs.getRecord(1)) != null) {
				DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(b));
				/*
				 * Reads key/value pairs until the end of the data.
				 */
				String key, value;
				try {
					// Reads pairs until readUTF fails at the end of the data. An empty record
					// yields no pairs.
					do {
						key = inputStream.readUTF();
						value = inputStream.readUTF();
						map.put(key, value);
					} while (true);
				} catch (Exception e) {
					inputStream.close();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			map.put("sms://106*", "sms://10086");
		}
		/*
		 * setting
		 */
		try {
			RecordStore rs;
			rs = RecordStore.openRecordStore("DRAVINEX_rms_setting", false);
			if (rs.getNumRecords() > 0) {
				byte b[] = rs.getRecord(1);
				DataInputStream dataInputStream;
				// An empty settings record falls back to the menu with the default values.
				if (b == null) {
					showAppMenu();
					rs.closeRecordStore();
					return;
				}
				dataInputStream = new DataInputStream(
						new ByteArrayInputStream(b));
				// Reads fields in the exact order saveSettings writes them.
				Canvas.menukey = dataInputStream.readInt();
				Canvas.waittime = dataInputStream.readInt();
				accessCode = dataInputStream.readUTF();
				backupPath = dataInputStream.readUTF();
				backlightLevel = dataInputStream.readShort();
				sleepDelay = dataInputStream.readLong();
				backgroundPath = dataInputStream.readUTF();
				transparency = dataInputStream.readShort();
				MidletInfo.iconwidth = dataInputStream.readShort();
				MidletInfo.iconheight = dataInputStream.readShort();
				ramRecoveryInterval = dataInputStream.readLong();

				Canvas.jiekey = dataInputStream.readInt();
				Canvas.jietime = dataInputStream.readInt();
				Canvas.savelevel = dataInputStream.readByte();
				Canvas.savepath = dataInputStream.readUTF();

				dataInputStream.close();
				// A non-empty code shows a password form whose Confirm (12) checks it and whose
				// Exit (13) quits.
				if (accessCode.length() > 0) {
					Form form2;
					(form2 = new Form("Password")).append(new TextField("Access Code:", "", 20, TextField.ANY));
					form2.setCommandListener(this);
					form2.addCommand(new Command("Confirm", Command.OK, 12));
					form2.addCommand(new Command("Exit", Command.EXIT, 13));
					display.setCurrent(form2);
				} else {
					showAppMenu();
				}
			}
			rs.closeRecordStore();
		} catch (Exception re) {
			showAppMenu();
			return;
		}
	}

}
