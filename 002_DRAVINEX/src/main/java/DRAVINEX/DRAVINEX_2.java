/*
 * Runs as a MIDlet shell that lists embedded applications from numbered application properties,
 * starts each one on its own thread through MidletInfo, and moves the display between them and its
 * own menu through the MidControl callbacks destroy, pause and resume. Every menu action goes
 * through commandAction, which dispatches on the command's priority, so each priority number is
 * shared between the screen that creates a command and the case that handles it. Settings and a
 * string-to-string map are kept in two record stores. initialize reads both once from the
 * constructor, and saveSettings and saveUrlMap write them back. Helper threads all run the same
 * run method, and the static runIndex, set just before each thread starts, chooses whether it
 * launches an app, waits out the sleep timer or loops garbage collection.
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

public class DRAVINEX_2
    extends MIDlet
    implements Runnable, CommandListener, ItemStateListener, MidControl {

    /**
     * One List is shared by the "Phone Memory" and "Saved Directory" screens. prepareList clears
     * it and strips the commands the previous screen added before the next screen fills it.
     */
    private static List listView;
    /**
     * Each priority is an action id in commandAction, so two commands with the same label can act
     * differently. Back with 10 returns to the app menu, while Back with 26 restores
     * savedDisplayable. Each ON/OFF pair shares 25 or 27, so both labels of a toggle reach the
     * same case.
     */
    private static final Command
        recoverRamCommand = new Command("Recover RAM", Command.OK, 11),
        recoveryOnCommand = new Command("Recovery (ON)", Command.OK, 27),
        recoveryOffCommand = new Command("Recovery (OFF)", Command.OK, 27),
        backCommand = new Command("Back", Command.BACK, 10),
        sleepOnCommand = new Command("Sleep (ON)", Command.OK, 25),
        sleepOffCommand = new Command("Sleep (OFF)", Command.OK, 25),
        backFromSavedCommand = new Command("Back", Command.BACK, 26),
        saveCommand = new Command("Save", Command.SCREEN, 21),
        deleteCommand = new Command("Delete", Command.SCREEN, 19),
        editCommand = new Command("Edit", Command.SCREEN, 20),
        addNewCommand = new Command("Add New", Command.SCREEN, 18);
    /**
     * Row of the saved-directory list being edited, or -1 when the edit form adds a new entry.
     * Case 22 reads it to choose between replacing and appending.
     */
    private int selectedEntry;
    /**
     * Last error passed to showError(Throwable, Object), listed on the phone memory screen.
     */
    private static Throwable lastException;
    /**
     * Screen that was current when the saved directory opened, restored by the priority-26 Back.
     */
    private static Displayable savedDisplayable;
    /**
     * Screen the edit form returns to on Confirm or Cancel. Case 22 casts it to List, so the form
     * is only opened from the saved-directory list.
     */
    private static Displayable editReturn;
    private static Alert tipAlert;
    /**
     * Time of the last shown alert, used to drop alerts that come within 1500 ms of it.
     */
    private static long lastAlertTime = 0;
    /**
     * Backlight level on a 0-100 scale, passed to DeviceControl.setLights and stored as a short in
     * the settings record.
     */
    private static int lightLevel = 30;
    private static Display display;
    /**
     * Screen to return to on resume. pause records it, and destroy resets it to appList.
     */
    private static Displayable pausedDisplayable;
    /**
     * Row i of this list, midletInfos[i] and runningMidlets[i] all describe the same embedded
     * application.
     */
    private static List appList;
    public static int now;
    /**
     * One slot per appList row, null while that application is not running. showAppMenu sizes it
     * to the row count.
     */
    private static lib.MIDlet[] runningMidlets;
    /**
     * Filled by showAppMenu: index i comes from the application property named by the number i.
     */
    private static MidletInfo[] midletInfos = new MidletInfo[30];
    public static final PrintStream debugout = System.out;
    /**
     * Key-to-value string pairs edited on the saved-directory screen, loaded in initialize and
     * written by saveUrlMap.
     */
    public static final Hashtable map = new Hashtable();
    /**
     * Each thread field is non-null only while its toggle is on. showPhoneMemory picks the ON or
     * OFF command label from this nullness.
     */
    private Thread sleepThread, recoveryThread;
    private static String accessCode, backupPath;
    private static String backgroundPath = "file:///E:/DRAVINEX.png";
    /**
     * Both values are in milliseconds. The sleep timer defaults to 1000 * 60 * 5 = 300000 ms (five
     * minutes), and the settings form shows it in seconds.
     */
    private static long sleepTimer = 1000 * 60 * 5, recoveryInterval = 5000;
    /**
     * Cleared while a launch thread is pending so a second Start cannot overwrite the shared
     * runIndex before run reads it. run sets it back when the launch attempt ends.
     */
    private boolean canStart = true;
    /**
     * runIndex picks run's branch: 0 or more launches that row, -1 is the sleep timer and -2 the
     * RAM recovery loop. transparency is an alpha value from 0 to 255 used by loadBackground.
     */
    private static int runIndex, transparency = 100;

    /**
     * Creates the shared list on first use. Later calls reuse it: they empty it, remove whichever
     * command set the old title implies and retitle it. In MIDP, removing a command the list lacks
     * has no effect.
     */
    private List prepareList(String title) {
        if (listView == null) {
            (listView = new List(title, List.IMPLICIT))
                .setCommandListener(this);
        } else {
            String oldTitle = listView.getTitle();
            listView.deleteAll();
            // The old title decides which command set was attached: the saved-directory set or the
            // phone-memory set.
            if (oldTitle == "Saved Directory") {
                listView.removeCommand(addNewCommand);
                listView.removeCommand(editCommand);
                listView.removeCommand(deleteCommand);
                listView.removeCommand(saveCommand);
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
        // The caller adds its own commands and rows after this returns.
        return listView;
    }

    /**
     * Stores the current screen before switching so the priority-26 Back can restore it. Rows
     * appear in the Hashtable's enumeration order, not sorted.
     */
    private void showSavedDirectory() {
        savedDisplayable = display.getCurrent();
        List list = prepareList("Saved Directory");
        list.addCommand(addNewCommand);
        list.addCommand(editCommand);
        // Selecting a row fires editCommand (priority 20), which opens the edit form for that key.
        list.setSelectCommand(editCommand);
        list.addCommand(deleteCommand);
        list.addCommand(saveCommand);
        list.addCommand(backFromSavedCommand);
        Enumeration keys = map.keys();
        while (keys.hasMoreElements()) {
            list.append((String)keys.nextElement(), null);
        }
        list.setCommandListener(this);
        display.setCurrent(list);
    }

    /**
     * Rebuilt from scratch on each call, so the toggles in cases 25 and 27 call it again to
     * refresh the ON/OFF labels and the counters.
     */
    private void showPhoneMemory() {
        List list = prepareList("Phone Memory");
        list.addCommand(recoverRamCommand);
        list.addCommand(recoveryThread == null ? recoveryOnCommand : recoveryOffCommand);
        list.addCommand(backCommand);
        list.addCommand(sleepThread == null ? sleepOnCommand : sleepOffCommand);
        list.setFitPolicy(Choice.TEXT_WRAP_ON);
        Runtime rt = Runtime.getRuntime();
        // Memory is shown in whole kilobytes by integer division, e.g. 2097152 bytes gives
        // "RAM:2048 k".
        list.append("RAM:" + rt.totalMemory() / 1024 + " k", null);
        list.append("Free RAM:" + rt.freeMemory() / 1024 + " k", null);
        list.append("Threads:" + Thread.activeCount(), null);
        // The paused screen and last error are listed only when present, each as a label row
        // followed by its toString row.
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

    /**
     * The two text fields sit at form indices 0 and 1, where case 22 reads them. editReturn is
     * captured before the form replaces the current screen.
     */
    private void showEditForm(String originText, String destText) {
        editReturn = display.getCurrent();
        Form form = new Form("Edit");
        form.append(new TextField("Default", originText, 512,
                                  TextField.ANY));
        form.append(new TextField("New:", destText, 512,
                                  TextField.ANY));
        form.setCommandListener(this);
        // Confirm (22) falls through into Cancel's case (23), so both return to editReturn.
        form.addCommand(new Command("Confirm", Command.OK, 22));
        form.addCommand(new Command("Cancel", Command.BACK, 23));
        display.setCurrent(form);
    }

    /**
     * Record 1 of the store holds every pair as alternating writeUTF key and value, which
     * initialize reads back until the stream ends. The store is created if missing, and record 1
     * is overwritten when it exists or added when the store is empty.
     */
    private static void saveUrlMap() {
        try {
            RecordStore rs = RecordStore.openRecordStore(
                "DRAVINEX_rms_urlmap", true);
            // With an empty map and an existing record, record 1 is replaced by zero bytes. In
            // MIDP getRecord returns null for a record with no data, and initialize then loads no
            // pairs.
            if (map.isEmpty() && rs.getNumRecords() > 0) {
                rs.setRecord(1, new byte[0], 0, 0);
                rs.closeRecordStore();
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataout = new DataOutputStream(out);
            for (Enumeration e = map.keys(); e.hasMoreElements(); ) {
                String key = (String) e.nextElement();
                dataout.writeUTF(key);
                dataout.writeUTF((String) map.get(key));
            }
            dataout.flush();
            dataout.close();
            byte[] ret = out.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, ret, 0, ret.length);
            } else {
                rs.addRecord(ret, 0, ret.length);
            }
            rs.closeRecordStore();
        } catch (Exception r) {
            // Errors go through lib.Display.mc, which initialize set to this instance.
            lib.Display.mc.showError(r, lib.Display.mc);
        }
    }

    /**
     * Expects item i to be a TextField. Any other item type throws ClassCastException.
     */
    private static String getFieldText(Form form, int i) {
        return ((TextField)form.get(i)).getString();
    }

    /**
     * Returns def on any parse failure, including null or empty text, e.g. "" or "12a" give def
     * while "42" gives 42.
     */
    private static int parseIntOr(String str, int def) {
        try {
            return Integer.parseInt(str);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Same fallback as parseIntOr for long values.
     */
    private static long parseLongOr(String str, long def) {
        try {
            return Long.parseLong(str);
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Builds a fresh menu each time. Properties "0", "1", "2"… are read until the first missing
     * one, so properties 0 to 2 give three rows and a runningMidlets array of length 3. Each
     * command's priority is the case number commandAction runs.
     */
    private void showAppMenu() {
        appList = new List("Apps MENU ", List.IMPLICIT);
        if (backupPath == null) {
            // Default backup file: the MIDlet-Name property plus ".db" on drive E, used unless
            // settings supplied a path.
            backupPath = "file:///E:/" + getAppProperty("MIDlet-Name") + ".db";
        }
        for (int i = 0; ; i++) {
            String value = getAppProperty(String.valueOf(i));
            if (value == null) {
                break;
            }
            MidletInfo info = MidletInfo.getInstance(value);
            midletInfos[i] = info;
            appList.append(info.name, info.icon);
        }
        // A new array replaces any earlier one, with every slot null.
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
        // The background is loaded after the menu is already on screen.
        if (backgroundPath != null) {
            loadBackground();
        }
    }

    /**
     * Shared body of every helper thread. Because runIndex is static, each starter must set it
     * right before start().
     */
    public void run() {
        if (runIndex >= 0) {
            try {
                // Launch branch. The row's icon switches to the MidletInfo.runimg version to mark
                // it running, then the app's start runs on this thread.
                MidletInfo info = midletInfos[runIndex];
                lib.MIDlet midlet = info.newInstance();
                if (midlet != null) {
                    runningMidlets[runIndex] = midlet;
                    appList.set(runIndex,
                                info.name,
                                MidletInfo.runimg(info.icon));
                    midlet.start();
                }
            } catch (Throwable r) {
                showError(r, this);
            }
            // Reset even when the launch threw or returned null, so Start is never blocked for
            // good.
            canStart = true;
            return;
        }
        // Sleep-timer branch. After sleeping sleepTimer ms it destroys every running app, ignoring
        // their errors, then exits the shell. Case 25's interrupt makes sleep throw, and the catch
        // returns without exiting.
        if (runIndex == -1) {
            try {
                Thread.sleep(sleepTimer);
                for (int i = 0; i < runningMidlets.length; i++) {
                    if (runningMidlets[i] != null) {
                        try {
                            runningMidlets[i].notifyDestroyed();
                        } catch (Throwable r) {

                        }
                    }
                }
                notifyDestroyed();
            } catch (Exception r) {
            }
        } else {
            // RAM recovery branch: runs System.gc every recoveryInterval ms until case 27
            // interrupts the sleep. With an interval of 0 or less the thread ends at once.
            if (recoveryInterval > 0) {
                for (;;) {
                    try {
                        Thread.sleep(recoveryInterval);
                    } catch (Exception r) {
                        break;
                    }
                    System.gc();
                }
            }
        }
    }

    /**
     * Keeps the error for the phone memory screen, then shows "source: error text" through the
     * throttled alert.
     */
    public void showError(Throwable t, Object source) {
        lastException = t;
        showError(source + ": " + t.toString());
    }

    /**
     * Alerts are dropped within 1500 ms of the last one shown. For example, shown at t=1000, a
     * call at t=2000 is dropped and one at t=2600 is shown. Uses display and tipAlert, so it works
     * only after initialize.
     */
    public static void showError(String text) {
        if (System.currentTimeMillis() - lastAlertTime > 1500) {
            lastAlertTime = System.currentTimeMillis();
            tipAlert.setTimeout(Alert.FOREVER);
            tipAlert.setString(text);
            // When an alert is already current the next screen is appList instead, because
            // Display.setCurrent throws IllegalArgumentException if an Alert's next screen is
            // itself an Alert.
            display.setCurrent(tipAlert,
                               display.getCurrent() instanceof Alert ?
                                   appList : display.getCurrent());
        }
    }

    /**
     * Writes every record store to backupPath. Each store is a UTF name followed by records as (id
     * int, length int, bytes), and a 0 id ends the store. An existing file is truncated to empty,
     * and if truncate throws, the file is created.
     */
    private static void backupRecords() {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(backupPath, Connector.WRITE);
            try {
                fc.truncate(0);
            } catch (Exception e) {
                fc.create();
            }
        } catch (Throwable r) {
            lib.Display.mc.showError(r, lib.Display.mc);
        }
        DataOutputStream out;
        try {
            out = fc.openDataOutputStream();
        } catch (Exception r) {
            lib.Display.mc.showError(r, lib.Display.mc);
            try {
                fc.close();
            } catch (Exception e) {}
            return;
        }
        try {
            String[] recordStores = RecordStore.listRecordStores();
            int count;
            // Enumeration order is not fixed by MIDP when no comparator is given. importBackup
            // accepts any order because it addresses records by id.
            if (recordStores != null && (count = recordStores.length) > 0) {
                for (int i = 0; i < count; i++) {
                    String name = recordStores[i];
                    out.writeUTF(name);
                    RecordStore rs = RecordStore.openRecordStore(name, false);
                    try {
                        for (RecordEnumeration e = rs.enumerateRecords(null,
                                null, false); e.hasNextElement(); ) {
                            int recordId = e.nextRecordId();
                            byte[] data = rs.getRecord(recordId);
                            out.writeInt(recordId);
                            // A record with no data is written as its id and a zero length with no
                            // bytes.
                            if (data != null && data.length > 0) {
                                out.writeInt(data.length);
                                out.write(data);
                                out.flush();
                            } else {
                                out.writeInt(0);
                            }
                        }
                        // Record ids start at 1, so 0 cannot clash with a real id and serves as
                        // the terminator.
                        out.writeInt(0);
                    } finally {
                        rs.closeRecordStore();
                    }
                }
            }
            showError("Backup Created");
        } catch (Throwable r) {
            lib.Display.mc.showError(r, lib.Display.mc);
        } finally {
            try {
                out.flush();
                out.close();
                fc.close();
            } catch (Exception r) {}
        }
    }

    /**
     * Replays the format backupRecords writes. The whole file is read into memory, and stores are
     * created as needed. Records in the backup overwrite records with the same id, and records
     * missing from the backup are left in place.
     */
    private static void importBackup() {
        byte[] backup;
        if ((backup = readFileBytes(backupPath)) == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                backup));
            byte[] emptyBytes = {};
            for (;;) {
                String name;
                try {
                    // End of data makes readUTF throw, which is the normal end of the import and
                    // shows "Backup Imported!".
                    name = in.readUTF();
                } catch (Exception e) {
                    in.close();
                    showError("Backup Imported!");
                    return;
                }
                RecordStore rs = RecordStore.openRecordStore(name, true);
                try {
                    int recordId;
                    while ((recordId = in.readInt()) > 0) {
                        int dataSize = in.readInt();
                        // Adds empty records until the store's next id passes recordId, so
                        // recordId exists before setRecord. For example, next id 1 and recordId 3
                        // adds ids 1, 2 and 3 empty, then fills 3.
                        while (rs.getNextRecordID() <= recordId) {
                            rs.addRecord(emptyBytes, 0, 0);
                        }
                        // Zero-length records stay as the empty record added above.
                        if (dataSize > 0) {
                            byte[] data = new byte[dataSize];
                            in.readFully(data);
                            rs.setRecord(recordId, data, 0, data.length);
                        }
                    }
                } finally {
                    rs.closeRecordStore();
                }
            }
        } catch (Throwable r) {
            lib.Display.mc.showError(r, lib.Display.mc);
        }
    }

    /**
     * Reads a whole file into an array sized by fileSize, looping because read may return fewer
     * bytes than asked. An open failure is reported and returns null. A read failure only closes
     * the streams and returns null.
     */
    private static byte[] readFileBytes(String fileName) {
        FileConnection fc;
        try {
            fc = (FileConnection) Connector.open(fileName, Connector.READ);
        } catch (Throwable r) {
            lib.Display.mc.showError(r, lib.Display.mc);
            return null;
        }
        InputStream in = null;
        try {
            in = fc.openInputStream();
            int size = (int) fc.fileSize();
            byte[] all = new byte[size];
            // Each pass advances off and reduces size by the count just read, e.g. 1000 bytes read
            // as 600 then 400 ends with size 0.
            for (int off = 0, r = 0; size > 0;
                 off += r, size -= r) {
                r = in.read(all, off, size);
            }
            in.close();
            fc.close();
            return all;
        } catch (Exception r) {
            try {
                fc.close();
                in.close();
            } catch (Exception e) {}
        }
        return null;
    }

    /**
     * Keeps the two backlight gauges in step and applies the level at once. The fine gauge (max
     * 100, index 0) and coarse gauge (max 10, index 1) are told apart by their maximum. Errors,
     * such as a missing device-control class, are ignored.
     */
    public void itemStateChanged(Item item) {
        try {
            Form form = (Form) display.getCurrent();
            Gauge gauge = (Gauge) item;
            // Fine gauge at 47 sets lightLevel 47 and the coarse gauge to 4. Coarse gauge at 6
            // sets lightLevel 60 and the fine gauge to 60.
            if (gauge.getMaxValue() > 10) {
                lightLevel = gauge.getValue();
                ((Gauge) form.get(1)).setValue(lightLevel / 10);
            } else {
                lightLevel = gauge.getValue() * 10;
                ((Gauge) form.get(0)).setValue(lightLevel);
            }
            // Only applied here. The priority-24 Save persists lightLevel.
            DeviceControl.setLights(0, lightLevel);
        } catch (Throwable r) {
        }
    }

    /**
     * Clears the old images and collects before loading so the old and new bitmaps are not held
     * together. An empty or null path leaves no background.
     */
    private static void loadBackground() {
        Canvas.buff = null;
        Canvas.image = null;
        System.gc();
        if (backgroundPath == null || backgroundPath.length() <= 0) {
            return;
        }
        Image img = null;
        // Paths starting with "/" are JAR resources loaded by Image.createImage(String). Other
        // paths are read through a file connection. Decode failures leave img null.
        if (!backgroundPath.startsWith("/")) {
            byte[] bytes;
            if ((bytes = readFileBytes(backgroundPath)) == null) {
                return;
            }
            try {
                img = Image.createImage(bytes, 0, bytes.length);
            } catch (Throwable r) {
            }
        } else {
            try {
                img = Image.createImage(backgroundPath);
            } catch (Throwable r) {
            }
        }
        if (img != null) {
            int w = img.getWidth();
            int h = img.getHeight();
            int[] rgb = new int[w * h];
            img.getRGB(rgb, 0, w, 0, 0, w, h);
            // ANDs each ARGB pixel with transparency in the alpha byte and 0xffffff below it. With
            // transparency 100 (0x64), an opaque pixel 0xff123456 becomes 0x64123456 and its RGB
            // is unchanged.
            int newColor = (transparency << 24) | 0x00ffffff;
            for (int i = rgb.length - 1; i >= 0; i--) {
                rgb[i] &= newColor;
            }
            // processAlpha true makes the masked alpha take effect when the image is drawn.
            Canvas.image = Image.createRGBImage(rgb, w, h, true);
            System.gc();
        }
    }

    /**
     * MidControl callback run when an embedded app ends. It finds the app's slot by identity,
     * clears it, restores the plain icon and points pausedDisplayable at the menu so a later
     * resume shows the menu.
     */
    public void destroy(lib.MIDlet mid) {
        display.setCurrent(appList);
        lib.Display.midlets.remove(mid);
        int i;
        for (i = 0; i < runningMidlets.length; i++) {
            if (mid == runningMidlets[i]) {
                break;
            }
        }
        runningMidlets[i] = null;
        MidletInfo info = midletInfos[i];
        appList.set(i, info.name, info.icon);
        pausedDisplayable = appList;
        info.destroy(mid);
        System.gc();
    }

    /**
     * Keeps the current screen for resume unless there is none, then shows the app menu.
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
     * All setup runs here, because startApp, pauseApp and destroyApp are empty. The saved
     * backlight level is applied after initialize, and any Throwable from the device call is
     * ignored.
     */
    public DRAVINEX_2() {
        initialize();
        try {
            DeviceControl.setLights(0, lightLevel);
        } catch (Throwable r) {
        }
    }

    public void startApp() {}

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}

    // command priorities double as action ids
    public void commandAction(Command com, Displayable dis) {
        // Read from appList whatever screen fired the command. Only cases 0 and 1 use it, and only
        // when dis is appList.
        int selected = appList == null ? 0 : appList.getSelectedIndex();
        switch (com.getPriority()) {
        // Start: a running app is brought back through showDisplay. Otherwise the row is launched
        // on a new thread if no launch is pending, with runIndex set before the thread starts.
        case 0:
            if (dis != appList) {
                break;
            }

            if (selected < 0 || selected >= runningMidlets.length) {
                break;
            }
            if (runningMidlets[selected] != null) {
                runningMidlets[selected]
                    .showDisplay();
            } else if (canStart) {
                runIndex = selected;
                canStart = false;
                new Thread(this).start();
            }
            break;
        // Stop: asks the selected running app to end. Its errors are shown as alerts.
        case 1:
            if (dis != appList) {
                break;
            }
            if (selected < 0 || selected >= runningMidlets.length) {
            } else {
                if (runningMidlets[selected] != null) {
                    try {
                        runningMidlets[selected]
                            .notifyDestroyed();
                    } catch (Exception e) {
                        showError(e, this);
                    }
                }
            }

            break;
        // Exit: ends every running app, ignoring their errors, then the shell itself.
        case 2:
            for (int i = 0; i < runningMidlets.length; i++) {
                if (runningMidlets[i] != null) {
                    try {
                        runningMidlets[i].
                            notifyDestroyed();
                    } catch (Throwable r) {}
                }
            }
            notifyDestroyed();
            break;
        // Field order here (indices 0-12) must match the indices case 9 reads back. Save is 9 and
        // Back is 10.
        case 3:
            Form form = new Form("General Settings");
            form.addCommand(new Command("Back", Command.BACK, 10));
            form.addCommand(new Command("Save", Command.OK, 9));
            form.append(new TextField(
                "-Minimize Key-\n" + "example: 42 = *\n" +
                "(hold key *) ",
                "" + Canvas.menukey,
                10, TextField.DECIMAL));
            form.append(new TextField("Response Time:",
                                      "" + Canvas.waittime,
                                      10, TextField.DECIMAL));
            form.append(new TextField("Sleep Timer:",
                                      "" + sleepTimer / 1000,
                                      12, TextField.DECIMAL));
            // Edited as "width*height", e.g. "20*20", which case 9 splits at the '*'.
            form.append(new TextField("Icon Size (width* height):",
                                      "" + MidletInfo.iconwidth +
                                      "*" + MidletInfo.iconheight,
                                      12, TextField.ANY));
            form.append(new TextField("RAM Recovery Interval:",
                                      "" + recoveryInterval,
                                      12, TextField.DECIMAL));
            form.append(new TextField("Transparency (1-255):",
                                      "" + transparency,
                                      3, TextField.DECIMAL));
            form.append(new TextField("Background Path:",
                                      "" + backgroundPath,
                                      256, TextField.ANY));
            form.append(new TextField("Backup Path:",
                                      backupPath,
                                      256, TextField.ANY));
            form.append(new TextField("Access Code:",
                                      accessCode, 20, TextField.ANY));
            form.append(new TextField(
                "-Screenshot Key-\n" +
                "example: 35 = #\n" +
                "(hold key #) ",
                "" + Canvas.jiekey,
                10, TextField.DECIMAL));
            form.append(new TextField("Screenshot Time:",
                                      "" + Canvas.jietime,
                                      10, TextField.DECIMAL));
            form.append(new TextField("Compress Quality:",
                                      "" + Canvas.savelevel,
                                      10, TextField.DECIMAL));
            form.append(new TextField("Save",
                                      Canvas.savepath, 200,
                                      TextField.ANY));
            form.addCommand(new Command("Create Backup", Command.OK, 6));
            form.addCommand(new Command("Import Backup", Command.OK, 7));
            form.addCommand(new Command("Saved Directory", Command.OK, 17));
            form.setCommandListener(this);
            display.setCurrent(form);
            break;
        case 4:
            showPhoneMemory();
            break;
        // Minimize: clears the screen and moves the shell to the background.
        case 5:
            display.setCurrent(null);
            notifyPaused();
            break;
        case 6:
            backupRecords();
            break;
        case 7:
            importBackup();
            break;
        // Two gauges for one value: 0-100 and 0-10, synced by itemStateChanged. Save is 24.
        case 8:
            Form form4 = new Form("Backlight Adjustment");
            form4.setCommandListener(this);
            form4.append(new Gauge("Brightness", true,
                                   100, lightLevel));
            form4.append(new Gauge("Brightness", true,
                                   10, lightLevel / 10));
            form4.setItemStateListener(this);
            form4.addCommand(new Command("Back",
                                         Command.BACK,
                                         10));
            form4.addCommand(new Command("Save",
                                         Command.OK,
                                         24));
            display.setCurrent(form4);
            break;
        // Reads fields 0-12 of the general settings form, each falling back to its default on bad
        // input. The sleep field is in seconds and "000" is appended, so "120" becomes 120000 ms.
        case 9:
            Form form2 = (Form) dis;
            Canvas.menukey = parseIntOr(getFieldText(form2, 0), Canvas.KEY_STAR);
            Canvas.waittime = parseLongOr(getFieldText(form2, 1), 500);
            sleepTimer = parseLongOr(getFieldText(form2, 2) + "000",
                                     1000 * 60 * 5);
            String iconSize;
            int pos;
            // Icon size applies only when '*' comes after the first character. For "32*24", pos is
            // 2, so width is "32", pos++ makes it 3 and height is "24". Each row's icon is then
            // rebuilt, keeping the running marker.
            if ((pos = (iconSize = getFieldText(form2, 3)).indexOf('*')) > 0) {
                MidletInfo.iconwidth = parseIntOr(iconSize.substring(0, pos++), 20);
                MidletInfo.iconheight = parseIntOr(iconSize.substring(pos), 20);
                for (int i = 0; i < runningMidlets.length; i++) {
                    MidletInfo info = midletInfos[i];
                    info.updateIcon();
                    appList.set(i,
                                info.name,
                                runningMidlets[i] == null ? info.icon :
                                MidletInfo.runimg(info.icon));
                }
            }
            // Old path and transparency are kept so the background is reloaded only when the path
            // changed to one longer than one character or the transparency changed.
            String bkgImage = backgroundPath;
            int oldTransparency = transparency;
            recoveryInterval = parseLongOr(getFieldText(form2, 4),
                                           5000);
            transparency = parseIntOr(getFieldText(form2, 5), 100);
            backgroundPath = getFieldText(form2, 6);
            backupPath = getFieldText(form2, 7);
            accessCode = getFieldText(form2, 8);
            Canvas.jiekey = parseIntOr(getFieldText(form2, 9), -10);
            Canvas.jietime = parseIntOr(getFieldText(form2, 10), 200);
            Canvas.savelevel = parseIntOr(getFieldText(form2, 11), 1);
            Canvas.savepath = getFieldText(form2, 12);
            // saveSettings also switches the display back to appList, so the form can be emptied
            // afterwards.
            saveSettings();
            form2.deleteAll();
            if ((backgroundPath != null && backgroundPath.length() > 1 &&
                 !backgroundPath.equals(bkgImage)) ||
                oldTransparency != transparency) {
                loadBackground();
            }
            break;
        // Back from settings or backlight: drops the references to the saved-directory screens and
        // shows the menu.
        case 10:
            editReturn = null;
            savedDisplayable = null;
            display.setCurrent(appList);
            break;
        case 11:
            System.gc();
            showPhoneMemory();
            break;
        // Password Confirm: the menu is built only when the entry equals the stored access code.
        case 12:
            Form passform = (Form) dis;
            if (getFieldText(passform, 0).equals(accessCode)) {
                passform.deleteAll();
                showAppMenu();
            } else {
                showError("Password Error");
            }
            break;
        case 13:
            notifyDestroyed();
            break;
        case 14:
            break;
        case 15:
            break;
        case 16:
            break;
        case 17:
            showSavedDirectory();
            break;
        // Add New: -1 tells case 22 to append a row instead of replacing one.
        case 18:
            selectedEntry = -1;
            showEditForm("", "");
            break;
        // Delete removes the selected key from the map and the list. Errors, such as no selection,
        // are ignored. The store changes only on Save (21).
        case 19:
            List deleteList = (List) dis;
            try {
                map.remove(deleteList.getString(deleteList.
                    getSelectedIndex()));
                deleteList.delete(deleteList.getSelectedIndex());
            } catch (Exception r) {}
            break;
        // Edit opens the form with the selected key and its mapped value. Errors are ignored.
        case 20:
            List editList = (List) dis;
            try {
                selectedEntry = editList.getSelectedIndex();
                showEditForm(editList.getString(selectedEntry),
                             (String) map.get(editList.getString(
                    selectedEntry)));
            } catch (Exception r) {}
            break;
        case 21:
            saveUrlMap();
            break;
        // Confirm: when editing, the old key is removed and the row renamed, otherwise a row is
        // appended. The pair is then put, and control falls through into case 23 to return to the
        // list.
        case 22:
            Form editform = (Form) dis;
            List origList = (List) editReturn;
            String origText = ((TextField) editform.get(0)).getString();
            String destText = ((TextField) editform.get(1)).getString();
            if (selectedEntry >= 0) {
                map.remove(origList.getString(selectedEntry));
                origList.set(selectedEntry, origText, null);
            } else {
                origList.append(origText, null);
            }
            map.put(origText, destText);
        case 23:
            display.setCurrent(editReturn);
            break;
        // Backlight Save: lightLevel is written along with all other settings.
        case 24:
            saveSettings();
            break;
        // Toggles the sleep timer: an interrupt ends the waiting thread, otherwise a new thread
        // starts in run's -1 branch. The screen is refreshed to flip the label.
        case 25:
            if (sleepThread != null) {
                sleepThread.interrupt();
                sleepThread = null;
            } else {
                runIndex = -1;
                (sleepThread = new Thread(this)).start();
            }
            showPhoneMemory();
            break;
        // Back from the saved directory returns to the screen that opened it.
        case 26:
            display.setCurrent(savedDisplayable);
            break;
        // Toggles RAM recovery the same way, using run's -2 branch.
        case 27:
            if (recoveryThread != null) {
                recoveryThread.interrupt();
                recoveryThread = null;
            } else {
                runIndex = -2;
                (recoveryThread = new Thread(this)).start();
            }
            showPhoneMemory();
        }
    }

    /**
     * Writes every setting into record 1 in a fixed order that initialize reads back field by
     * field, so both must change together. waittime and jietime are narrowed to int, lightLevel,
     * transparency and icon sizes to short, and savelevel to one byte.
     */
    private static void saveSettings() {
        try {
            RecordStore rs = RecordStore.openRecordStore(
                "DRAVINEX_rms_setting", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dataout = new DataOutputStream(out);
            dataout.writeInt(Canvas.menukey);
            dataout.writeInt((int) Canvas.waittime);
            dataout.writeUTF(accessCode == null ? "" : accessCode);
            dataout.writeUTF(backupPath);
            dataout.writeShort(lightLevel);
            dataout.writeLong(sleepTimer);
            dataout.writeUTF(backgroundPath);
            dataout.writeShort(transparency);
            dataout.writeShort(MidletInfo.iconwidth);
            dataout.writeShort(MidletInfo.iconheight);
            dataout.writeLong(recoveryInterval);
            dataout.writeInt(Canvas.jiekey);
            dataout.writeInt((int) Canvas.jietime);
            dataout.writeByte(Canvas.savelevel);
            dataout.writeUTF(Canvas.savepath);
            dataout.close();
            byte[] ret = out.toByteArray();
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, ret, 0, ret.length);
            } else {
                rs.addRecord(ret, 0, ret.length);
            }
            rs.closeRecordStore();
        } catch (Exception r) {
            lib.Display.mc.showError(r, lib.Display.mc);
        }
        // Runs even after a failed save, so every caller ends on the app menu.
        display.setCurrent(appList);
    }

    /**
     * Wires this instance into the lib statics first so error reporting works during loading. It
     * then loads the map and the settings and shows either the password form or the menu.
     */
    private void initialize() {
        lib.Display.mc = this;
        lib.MIDlet.mid = this;
        lib.Display.d = display = Display.getDisplay(this);
        tipAlert = new Alert("Tips", "", null, AlertType.INFO);
        try {
            RecordStore rs = RecordStore.openRecordStore(
                "DRAVINEX_rms_urlmap", false);
            byte[] bytes;
            if (rs.getNumRecords() > 0) {
                bytes = rs.getRecord(1);
                if (bytes != null) {
                    DataInputStream in = new DataInputStream(
                        new ByteArrayInputStream(bytes));
                    // Pairs are read until readUTF throws at the end of the data.
                    for (;;) {
                        try {
                            map.put(in.readUTF(), in.readUTF());
                        } catch (Exception r) {
                            in.close();
                            break;
                        }
                    }
                }
            }
            rs.closeRecordStore();
        } catch (Exception r) {
            // When the map store is absent, openRecordStore with false throws and a single default
            // pair is added.
            map.put("sms://106*", "sms://10086");
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(
                "DRAVINEX_rms_setting", false);
            if (rs.getNumRecords() > 0) {
                byte[] bytes = rs.getRecord(1);
                if (bytes == null) {
                    showAppMenu();
                    rs.closeRecordStore();
                    return;
                }
                DataInputStream in = new DataInputStream(
                    new ByteArrayInputStream(bytes));
                // Reads fields in the exact order saveSettings writes them.
                Canvas.menukey = in.readInt();
                Canvas.waittime = in.readInt();
                accessCode = in.readUTF();
                backupPath = in.readUTF();
                lightLevel = in.readShort();
                sleepTimer = in.readLong();
                backgroundPath = in.readUTF();
                transparency = in.readShort();
                MidletInfo.iconwidth = in.readShort();
                MidletInfo.iconheight = in.readShort();
                recoveryInterval = in.readLong();
                Canvas.jiekey = in.readInt();
                Canvas.jietime = in.readInt();
                Canvas.savelevel = in.readByte();
                Canvas.savepath = in.readUTF();
                in.close();
                // A non-empty access code shows the password form. The menu is then built only
                // after case 12 accepts the code.
                if (accessCode.length() > 0) {
                    Form passform = new Form("Password");
                    passform.append(new TextField("Access Code:", "", 20,
                        TextField.ANY));
                    passform.setCommandListener(this);
                    passform.addCommand(new Command("Confirm", Command.OK, 12));
                    passform.addCommand(new Command("Exit", Command.EXIT, 13));
                    display.setCurrent(passform);
                } else {
                    showAppMenu();
                }
            }
            rs.closeRecordStore();
        } catch (Exception r) {
            // A missing or unreadable settings store shows the menu with default settings.
            showAppMenu();
        }
    }
}
