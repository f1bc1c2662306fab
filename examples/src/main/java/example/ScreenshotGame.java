package example;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import teldetec.microedition.lcdui.Canvas;
import teldetec.microedition.lcdui.MIDhack;

/**
 * A game's part of the screenshots: it hands itself to MIDhack and shows a
 * teldetec Canvas.
 */
public class ScreenshotGame extends MIDlet {

	protected void startApp() {
		// This must come first: start sets MIDhack.d, which is read on the next line, and loads
		// the saved screenshot settings.
		MIDhack.start(this);
		MIDhack.d.setCurrent(new Canvas() {
			protected void paint(Graphics g) {
				g.setColor(0x000080);
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(0xffff00);
				g.fillArc(20, 20, 60, 60, 0, 360);
				g.drawString("Game", 2, 2, Graphics.TOP | Graphics.LEFT);
			}
		});
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
