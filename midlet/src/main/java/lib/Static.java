package lib;

import java.util.Vector;

/**
 * Keeps, in order, the ids of the classes whose static initialisers ran.
 */
public final class Static {
    public static final Vector classIds = new Vector();

    public static void regClass(int id) {
        // Duplicates are kept, so the vector lists ids in the order their initialisers ran.
        classIds.addElement(new Integer(id));
    }
}
