/*
 * Holds the settings compressFile reads: a 480x800 fit box, a byte limit, a quality value, whether
 * to keep the aspect ratio, and the output directory. Setters return this, so options chain in one
 * expression.
 */
package androidnative.utils.cache;

import android.content.Context;

import androidnative.utils.AppDirs;

import java.io.File;

public class CompressOptions {
    private int maxWidth = 480;
    private int maxHeight = 800;

    /**
     * 1 MiB, i.e. 1048576 bytes; compared against the source file length and against the JPEG byte
     * count.
     */
    private int maxSize = 1 * 1024 * 1024;
    private int quality = 100;
    private String tag;
    private boolean autoRotate = true;
    private boolean keepRatio = true;
    private String outputDir;

    /**
     * The output directory is fixed here as the app base directory plus "compress"; no setter
     * changes it.
     */
    public CompressOptions(Context context) {
        outputDir = AppDirs.getBaseDir(context) + File.separator + "compress";
    }

    public CompressOptions setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        return this;
    }

    public CompressOptions setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public CompressOptions setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public CompressOptions setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public CompressOptions setKeepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;
        return this;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getQuality() {
        return quality;
    }


    public String getOutputDir() {
        return outputDir;
    }

    public boolean isKeepRatio() {
        return keepRatio;
    }

    @Override
    public String toString() {
        return maxWidth + "," + maxHeight + "," + maxSize + "," + quality + "," + tag + "," + keepRatio + "," + outputDir;
    }
}
