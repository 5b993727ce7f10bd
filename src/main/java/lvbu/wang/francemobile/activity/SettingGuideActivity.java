/*
 * Full-screen guide page that closes when its button is tapped; it is registered with CoreUtil
 * from onCreate until onDestroy.
 */
package lvbu.wang.francemobile.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.ping.core.CoreUtil;
import lvbu.wang.francemobile.ping.utils.DensityUtil;

public class SettingGuideActivity extends Activity {

    private Button btn_gotIt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreUtil.addActivity(this);
        setContentView(R.layout.activity_setting_guide);
        btn_gotIt = (Button) findViewById(R.id.btn_gotIt);

        btn_gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Resizes the window once the decor view is attached, when its layout params are the window's
     * WindowManager.LayoutParams. The window is centred, given the full screen width and height
     * from DensityUtil, and the params are reapplied through updateViewLayout.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Window window = getWindow();
        View decorView = window.getDecorView();//得到的是一个FrameLayout对象，相当于一个view对象
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) decorView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;

        int screenWidth = DensityUtil.getScreenWidth(this);
        int screenHeight = DensityUtil.getScreenHeight(this);

        layoutParams.width = screenWidth;// 代表宽度充满全屏
        layoutParams.height = screenHeight;
        getWindowManager().updateViewLayout(decorView, layoutParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CoreUtil.removeActivity(this);
    }
}
