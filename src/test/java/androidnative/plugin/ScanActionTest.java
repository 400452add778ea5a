/*
 * Runs the scan action of MyPlugin three times, each with a new callback, and answers the
 * ZBarScannerActivity it starts. The first answer is OK with a code, the second a cancel, and the
 * third result code 2. Each outcome must reach the callback of the call that opened that scanner.
 */
package androidnative.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidnative.plugin.PluginTestSupport.Answers;
import androidnative.view.MainActivity;
import androidnative.view.ZBarScannerActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ScanActionTest {

    @Test
    public void scanOpensTheScannerAndItsResultReachesThatCallsCallback() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaPlugin plugin = PluginTestSupport.plugin(activity, "MyPlugin");
        // Parallel arrays: index i gives the result code sent back and the status and message that
        // round's callback must receive.
        int[] resultCodes = {Activity.RESULT_OK, Activity.RESULT_CANCELED, 2};
        PluginResult.Status[] statuses = {PluginResult.Status.OK, PluginResult.Status.ERROR, PluginResult.Status.ERROR};
        String[] messages = {"6222000011112222", "已取消扫码", "相机打开失败"};
        for (int i = 0; i < resultCodes.length; i++) {
            Answers answers = new Answers();
            // The first argument object reaches the scanner as the paramStr text, and the second
            // as the int extra from.
            assertTrue(plugin.execute("scan", new JSONArray("[{\"type\":1,\"payType\":1},6]"), answers));

            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(ZBarScannerActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals("{\"type\":1,\"payType\":1}", started.intent.getStringExtra("paramStr"));
            assertEquals(6, started.intent.getIntExtra("from", 0));
            // Only the OK round carries data; cancel and code 2 come back with none.
            Intent data = i == 0 ? new Intent().putExtra("qrValue", "6222000011112222") : null;
            shadowOf(activity).receiveResult(started.intent, resultCodes[i], data);

            // Read from this round's Answers, so a result delivered to an earlier callback would
            // fail here.
            assertEquals(statuses[i].ordinal(), answers.last().getStatus());
            assertEquals(messages[i], answers.last().getStrMessage());
        }
    }
}
