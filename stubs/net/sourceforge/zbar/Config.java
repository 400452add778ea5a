// Stand-in for the ZBar Android SDK (net.sourceforge.zbar): the settings ImageScanner.setConfig takes.
package net.sourceforge.zbar;

/**
 * Lacks ZBar's X_DENSITY and Y_DENSITY.
 */
public class Config {
    /** Turns a symbology on (1) or off (0). */
    public static final int ENABLE = 0;
}
