/*
 * A ProgressDialog with one negative button. The button is declared in setButtonClick, and
 * onCreate later swaps its handler for the caller's listener.
 */
package lvbu.wang.francemobile.ping.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * 带一个按钮的进度框。按钮点击只回调 setButtonClick 给的监听，不会自动关闭对话框
 */
public class CustomProgressDialog extends ProgressDialog {

    private View.OnClickListener buttonClick;

    public CustomProgressDialog(Context context) {
        super(context);
    }

    /**
     * 须在第一次 show() 之前调用
     */
    public void setButtonClick(String text, View.OnClickListener click) {
        this.buttonClick = click;
        // The null listener only makes AlertDialog create the button; the real handler is attached
        // in onCreate, once the button view exists.
        setButton(DialogInterface.BUTTON_NEGATIVE, text, (DialogInterface.OnClickListener) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getButton returns null until the dialog has built its views, so the listener is attached
        // here rather than in setButtonClick.
        Button button = getButton(DialogInterface.BUTTON_NEGATIVE);
        // 覆盖 AlertDialog 默认的"点击即关闭"
        if (button != null && buttonClick != null) {
            button.setOnClickListener(buttonClick);
        }
    }
}
