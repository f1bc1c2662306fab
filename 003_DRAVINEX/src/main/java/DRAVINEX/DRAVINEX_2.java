/*
 * Hosts a set of applications inside one MIDlet. The constructor loads settings and a URL map from
 * record stores, then shows either an access-code form or a list of applications read from
 * numbered application properties. commandAction dispatches on each Command's priority number, so
 * a priority also serves as its action code. Starting an application, the sleep timer and periodic
 * garbage collection each run on their own thread through run(), which picks its job from the
 * static pendingAction set just before the thread starts. Settings, the URL map and backups are
 * written with DataOutputStream and read back in the same field order.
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
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import lib.Canvas;
import lib.MidControl;

public class DRAVINEX_2 extends MIDlet implements Runnable, CommandListener, ItemStateListener, MidControl {
	/**
	 * menuList is one shared list reused by the Phone Memory and Saved Directory screens. appList
	 * holds the hosted applications, and its indexes match midletInfos and runningMidlets.
	 */
	private static List menuList, appList;

	/**
	 * Priorities act as action codes in commandAction. Recovery (ON) and Cancel share 27, and
	 * Sleep (ON) and Sleep (OFF) share 25, so one case toggles each feature whichever label is
	 * showing.
	 */
	private static final Command recoverRamCommand = new Command("Recover RAM", Command.OK, 11), recoveryOnCommand = new Command("Recovery (ON)", Command.OK, 27), cancelCommand = new Command("Cancel", Command.OK, 27), backCommand = new Command("Back", Command.BACK, 10), sleepOnCommand = new Command("Sleep (ON)", Command.OK, 25), sleepOffCommand = new Command("Sleep (OFF)", Command.OK, 25), backDirCommand = new Command("Back", Command.BACK, 26), saveUrlCommand = new Command("Save", Command.SCREEN, 21), deleteCommand = new Command("Delete", Command.SCREEN, 19), editCommand = new Command("Edit", Command.SCREEN, 20), addNewCommand = new Command("Add New", Command.SCREEN, 18);

	/**
	 * Holds the index in the saved list being edited, or -1 when case 18 opens the form to add a
	 * new entry.
	 */
	private int editIndex;
	private static Throwable lastError;
	/**
	 * returnDisplayable is the screen that case 26 returns to from the saved directory. editReturn
	 * is the saved list the edit form returns to, and case 22 casts it to List.
	 */
	private static Displayable returnDisplayable, editReturn;

	private static Alert alert;
	/**
	 * Time of the last alert shown; showError drops any alert that arrives within 1500 ms of it.
	 */
	private static long lastAlertTime = 0;

	/**
	 * Backlight level on a 0–100 scale, passed to DeviceControl.setLights and stored as a short by
	 * saveSettings.
	 */
	private static int brightness = 30;

	private static Display display;
	/**
	 * Screen captured by pause() and restored by resume(); destroy() resets it to appList.
	 */
	private static Displayable pausedDisplayable;

	public static int now;
	private static lib.MIDlet[] runningMidlets;
	/**
	 * Has a fixed 30 slots; showApps fills slot i from the application property named "i".
	 */
	private static MidletInfo[] midletInfos = new MidletInfo[30];

	public final static PrintStream debugout = System.out;
	/**
	 * Keys are the Default URLs and values the New URLs from the edit form; the keys are what the
	 * saved directory lists, and saveUrlMap persists the pairs.
	 */
	public final static Hashtable map = new Hashtable();

	private Thread sleepThread, recoveryThread;
	private static String accessCode, backupPath, backgroundPath = "file:///E:/DRAVINEX.png";
	/**
	 * Both values are in milliseconds: sleepTimer defaults to 300000 (five minutes), and
	 * ramRecoveryInterval is the pause between System.gc calls in run().
	 */
	private static long sleepTimer = 5 * 60 * 1000, ramRecoveryInterval = 5000;
	/**
	 * Set false while a start thread is running so a second Start request is ignored; run() sets
	 * it back to true.
	 */
	private boolean canStart = true;
	/**
	 * pendingAction is 0 or more for the index of the application to start, -1 for sleep and -2
	 * for RAM recovery. transparency is shifted into the alpha byte by loadBackground.
	 */
	private static int pendingAction, transparency = 100;
	/**
	 * Creates the shared list once; on later calls it clears the items and, judged by the old
	 * title, removes the commands of the screen it last showed so the caller can add its own set.
	 */
	private List prepareList(String title) {
		if (menuList == null) {
			menuList = new List(title, List.IMPLICIT);
			menuList.setCommandListener(this);
		} else {
			String oldTitle = menuList.getTitle();
			menuList.deleteAll();

			if (oldTitle == "Saved Directory") {
				menuList.removeCommand(addNewCommand);
				menuList.removeCommand(editCommand);
				menuList.removeCommand(deleteCommand);
				menuList.removeCommand(saveUrlCommand);
				menuList.removeCommand(backDirCommand);
			} else {
				menuList.removeCommand(recoverRamCommand);
				menuList.removeCommand(recoveryOnCommand);
				menuList.removeCommand(cancelCommand);
				menuList.removeCommand(backCommand);
				menuList.removeCommand(sleepOnCommand);
				menuList.removeCommand(sleepOffCommand);
			}
			menuList.setTitle(title);
		}
		return menuList;
	}

	private void showSavedDirectory() {
		// Recorded so that Back (priority 26) can return to the screen that opened this list.
		returnDisplayable = display.getCurrent();
		List savedlist = prepareList("Saved Directory");

		savedlist.addCommand(addNewCommand);
		savedlist.addCommand(editCommand);
		// Making Edit the select command means choosing an item opens it in the edit form.
		savedlist.setSelectCommand(editCommand);
		savedlist.addCommand(deleteCommand);
		savedlist.addCommand(saveUrlCommand);
		savedlist.addCommand(backDirCommand);

		// Keys come out in Hashtable order, so list positions follow no sort.
		Enumeration ure = map.keys();
		while (ure.hasMoreElements()) {
			savedlist.append((String) ure.nextElement(), null);
		}

		savedlist.setCommandListener(this);
		display.setCurrent(savedlist);
	}

	private void showPhoneMemory() {
		List phonelist = prepareList("Phone Memory");

		phonelist.addCommand(recoverRamCommand);
		// Each label is picked by whether its thread exists, so the shared priority in
		// commandAction turns the feature off or on.
		phonelist.addCommand(recoveryThread == null ? recoveryOnCommand : cancelCommand);
		phonelist.addCommand(backCommand);
		phonelist.addCommand(sleepThread == null ? sleepOnCommand : sleepOffCommand);
		phonelist.setFitPolicy(Choice.TEXT_WRAP_ON);

		final Runtime runtime = Runtime.getRuntime();

		// Values are converted to kilobytes with integer division, e.g. 2097152 bytes shows as
		// 2048 k.
		phonelist.append("RAM:" + (runtime.totalMemory() / 1024) + " k", null);
		phonelist.append("Free RAM" + (runtime.freeMemory() / 1024) + " k", null);
		phonelist.append("Threads:" + Thread.activeCount(), null);

		if (pausedDisplayable != null) {
			phonelist.append("Display : ", null);
			phonelist.append(pausedDisplayable.toString(), null);
		}
		if (lastError != null) {
			phonelist.append("Exception : ", null);
			phonelist.append(lastError.toString(), null);
		}
		display.setCurrent(phonelist);
	}

	/**
	 * Field 0 holds the key and field 1 the value; case 22 reads them by these indexes. Confirm
	 * has priority 22 and Cancel 23.
	 */
	private void showEdit(String oldUrl, String newUrl) {
		editReturn = display.getCurrent();
		final Form f = new Form("Edit");

		f.append(new TextField("Default:", oldUrl, 512, TextField.ANY));
		f.append(new TextField("New:", newUrl, 512, TextField.ANY));

		f.setCommandListener(this);
		f.addCommand(new Command("Confirm", Command.OK, 22));
		f.addCommand(new Command("Cancel", Command.BACK, 23));

		display.setCurrent(f);
	}

	/**
	 * Writes every pair as two UTF strings into record 1. With an empty map and an existing
	 * record, it stores a zero-length record, so loadSettings reads no pairs back.
	 */
	private static void saveUrlMap() {
		try {
			final RecordStore rs = RecordStore.openRecordStore("DRAVINEX_rms_urlmap", true);

			if (map.isEmpty() && rs.getNumRecords() > 0) {
				rs.setRecord(1, new byte[0], 0, 0);
				rs.closeRecordStore();
				return;
			}

			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(baos);

			for (Enumeration e = map.keys(); e.hasMoreElements();) {
				String temp_key = (String) e.nextElement();
				dos.writeUTF(temp_key);
				dos.writeUTF((String) map.get(temp_key));
			}

			dos.flush();
			dos.close();

			final byte[] b = baos.toByteArray();

			// Record ID 1 is the first record of a new store, so addRecord here creates the record
			// that setRecord overwrites later.
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, b, 0, b.length);
			else
				rs.addRecord(b, 0, b.length);

			rs.closeRecordStore();
		}

		catch (Exception e) {
			lib.Display.mc.showError(e, lib.Display.mc);
		}
	}

	/**
	 * Assumes the item at index id is a TextField.
	 */
	private static String getField(final Form f,final  int id) {
		return ((TextField) f.get(id)).getString();
	}

	/**
	 * Falls back to Or when s does not parse, e.g. toIntOr("", 20) returns 20.
	 */
	private static int toIntOr(final String s,final  int Or) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
		}
		return Or;
	}

	private static long toLongOr(final String s,final  long Or) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
		}
		return Or;
	}

	/**
	 * Builds the application list from properties "0", "1" and so on, stopping at the first
	 * missing number. When no backup path is set, it defaults to a file on E: named after the
	 * MIDlet-Name property.
	 */
	private void showApps() {
		appList = new List("Apps MENU ", List.IMPLICIT);
		if (backupPath == null)
			backupPath = "file:///E:/" + getAppProperty("MIDlet-Name") + ".db";

		String midletClassName;
		for (int i = 0; (midletClassName = getAppProperty(String.valueOf(i))) != null; ++i) {
			MidletInfo mi = MidletInfo.getInstance(midletClassName);
			midletInfos[i] = mi;
			appList.append(mi.name, mi.icon);
		}

		// Sized to the number of listed applications, so its indexes line up with appList and
		// midletInfos.
		runningMidlets = new lib.MIDlet[appList.size()];

		appList.addCommand(new Command("Start App.", Command.SCREEN, 0));
		appList.addCommand(new Command("Stop App.", Command.SCREEN, 1));
		appList.addCommand(new Command("Minimize", Command.SCREEN, 5));
		appList.addCommand(new Command("Set Backlight", Command.SCREEN, 8));
		appList.addCommand(new Command("Adv. Settings", Command.SCREEN, 4));
		appList.addCommand(new Command("General Settings", Command.SCREEN, 3));
		appList.addCommand(new Command("Exit", Command.EXIT, 2));
		appList.setCommandListener(this);
		display.setCurrent(appList);

		if (backgroundPath != null) loadBackground();
		
	}

	/**
	 * Runs one of three jobs chosen by pendingAction at the time the thread starts.
	 */
	public void run() {
		// Start job: creates the instance, records it and marks its icon with runimg before
		// calling start. canStart is reset whether or not the start worked.
		if (pendingAction >= 0) {
			try {
				final MidletInfo mi = midletInfos[pendingAction];
				final lib.MIDlet midlet = mi.newInstance();

				if (midlet != null) {
					runningMidlets[pendingAction] = midlet;
					appList.set(pendingAction, mi.name, MidletInfo.runimg(mi.icon));
					midlet.start();
				}
			} catch (Throwable e) {
				showError(e, this);
			}
			canStart = true;
			return;
		}

		// Waits sleepTimer milliseconds, then destroys every hosted instance and this MIDlet. Case
		// 25 interrupts the sleep, and the caught InterruptedException ends the thread without
		// exiting.
		if (pendingAction == -1) // -1 Sleep
		{
			try {
				Thread.sleep(sleepTimer);
				for (int i = 0; i < runningMidlets.length; ++i) {
					if (runningMidlets[i] != null) {
						try {
							runningMidlets[i].notifyDestroyed();
						} catch (Throwable e) {
						}
					}
				}
				notifyDestroyed();
			} catch (Exception e) {
			}
			return;
		}

		// Reached for -2. Calls System.gc every interval until case 27 interrupts the thread; with
		// an interval of 0 or less the thread ends at once.
		if (ramRecoveryInterval > 0)// -2 = RamRecover
		{
			try {
				while (true) // dead loop
				{
					Thread.sleep(ramRecoveryInterval);
					System.gc();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Keeps the error so the Phone Memory screen can list it.
	 */
	public void showError(Throwable error, Object caller) {
		lastError = error;
		showError(caller + ": " + error.toString());
	}

	public static void showError(final String error) {
		// Alerts less than 1500 ms apart are dropped. When the current screen is itself an Alert,
		// appList becomes the screen shown after dismissal.
		if (System.currentTimeMillis() - lastAlertTime > 1500) {
			lastAlertTime = System.currentTimeMillis();
			alert.setTimeout(Alert.FOREVER);
			alert.setString(error);
			Displayable current = display.getCurrent();
			display.setCurrent(alert, current instanceof Alert ? appList : current);
		}
	}

	/**
	 * Dumps every record store to backupPath. For each store it writes the store name, then pairs
	 * of record ID and length followed by the bytes, and an ID of 0 to close the store. An
	 * existing file is truncated; when truncating fails, the file is created.
	 */
	private static void backupToFile() {
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(backupPath, Connector.WRITE);
			try {
				fc.truncate(0);
			} catch (Exception e) {
				fc.create();
			}
		} catch (Throwable e) {
			lib.Display.mc.showError(e, lib.Display.mc);
		}

		DataOutputStream fos;
		try {
			fos = fc.openDataOutputStream();
		} catch (Exception e) {
			lib.Display.mc.showError(e, lib.Display.mc);
			try {
				fc.close();
			} catch (Exception ex) {
			}
			return;
		}

		try {
			final String[] rmsnames = RecordStore.listRecordStores();
			final int numofrms = rmsnames == null ? 0 : rmsnames.length;

			if (numofrms > 0) {
				for (int i = 0; i < numofrms; i++) {
					String rmsname = rmsnames[i];
					fos.writeUTF(rmsname);

					final RecordStore rms = RecordStore.openRecordStore(rmsname, false);
					try {
						final RecordEnumeration re = rms.enumerateRecords(null, null, false);

						while (re.hasNextElement()) {
							final int rmsid = re.nextRecordId();
							final byte recdata[] = rms.getRecord(rmsid);

							fos.writeInt(rmsid);
							// An empty record is written as length 0 with no data bytes, which
							// importBackup leaves empty.
							if (recdata != null && recdata.length > 0) {
								fos.writeInt(recdata.length);
								fos.write(recdata);
								fos.flush();
							} else {
								fos.writeInt(0);
							}
						}

						fos.writeInt(0);
					} finally {
						rms.closeRecordStore();
					}
				}
			}
			showError("Backup Created");
		} catch (Throwable e) {
			lib.Display.mc.showError(e, lib.Display.mc);
		} finally {
			try {
				fos.flush();
				fos.close();
				fc.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads back the format written by backupToFile. Stores are created when missing, and the loop
	 * ends when no further store name can be read.
	 */
	private static void importBackup() {
		final byte[] filedata = readFile(backupPath);
		if (filedata == null) return;

		try {
			final DataInputStream fis = new DataInputStream(new ByteArrayInputStream(filedata));
			byte[] emptyData = new byte[0];

			while (true) {
				String rmsname;

				try {
					rmsname = fis.readUTF();
				} catch (Exception e) {
					break;
				}

				final RecordStore rms = RecordStore.openRecordStore(rmsname, true);
				try {
					int recid;

					// An ID of 0 marks the end of a store's records.
					while ((recid = fis.readInt()) > 0) {
						final int reclen = fis.readInt();

						// Adds empty records until the target ID exists. For example, in a new
						// store with recid 3, records 1, 2 and 3 are added before setRecord writes
						// record 3.
						while (rms.getNextRecordID() <= recid) {
							rms.addRecord(emptyData, 0, 0);
						}

						if (reclen > 0) {
							final byte[] recdata = new byte[reclen];
							fis.readFully(recdata);
							rms.setRecord(recid, recdata, 0, recdata.length);
						}
					}
				} finally {
					rms.closeRecordStore();
				}
			}

			fis.close();
			showError("Backup Imported!");
		} catch (Throwable e) {
			lib.Display.mc.showError(e, lib.Display.mc);
		}
	}

	/**
	 * Reads a whole file into memory, looping because read may return fewer bytes than asked for.
	 * Returns null on any failure; only a failure to open the file shows an error.
	 */
	private static byte[] readFile(String path) {
		FileConnection fc;

		try {
			fc = (FileConnection) Connector.open(path, Connector.READ);
		} catch (Throwable e) {
			lib.Display.mc.showError(e, lib.Display.mc);
			return null;
		}

		InputStream fis = null;
		try {
			fis = fc.openInputStream();

			int size = (int) fc.fileSize();
			final byte[] filedata = new byte[size];
			int i = size;

			while (i > 0) {
				int j = fis.read(filedata, size - i, i);
				i -= j;
			}

			fis.close();
			fc.close();

			return filedata;
		} catch (Exception e) {
			try {
				fc.close();
				fis.close();
			} catch (Exception ex) {
			}
			return null;
		}
	}

	/**
	 * Keeps the two backlight gauges in step: the 0–100 gauge and the 0–10 gauge. For example, a
	 * fine value of 47 sets the coarse gauge to 4, and a coarse value of 4 sets brightness and the
	 * fine gauge to 40. Errors are ignored.
	 */
	public void itemStateChanged(Item i) {
		try {
			final Form f = (Form) display.getCurrent();
			final Gauge gauge = (Gauge) i;

			if (gauge.getMaxValue() > 10) {
				brightness = gauge.getValue();
				((Gauge) f.get(1)).setValue(brightness / 10);
			}

			else {
				brightness = gauge.getValue() * 10;
				((Gauge)f.get(0)).setValue(brightness);
			}
			DeviceControl.setLights(0, brightness);
		} catch (Throwable e) {
		}
	}

	/**
	 * Left empty; setup happens in the constructor.
	 */
	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean u) {
	}

	/**
	 * Dispatches on the command's priority. id is the selected index in appList, or 0 before
	 * appList exists.
	 */
	public void commandAction(Command c, Displayable d) {
		final int id = appList == null ? 0 : appList.getSelectedIndex();

		switch (c.getPriority()) {
		case 16:
			break;
			
		case 15:
			break;
			
		case 14:
			break;
			
		case 23:
			display.setCurrent(editReturn);
			break;

		// Confirm: when editing, the old key is removed and its list row overwritten in place;
		// when adding, a new row is appended. Changes stay in memory until Save (21).
		case 22: {
			final Form f = (Form) d;
			final List slist = (List) editReturn;

			final String oldurl = ((TextField) f.get(0)).getString(), newurl = ((TextField) f.get(1)).getString();

			if (editIndex >= 0) {
				map.remove(slist.getString(editIndex));
				slist.set(editIndex, oldurl, null);
			} else
				slist.append(oldurl, null);

			map.put(oldurl, newurl);

			display.setCurrent(editReturn);
		}
			break;

		case 21:
			saveUrlMap();
			break;

		// When nothing is selected the index is -1, and the resulting exception is ignored.
		case 20: {
			final List slist = (List) d;
			try {
				editIndex = slist.getSelectedIndex();
				showEdit(slist.getString(editIndex), (String) map.get(slist.getString(editIndex)));
			} catch (Exception e) {
			}
		}
			break;

		case 19: {
			final List slist = (List) d;
			try {
				map.remove(slist.getString(slist.getSelectedIndex()));
				slist.delete(slist.getSelectedIndex());
			} catch (Exception e) {
			}
		}
			break;

		case 18:
			editIndex = -1;
			showEdit("", "");
			break;

		case 13:
			notifyDestroyed();
			break;

		// Checks the access code from the password form; deleteAll drops the form's items before
		// the list is shown.
		case 12:
			final Form f = (Form) d;

			if (getField(f, 0).equals(accessCode)) {
				f.deleteAll();
				showApps();
			} else {
				showError("Password Error");
			}
			break;

		// Toggles the RAM recovery thread and then redraws the screen so the command label matches
		// the new state.
		case 27:
			if (recoveryThread != null) {
				recoveryThread.interrupt();
				recoveryThread = null;
			} else {
				pendingAction = -2;
				recoveryThread = new Thread(this);
				recoveryThread.start();
			}
			showPhoneMemory();
			break;

		case 25:
			if (sleepThread != null) {
				sleepThread.interrupt();
				sleepThread = null;
			} else {
				pendingAction = -1;
				sleepThread = new Thread(this);
				sleepThread.start();
			}
			showPhoneMemory();
			break;

		// Deliberately falls through to case 4 so the memory figures are refreshed after
		// collection.
		case 11:
			System.gc();
		case 4:
			showPhoneMemory();
			break;

		case 26:
			display.setCurrent(returnDisplayable);
			break;

		case 17:
			showSavedDirectory();
			break;

		case 24:
			saveSettings();
			break;

		// Back from backlight and settings forms; the saved return screens are cleared.
		case 10:
			editReturn = null;
			returnDisplayable = null;
			display.setCurrent(appList);
			break;

		case 2:
			for (int i = 0; i < runningMidlets.length; ++i) {
				if (runningMidlets[i] != null) {
					try {
						runningMidlets[i].notifyDestroyed();
					} catch (Throwable e) {
					}
				}
			}
			notifyDestroyed();
			break;
			
		// Reads the General Settings form by field index, in the order case 3 appends the fields.
		case 9: {
			final Form sf = (Form) d;
			Canvas.menukey = toIntOr(getField(sf, 0), '*');

			Canvas.waittime = toLongOr(getField(sf, 1), 500);

			// The form shows seconds, so "000" is appended to get milliseconds, e.g. "120" becomes
			// 120000.
			sleepTimer = toLongOr(getField(sf, 2) + "000", 5L * 60 * 1000);

			final String newIconSize = getField(sf, 3);
			// Expects "w*h" with at least one character before the '*'. For example, "24*32" gives
			// st = 2, a width of 24 and a height of 32 from index 3.
			int st = newIconSize.indexOf('*');
			if (st > 0) {
				MidletInfo.iconwidth = toIntOr(newIconSize.substring(0, st++), 20);
				MidletInfo.iconheight = toIntOr(newIconSize.substring(st), 20);

				// Refreshes every icon at the new size, keeping the running marker for active
				// instances.
				for (int i = 0; i < runningMidlets.length; ++i) {
					final MidletInfo mi = midletInfos[i];
					mi.updateIcon();
					appList.set(i, mi.name, runningMidlets[i] == null ? mi.icon : MidletInfo.runimg(mi.icon));
				}
			}

			final String backgroundPathOld = backgroundPath;
			final int transparencyOld = transparency;

			ramRecoveryInterval = toLongOr(getField(sf, 4), 5000);

			transparency = toIntOr(getField(sf, 5), 100);
			backgroundPath = getField(sf, 6);
			backupPath = getField(sf, 7);
			accessCode = getField(sf, 8);

			saveSettings();

			sf.deleteAll();

			// Reloads the background only when the path changed and is longer than one character,
			// or when the transparency changed.
			if (backgroundPath != null && backgroundPath.length() > 1 && !backgroundPath.equals(backgroundPathOld)
					|| transparencyOld != transparency)
				loadBackground();

		}
			break;

		case 8: {
			final Form bf = new Form("Backlight Adjustment");
			bf.setCommandListener(this);
			// Both gauges start at the stored brightness; the second is scaled to 0–10.
			bf.append(new Gauge("Brightness", true, 100, brightness));
			bf.append(new Gauge("Brightness", true, 10, brightness / 10));
			bf.setItemStateListener(this);
			bf.addCommand(new Command("Back", Command.BACK, 10));
			bf.addCommand(new Command("Save", Command.OK, 24));
			display.setCurrent(bf);
		}
			break;

		// Minimize: hides the display and tells the platform this MIDlet is paused.
		case 5:
			display.setCurrent(null);

			notifyPaused();

			break;

		case 1:
			if (id >= 0 && id < runningMidlets.length && runningMidlets[id] != null) {
				try {
					runningMidlets[id].notifyDestroyed();
				} catch (Exception e) {
					showError(e, this);
				}
			}
			break;

		// Shows a running instance's display; otherwise starts it on a new thread when no other
		// start is pending.
		case 0:
			if (id >= 0 && id < runningMidlets.length) {
				if (runningMidlets[id] != null)
					runningMidlets[id].showDisplay();
				else if (canStart) {
					pendingAction = id;
					canStart = false;
					new Thread(this).start();
				}
			}
			break;

		case 6:
			backupToFile();
			break;

		case 7:
			importBackup();
			break;

		// Builds the settings form. The field order here must match the indexes read by case 9,
		// and the sleep timer is shown in seconds.
		case 3: {
			final Form sf = new Form("General Settings");

			sf.addCommand(new Command("Back", Command.BACK, 10));
			sf.addCommand(new Command("Save", Command.OK, 9));

			sf.append(new TextField("-Minimize Key-\nexample: 42 = *\n(hold key *) ", String.valueOf(Canvas.menukey), 10, TextField.NUMERIC));
			sf.append(new TextField("Response Time:", String.valueOf(Canvas.waittime), 10, TextField.NUMERIC));
			sf.append(new TextField("Sleep Timer:", String.valueOf(sleepTimer / 1000), 12, TextField.NUMERIC));
			sf.append(new TextField("Icon size (w * h):", MidletInfo.iconwidth + "*" + MidletInfo.iconheight, 12, TextField.ANY));
			sf.append(new TextField("RAM Recovery Interval:", String.valueOf(ramRecoveryInterval), 12, TextField.NUMERIC));
			sf.append(new TextField("Transparency (1-255):", String.valueOf(transparency), 3, TextField.NUMERIC));
			sf.append(new TextField("Background Path:", String.valueOf(backgroundPath), 256, TextField.ANY));
			sf.append(new TextField("Backup Path:", backupPath, 256, TextField.ANY));
			sf.append(new TextField("Access Code:", accessCode, 20, TextField.ANY));

			sf.addCommand(new Command("Create Backup", Command.OK, 6));
			sf.addCommand(new Command("Import Backup", Command.OK, 7));
			sf.addCommand(new Command("Saved Directory", Command.OK, 17));

			sf.setCommandListener(this);
			display.setCurrent(sf);
		}
			break;
		}
	}

	/**
	 * Sets the shared lib references first, since the error paths call through lib.Display.mc.
	 * Loads the URL map, adding one default pair if that store cannot be opened, then loads
	 * settings in the same order saveSettings writes them.
	 */
	private void loadSettings() {
		lib.Display.mc = this;

		lib.MIDlet.mid = this;

		lib.Display.d = display = Display.getDisplay(this);

		alert = new Alert("Tips", "", null, AlertType.INFO);

		try {
			RecordStore rs = RecordStore.openRecordStore("DRAVINEX_rms_urlmap", false);
			if (rs.getNumRecords() > 0) {
				byte[] b = rs.getRecord(1);
				if (b != null) {
					final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
					try {
						// Reads pairs until reading past the end throws, which ends the loop.
						while (true) {
							map.put(dis.readUTF(), dis.readUTF());
						}
					} catch (Exception e) {
						dis.close();
					}
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			map.put("sms://106*", "sms://10086");
		}

		try {
			RecordStore rs = RecordStore.openRecordStore("DRAVINEX_rms_setting", false);
			if (rs.getNumRecords() > 0) {
				byte[] b = rs.getRecord(1);
				if (b == null) {
					showApps();
					rs.closeRecordStore();
					return;
				}

				final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(b));
				Canvas.menukey = dis.readInt();
				Canvas.waittime = dis.readInt();
				accessCode = dis.readUTF();
				backupPath = dis.readUTF();
				brightness = dis.readShort();
				sleepTimer = dis.readLong();
				backgroundPath = dis.readUTF();
				transparency = dis.readShort();
				MidletInfo.iconwidth = dis.readShort();
				MidletInfo.iconheight = dis.readShort();
				ramRecoveryInterval = dis.readLong();
				dis.close();


				// A non-empty access code shows the password form (Confirm 12, Exit 13) instead of
				// the application list.
				if (accessCode.length() > 0) {
					final Form f = new Form("Password");
					f.append(new TextField("Access Code:", "", 20, TextField.ANY));
					f.setCommandListener(this);

					f.addCommand(new Command("Confirm", Command.OK, 12));
					f.addCommand(new Command("Exit", Command.EXIT, 13));

					display.setCurrent(f);
				} else {
					showApps();
				}

			}
			rs.closeRecordStore();
		} catch (Exception e) {
			showApps();
		}
	}

	/**
	 * Writes the settings into record 1 in the field order loadSettings reads. waittime is
	 * narrowed to int, and a null access code is stored as an empty string.
	 */
	private static void saveSettings() {
		try {
			RecordStore rs = RecordStore.openRecordStore("DRAVINEX_rms_setting", true);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeInt(Canvas.menukey);
			dos.writeInt((int) Canvas.waittime);
			dos.writeUTF(accessCode == null ? "" : accessCode);
			dos.writeUTF(backupPath);
			dos.writeShort(brightness);
			dos.writeLong(sleepTimer);
			dos.writeUTF(backgroundPath);
			dos.writeShort(transparency);
			dos.writeShort(MidletInfo.iconwidth);
			dos.writeShort(MidletInfo.iconheight);
			dos.writeLong(ramRecoveryInterval);

			dos.close();

			byte[] b = baos.toByteArray();

			if (rs.getNumRecords() > 0)
				rs.setRecord(1, b, 0, b.length);
			else
				rs.addRecord(b, 0, b.length);

			rs.closeRecordStore();

		} catch (Exception e) {
			lib.Display.mc.showError(e, lib.Display.mc);
		}

		display.setCurrent(appList);
	}

	/**
	 * Drops the old images and collects garbage before decoding, so both images are not held at
	 * once. A path starting with "/" is loaded with Image.createImage(String); any other path is
	 * read with readFile.
	 */
	private static void loadBackground() {
		Canvas.buff = null;
		Canvas.image = null;
		System.gc();

		if (backgroundPath == null || backgroundPath.length() <= 0) return;

		Image bgimg = null;

		if (!backgroundPath.startsWith("/")) {
			byte[] filedata = readFile(backgroundPath);
			if (filedata == null)
				return;
			else {
				try {
					bgimg = Image.createImage(filedata, 0, filedata.length);
				} catch (Throwable e) {
				}
			}
		} else {
			try {
				bgimg = Image.createImage(backgroundPath);
			} catch (Throwable e) {
			}
		}
		if (bgimg != null) {

			// add transparency

			final int w = bgimg.getWidth();
			final int h = bgimg.getHeight();

			final int[] color = new int[w * h];

			bgimg.getRGB(color, 0, w, 0, 0, w, h);

			// ANDs each pixel's alpha with transparency and keeps its colour, e.g. an opaque
			// 0xFF336699 with transparency 100 (0x64) becomes 0x64336699.
			final int mask = transparency << 24 | 0x00ffffff;

			for (int i = color.length - 1; i >= 0; --i)
				color[i] = color[i] & mask;

			Canvas.image = Image.createRGBImage(color, w, h, true);
			System.gc();

		}
	}
	
	/**
	 * Finds the instance's slot by reference, clears it and restores the plain icon.
	 * pausedDisplayable is then set to appList so a later resume shows the list, and
	 * MidletInfo.destroy is handed the instance.
	 */
	public void destroy(final lib.MIDlet app) {
		display.setCurrent(appList);

		lib.Display.midlets.remove(app);

		int i = 0;
		while (i < runningMidlets.length && app != runningMidlets[i]) ++i;
		runningMidlets[i] = null;
		final MidletInfo mi = midletInfos[i];
		appList.set(i, mi.name, mi.icon);

		pausedDisplayable = appList;
		mi.destroy(app);

		System.gc();
	}

	/**
	 * Keeps the previous screen when nothing is current, such as after minimize set the display to
	 * null.
	 */
	public void pause() {
		if (display.getCurrent() != null) {
			pausedDisplayable = display.getCurrent();
		}
		display.setCurrent(appList);
	}

	public void resume() {
		display.setCurrent(pausedDisplayable);
	}

	/**
	 * Loads settings and picks the first screen, then applies the stored brightness; errors from
	 * DeviceControl are ignored.
	 */
	public DRAVINEX_2() {
		loadSettings();

		try {
			DeviceControl.setLights(0, brightness);
		} catch (Throwable e) {
		}
	}
}
