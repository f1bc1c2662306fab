package DRAVINEX;

import javax.microedition.lcdui.Image;

/**
 * One entry of the Apps MENU, made from a suite property of the form
 * name,/icon.png,package.Class,/file.ini (the last field may be absent).
 */
public class MidletInfo {

	/**
	 * Size every icon is scaled to by updateIcon, and the size runimg uses when there is no icon.
	 */
	public static int iconwidth = 20;
	public static int iconheight = 20;

	public String name;
	public Image icon;
	private String iconPath;
	private String className;

	public static MidletInfo getInstance(String value) {
		MidletInfo info = new MidletInfo();
		int i = value.indexOf(',');
		int j = value.indexOf(',', i + 1);
		int k = value.indexOf(',', j + 1);
		// The value needs at least two commas. With fewer, i or j is -1 and substring throws
		// StringIndexOutOfBoundsException.
		info.name = value.substring(0, i).trim();
		info.iconPath = value.substring(i + 1, j).trim();
		// k is -1 when the .ini field is absent, so the class name runs to the end of the value.
		info.className = (k < 0 ? value.substring(j + 1) : value.substring(j + 1, k)).trim();
		info.updateIcon();
		return info;
	}

	public lib.MIDlet newInstance() throws Exception {
		return (lib.MIDlet) Class.forName(className).newInstance();
	}

	/**
	 * A new image that marks the app as running: the icon with a green corner.
	 */
	public static Image runimg(Image icon) {
		int width = icon == null ? iconwidth : icon.getWidth();
		int height = icon == null ? iconheight : icon.getHeight();
		int rgb[] = new int[width * height];
		if (icon != null) {
			icon.getRGB(rgb, 0, width, 0, 0, width, height);
		}
		// Fills the bottom-right third. For 20x20, x and y run from 14 to 19, a 6x6 square. With
		// no icon, the rest of the image stays transparent.
		for (int y = height - height / 3; y < height; y++) {
			for (int x = width - width / 3; x < width; x++) {
				rgb[y * width + x] = 0xff00ff00;
			}
		}
		return Image.createRGBImage(rgb, width, height, true);
	}

	/**
	 * Reads the icon again, scaled to iconwidth * iconheight.
	 */
	public void updateIcon() {
		icon = null;
		if (iconPath.length() == 0) {
			return;
		}
		try {
			Image image = Image.createImage(iconPath);
			int width = image.getWidth();
			int height = image.getHeight();
			int rgb[] = new int[width * height];
			image.getRGB(rgb, 0, width, 0, 0, width, height);
			int scaled[] = new int[iconwidth * iconheight];
			for (int y = 0; y < iconheight; y++) {
				for (int x = 0; x < iconwidth; x++) {
					// Nearest-neighbour scaling: a 40x40 source maps target pixel (x, y) to source
					// pixel (2x, 2y).
					scaled[y * iconwidth + x] = rgb[y * height / iconheight * width + x * width / iconwidth];
				}
			}
			// A missing or unreadable image leaves icon null.
			icon = Image.createRGBImage(scaled, iconwidth, iconheight, true);
		} catch (Throwable t) {
		}
	}

	public void destroy(lib.MIDlet midlet) {
		try {
			midlet.destroyApp(true);
		} catch (Throwable t) {
		}
	}
}
