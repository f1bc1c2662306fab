/*
 * Drives lib.List with raw key codes and checks which commands reach this class as its
 * CommandListener, which selections result, and what the list paints. A headless emulator is
 * started once for the whole class. Every test then works on a fresh list that has already been
 * painted off-screen. Commands are recorded in the order they arrive, and the tests compare the
 * record's toString with the expected sequence.
 */
package lib;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** lib.List as a screen, on the phone that the manager starts. */
public class ListTest implements CommandListener {
    /**
     * Negative codes for the navigation and soft keys, passed straight to keyPressed. Later tests
     * also pass characters such as '#' and '3' as codes.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * Filled by commandAction in order of arrival; tests that need a clean record call
     * removeAllElements.
     */
    final Vector fired = new Vector();
    final Command one = new Command("One", Command.SCREEN, 1);
    final Command two = new Command("Two", Command.SCREEN, 2);
    final Command back = new Command("Back", Command.BACK, 3);
    List list;

    /**
     * Runs the manager's MIDlet headless. It then polls every 20 ms until lib.Display.d is set,
     * because painting and setCurrent in the tests need that display.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Headless.main(new String[] { "--appclassloader", "system", "DRAVINEX.DRAVINEX_2" });
        while (Display.d == null) {
            Thread.sleep(20);
        }
    }

    /**
     * Each test starts from three rows in an IMPLICIT list. Tests that need another type or size
     * assign list again.
     */
    @Before
    public void implicitList() {
        list = list(Choice.IMPLICIT, 3);
    }

    /**
     * Registers this listener and paints the new list once before any key arrives. The caller must
     * store the result in list, or commandAction's assertSame fails.
     */
    List list(int type, int items) {
        List list = new List("Title", type);
        for (int i = 0; i < items; i++) {
            list.append("item " + i, null);
        }
        list.setCommandListener(this);
        paint(list);
        return list;
    }

    /**
     * Checks that each event comes from the list under test before recording it.
     */
    public void commandAction(Command command, Displayable d) {
        assertSame(list, d);
        fired.addElement(command);
    }

    /**
     * Paints into a mutable image the list's size and returns it, so tests can read pixels.
     */
    static Image paint(List list) {
        Image frame = Image.createImage(list.getWidth(), list.getHeight());
        list.paint(frame.getGraphics());
        return frame;
    }

