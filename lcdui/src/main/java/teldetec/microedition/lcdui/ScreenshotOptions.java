package teldetec.microedition.lcdui;

// Where the screenshots go, and how hard they are compressed (0 stored, 1 to 9 deflated)
public final class ScreenshotOptions
{

    public static String savePath = "file:///E:/Yourshot_";
    /**
     * Saved into the settings record as a single byte.
     */
    public static int compressionLevel = 1;
}
