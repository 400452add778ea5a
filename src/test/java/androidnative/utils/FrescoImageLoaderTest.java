/*
 * Loads two URLs through FrescoImageLoader against the local MerchantBackend and expects a served
 * image to arrive as an RGB_565 bitmap and a missing one to arrive as a failure.
 * ReusingBitmapFactory makes decoding honour inBitmap as a device does. Delivered records
 * whichever callback arrives, and the test polls while idling the main looper so that callbacks
 * posted there can run.
 */
package androidnative.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import backend.MerchantBackend;

import com.qiyukf.unicorn.api.ImageLoaderListener;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FrescoImageLoaderTest.ReusingBitmapFactory.class)
public class FrescoImageLoaderTest {

    /**
     * The host's BitmapFactory (legacy graphics; native graphics has no Linux Arm build) ignores
     * options.inBitmap, which Fresco's decoder requires to be honoured as on a device: decode, then
     * hand the pixels back in the bitmap that was passed in.
     */
    @Implements(BitmapFactory.class)
    public static class ReusingBitmapFactory extends ShadowBitmapFactory {
        @Implementation
        protected static Bitmap decodeStream(InputStream stream, Rect outPadding, BitmapFactory.Options options) {
            Bitmap decoded = ShadowBitmapFactory.decodeStream(stream, outPadding, options);
            // Without a bitmap to reuse, the plain decode result is returned unchanged. A null
            // decode is passed through as well.
            if (decoded == null || options == null || options.inBitmap == null) {
                return decoded;
            }
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            // The decoded pixels are copied into a width × height array (a 4 × 3 image gives 12
            // ints). inBitmap is then reconfigured to the decoded size and config before the
            // pixels are written into it.
            int[] pixels = new int[width * height];
            decoded.getPixels(pixels, 0, width, 0, 0, width, height);
            options.inBitmap.reconfigure(width, height, decoded.getConfig());
            options.inBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return options.inBitmap;
        }
    }

    /** What one load delivered. */
    static class Delivered implements ImageLoaderListener {
        /**
         * These fields are volatile because the callbacks may run on loader threads while the test
         * thread polls them.
         */
        volatile Bitmap bitmap;
        volatile Throwable failure;
        volatile boolean done;

        @Override
        public void onLoadComplete(Bitmap bitmap) {
            this.bitmap = bitmap;
            done = true;
        }

        @Override
        public void onLoadFailed(Throwable e) {
            failure = e;
            done = true;
        }
    }

    @Test
    public void loadImageDeliversTheServedImageAndFailsForAMissingOne() throws Exception {
        MerchantBackend backend = MerchantBackend.ensureStarted();
        FrescoImageLoader loader = new FrescoImageLoader();

        Delivered image = new Delivered();
        loader.loadImage(backend.imageUrl(), 0, 0, image);
        Delivered missing = new Delivered();
        loader.loadImage(backend.baseUrl() + "static/missing.png", 0, 0, missing);
        // Waits up to 200 × 50 ms = 10 s for both loads to finish, idling the main looper on each
        // pass so that callbacks posted to it are delivered.
        for (int i = 0; i < 200 && !(image.done && missing.done); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }

        assertNotNull(image.bitmap);
        // The bitmap is expected in RGB_565 rather than the decoder's default config.
        assertEquals(Bitmap.Config.RGB_565, image.bitmap.getConfig());
        assertNull(missing.bitmap);
        assertNotNull(missing.failure);
    }
}
