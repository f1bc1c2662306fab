package lib;

/**
 * What javax's MIDlet is to a phone app, for the apps that the manager runs.
 */
public abstract class MIDlet {
    // the manager
    public static javax.microedition.midlet.MIDlet mid;

    protected abstract void startApp();

    public abstract void destroyApp(boolean unconditional);

    public final void start() {
        this.startApp();
    }

    public final void notifyDestroyed() {
        Display.mc.destroy(this);
    }

    public final void showDisplay() {
        // Shows on the manager's display the screen that this app's own Display last recorded.
        Display.d.setCurrent(Display.getDisplay(this).current);
    }
}
