/*
 * Exercises the Keyboard plugin of MainActivity's Cordova view: close without focus, show, close
 * with focus, and the events init sends as the visible window shrinks and grows.
 * KeyboardShadowView replaces the decor view's shadow, so setting keyboardPx simulates a keyboard.
 * Dispatching a global layout then makes the plugin measure again. Each call gets its own Answers,
 * waited for with await.
 */
package androidnative.plugin;

import static androidnative.plugin.PluginTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidnative.plugin.PluginTestSupport.Answers;
import androidnative.view.MainActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IonicKeyboardTest.KeyboardShadowView.class)
public class IonicKeyboardTest {

    /** A soft keyboard covering the bottom keyboardPx pixels of the window (seen from its root view). */
    @Implements(className = "com.android.internal.policy.DecorView", isInAndroidSdk = false)
    public static class KeyboardShadowView extends ShadowViewGroup {
        /**
         * Static so the test sets it without a handle to the shadow; 0 means no keyboard.
         */
        static volatile int keyboardPx;

        @Implementation
        @Override
        protected void getWindowVisibleDisplayFrame(Rect rect) {
            // Keeps the real frame and only lifts its bottom edge, so the height lost is exactly
            // keyboardPx.
            super.getWindowVisibleDisplayFrame(rect);
            rect.bottom -= keyboardPx;
        }
    }

    @Test
    public void closeShowAndInitAnswerThePage() throws Exception {
        // Reset first because the static value outlives a single test.
        KeyboardShadowView.keyboardPx = 0;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CordovaPlugin keyboard = PluginTestSupport.plugin(activity, "Keyboard");
        float density = activity.getResources().getDisplayMetrics().density;

        Answers unfocused = new Answers();
        keyboard.execute("close", "[]", unfocused);
        await(() -> unfocused.last() != null);
        assertEquals("No current focus", unfocused.last().getStrMessage());

        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        Answers show = new Answers();
        keyboard.execute("show", "[]", show);
        await(() -> show.last() != null);
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // a field of the page has the focus
        shadowOf(activity).setCurrentFocus(PluginTestSupport.appView(activity).getView());
        Answers close = new Answers();
        keyboard.execute("close", "[]", close);
        await(() -> close.last() != null);
        assertEquals(PluginResult.Status.OK.ordinal(), close.last().getStatus());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        Answers events = new Answers();
        keyboard.execute("init", "[]", events);
        await(() -> events.last() != null);
        View root = activity.getWindow().getDecorView().getRootView();
        // The value is in pixels. Worked: at density 1.5 this is 375 px, and the test expects the
        // plugin to report it as S250, back in density units.
        KeyboardShadowView.keyboardPx = (int) (250 * density);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("S250", events.last().getStrMessage());
        // The callback is kept open, so the same one later receives H when the keyboard goes away.
        assertTrue(events.last().getKeepCallback());
        KeyboardShadowView.keyboardPx = 0;
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("H", events.last().getStrMessage());
    }
}
