/*
 * Activity base on top of AbstractActivity's template toolbar. It adds helpers that show the
 * toolbar's left icon, right icon or right text, set the centre title and its colour, and toggle a
 * status image. It also has static accessors for preference values such as Bluetooth connection
 * state, selected address, app status, a first-start flag and a tips flag. It drops saved instance
 * state on create, posts toasts to the UI thread and reads the package version. getResources is
 * overridden so that each resource lookup first resets the configuration and reapplies the
 * language chosen by App.initLanguage.
 */
package lvbu.wang.francemobile.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.bugly.crashreport.CrashReport;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.constants.ConstantsValue;
import lvbu.wang.francemobile.ping.core.CoreUtil;
import lvbu.wang.francemobile.ping.utils.SharedPreferenceUtil;
import lvbu.wang.francemobile.ping.utils.ToastUtil;

public abstract class BaseActivity extends AbstractActivity {

    /**
     * Context used by the instance getters getMotorDefault_bluetooth_connect_state() and
     * getAppStatus(). It is not assigned here, so a subclass sets it before calling them.
     */
    protected Context mContext;
    protected String Label = "baseAC";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 不恢复保存的状态
        super.onCreate(savedInstanceState != null ? null : savedInstanceState);
        CoreUtil.addActivity(this);
    }

    /**
     * Like every toolbar helper here, this needs the template to have been loaded, since toolbar
     * is assigned only in AbstractActivity.initWidget. It shows both side icons, writes the title
     * in white and hides the status image.
     */
    protected void setToolbarStyle1(int resLeft, int resRight, String title) {
        toolbar.findViewById(R.id.ll_toolbarLeft).setVisibility(View.VISIBLE);
        ImageView leftImgView = findView(toolbar, R.id.img_toolbarLeft);
        leftImgView.setVisibility(View.VISIBLE);
        leftImgView.setImageResource(resLeft);

        toolbar.findViewById(R.id.ll_toolbarRight).setVisibility(View.VISIBLE);
        ImageView rightImgView = findView(toolbar, R.id.img_toolbarRight);
        rightImgView.setVisibility(View.VISIBLE);
        rightImgView.setImageResource(resRight);

        TextView tvView = findView(toolbar, R.id.tv_toolbarCenter);
        tvView.setText(title);
        tvView.setTextColor(Color.parseColor("#ffffff"));
        findView(toolbar, R.id.img_default).setVisibility(View.GONE);
    }

    /**
     * A String argument picks this overload rather than Activity.setTitle(CharSequence). It writes
     * the toolbar centre text, turns it white and hides the status image, which undoes
     * setTitleWithFault.
     */
    protected void setTitle(String text) {
        TextView tvView = findView(toolbar, R.id.tv_toolbarCenter);
        tvView.setText(text);
        tvView.setTextColor(Color.parseColor("#ffffff"));
        findView(toolbar, R.id.img_default).setVisibility(View.GONE);
    }

    /**
     * Recolours the title and shows the given image next to it; setTitle or setToolbarStyle1
     * restores white text and hides the image again.
     */
    protected void setTitleWithFault(String text, int imgId) {
        TextView tvView = findView(toolbar, R.id.tv_toolbarCenter);
        tvView.setText(text);
        tvView.setTextColor(Color.parseColor("#de9d00"));
        ImageView imgDefault = findView(toolbar, R.id.img_default);
        imgDefault.setImageResource(imgId);
        imgDefault.setVisibility(View.VISIBLE);
    }

    /**
     * Changes only the text, so any colour or status image set earlier stays as it is.
     */
    protected void setTitleById(int txtId) {
        TextView tvView = findView(toolbar, R.id.tv_toolbarCenter);
        tvView.setText(getString(txtId));
    }

    protected String getTitleText() {
        TextView tvView = findView(toolbar, R.id.tv_toolbarCenter);
        return tvView.getText().toString();
    }

    protected void clickTitle(View.OnClickListener click) {
        TextView tvView = findView(toolbar, R.id.tv_toolbarCenter);
        tvView.setOnClickListener(click);
    }

    protected void setToolbarStyle2(int resLeft, String title) {
        toolbar.findViewById(R.id.ll_toolbarLeft).setVisibility(View.VISIBLE);
        ImageView leftImgView = findView(toolbar, R.id.img_toolbarLeft);
        leftImgView.setVisibility(View.VISIBLE);
        leftImgView.setImageResource(resLeft);

        TextView tvView = findView(toolbar, R.id.tv_toolbarCenter);
        tvView.setText(title);
    }

    /**
     * Both colours are resource ids resolved through getResources, which re-runs the language
     * setup on every call.
     */
    protected void setToolbarStyle3(int resLeft, String title, int txteColor, int bgColor) {
        toolbar.findViewById(R.id.ll_toolbarLeft).setVisibility(View.VISIBLE);
        ImageView leftImgView = findView(toolbar, R.id.img_toolbarLeft);
        leftImgView.setVisibility(View.VISIBLE);
        leftImgView.setImageResource(resLeft);

        TextView tvView = findView(toolbar, R.id.tv_toolbarCenter);
        tvView.setText(title);
        tvView.setTextColor(getResources().getColor(txteColor));

        toolbar.setBackgroundColor(getResources().getColor(bgColor));
    }

    /**
     * Shows text on the right instead of an icon; the right image's visibility is left unchanged.
     */
    protected void setToolbarStyle4(int resLeft, String titleCenter, String titleRight) {
        toolbar.findViewById(R.id.ll_toolbarRight).setVisibility(View.VISIBLE);
        findView(toolbar, R.id.ll_toolbarLeft).setVisibility(View.VISIBLE);
        ImageView leftImgView = findView(toolbar, R.id.img_toolbarLeft);
        leftImgView.setVisibility(View.VISIBLE);
        leftImgView.setImageResource(resLeft);

        TextView centerTv = findView(toolbar, R.id.tv_toolbarCenter);
        TextView rightTv = findView(toolbar, R.id.tv_toolbarRight);
        centerTv.setText(titleCenter);
        rightTv.setVisibility(View.VISIBLE);
        rightTv.setText(titleRight);
        rightTv.setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Binds to the left image only, whereas setLeftClickListener binds to the whole left
     * container.
     */
    protected void setLeftReturn() {
        findView(toolbar, R.id.img_toolbarLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    protected void setLeftClickListener(View.OnClickListener click) {
        findView(toolbar, R.id.ll_toolbarLeft).setOnClickListener(click);
    }

    protected void setRightClickListener(View.OnClickListener click) {
        findView(toolbar, R.id.ll_toolbarRight).setOnClickListener(click);
    }

    /**
     * An interrupt is printed and swallowed, so the caller cannot tell the wait was cut short.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 让Toast显示在UI线程所在的线程中
     */
    protected void showToastMsg(final String msg) {
        // runOnUiThread runs the toast at once when already on the UI thread and otherwise posts
        // it, so this can be called from worker threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShortToast(BaseActivity.this, msg);
            }
        });
    }


    /**
     * motor连接状态
     */
    public static void setMotorDefault_bluetooth_connect_state(
            Context context, int connectState) {
        SharedPreferenceUtil.put(context,
                ConstantsValue.SHARE_BLUETOOTH_CONNECT_STATE, connectState);
    }

    public int getMotorDefault_bluetooth_connect_state() {
        return getMotorDefault_bluetooth_connect_state(mContext);
    }

    public static int getMotorDefault_bluetooth_connect_state(Context context) {
        int connectState = 0;
        try {
            // The result is cast to int; any exception, such as a value stored under another type,
            // is swallowed and 0 is returned.
            connectState = (int) SharedPreferenceUtil.get(context,
                    ConstantsValue.SHARE_BLUETOOTH_CONNECT_STATE, 0);
        } catch (Exception e) {

        }
        return connectState;
    }

    /**
     * 当前选择的设备的蓝牙地址
     */
    public static void setSelectBluetoothAddress(Context context,
                                           String bluetoothAddress) {
        SharedPreferenceUtil.put(context,
                ConstantsValue.SHARE_BLUETOOTH_SELECTED_ADDRESS, bluetoothAddress);
    }

    public static String getSelectedBluetoothAddress(Context context) {
        // Returns "" when no address has been saved.
        return (String)SharedPreferenceUtil.get(context, ConstantsValue.SHARE_BLUETOOTH_SELECTED_ADDRESS, "");
    }
    /**
     * app状态
     */
    public static String getAppStatus(Context context) {
        // "No" is returned both when the key is missing and when reading or casting it fails.
        String isHaveMotor = "No";
        try {
            isHaveMotor = (String) SharedPreferenceUtil.get(context,
                    ConstantsValue.SHARE_APP_STATUS, "No");
        } catch (Exception e) {

        }
        return isHaveMotor;
    }
    public String getAppStatus() {
        return getAppStatus(mContext);
    }
    public static void setAppStatus(Context context, String value) {
        SharedPreferenceUtil.put(context,
                ConstantsValue.SHARE_APP_STATUS, value);
    }

    //获取是否进行过app的初始化
    public static int getIsInitStartApp(Context context){
        int isInit = 0;
        try {
            // Stays 0 when the flag was never written or cannot be read as an int; no setter for
            // it is defined in this class.
            isInit = (int) SharedPreferenceUtil.get(context,
                    ConstantsValue.SHARE_APP_START_INIT, 0);
        } catch (Exception e) {

        }
        return isInit;
    }

    /**
     * Uses this activity as the context; the static overload below takes one from the caller.
     */
    public void setFlagShowTips(String flag) {
        SharedPreferenceUtil.put(this,
                ConstantsValue.SHARE_USER_HAVE_SEE_TIPS, flag);
    }

    public static void setFlagShowTips(Context context,String flag) {
        SharedPreferenceUtil.put(context,
                ConstantsValue.SHARE_USER_HAVE_SEE_TIPS, flag);
    }

    public String getFlagShowTips() {
        // String.valueOf turns whatever type is stored into text, with "NO" when the key is
        // missing.
        return String.valueOf(SharedPreferenceUtil
                .get(this, ConstantsValue.SHARE_USER_HAVE_SEE_TIPS, "NO"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CoreUtil.removeActivity(this);
    }

    /**
     * 获取当前版本号
     *
     * @param context
     * @return 获取失败返回-1
     */
    public static int getVersionCode(Context context) {
        // -1 means the package lookup failed; the exception is sent to the crash reporter rather
        // than thrown.
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReport.postCatchedException(e);
        }
        return versionCode;
    }

    /**
     * 获取当前版本名称
     *
     * @param context
     * @return 获取失败返回空字符串
     */
    protected String getVersionName(Context context) {
        // "" means the package lookup failed; the exception is reported the same way as in
        // getVersionCode.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            CrashReport.postCatchedException(e);
        }
        return versionName;
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Each lookup resets the resources configuration to defaults and then calls initLanguage,
        // which reads preferences and reapplies the locale through Quick. Every string, colour or
        // layout lookup in this activity therefore uses the saved language, at the cost of that
        // work on every call.
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        App.getInstance().initLanguage();
        return res;
    }
}