    /**
     * Sends only key presses, never releases, in the given order.
     */
    void keys(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            list.keyPressed(keys[i]);
        }
    }

    /**
     * With one and back added, RIGHT_SOFT fires back and LEFT_SOFT fires one. Once a third command
     * exists, LEFT_SOFT fires nothing by itself, and the longer key sequence must end with two
     * fired, then one.
     */
    @Test
    public void softKeysFireTheFirstCommandAndOpenTheOptionsMenu() {
        list.addCommand(one);
        list.addCommand(back);
        keys(RIGHT_SOFT, LEFT_SOFT);
        assertEquals("the first command, then the second", "[" + back + ", " + one + "]", fired.toString());

        list.addCommand(two);
        fired.removeAllElements();
        keys(LEFT_SOFT);
        assertTrue(fired.isEmpty());
        keys(FIRE, LEFT_SOFT, UP, LEFT_SOFT, LEFT_SOFT, RIGHT_SOFT);
        assertEquals("the menu fires the commands after the first", "[" + two + ", " + one + "]", fired.toString());
    }

    /**
     * DOWN moves from row 0 to row 1, and FIRE then fires SELECT_COMMAND. After
     * setSelectCommand(one), FIRE fires one instead. After one is removed, FIRE adds nothing, so
     * the count stays 2.
     */
    @Test
    public void fireOnAnImplicitListGivesTheSelectCommand() {
        keys(DOWN, FIRE);
        assertEquals(1, list.getSelectedIndex());
        list.setSelectedIndex(0, false);
        assertEquals("clearing a row leaves the selection", 1, list.getSelectedIndex());
        list.setSelectCommand(one);
        keys(FIRE);
        assertEquals("[" + List.SELECT_COMMAND + ", " + one + "]", fired.toString());
        list.removeCommand(one);
        keys(FIRE);
        assertEquals(2, fired.size());
    }

    /**
     * In an EXCLUSIVE list the first FIRE selects row 1 without firing. A second FIRE on that
     * selected row fires SELECT_COMMAND.
     */
    @Test
    public void exclusiveListSelectsWithFireAndFiresOnTheSelectedRow() {
        list = list(Choice.EXCLUSIVE, 3);
        keys(DOWN, FIRE);
        assertEquals(1, list.getSelectedIndex());
        assertTrue(list.isSelected(1));
        assertTrue(fired.isEmpty());
        keys(FIRE);
        assertEquals("[" + List.SELECT_COMMAND + "]", fired.toString());
    }

    /**
     * Trace: FIRE sets row 0, DOWN FIRE sets row 1, DOWN FIRE sets row 2, and the last FIRE clears
     * row 2. That leaves flags true, true, false, with 2 selected. A MULTIPLE list reports -1 from
     * getSelectedIndex.
     */
    @Test
    public void multipleListTogglesEachRow() {
        list = list(Choice.MULTIPLE, 3);
        keys(FIRE, DOWN, FIRE, DOWN, FIRE, FIRE);
        boolean[] flags = new boolean[3];
        assertEquals(2, list.getSelectedFlags(flags));
        assertTrue(flags[0] && flags[1] && !flags[2]);
        list.setSelectedIndex(0, false);
        assertFalse(list.isSelected(0));
        assertTrue(list.isSelected(1));
        assertEquals(-1, list.getSelectedIndex());
        assertTrue(fired.isEmpty());
    }

    /**
     * UP from row 0 wraps to the last row and DOWN from it wraps back, for 3 rows and for 60.
     */
    @Test
    public void scrollingWrapsAtBothEnds() {
        keys(UP);
        assertEquals(2, list.getSelectedIndex());
        keys(DOWN);
        assertEquals(0, list.getSelectedIndex());

        list = list(Choice.IMPLICIT, 60);
        keys(UP);
        assertEquals(59, list.getSelectedIndex());
        keys(DOWN);
        assertEquals(0, list.getSelectedIndex());
        // RIGHT must jump more than one row. Pressing it again, with a paint after each press as
        // on screen, must wrap back to row 0 within 60 presses.
        keys(RIGHT);
        paint(list);
        int page = list.getSelectedIndex();
        assertTrue(page > 1);
        for (int i = 0; i < 60 && list.getSelectedIndex() > 0; i++) {
            keys(RIGHT);
            paint(list);
        }
        assertEquals(0, list.getSelectedIndex());
    }

    /**
     * After '#', the first RIGHT_SOFT fires nothing and the second fires one. The two '#' presses
     * toggle the mode twice.
     */
    @Test
    public void poundKeyTogglesCompactModeAndDigitsPickARow() {
        list.addCommand(one);
        keys('#', RIGHT_SOFT);
        assertTrue("a soft key leaves compact mode", fired.isEmpty());
        keys(RIGHT_SOFT, '#', '#');
        assertEquals("[" + one + "]", fired.toString());

        // '3' picks row index 2 and fires SELECT_COMMAND. '9' has no row in a three-row list, so
        // it changes neither the selection nor the record.
        keys('3');
        assertEquals(2, list.getSelectedIndex());
        assertEquals("[" + one + ", " + List.SELECT_COMMAND + "]", fired.toString());
        keys('9');
        assertEquals(2, list.getSelectedIndex());
        assertEquals(2, fired.size());
    }

    /**
     * More than 20 pure-white pixels count as label text, and the pixel at the middle of the pixel
     * array must be black.
     */
    @Test
    public void theListDrawsLightLabelsOnADarkBackground() {
        Image frame = paint(list);
        int[] rgb = new int[frame.getWidth() * frame.getHeight()];
        frame.getRGB(rgb, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int white = 0;
        for (int i = 0; i < rgb.length; i++) {
            white += (rgb[i] & 0xffffff) == 0xffffff ? 1 : 0;
        }
        assertTrue(white > 20);
        assertEquals(0, rgb[rgb.length / 2] & 0xffffff);
    }

    /**
     * The long label on the selected row must start the marquee once the list is shown and
     * painted. After a second, the private offset must exceed 1. Moving to another row and
     * repainting must clear the flag, and that ends MarqueeThread's loop.
     */
    @Test
    public void aLongSelectedLabelScrolls() throws Exception {
        list.set(0, "a label far too long to be shown whole on the screen of this phone", null);
        Display.d.setCurrent(list);
        paint(list);
        assertTrue(list.marqueeActive);
        Thread.sleep(1000);
        int offset = ((Integer) field("marqueeOffset")).intValue();
        assertTrue("offset " + offset, offset > 1);
        keys(DOWN);
        paint(list);
        assertFalse(list.marqueeActive);
    }

    /**
     * Reads a private field of List by reflection, for state with no accessor.
     */
    Object field(String name) throws Exception {
        java.lang.reflect.Field field = List.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(list);
    }
}
