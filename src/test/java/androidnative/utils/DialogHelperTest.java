/*
 * Tests DialogHelper.showSimpleDialog: the one-button layout it produces, that the button reports
 * the dialog id to the listener's left callback and dismisses the dialog, and that with two
 * dialogs open a button still answers to the listener of its own dialog.
 */
package androidnative.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ionicframework.lifecirclemerchantfront573168.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {

    @Test
    public void simpleDialogShowsItsMessageAndOneButtonThatReachesTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Slot 0 records the id passed to onLeftClick and slot 1 the id passed to onRightClick; 0
        // means that callback never ran.
        final int[] clicked = {0, 0};
        AlertDialog dialog = DialogHelper.getInstance().showSimpleDialog(activity, "余额不足", "知道了",
                new DialogHelper.DialogListener() {
                    @Override
                    public void onLeftClick(int dialogId) {
                        clicked[0] = dialogId;
                    }

                    @Override
                    public void onRightClick(int dialogId) {
                        clicked[1] = dialogId;
                    }
                });

        // In the simple dialog the message is shown in dialog_title_text, while the title bar, the
        // right button and the divider are all GONE.
        assertEquals("余额不足", ((TextView) dialog.findViewById(R.id.dialog_title_text)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_right_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_bt_divider).getVisibility());
        TextView button = dialog.findViewById(R.id.dialog_left_text);
        assertEquals("知道了", button.getText().toString());

        button.performClick();
        // The single left button reports dialog id 1, onRightClick is never called, and the click
        // dismisses the dialog.
        assertEquals(1, clicked[0]);
        assertEquals(0, clicked[1]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aButtonOfAnEarlierDialogStillOpenAnswersToThatDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] clicked = {null};
        AlertDialog first = DialogHelper.getInstance().showSimpleDialog(activity, "网络错误", "确定", new DialogHelper.DialogListener() {
            @Override
            public void onLeftClick(int dialogId) {
                clicked[0] = "first";
            }

            @Override
            public void onRightClick(int dialogId) {
            }
        });
        AlertDialog second = DialogHelper.getInstance().showSimpleDialog(activity, "余额不足", "知道了", new DialogHelper.DialogListener() {
            @Override
            public void onLeftClick(int dialogId) {
                clicked[0] = "second";
            }

            @Override
            public void onRightClick(int dialogId) {
            }
        });

        // Both dialogs come from the same getInstance(), so the listener of each must stay tied to
        // its own dialog. Clicking the first dialog must reach "first" and close only the first
        // dialog.
        first.findViewById(R.id.dialog_left_text).performClick();
        assertEquals("first", clicked[0]);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }
}
