/*
 * Modal dialog that shows an explanatory message with confirm and cancel buttons and reports the
 * user's choice through PermissionCallback. The message and callback are stored at construction,
 * and the views are bound in onCreate once the layout is set. onClick passes true for confirm or
 * false for cancel, then dismisses the dialog.
 */
package androidnative.permission;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ionicframework.lifecirclemerchantfront573168.R;

/**
 * @class 申请权限对话框
 *
 */
public class PermissionDialog extends Dialog implements View.OnClickListener {

    private String message;               //  提示信息
    private TextView contentView;            //  提示控件
    private TextView submitView;             // 确定按钮
    private TextView cancelView;             //  取消按钮
    private PermissionCallback callback;  //  回调

    /**
     * 提交对话框
     * @param context      上下文
     * @param message     说明内容
     * @param callback    回调
     */
    public PermissionDialog(Context context, String message, PermissionCallback callback) {
        // Uses the permissionDialog style resource as the theme.
        this(context, R.style.permissionDialog, message, callback);
    }

    /**
     * 通用对话框
     *
     * @param context     上下文
     * @param theme       提示样式
     * @param message     提示内容
     * @param callback    回调
     */
    public PermissionDialog(Context context, int theme, String message,PermissionCallback callback) {
        super(context, theme);
        this.message = message;
        this.callback = callback;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_dialog);
        // Only outside touches are blocked; Back can still cancel the dialog, which bypasses
        // onClick, so the callback is not told.
        setCanceledOnTouchOutside(false);
        // Must follow setContentView; before it, findViewById finds no views.
        bindViews();

    }

    private void bindViews() {
        contentView = findViewById(R.id.content);

        submitView = findViewById(R.id.submit);
        submitView.setOnClickListener(this);

        cancelView = findViewById(R.id.cancel);
        cancelView.setOnClickListener(this);

        contentView.setText(message);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                if (callback != null) {
                    // The callback runs before dismiss, so it still gets the showing dialog; with
                    // a null callback the dialog simply closes.
                    callback.onResult(this, true);
                }
                this.dismiss();
                break;
            case R.id.cancel:
                if (callback != null) {
                    callback.onResult(this, false);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 回调
     */
    public interface PermissionCallback {
        /**
         * 对话框回调
         * @param dialog     对话框
         * @param submit     是否提交
         */
        void onResult(Dialog dialog, boolean submit);
    }

}
