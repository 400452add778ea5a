/*
 * Drives ImageProcessTask over real image files written into a temporary folder and checks what it
 * sends back through a Cordova callback. compress builds the SelectImage list, runs the task on a
 * fresh Robolectric activity and waits up to 10 seconds for its background work. It then idles the
 * main looper so the posted answer reaches results. Each call appends one PluginResult, so the
 * test reads the answers by position, and decode turns a base64 answer back into an image so its
 * size can be checked.
 */
package androidnative.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidnative.bean.SelectImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared by every compress call of a test, so indexes 0 to 4 follow the order of the calls; a
     * call that added no result would shift every later index.
     */
    private final List<PluginResult> results = new ArrayList<>();

    /** The task as a page's call runs it: images bounded to bound x bound (0: the default box). */
    private void compress(int bound, int outputType, String... paths) throws Exception {
        ArrayList<SelectImage> list = new ArrayList<>();
        for (String path : paths) {
            list.add(new SelectImage(path, 0));
        }
        // A new activity is set up for each call, so nothing carries over from one run of the task
        // to the next.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Width and height both get bound, and quality is 80; the test reads outputType 2 as a
        // JSON array message and outputType 1 as a single data URI string.
        new ImageProcessTask(activity, bound, bound, 80, outputType, new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        }).execute(list).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BufferedImage decode(String base64) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    @Test
    public void imagesComeBackScaledAsBase64ArrayOrFirstAsDataUri() throws Exception {
        File first = folder.newFile("first.png");
        File second = folder.newFile("second.jpg");
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", first);
        ImageIO.write(new BufferedImage(200, 400, BufferedImage.TYPE_INT_RGB), "jpg", second);

        compress(300, 2, first.getPath(), new File(folder.getRoot(), "missing.png").getPath(), "file://" + second.getPath());
        JSONArray images = new JSONArray(results.get(0).getMessage());
        assertEquals(2, images.length());
        BufferedImage image = decode(images.getString(0));
        assertEquals(300, image.getWidth());
        assertEquals(150, image.getHeight());
        assertEquals(150, decode(images.getString(1)).getWidth());

        compress(300, 1, second.getPath());
        String uri = results.get(1).getStrMessage();
        assertTrue(uri.startsWith("data:image/png;base64,"));
        // Worked: 200x400 scaled by 300/400 is 150x300, so the data URI image is 300 high.
        assertEquals(300, decode(uri.substring(uri.indexOf(',') + 1)).getHeight());

        // no image, or none that can be read, is answered with an error
        compress(300, 2);
        compress(300, 1, new File(folder.getRoot(), "missing.png").getPath());
        // Two error calls still add exactly one result each, which is what makes the total 4.
        assertEquals(4, results.size());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(2).getStatus());
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(3).getStatus());
        // The source images are still on disk after compressing.
        assertTrue(first.exists() && second.exists());

        // the default 480 x 800 box clamps a tall image's height
        File tall = folder.newFile("tall.png");
        ImageIO.write(new BufferedImage(500, 1000, BufferedImage.TYPE_INT_RGB), "png", tall);
        compress(0, 2, tall.getPath());
        image = decode(new JSONArray(results.get(4).getMessage()).getString(0));
        // Worked: in the 480x800 box, width allows 480/500 = 0.96 and height allows 800/1000 =
        // 0.8; the smaller factor wins, giving 400x800.
        assertEquals(400, image.getWidth());
        assertEquals(800, image.getHeight());
    }
}
