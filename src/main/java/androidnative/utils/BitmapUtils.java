/*
 * Turns picked-image references into plain file paths and encodes bitmaps as Base64 PNG text.
 */
package androidnative.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Paths and encodings for picked images.
 */
public class BitmapUtils {

    private static final String FILE_SCHEME = "file://";

    /**
     * The file a picked image is read from: a file:// URI gives its path, a plain path stays as it is.
     */
    public static String getOutPath(String imagePath) {
        return imagePath.startsWith(FILE_SCHEME) ? imagePath.substring(FILE_SCHEME.length()) : imagePath;
    }

    /**
     * The bitmap as PNG in Base64 on one line (callers label it image/png); the bitmap is not recycled.
     */
    public static String toBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored by the encoder.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps line breaks out of the text, so it stays one unbroken string.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
