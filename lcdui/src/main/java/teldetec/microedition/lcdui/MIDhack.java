package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// What a game's MIDlet hands to its screenshot canvas
public final class MIDhack
{

    /**
     * Must run before d or m is read.
     */
    public static final void start(MIDlet midlet)
    {
        m = midlet;
        d = Display.getDisplay(midlet);
        ScreenshotSettings.loadSettings();
    }

    public static Display d;
    public static MIDlet m;
}
