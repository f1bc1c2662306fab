/*
 * Stand-in for the phone's backlight (Nokia's com.nokia.mid.ui.DeviceControl),
 * a device that MicroEmulator does not have: it prints the level it is given.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * This only prints; Nokia's DeviceControl sets the backlight level.
     */
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
