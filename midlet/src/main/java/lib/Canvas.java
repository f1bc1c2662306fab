package lib;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import teldetec.microedition.lcdui.PNGWriter;

/**
 * Base of the apps' screens: draws the manager's background over them, shows
 * the Apps MENU when the minimize key is held and saves a screenshot when the
 * screenshot key is held.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas {
    // the minimize key and how many ms it is held
    public static int menukey = KEY_STAR;
    public static long waittime = 500;
    // the screenshot key, its hold time, the compression level and the file prefix
    public static int jiekey = -10;
    public static long jietime = 200;
    public static int savelevel = 1;
    public static String savepath = "file:///E:/";
    // the translucent background, and the off-screen frame of a screenshot
    public static Image image;
    public static Image buff;

    private int pressedKey;
    private long pressedTime;

    protected final void paint(Graphics g) {
        this.PAINT(g);
        // Drawn after the app's own PAINT, so the background lies over every app screen.
        if (image != null) {
            g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected abstract void PAINT(Graphics g);

    /**
     * Final so the press time is always recorded; subclasses handle keys in leyPressed instead.
     */
    protected final void keyPressed(int keyCode) {
        this.pressedKey = keyCode;
        this.pressedTime = System.currentTimeMillis();
        this.leyPressed(keyCode);
    }

    protected void leyPressed(int keyCode) {
    }

    protected void keyReleased(int keyCode) {
        long held = System.currentTimeMillis() - this.pressedTime;
        // Only the release of the last pressed key counts, and the hold time is measured from that
        // press.
        if (keyCode != this.pressedKey) {
            return;
        }
        if (keyCode == menukey && held >= waittime) {
            Display.mc.pause();
        } else if (keyCode == jiekey && held >= jietime) {
            // The frame buffer is reused and made again only when the canvas size changes.
            if (buff == null || buff.getWidth() != this.getWidth() || buff.getHeight() != this.getHeight()) {
                buff = Image.createImage(this.getWidth(), this.getHeight());
            }
            // paint rather than PAINT, so the saved picture includes the background.
            this.paint(buff.getGraphics());
            try {
                // The name is the current time in ms, so each shot gets its own file under
                // savepath.
                PNGWriter.save(buff, savepath + System.currentTimeMillis() + ".png", savelevel);
            } catch (Throwable t) {
                Display.mc.showError(t, this);
            }
        }
    }
}
