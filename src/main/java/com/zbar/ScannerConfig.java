/*
 * Turns every ZBar symbology off, then turns QR and Code 128 back on.
 */
package com.zbar;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

/**
 * ZBar scanner settings: only the codes this app scans, QR codes and the Code 128 bar codes of
 * payment codes, so other symbologies cannot give false reads.
 */
public class ScannerConfig {

    public static void setup(ImageScanner scanner) {
        // Symbol 0 addresses every symbology at once, so this line must come before the two
        // enables.
        scanner.setConfig(0, Config.ENABLE, 0);
        scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
        scanner.setConfig(Symbol.CODE128, Config.ENABLE, 1);
    }
}
