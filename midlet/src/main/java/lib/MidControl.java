package lib;

/**
 * The manager as the runtime sees it: it shows errors, ends the apps and
 * hides or shows their screens.
 */
public interface MidControl {

    void showError(Throwable t, Object source);

    void destroy(MIDlet midlet);

    void pause();

    void resume();
}
