package lib;

import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;

/**
 * The display of one app run by the manager: it remembers the app's screen
 * and shows it on the phone's display.
 */
public class Display {
    public static MidControl mc;
    public static javax.microedition.lcdui.Display d;
    // each running app to its own Display
    public static Hashtable midlets = new Hashtable();

    Displayable current;

    /**
     * Makes the Display on the first call for an app; later calls for the same app return that
     * one.
     */
    public static Display getDisplay(MIDlet midlet) {
        Display display = (Display) midlets.get(midlet);
        if (display == null) {
            midlets.put(midlet, display = new Display());
        }
        return display;
    }

    /**
     * Remembers the screen and shows it at once, so d must be set before any app calls this.
     */
    public void setCurrent(Displayable displayable) {
        this.current = displayable;
        d.setCurrent(displayable);
    }
}
