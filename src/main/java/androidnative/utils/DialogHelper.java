/*
 * Builds and shows a custom alert dialog from a layout, with an optional title, a message and up
 * to two buttons. A title or button whose text is empty is hidden, along with the divider between
 * the buttons. Each button click calls the stored listener with the dialog id and then dismisses
 * the dialog. The class also creates a non-cancelable progress dialog that is returned without
 * being shown.
 */
package androidnative.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ionicframework.lifecirclemerchantfront573168.R;

/**
 * <dialog帮手>
 */
public class DialogHelper {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DialogHelper instance = null;

    public static DialogHelper getInstance() {
        if (null == instance) {
            instance = new DialogHelper();
        }
        return instance;
    }

    /**
     * These fields are overwritten by every buildDialog call, so they refer to the most recently
     * built dialog.
     */
    private Button leftButton;
    private Button rightButton;
    private View divider;
    private DialogListener listener = null;
    private AlertDialog dialog = null;

    public AlertDialog showDialog(Context context, String title, String msg, String leftText, String rightText, DialogListener listener) {
        this.listener = listener;
        // Every dialog opened through showDialog reports id 1 to its listener.
        return buildDialog(context, title, msg, leftText, rightText, 1);
    }


    public AlertDialog showSimpleDialog(Context context, String title, String leftText, DialogListener listener) {
        // The title argument becomes the message body. The empty title hides the title view, and
        // the empty right text hides the right button and the divider, leaving one button.
        return showDialog(context, "", title, leftText, "", listener);
    }


    /**
     * Called directly, this does not set a listener; it uses whatever listener the last showDialog
     * call stored, or null.
     */
    public AlertDialog buildDialog(Context context, String title, String msg, String leftText, String rightText, final int which) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.common_dialog, null);

        TextView contentText = (TextView) contentView.findViewById(R.id.dialog_title_text);
        contentText.setText(msg);

        TextView titleText = (TextView) contentView.findViewById(R.id.dialog_title);
        if (DeviceUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        }

        leftButton = (Button) contentView.findViewById(R.id.dialog_left_text);
        rightButton = (Button) contentView.findViewById(R.id.dialog_right_text);
        divider = contentView.findViewById(R.id.dialog_bt_divider);

        // The divider is hidden whenever either button is hidden.
        if (DeviceUtils.isEmpty(rightText)) {
            rightButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        if (DeviceUtils.isEmpty(leftText)) {
            leftButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        // Text is set even on hidden buttons, which has no visible effect.
        rightButton.setText(rightText);
        leftButton.setText(leftText);

        // The buttons keep this dialog and its listener, so a dialog built later does not take
        // their clicks.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.CenterDialogStyle);
        final AlertDialog dialog = this.dialog = builder.create();
        final DialogListener listener = this.listener;

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLeftClick(which);
                }
                // The listener runs before the dialog is dismissed.
                dialog.dismiss();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRightClick(which);
                }
                dialog.dismiss();
            }
        });

        // The custom view is set after show(), replacing the builder's empty content. If show()
        // throws, the error is printed and the same dialog is still returned.
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setContentView(contentView);

        return dialog;
    }


    /**
     * The dialog is not shown; the caller must call show(). setCancelable(false) means the back
     * key does not close it.
     */
    public AlertDialog createProgressDialog(Context context, String msg) {
        ProgressDialog progressDialog = new ProgressDialog(context);

        progressDialog.setTitle(msg);
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    
    public interface DialogListener {

        /**
         * 左边按钮点击回调
         */
        void onLeftClick(int dialogId);

        /**
         * 右边按钮点击回调
         */
        void onRightClick(int dialogId);
    }
}
