// Stand-in for the ZBar Android SDK (net.sourceforge.zbar): a camera frame; only the 8-bit luminance
// plane ("Y800", which is also the start of an NV21 preview frame) is read.
package net.sourceforge.zbar;

/**
 * No convert method here, unlike ZBar's Image.
 */
public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
