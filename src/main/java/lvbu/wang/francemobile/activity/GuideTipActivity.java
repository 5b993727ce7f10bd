/*
 * Shows a full-screen guide that can't be closed with the back key; the settings button is its
 * only way out. Pressing it sets the show-tips flag to "YES", opens SettingActivity with the TIP
 * extra, and finishes. The activity is added to CoreUtil's list in onCreate and removed in
 * onDestroy.
 */
package lvbu.wang.francemobile.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.activity.ui.SettingActivity;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.ping.core.CoreUtil;
import lvbu.wang.francemobile.ping.utils.DensityUtil;

public class GuideTipActivity extends Activity {
    private Button mBtnSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoreUtil.addActivity(this);
        setContentView(R.layout.activity_guide_tip);
        mBtnSetting = findViewById(R.id.btn_setting);

        mBtnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BaseActivity.setFlagShowTips(GuideTipActivity.this, "YES");
                Intent intent = new Intent(GuideTipActivity.this, SettingActivity.class);
                intent.putExtra("TIP", "YES");
                startActivity(intent);
                GuideTipActivity.this.finish();
            }
        });
    }

    // 窗口铺满整个屏幕
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View mView = this.getWindow().getDecorView();
        WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) mView.getLayoutParams();
        // Anchored at the top-left corner with a 10-pixel offset and sized to the full screen
        // height and width reported by DensityUtil.
        mParams.gravity = Gravity.TOP | Gravity.LEFT;
        mParams.x = 10;
        mParams.y = 10;
        int nHeight = DensityUtil.getScreenHeight(this);
        int nWidth = DensityUtil.getScreenWidth(this);
        mParams.height = nHeight;
        mParams.width = nWidth;
        getWindowManager().updateViewLayout(mView, mParams);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CoreUtil.removeActivity(this);
    }

    // 屏蔽返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed. Every other key returns false, meaning not handled, and
        // super.onKeyDown is never called.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return false;
    }
}
