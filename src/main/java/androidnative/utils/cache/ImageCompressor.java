/*
 * Wraps BitmapCompressor.compressFile with a Context; without setOptions, each compress call
 * builds fresh default CompressOptions that write under the app's compress directory.
 */
package androidnative.utils.cache;

import android.content.Context;

import java.io.File;

public class ImageCompressor {

    private CompressOptions options;
    private Context context;

    public ImageCompressor(Context context) {
        this.context = context;
    }

    public ImageCompressor setOptions(CompressOptions options) {
        this.options = options;
        return this;
    }

    public File compress(String sourcePath) {
        return BitmapCompressor.compressFile(sourcePath, options == null ? new CompressOptions(context) : options);
    }

}
