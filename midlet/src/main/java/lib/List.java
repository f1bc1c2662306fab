/*
 * Implements a full-screen choice list on a canvas that does its own drawing and key handling.
 * Labels, images and fonts live in parallel growable arrays, and commands are kept in a sorted
 * Vector shown on soft labels or a pop-up menu. leyPressed moves a highlight defined by topIndex
 * and selectionSize, pages through rows, toggles or picks selections and sends commands to the
 * CommandListener, then requests a repaint. PAINT redraws everything and recounts pageSize, which
 * the next paging key depends on. Fonts, colours and clock objects are static and shared by every
 * instance, set by cinitclone when the class loads.
 */
package lib;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class List extends Canvas implements Choice {
    /**
     * Empty-labelled SCREEN command with priority 0; cinitclone copies it into selectCommand,
     * which each new list takes as its default command.
     */
    public static final Command SELECT_COMMAND = new Command("", Command.SCREEN, 0);
    private static Command selectCommand;
    private static Font labelFont;
    private static Calendar calendar;
    private static Date currentDate;
    /**
     * Colour scheme shared by every List instance; resetColors sets the defaults, while '*' and
     * the digit keys overwrite all six with random values.
     */
    static int bgColor;
    static int fgColor;
    static int highlightColor;
    static int topGradientColor;
    static int bottomGradientColor;
    static int titleColor;
    private String[] labels;
    private Image[] images;
    private Font[] fonts;
    private boolean[] selectedFlags;
    /**
     * Index of the first visible row; the highlighted row is topIndex + selectionSize - 1, so
     * topIndex 5 with selectionSize 3 highlights row 7.
     */
    private int topIndex;
    /**
     * One-based position of the highlight counted from topIndex; the key handlers grow or shrink
     * it before they scroll topIndex.
     */
    private int selectionSize;
    private int itemCount;
    private int fitPolicy;
    private int choiceType;
    /**
     * Row chosen in an EXCLUSIVE list, kept apart from the highlight so moving the highlight does
     * not change the choice.
     */
    private int selected;
    /**
     * Number of rows the last PAINT drew; it starts at 1 and the paging keys step by it, so paging
     * follows what actually fit on screen.
     */
    private int pageSize;
    /**
     * Height of the title and footer bands (font height + 4); it is also the divisor in scaleColor
     * and sets the row step of the command menu.
     */
    private int bandHeight;
    /**
     * Number of characters cut from the front of the highlighted label while it scrolls.
     */
    private int marqueeOffset;
    /**
     * Commands in display order: element 0 goes on the right soft label, element 1 on the left or,
     * with the rest, in the menu.
     */
    private Vector commands;
    private CommandListener commandListener;
    private Command defaultCommand;
    private String title;
    /**
     * Menu highlight, pointing at commands element commandCycleIndex + 1 because element 0 stays
     * on its soft key outside the menu.
     */
    private int commandCycleIndex;
    /**
     * When true, the title and footer bands are not drawn and rows start at the top of the screen.
     */
    private boolean compact;
    private boolean commandMenuOpen;
    private Random random = new Random();
    /**
     * Set by startRefreshTimer and cleared by DelayedRepaintThread about a second later; while
     * set, the footer shows the position instead of the clock.
     */
    boolean timerRunning;
    /**
     * Set when PAINT starts a MarqueeThread for an overlong highlighted label, so only one is
     * started per label; cleared when the highlighted label fits.
     */
    boolean marqueeActive;

    /**
     * Reads labelFont, so cinitclone must already have run; any type other than EXCLUSIVE,
     * MULTIPLE or IMPLICIT is rejected before state is set.
     */
    public List(String title, int type) {
        super.setFullScreenMode(true);
        if (type != EXCLUSIVE && type != MULTIPLE && type != IMPLICIT) {
            throw new IllegalArgumentException();
        } else {
            this.choiceType = type;
            this.bandHeight = labelFont.getHeight() + 4;
            this.title = title == null ? "" : title;
            this.setTitle(title);
            this.setFullScreenMode(true);
            this.defaultCommand = selectCommand;
            this.commands = new Vector();
            this.pageSize = 1;
            this.selectionSize = 1;
            this.compact = false;
            // Arrays start with room for 20 items; selectedFlags exists only for MULTIPLE lists,
            // and the code reads it only on MULTIPLE paths.
            this.labels = new String[20];
            this.fonts = new Font[20];
            this.images = new Image[20];
            if (type == MULTIPLE) {
                this.selectedFlags = new boolean[20];
            }

            this.itemCount = 0;
        }
    }

    /**
     * Returns the new item's index, or -1 for a null label without adding anything; new items get
     * labelFont and, in MULTIPLE lists, start unselected.
     */
    public final int append(String label, Image image) {
        if (label != null) {
            // Growth triggers one slot early, so a free slot always follows the last item; with 20
            // slots, the 20th append (itemCount 19) grows the arrays to 50.
            if (this.itemCount == this.labels.length - 1) {
                this.growArrays();
            }

            this.labels[this.itemCount] = label;
            this.images[this.itemCount] = image;
            this.fonts[this.itemCount] = labelFont;
            if (this.choiceType == MULTIPLE) {
                this.selectedFlags[this.itemCount] = false;
            }

            this.repaint();
            return this.itemCount++;
        } else {
            return -1;
        }
    }

    /**
     * Shifts later entries down by one; an out-of-range index changes nothing but still runs the
     * highlight check below.
     */
    public final void delete(int index) {
        if (index < this.itemCount && index >= 0) {
            System.arraycopy(this.labels, index + 1, this.labels, index, this.itemCount - index - 1);
            System.arraycopy(this.images, index + 1, this.images, index, this.itemCount - index - 1);
            System.arraycopy(this.fonts, index + 1, this.fonts, index, this.itemCount - index - 1);
            if (this.choiceType == MULTIPLE) {
                System.arraycopy(this.selectedFlags, index + 1, this.selectedFlags, index, this.itemCount - index - 1);
            }
            --this.itemCount;
        }

        // Keeps the highlight on an existing row: with 3 items, topIndex 0 and selectionSize 3,
        // deleting any row leaves 2 items and 0+3 > 2, so retreatSelection shrinks selectionSize
        // to 2.
        if (this.topIndex + this.selectionSize > this.itemCount) {
            this.retreatSelection();
        }

        this.repaint();
    }

    /**
     * Only the counters change; old entries stay in the arrays until later appends overwrite them.
     */
    public final void deleteAll() {
        this.itemCount = 0;
        this.topIndex = 0;
        this.selectionSize = 1;
    }

    public final int getFitPolicy() {
        return this.fitPolicy;
    }

    /**
     * No range check against itemCount; indexes beyond the array capacity throw
     * ArrayIndexOutOfBoundsException.
     */
    public final Font getFont(int index) {
        return this.fonts[index];
    }

    public final Image getImage(int index) {
        return this.images[index];
    }

    /**
     * The caller's array must hold at least itemCount entries, and in single-choice lists at least
     * getSelectedIndex() + 1.
     */
    public final int getSelectedFlags(boolean[] flags) {
        if (this.choiceType == MULTIPLE) {
            int count = 0;

            for (int index = 0; index < this.itemCount; ++index) {
                // The assignment inside the test copies each flag and counts it when true, so the
                // return is the number of selected items.
                if (flags[index] = this.selectedFlags[index]) {
                    ++count;
                }
            }

            return count;
        } else {
            // Single-choice lists report exactly one set flag: the EXCLUSIVE choice or, for
            // IMPLICIT, the highlighted row.
            for (int index = 0; index < this.itemCount; ++index) {
                flags[index] = false;
            }
            flags[this.getSelectedIndex()] = true;
            return 1;
        }
    }

    /**
     * IMPLICIT lists report the highlighted row, EXCLUSIVE lists the chosen row, and MULTIPLE
     * lists -1, since several rows may be set.
     */
    public final int getSelectedIndex() {
        if (this.choiceType == IMPLICIT) {
            return this.topIndex + this.selectionSize - 1;
        } else {
            return this.choiceType == EXCLUSIVE ? this.selected : -1;
        }
    }

    public final String getString(int index) {
        return index >= 0 && index < this.itemCount ? this.labels[index] : null;
    }

    /**
     * Indexes at or past the end append, and negative ones clamp to 0; otherwise entries from the
     * position onward move up one slot into the spare slot that the growth check keeps free.
     */
    public final void insert(int index, String label, Image image) {
        int position = index;
        if (index >= this.itemCount) {
            this.append(label, image);
        } else {
            if (position < 0) {
                position = 0;
            }

            if (this.itemCount == this.labels.length - 1) {
                this.growArrays();
            }

            // Copies from the end backwards so no entry is overwritten before it moves; inserting
            // x at 1 in [a,b,c] gives [a,b,b,c] after the loop and then [a,x,b,c].
            for (int slot = this.itemCount; slot > position; --slot) {
                this.labels[slot] = this.labels[slot - 1];
                this.fonts[slot] = this.fonts[slot - 1];
                this.images[slot] = this.images[slot - 1];
                if (this.choiceType == MULTIPLE) {
                    this.selectedFlags[slot] = this.selectedFlags[slot - 1];
                }
            }

            ++this.itemCount;
            this.labels[position] = label;
            this.fonts[position] = labelFont;
            this.images[position] = image;
            if (this.choiceType == MULTIPLE) {
                this.selectedFlags[position] = false;
            }
        }

        this.repaint();
    }

    /**
     * Single-choice lists compare against getSelectedIndex, so an IMPLICIT list reports its
     * highlighted row as selected.
     */
    public final boolean isSelected(int index) {
        if (this.choiceType == MULTIPLE) {
            return this.selectedFlags[index];
        } else {
            return this.getSelectedIndex() == index;
        }
    }

    /**
     * Removing the default command stops fire and digit keys from sending a select action until
     * setSelectCommand sets another.
     */
    public final void removeCommand(Command command) {
        if (command == this.defaultCommand) {
            this.defaultCommand = null;
        }

        this.commands.removeElement(command);
    }

    /**
     * Invalid indexes and null labels are ignored; the item's font is left as it was.
     */
    public final void set(int index, String label, Image image) {
        if (index >= 0 && index < this.itemCount && label != null) {
            this.labels[index] = label;
            this.images[index] = image;
            this.repaint();
        }
    }

    public final void setFitPolicy(int policy) {
        if (policy != TEXT_WRAP_DEFAULT && policy != TEXT_WRAP_OFF && policy != TEXT_WRAP_ON) {
            throw new IllegalArgumentException();
        } else {
            this.fitPolicy = policy;
        }
    }

    /**
     * Out-of-range indexes and null fonts are ignored; the font also sets this row's height in
     * PAINT.
     */
    public final void setFont(int index, Font font) {
        if (index >= 0 && index < this.itemCount && font != null) {
            this.fonts[index] = font;
            this.repaint();
        }
    }

    /**
     * Copies itemCount flags, so the given array must be at least that long; single-choice lists
     * ignore the call.
     */
    public final void setSelectedFlags(boolean[] flags) {
        if (this.choiceType == MULTIPLE) {
            System.arraycopy(flags, 0, this.selectedFlags, 0, this.itemCount);
        }
    }

    /**
     * Clearing a row (state false) applies only to MULTIPLE lists; in IMPLICIT lists the row
     * becomes the top visible row and the highlight, and in EXCLUSIVE lists it becomes the chosen
     * row.
     */
    public final void setSelectedIndex(int index, boolean state) {
        if (index < this.itemCount && (state || this.choiceType == MULTIPLE)) {
            if (this.choiceType == MULTIPLE) {
                this.selectedFlags[index] = state;
            } else if (this.choiceType == EXCLUSIVE) {
                this.selected = index;
            } else {
                this.selectionSize = 1;
                this.topIndex = index;
            }
        }

        this.repaint();
    }

    public final int size() {
        return this.itemCount;
    }

    /**
     * Null and already-present commands are ignored. The new command goes before the first entry
     * that has the same type and a smaller priority value, or a type the table below ranks behind
     * it; otherwise it is appended.
     */
    public final void addCommand(Command command) {
        if (command != null && !this.commands.contains(command)) {
            int type = command.getCommandType();
            placement:
            if (this.commands.size() > 0) {
                for (int index = 0; index < this.commands.size(); ++index) {
                    Command existing = (Command) this.commands.elementAt(index);
                    if (type == existing.getCommandType()) {
                        if (command.getPriority() > existing.getPriority()) {
                            this.commands.insertElementAt(command, index);
                            break placement;
                        }
                    } else {
                        int existingType = existing.getCommandType();
                        // whether a command of the new type is listed before one of the existing type
                        boolean insertBefore;
                        // Example: adding an EXIT to [BACK] inserts it before BACK, making EXIT
                        // element 0 and so the right soft label; adding a SCREEN to [EXIT] finds
                        // no place and is appended.
                        switch (existingType) {
                            case Command.SCREEN:
                                insertBefore = type != Command.OK && type != Command.ITEM;
                                break;
                            case Command.BACK:
                                insertBefore = type == Command.STOP || type == Command.EXIT;
                                break;
                            case Command.CANCEL:
                                insertBefore = type == Command.STOP || type == Command.EXIT || type == Command.BACK;
                                break;
                            // Any type goes ahead of OK and of types not listed, while nothing
                            // goes ahead of STOP.
                            case Command.OK:
                            default:
                                insertBefore = true;
                                break;
                            case Command.HELP:
                                insertBefore = type != Command.SCREEN && type != Command.ITEM && type != Command.OK;
                                break;
                            case Command.STOP:
                                insertBefore = false;
                                break;
                            case Command.EXIT:
                                insertBefore = type == Command.STOP;
                                break;
                            case Command.ITEM:
                                insertBefore = type != Command.OK;
                        }

                        if (insertBefore) {
                            this.commands.insertElementAt(command, index);
                            break placement;
                        }
                    }
                }

                this.commands.addElement(command);
            } else {
                this.commands.addElement(command);
            }

            this.repaint();
        }

    }

    public final void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    /**
     * The command sent by fire and digit keys in IMPLICIT lists and by a second fire on the chosen
     * row of an EXCLUSIVE list; null turns those actions off.
     */
    public final void setSelectCommand(Command command) {
        this.defaultCommand = command;
    }

    /**
     * New capacity is twice the old plus 10 (20 → 50 → 110); only the first itemCount entries are
     * copied.
     */
    private void growArrays() {
        int capacity = (this.labels.length << 1) + 10;
        String[] newLabels = new String[capacity];
        System.arraycopy(this.labels, 0, newLabels, 0, this.itemCount);
        this.labels = newLabels;
        Font[] newFonts = new Font[capacity];
        System.arraycopy(this.fonts, 0, newFonts, 0, this.itemCount);
        this.fonts = newFonts;
        Image[] newImages = new Image[capacity];
        System.arraycopy(this.images, 0, newImages, 0, this.itemCount);
        this.images = newImages;
        if (this.choiceType == MULTIPLE) {
            boolean[] newFlags = new boolean[capacity];
            System.arraycopy(this.selectedFlags, 0, newFlags, 0, this.itemCount);
            this.selectedFlags = newFlags;
        }

    }

    /**
     * Held keys get the same handling as presses, so a held scroll key keeps moving the highlight.
     */
    public final void keyRepeated(int keyCode) {
        this.leyPressed(keyCode);
    }

    /**
     * The flag stops a second thread from starting while one is pending, so during rapid scrolling
     * the clock returns one second after the first press of the burst, not the last.
     */
    private void startRefreshTimer() {
        if (!this.timerRunning) {
            this.timerRunning = true;
            (new DelayedRepaintThread(this)).start();
        }

    }

    /**
     * Only fire with the menu open loops: it rewrites keyCode to -6 and runs the dispatch again.
     * Every other path leaves through a labelled break into a single repaint; the toggle and
     * leaveCompact blocks only decide the new value of compact.
     */
    public final void leyPressed(int keyCode) {
        dispatch:
        while (true) {
            boolean compactMode;
            toggle:
            {
                // soft keys in compact mode and the second '#' press leave compact mode
                leaveCompact:
                {
                    switch (keyCode) {
                        // With the menu open this key closes it without sending anything, acting
                        // as Cancel; otherwise it sends element 0, the command PAINT labels on the
                        // right.
                        case -7:
                            if (this.compact) {
                                break leaveCompact;
                            }

                            if (this.commandMenuOpen) {
                                this.commandMenuOpen = false;
                                break dispatch;
                            }

                            if (this.commandListener != null && this.commands.size() > 0) {
                                this.commandListener.commandAction((Command) this.commands.elementAt(0), this);
                            }
                            break dispatch;
                        case -6:
                            if (this.compact) {
                                break leaveCompact;
                            }

                            // Sends the command under the menu highlight; the menu reopens at the
                            // same commandCycleIndex, since nothing resets it.
                            if (this.commandMenuOpen) {
                                this.commandMenuOpen = false;
                                this.repaint();
                                if (this.commandListener != null) {
                                    this.commandListener.commandAction((Command) this.commands.elementAt(this.commandCycleIndex + 1), this);
                                }
                                break dispatch;
                            }

                            // With more than two commands PAINT labels this key 'Options', and
                            // pressing it opens the menu instead of sending a command.
                            if (this.commands.size() > 2) {
                                this.commandMenuOpen = true;
                                break dispatch;
                            }

                            if (this.commandListener != null && this.commands.size() > 1) {
                                this.commandListener.commandAction((Command) this.commands.elementAt(1), this);
                            }
                            break dispatch;
                        case -5:
                            if (!this.commandMenuOpen) {
                                // In an IMPLICIT list fire sends the default command, and
                                // getSelectedIndex then returns the highlighted row.
                                if (this.choiceType == IMPLICIT && this.commandListener != null && this.defaultCommand != null) {
                                    this.commandListener.commandAction(this.defaultCommand, this);
                                    break dispatch;
                                }

                                int current = this.topIndex + this.selectionSize - 1;
                                if (this.choiceType == MULTIPLE) {
                                    this.selectedFlags[current] = !this.selectedFlags[current];
                                    break dispatch;
                                }

                                if (this.choiceType == EXCLUSIVE) {
                                    // The first fire on a row chooses it; fire on the row already
                                    // chosen sends the default command.
                                    if (this.selected == current && this.commandListener != null && this.defaultCommand != null) {
                                        this.commandListener.commandAction(this.defaultCommand, this);
                                    } else {
                                        this.selected = current;
                                    }
                                }
                                break dispatch;
                            }

                            // with the menu open, fire acts like the left soft key
                            keyCode = -6;
                            continue;
                        case -4:
                            if (!this.commandMenuOpen) {
                                // If every item fits on one page, this key jumps the highlight
                                // between the first and last row: with 4 items and pageSize 6,
                                // selectionSize goes 1 → 4 → 1.
                                if (this.itemCount <= this.pageSize) {
                                    this.topIndex = 0;
                                    this.selectionSize = this.selectionSize == 1 ? this.itemCount : 1;
                                } else if (this.pageSize + this.topIndex + this.selectionSize <= this.itemCount) {
                                    this.topIndex += this.pageSize;
                                } else if (this.itemCount - this.topIndex <= this.pageSize) {
                                    this.topIndex = 0;
                                    this.selectionSize = 1;
                                } else {
                                    this.topIndex += this.pageSize;
                                    this.selectionSize = this.itemCount - this.topIndex;
                                }

                                this.startRefreshTimer();
                            }
                            break dispatch;
                        case -3:
                            if (!this.commandMenuOpen) {
                                if (this.itemCount <= this.pageSize) {
                                    this.topIndex = 0;
                                    this.selectionSize = this.selectionSize == 1 ? this.itemCount : 1;
                                } else if (this.topIndex >= this.pageSize) {
                                    this.topIndex -= this.pageSize;
                                } else {
                                    if (this.topIndex > 0) {
                                        this.topIndex = 0;
                                    } else if (this.itemCount > 0) {
                                        this.topIndex = Math.max(0, this.itemCount - this.pageSize);
                                    }

                                    this.selectionSize = 1;
                                }

                                this.startRefreshTimer();
                            }
                            break dispatch;
                        case -2:
                            if (!this.commandMenuOpen) {
                                // Moves the highlight down one row, growing selectionSize until
                                // the page is full and then scrolling topIndex; past the last item
                                // it wraps to row 0.
                                if (this.selectionSize < this.pageSize) {
                                    if (this.selectionSize + this.topIndex < this.itemCount) {
                                        ++this.selectionSize;
                                    } else {
                                        this.topIndex = 0;
                                        this.selectionSize = 1;
                                    }
                                } else if (this.selectionSize + this.topIndex < this.itemCount) {
                                    ++this.topIndex;
                                } else {
                                    this.topIndex = 0;
                                    this.selectionSize = 1;
                                }

                                this.startRefreshTimer();
                                break dispatch;
                            }

                            // In the menu this key lowers the index, which moves the highlight
                            // down because PAINT stacks menu entries bottom-up; below 0 it wraps
                            // to the top entry.
                            --this.commandCycleIndex;
                            if (this.commandCycleIndex < 0) {
                                this.commandCycleIndex = this.commands.size() - 2;
                            }
                            break dispatch;
                        case -1:
                            if (!this.commandMenuOpen) {
                                this.retreatSelection();
                                this.startRefreshTimer();
                                break dispatch;
                            }

                            // Raising the index moves the menu highlight up; past commands.size()
                            // - 2, the last menu entry, it wraps to 0.
                            ++this.commandCycleIndex;
                            if (this.commandCycleIndex > this.commands.size() - 2) {
                                this.commandCycleIndex = 0;
                            }
                            break dispatch;
                        case KEY_POUND:
                            if (!this.compact) {
                                compactMode = true;
                                break toggle;
                            }
                            break leaveCompact;
                        case KEY_STAR:
                            break;
                        case KEY_NUM1:
                        case KEY_NUM2:
                        case KEY_NUM3:
                        case KEY_NUM4:
                        case KEY_NUM5:
                        case KEY_NUM6:
                        case KEY_NUM7:
                        case KEY_NUM8:
                        case KEY_NUM9:
                            // After this subtraction keyCode serves as a one-based row on the
                            // current page.
                            keyCode -= KEY_NUM0;
                            // The digit picks a visible row by position: topIndex 10 and key 3
                            // highlight row 12, provided there are at least 13 items; IMPLICIT
                            // lists then send the default command at once.
                            if (!this.commandMenuOpen && keyCode + this.topIndex <= this.itemCount) {
                                this.selectionSize = keyCode;
                                this.repaint();
                                if (this.choiceType == IMPLICIT && this.commandListener != null && this.defaultCommand != null) {
                                    this.commandListener.commandAction(this.defaultCommand, this);
                                }
                            }
                            break;
                        default:
                            break dispatch;
                    }

                    // '*' and the digit keys pick a random colour scheme
                    bgColor = this.random.nextInt(16777215);
                    bottomGradientColor = this.random.nextInt(16777215);
                    topGradientColor = this.random.nextInt(16777215);
                    fgColor = this.random.nextInt(16777215);
                    highlightColor = this.random.nextInt(16777215);
                    titleColor = this.random.nextInt(16777215);
                    break dispatch;
                }

                compactMode = false;
            }

            // Reached only from '#' outside compact mode (true) or through leaveCompact (false).
            this.compact = compactMode;
            break;
        }

        // Runs for every key, including keys the switch ignores.
        this.repaint();
    }

    /**
     * Reverse of the -2 step: shrink the highlight offset, else scroll up, else wrap to the last
     * page with the highlight on the final item. At the top of 25 items with pageSize 10 this
     * gives topIndex 15 and selectionSize 10, which is row 24. An empty list is left unchanged.
     */
    private void retreatSelection() {
        if (this.selectionSize > 1) {
            --this.selectionSize;
        } else if (this.topIndex > 0) {
            --this.topIndex;
        } else if (this.itemCount > 0) {
            this.topIndex = Math.max(0, this.itemCount - this.pageSize);
            this.selectionSize = this.itemCount - this.topIndex;
        }

    }

    /**
     * Restores the fixed scheme that '*' and the digit keys replace; cinitclone calls it, so class
     * setup starts from these values.
     */
    static void resetColors() {
        bgColor = 0;
        fgColor = 16777215;
        highlightColor = 16711680;
        topGradientColor = 65280;
        bottomGradientColor = 65280;
        titleColor = 16776960;
    }

    /**
     * Draws the background, then rows from topIndex down, then the title and footer bands over
     * them, and last the command labels or menu. It also recounts pageSize and advances the
     * marquee, so each call changes state that the key handlers use.
     */
    protected final void PAINT(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        g.setColor(bgColor);
        g.fillRect(0, 0, width, height);
        g.setColor(fgColor);
        g.setFont(labelFont);
        // Rows start below the title band unless compact; the list area ends at listBottom,
        // leaving room for the footer.
        int rowY = (this.compact ? 0 : this.bandHeight) + 1;
        int listBottom = this.compact ? height - 4 : height - (labelFont.getHeight() << 1) + 4;
        if (this.itemCount > 0) {
            int index = this.topIndex;
            this.pageSize = 0;

            // A row is started whenever its top is above listBottom, so the last drawn row may run
            // under the footer band, and it still counts in pageSize.
            while (index < this.itemCount && rowY < listBottom) {
                this.pageSize++;
                Font font = this.fonts[index];
                Image image = this.images[index];
                int fontHeight = font.getHeight();
                // Row height is the taller of the font and the image, plus 4 pixels of padding.
                int rowHeight = 4 + (image != null && image.getHeight() > fontHeight ? image.getHeight() : fontHeight);
                g.setFont(font);
                String label = this.labels[index];
                if (index == this.topIndex + this.selectionSize - 1) {
                    int shade = 0;

                    // Fills the highlighted row one line at a time from bottom to top, changing
                    // the colour value by scaleColor(highlightColor) on each line.
                    for (int y = rowY + rowHeight; y > rowY; --y) {
                        g.setColor(shade -= this.scaleColor(highlightColor));
                        g.drawLine(0, y, width, y);
                    }

                    g.setColor(fgColor);
                    // labels too wide for the screen scroll one character per repaint
                    if ((image == null ? 0 : image.getWidth()) + 15 + labelFont.stringWidth(label) > width) {
                        if (!this.marqueeActive) {
                            this.marqueeOffset = 0;
                            this.marqueeActive = true;
                            (new MarqueeThread(this)).start();
                        } else if (this.marqueeOffset >= label.length() || (image == null ? 0 : image.getWidth()) + 20 + labelFont.stringWidth(label.substring(this.marqueeOffset)) <= width) {
                            this.marqueeOffset = 0;
                        } else {
                            label = label.substring(++this.marqueeOffset);
                        }
                    } else {
                        this.marqueeActive = false;
                    }
                }

                // Centres the text vertically in the row; the radio and checkbox marks are placed
                // at this y too.
                int textY = rowY + (rowHeight - font.getHeight()) / 2;
                if (this.choiceType == IMPLICIT) {
                    if (image != null) {
                        g.drawImage(image, 2, rowY + 2, Graphics.TOP | Graphics.LEFT);
                    }

                    g.drawString(label, 3 + (image == null ? 0 : image.getWidth()), textY, Graphics.TOP | Graphics.LEFT);
                } else {
                    if (this.choiceType == EXCLUSIVE) {
                        // Radio circle of fontHeight - 2 pixels, with a smaller filled disc inside
                        // it on the chosen row.
                        g.drawArc(2, textY, fontHeight - 2, fontHeight - 2, 0, 360);
                        if (this.selected == index) {
                            g.fillArc(7, textY + 5, fontHeight - 10, fontHeight - 10, 0, 360);
                        }

                        if (image != null) {
                            g.drawImage(image, fontHeight + 2, rowY + 2, Graphics.TOP | Graphics.LEFT);
                        }

                        g.drawString(label, fontHeight + 5 + (image == null ? 0 : image.getWidth()), rowY + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    } else {
                        // Checkbox square of fontHeight pixels; a set flag adds a two-line tick in
                        // a fixed colour, after which fgColor is restored for the label.
                        g.drawRect(2, textY, fontHeight, fontHeight);
                        if (this.selectedFlags[index]) {
                            g.setColor(65280);
                            g.drawLine(3, textY + fontHeight / 2, fontHeight / 2 + 1, textY + fontHeight - 1);
                            g.drawLine(fontHeight + 2, textY + 2, fontHeight / 2 + 1, textY + fontHeight - 1);
                        }

                        if (image != null) {
                            g.drawImage(image, rowHeight + 2, rowY + 2, Graphics.TOP | Graphics.LEFT);
                        }

                        g.setColor(fgColor);
                        g.drawString(label, rowHeight + 5 + (image == null ? 0 : image.getWidth()), rowY + (rowHeight - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                    }
                }

                rowY += rowHeight;
                ++index;
            }
        }

        // footerY is the top of the footer band; it moves down 2 pixels for text when the bands
        // are drawn, and stays at the band top in compact mode.
        int footerY = height - this.bandHeight;
        if (!this.compact) {
            int shade = 0;

            // Both bands ramp from 0 in scaleColor steps, one line per step; the colour value
            // grows toward the top edge in the title band and toward the bottom edge in the footer
            // band.
            for (int y = this.bandHeight; y >= 0; --y) {
                g.setColor(shade += this.scaleColor(topGradientColor));
                g.drawLine(0, y, width, y);
            }

            shade = 0;

            for (int y = footerY; y <= height; ++y) {
                g.setColor(shade += this.scaleColor(bottomGradientColor));
                g.drawLine(0, y, width, y);
            }

            footerY += 2;
            g.setColor(titleColor);
            g.drawString(this.title, width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
            // shows the position briefly after scrolling, the clock otherwise
            String status;
            if (this.timerRunning) {
                // Shows the one-based highlighted row over the item count: topIndex 20 and
                // selectionSize 5 with 25 items show 25/25.
                status = "" + (this.topIndex + this.selectionSize) + "/" + this.itemCount;
            } else {
                // Reuses the shared Date and Calendar; hours and minutes below 10 get a leading
                // zero, so 9:05 shows as 09:05.
                currentDate.setTime(System.currentTimeMillis());
                calendar.setTime(currentDate);
                StringBuffer buffer = new StringBuffer();
                int hour;
                if ((hour = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
                    buffer.append('0');
                }

                buffer.append(hour).append(':');
                int minute;
                if ((minute = calendar.get(Calendar.MINUTE)) < 10) {
                    buffer.append('0');
                }

                status = buffer.toString() + minute;
            }

            g.drawString(status, width >> 1, footerY, Graphics.TOP | Graphics.HCENTER);
        }

        int commandCount;
        if ((commandCount = this.commands.size()) > 0) {
            if (this.commandMenuOpen) {
                // With the menu open the soft keys act as Select (-6, left) and Cancel (-7,
                // right), so their labels change to match.
                if (commandCount > 1) {
                    g.drawString("Select", 2, footerY, Graphics.TOP | Graphics.LEFT);
                    g.drawString("Cancel", width - 2, footerY, Graphics.TOP | Graphics.RIGHT);
                }

                // The menu is as wide as the widest label of commands 1 onward, plus 4 pixels;
                // element 0 is never placed in the menu.
                int menuWidth = 0;

                for (int index = 1; index < this.commands.size(); ++index) {
                    if (labelFont.stringWidth(((Command) this.commands.elementAt(index)).getLabel()) > menuWidth) {
                        menuWidth = labelFont.stringWidth(((Command) this.commands.elementAt(index)).getLabel());
                    }
                }

                menuWidth += 4;
                int menuItems = this.commands.size() - 1;
                // Each menu row takes bandHeight - 2 pixels and the box sits just above the footer
                // band: bandHeight 16 and 3 entries give a 45-pixel box.
                int menuHeight = (this.bandHeight - 2) * menuItems + 3;
                int menuTop = height - this.bandHeight - menuHeight - 1;
                g.setColor(16777215);
                g.drawRect(0, menuTop, menuWidth, menuHeight);
                g.setColor(16514047);
                g.fillRect(1, menuTop + 1, menuWidth - 1, menuHeight - 1);
                g.setColor(0);
                int menuBottom = menuTop + menuHeight;

                // Entries are stacked upward from menuBottom, so commands element 1 is lowest and
                // the last element is at the top.
                for (int item = 1; item <= menuItems; ++item) {
                    g.drawString(((Command) this.commands.elementAt(item)).getLabel(), 2, menuBottom - (this.bandHeight - 2) * item, Graphics.TOP | Graphics.LEFT);
                }

                g.setColor(0);
                // Inverts the entry at commandCycleIndex + 1 by filling its row and redrawing its
                // label in the box colour.
                g.fillRect(1, menuBottom - 1 - (this.bandHeight - 2) * (this.commandCycleIndex + 1), menuWidth - 1, this.bandHeight - 1);
                g.setColor(16514047);
                g.drawString(((Command) this.commands.elementAt(this.commandCycleIndex + 1)).getLabel(), 2, menuBottom - (this.bandHeight - 2) * (this.commandCycleIndex + 1), Graphics.TOP | Graphics.LEFT);
            } else {
                // With the menu closed, the left label shows commands element 1, or 'Options' when
                // there are more than two, and the right label shows element 0; compact mode draws
                // neither.
                if (!this.compact) {
                    if (commandCount > 1) {
                        g.drawString(commandCount > 2 ? "Options" : ((Command) this.commands.elementAt(1)).getLabel(), 2, footerY, Graphics.TOP | Graphics.LEFT);
                    }

                    g.drawString(((Command) this.commands.elementAt(0)).getLabel(), width - 2, footerY, Graphics.TOP | Graphics.RIGHT);
                    return;
                }
            }
        }

    }

    // divides each colour channel by the band height, the step of the gradients
    private int scaleColor(int color) {
        // With bandHeight 16, 0x204060 splits into 32, 64 and 96 and returns 0x020406, so adding
        // it once per band line climbs back close to the original colour.
        int blue = color & 255;
        int green = color >> 8 & 255;
        return blue / bandHeight | green / bandHeight << 8 | (color >> 16) / bandHeight << 16;
    }

    /**
     * A null title leaves the previous one in place; the constructor stores "" first, so a null
     * argument there still leaves a usable title.
     */
    public final void setTitle(String title) {
        if (title != null) {
            this.title = title;
        }

    }

    public final String getTitle() {
        return this.title;
    }

    /**
     * Sets up the shared colours, default command, label font and clock objects; the constructor
     * reads labelFont, so this must run before any List is built.
     */
    public static void cinitclone() {
        resetColors();
        selectCommand = List.SELECT_COMMAND;
        labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        calendar = Calendar.getInstance();
        currentDate = new Date();
    }

    /**
     * Nulls the shared statics and zeroes the colours; cinitclone must run again before a List is
     * constructed or painted.
     */
    public static void clears() {
        selectCommand = null;
        labelFont     = null;
        calendar      = null;
        currentDate   = null;
        bgColor=0;
        fgColor=0;
        highlightColor=0;
        topGradientColor=0; 
        bottomGradientColor=0;
        titleColor=0;
    }

    static {
        Static.regClass(7);
        // Runs when the class loads, so the shared statics are ready before the first constructor
        // reads labelFont.
        cinitclone();
    }

}
