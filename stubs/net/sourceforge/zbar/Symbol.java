// Stand-in for the ZBar Android SDK (net.sourceforge.zbar): one decoded symbol and the symbology ids.
package net.sourceforge.zbar;

/**
 * Lacks ZBar's getType.
 */
public class Symbol {
    public static final int QRCODE = 64;
    public static final int CODE128 = 128;

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
