/*
 * Shows one modal loading dialog built in code: a spinner above an optional message. The static
 * field holds the live instance, so show first dismisses any earlier one, and dissMiss clears the
 * field.
 */
package lvbu.wang.francemobile.ping.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 全局只有一个的加载框：转圈 + 提示文字（文字为空时不显示）
 */
public class CustomProgress extends Dialog {

    private static CustomProgress dialog;

    public CustomProgress(Context context) {
        super(context);
    }

    public static CustomProgress show(Context context, String message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Closing the old dialog before creating a new one keeps at most one on screen and drops
        // the reference to the old one.
        dissMiss();
        dialog = new CustomProgress(context);
        // requestWindowFeature must come before setContentView, or the window throws an
        // AndroidRuntimeException.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // 20 dp converted to pixels, e.g. density 3 gives 60 px.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView tvMessage = new TextView(context);
        tvMessage.setText(message);
        tvMessage.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        layout.addView(tvMessage);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        // An outside touch never cancels the dialog; only the back key does, and only when
        // cancelable is true, which then calls cancelListener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }

    public static boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    public static void dissMiss() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                // activity 已销毁时 dismiss 会抛异常，忽略
            }
            // The reference is cleared even if dismiss threw, so isShow reports false afterwards.
            dialog = null;
        }
    }
}
