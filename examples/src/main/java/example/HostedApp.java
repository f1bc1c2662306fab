package example;

import javax.microedition.lcdui.Graphics;

import lib.Canvas;
import lib.Display;
import lib.MIDlet;

/**
 * An app for the manager to run: it shows its name and a number that the
 * up and down keys change.
 */
public class HostedApp extends MIDlet {
	/**
	 * Changed only by the canvas key handler below, and printed when the app is destroyed.
	 */
	int number;

	protected void startApp() {
		Display.getDisplay(this).setCurrent(new Canvas() {
			protected void PAINT(Graphics g) {
				g.setColor(0xffffff);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0);
				g.drawString("HostedApp", 2, 2, Graphics.TOP | Graphics.LEFT);
				g.drawString(String.valueOf(number), 2, 20, Graphics.TOP | Graphics.LEFT);
			}

			protected void leyPressed(int keyCode) {
				// UP adds one, DOWN takes one away, and any other game action leaves number
				// unchanged.
				number += getGameAction(keyCode) == UP ? 1 : getGameAction(keyCode) == DOWN ? -1 : 0;
				repaint();
			}
		});
	}

	public void destroyApp(boolean unconditional) {
		System.out.println("HostedApp destroyed, number " + number);
	}
}
