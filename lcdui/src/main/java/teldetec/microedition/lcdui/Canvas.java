package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Image;

/**
 * Base of a game's Canvas that takes screenshots: the screenshot key held for
 * wait ms saves what the canvas paints as a PNG, the set key held opens the
 * screenshot settings.
 */
public abstract class Canvas extends javax.microedition.lcdui.Canvas
{

    protected void keyPressed(int keyCode)
    {
        pressedKey = keyCode;
        pressedTime = System.currentTimeMillis();
    }

    protected void keyReleased(int keyCode)
    {
        // Only the release of the key last pressed, held at least wait ms, takes a screenshot or
        // opens the settings.
        if(keyCode != pressedKey || System.currentTimeMillis() - pressedTime < wait)
        {
            return;
        }
        if(keyCode == jiekey)
        {
            // The screenshot is the canvas painted into an image of its own size.
            Image shot = Image.createImage(getWidth(), getHeight());
            paint(shot.getGraphics());
            try
            {
                // File name: savePath, then the time in milliseconds, then .png.
                PNGWriter.save(shot, ScreenshotOptions.savePath + System.currentTimeMillis() + ".png", ScreenshotOptions.compressionLevel);
            }
            catch(Throwable throwable)
            {
                // A failure is printed, not thrown, so the game goes on.
                System.out.println(throwable);
            }
        } else
        if(keyCode == setkey)
        {
            new ScreenshotSettings(this);
        }
    }

    /**
     * Shared by every canvas. Defaults are '*' and '#' with a hold time of 1000 ms.
     */
    public static int jiekey = KEY_STAR;
    public static int setkey = KEY_POUND;
    public static long wait = 1000;
    private int pressedKey;
    private long pressedTime;
}
