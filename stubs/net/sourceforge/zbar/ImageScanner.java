// Stand-in for the ZBar Android SDK (net.sourceforge.zbar): its native decoder does not load here, so the
// Y800 frame is decoded with ZXing, across the frame and then down it (as ZBar scans both directions).
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageScanner {
    /**
     * Every ZXing format starts enabled, so this stub can also return Data Matrix, Aztec and other
     * symbologies that ZBar does not decode.
     */
    private final Set<BarcodeFormat> formats = EnumSet.allOf(BarcodeFormat.class);
    private final MultiFormatReader reader = new MultiFormatReader();
    private List<Symbol> results = new ArrayList<>();

    /** symbol 0 means every symbology; only Config.ENABLE is known. */
    public void setConfig(int symbol, int config, int value) {
        if (config != Config.ENABLE) {
            throw new IllegalArgumentException("unsupported config " + config);
        }
        // Only the QR Code and Code 128 ids are mapped, and any other symbology id throws here,
        // whereas ZBar also accepts ids such as EAN-13 and Code 39.
        Set<BarcodeFormat> chosen = symbol == 0 ? EnumSet.allOf(BarcodeFormat.class) : EnumSet.of(format(symbol));
        if (value != 0) {
            formats.addAll(chosen);
        } else {
            formats.removeAll(chosen);
        }
    }

    private static BarcodeFormat format(int symbol) {
        switch (symbol) {
            case Symbol.QRCODE:
                return BarcodeFormat.QR_CODE;
            case Symbol.CODE128:
                return BarcodeFormat.CODE_128;
            default:
                throw new IllegalArgumentException("unsupported symbol " + symbol);
        }
    }

    /** Returns the number of symbols found (0 or 1 here). */
    public int scanImage(Image image) {
        if (!"Y800".equals(image.format) && !"GREY".equals(image.format)) {
            throw new UnsupportedOperationException("unsupported image format " + image.format);
        }
        results = new ArrayList<>();
        if (formats.isEmpty()) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
        Result result = decode(image.data, image.width, image.height);
        if (result == null) {
            // Down the frame: the luminance plane turned a quarter, so its columns become rows.
            byte[] turned = new byte[image.width * image.height];
            for (int y = 0; y < image.height; y++) {
                for (int x = 0; x < image.width; x++) {
                    turned[x * image.height + (image.height - 1 - y)] = image.data[y * image.width + x];
                }
            }
            result = decode(turned, image.height, image.width);
        }
        if (result != null) {
            results.add(new Symbol(result.getText()));
        }
        return results.size();
    }

    private Result decode(byte[] luminance, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public SymbolSet getResults() {
        return new SymbolSet(results);
    }

    /** Nothing native to free. */
    public void destroy() {
    }
}
