/*
 * Edits and stores screenshot settings. A form is pre-filled from the static fields of Canvas and
 * ScreenshotOptions. Save copies the parsed values back into those statics and writes them as one
 * record to the "agrj_jie" record store. loadSettings reads that record back into the same
 * statics, and falls back to application properties when reading fails. writeInt and readInt give
 * both sides the same big-endian layout, and every command returns the display to the canvas
 * passed to the constructor.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

final class ScreenshotSettings
    extends Form
    implements CommandListener
{

    ScreenshotSettings(Canvas targetCanvas)
    {
        super("Set Screenshot");
        savePathField = new TextField("Save Path: ", ScreenshotOptions.savePath, 4096, TextField.ANY);
        append(savePathField);
        screenshotKeyField = new TextField("-Screenshot Key-\nexample: 42 = *\n(hold *)", String.valueOf(Canvas.jiekey), 20, TextField.NUMERIC);
        append(screenshotKeyField);
        setKeyField = new TextField("-Set Key-\nexample: 35 = #\n(hold #) ", String.valueOf(Canvas.setkey), 20, TextField.NUMERIC);
        append(setKeyField);
        intervalField = new TextField("Interval: ", String.valueOf(Canvas.wait), 10, TextField.NUMERIC);
        append(intervalField);
        // The length limit of 1 lets this field hold only a single character, so a saved level is
        // one digit.
        compressionField = new TextField("Compression Level: ", String.valueOf(ScreenshotOptions.compressionLevel), 1, TextField.NUMERIC);
        append(compressionField);
        addCommand(new Command("Save", Command.OK, 1));
        addCommand(new Command("Cancel", Command.CANCEL, 1));
        addCommand(new Command("Switch Screen", Command.HELP, 1));
        setCommandListener(this);
        canvas = targetCanvas;
        // The form shows itself as it is built, so creating one is enough to open it.
        MIDhack.d.setCurrent(this);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        int commandType = command.getCommandType();
        if(commandType == Command.OK)
        {
            RecordStore recordstore = null;
            try
            {
                // The fields are parsed one after another with no rollback. A non-numeric entry
                // throws here or below, keeps any statics already assigned and skips writing the
                // record.
                Canvas.jiekey = Integer.parseInt(screenshotKeyField.getString());
                Canvas.setkey = Integer.parseInt(setKeyField.getString());
                ScreenshotOptions.savePath = savePathField.getString();
                // Passing true creates the store on the first save.
                recordstore = RecordStore.openRecordStore("agrj_jie", true);
                byte pathBytes[] = savePathField.getString().getBytes("utf-8");
                // Record layout: three big-endian ints (screenshot key, set key, interval),
                // one compression byte, then the UTF-8 save path
                byte data[] = new byte[13 + pathBytes.length];
                System.arraycopy(pathBytes, 0, data, 13, pathBytes.length);
                Canvas.wait = Integer.parseInt(intervalField.getString());
                writeInt(Canvas.jiekey, data, 0);
                writeInt(Canvas.setkey, data, 4);
                // The cast narrows the interval so it fits its four-byte slot.
                writeInt((int)Canvas.wait, data, 8);
                ScreenshotOptions.compressionLevel = Integer.parseInt(compressionField.getString());
                // Only the low eight bits are kept, so a single-digit level such as 5 fits the
                // byte unchanged.
                data[12] = (byte)ScreenshotOptions.compressionLevel;
                // A store that already has a record gets record 1 overwritten, which is the record
                // loadSettings reads. An empty store gets its first record added.
                if(recordstore.getNumRecords() > 0)
                {
                    recordstore.setRecord(1, data, 0, data.length);
                } else
                {
                    recordstore.addRecord(data, 0, data.length);
                }
                recordstore.closeRecordStore();
            }
            catch(Throwable throwable)
            {
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Throwable throwable1) { }
            }
        } else
        if(commandType == Command.HELP)
        {
            // The flag is static and starts true, so the first Switch Screen press turns
            // full-screen mode off, and the state carries over to later forms.
            canvas.setFullScreenMode(fullScreen = !fullScreen);
        }
        // This runs for every command, so Cancel discards edits and Save returns to the canvas
        // even when saving failed.
        savePathField = null;
        screenshotKeyField = null;
        setKeyField = null;
        compressionField = null;
        MIDhack.d.setCurrent(canvas);
    }

    public static final void loadSettings()
    {
        try
        {
            // Opening with false throws when no store exists yet, which sends control to the
            // fallback below.
            RecordStore recordstore = RecordStore.openRecordStore("agrj_jie", false);
            byte record[] = recordstore.getRecord(1);
            Canvas.jiekey = readInt(record, 0);
            Canvas.setkey = readInt(record, 4);
            Canvas.wait = readInt(record, 8);
            ScreenshotOptions.compressionLevel = record[12];
            ScreenshotOptions.savePath = new String(record, 13, record.length - 13, "utf-8");
            recordstore.closeRecordStore();
        }
        catch(Throwable throwable)
        {
            // No stored settings: fall back to the application properties
            try
            {
                // This is set first, so it keeps a value even if a later property is missing and
                // parseInt throws, which leaves the remaining statics as they were.
                ScreenshotOptions.compressionLevel = 1;
                Canvas.jiekey = Integer.parseInt(MIDhack.m.getAppProperty("jiejie"));
                Canvas.setkey = Integer.parseInt(MIDhack.m.getAppProperty("jieset"));
                Canvas.wait = Integer.parseInt(MIDhack.m.getAppProperty("jietime"));
                String midletEntry = MIDhack.m.getAppProperty("MIDlet-1");
                // The MIDlet-1 entry is cut at its first comma, so "Game, /icon.png, Main" with
                // jiedir "dir/" gives "dir/GameYourshot_".
                ScreenshotOptions.savePath = MIDhack.m.getAppProperty("jiedir") + midletEntry.substring(0, midletEntry.indexOf(',')) + "Yourshot_";
            }
            catch(Throwable throwable1) { }
        }
        System.out.println(Canvas.jiekey + "  " + Canvas.setkey + "  " + ScreenshotOptions.savePath);
    }

    private static final void writeInt(int value, byte bytes[], int offset)
    {
        // The most significant byte goes first, so 300 becomes 0, 0, 1, 44.
        bytes[offset++] = (byte)(value >> 24);
        bytes[offset++] = (byte)(value >> 16);
        bytes[offset++] = (byte)(value >> 8);
        bytes[offset] = (byte)value;
    }

    private static final int readInt(byte bytes[], int offset)
    {
        int value = 0;
        // Masking with 0xff stops sign extension, so a byte 0xFF adds 255 rather than -1. The
        // bytes 0, 0, 1, 44 rebuild 300.
        value |= (bytes[offset++] & 0xff) << 24;
        value |= (bytes[offset++] & 0xff) << 16;
        value |= (bytes[offset++] & 0xff) << 8;
        value |= (bytes[offset] & 0xff) << 0;
        return value;
    }

    private TextField savePathField;
    private TextField screenshotKeyField;
    private TextField setKeyField;
    private TextField compressionField;
    private TextField intervalField;
    private Canvas canvas;
    private static boolean fullScreen = true;

}
