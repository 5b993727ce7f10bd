/*
 * Asks the server whether the bike behind the current Bluetooth address is reported lost and, if
 * so, walks the user through unlocking it. getLostInfo calls isLost, which queries the server on a
 * ThreadPool task. A "lost" status triggers onNeedToLock on the UI thread, which forwards to the
 * caller, uploads device and location details, and shows a non-cancelable password dialog. The
 * password goes to verifyPsw on another pool task. Only a successful check reaches the caller's
 * onServiceUnLockSuc with the dialog, which leaves dismissing it to the caller.
 */
package lvbu.wang.francemobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.lost.LostInfoBean;
import lvbu.wang.francemobile.bean.lost.VerifyLostPswBean;
import lvbu.wang.francemobile.core.App;
import lvbu.wang.francemobile.http.HttpHelp;
import lvbu.wang.francemobile.manager.ThreadPool;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.ToastUtil;

public class LostUtil {

    /**
     * The address is taken from App's motor info. The wrapper listener's onServiceUnLockSuc is
     * empty, so the caller hears nothing when the bike is not lost or the query fails.
     */
    public static void getLostInfo(Activity activity, LostUtil.OnLostModeLis listener) {
        String bluetoothAddress = App.getInstance().getMotorInfo().getBluetoothAddress();
        isLost(activity, bluetoothAddress, new LostUtil.OnLostModeLis() {
            @Override
            public void onNeedToLock() {
                listener.onNeedToLock();

                upDevInfo(activity, bluetoothAddress);
                dialog(activity, bluetoothAddress, listener);
            }

            @Override
            public void onServiceUnLockSuc(AlertDialog mAlertDialog) {

            }
        });

    }

    /**
     * 单纯的用于判断是否启动锁定车辆的逻辑
     */
    public static void isLost(Activity activity, String
            bluetoothAddress, LostUtil.OnLostModeLis listener) {

        // A null or empty address returns at once without calling either listener method.
        if (bluetoothAddress == null || bluetoothAddress.isEmpty()) {
            return;
        }

        ThreadPool.getInstance().addTask(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("bluetoothAddress", bluetoothAddress);
            params.put("sign", Quick.sign());
            String result = HttpHelp.getData("api/lost/get_lostdetail_onlost", params, false, activity);
            L.e("TAG", "lost info : " + result);
            try {
                Gson gson = new Gson();
                LostInfoBean bean = gson.fromJson(result, LostInfoBean.class);
                // An unparsable or empty response throws here, either through Gson or through bean
                // being null. It then lands in the catch, so it is treated the same as not lost.
                if (EmptyUtil.isNotEmptys(bean, bean.getLostStatus()) && bean.getLostStatus().equals("lost")) {
                    activity.runOnUiThread(() -> listener.onNeedToLock());
                } else {
                    L.e("TAG", "未遗失");
                    // Unlike onNeedToLock, this call runs on the pool thread, not on the UI
                    // thread.
                    listener.onServiceUnLockSuc(null);
                }
            } catch (Exception e) {
                listener.onServiceUnLockSuc(null);
            }
        });
    }

    private static void dialog(Activity activity, String bluetoothAddress, OnLostModeLis listener) {
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        EditText et = new EditText(activity);

        et.setTextSize(12);
        et.setHint(activity.getString(R.string.lost_et_hint));

        TextView textView = new TextView(activity);
        textView.setTextSize(11);
        textView.setPadding(100, 10, 10, 0);
        textView.setText("1231231");
        ll.addView(et);
        ll.addView(textView);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.lost_mode)).setView(ll);
        // A null listener is set here and the real one is attached after show(), because getButton
        // returns the button only once the dialog is shown. A listener set on the button itself
        // also keeps the dialog open after a wrong password.
        builder.setPositiveButton(activity.getString(R.string.lost_un_lock), null);

        AlertDialog mAlertDialog = builder.create();
        mAlertDialog.setCancelable(false);
        // Returning true for the search key consumes it, and every other key passes through;
        // setCancelable(false) already blocks the back key and touches outside the dialog.
        DialogInterface.OnKeyListener keyListener = (dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH;
        mAlertDialog.setOnKeyListener(keyListener);
        mAlertDialog.show();

        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextAppearance(activity, R.style.MyAlertDialog);
        mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextAppearance(activity, R.style.MyAlertDialog);

        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Surrounding spaces are trimmed, and an empty password is rejected locally with a
                // toast without contacting the server.
                String psw = et.getText().toString().trim();
                if (EmptyUtil.isEmpty(psw)) {
                    ToastUtil.showShortToast(activity, activity.getString(R.string.please_input_psw));
                    return;
                }
                verifyPsw(activity, bluetoothAddress, psw, mAlertDialog, listener);
            }
        });
    }

    /**
     * 丢失密码验证
     */
    private static void verifyPsw(Activity activity, String bluetoothAddress, String psw, AlertDialog
            mAlertDialog, OnLostModeLis listener) {
        ThreadPool.getInstance().addTask(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("bluetoothAddress", bluetoothAddress);
            params.put("password", psw);
            params.put("sign", Quick.sign());

            String result = HttpHelp.getData("api/lost/set_lostdetail_found", params, false, activity);
            L.e("TAG", "verify lost psw : " + result);

            Gson gson = new Gson();
            // The body is parsed only when HttpHelp.checkSource accepts it. Otherwise bean stays
            // null and the error toast is shown, leaving the dialog open for another try.
            VerifyLostPswBean bean = HttpHelp.checkSource(result) ? gson.fromJson(result, VerifyLostPswBean.class) : null;
            if (bean != null && bean.isResult()) {
                activity.runOnUiThread(() -> listener.onServiceUnLockSuc(mAlertDialog));
            } else {
                activity.runOnUiThread(() -> ToastUtil.showShortToast(activity, activity.getString(R.string.psw_error)));
            }
        });
    }

    /**
     * 上传设备信息
     */
    private static void upDevInfo(Context context, String bluetoothAddress) {
        // The upload is fire-and-forget: the response is only logged and does not affect the
        // dialog flow.
        ThreadPool.getInstance().addTask(() -> {
            Map<String, Object> params = new HashMap<>();
            params.put("bluetoothAddress", bluetoothAddress);
            params.put("appKind", Quick.codeName());
            params.put("language", Quick.languageCode(context));
            params.put("deviceInfo", "AppInfo\uff1a" + AppUtil.getAppInfo().toString() + "DeviceInfo\uff1a" +
                    SystemUtil.getDeviceInfo());
            params.put("ipAddress", SystemUtil.getIPAddress(true));
            // The coordinates come from Hawk keys stored elsewhere, and getString returns null for
            // them if they were never saved.
            params.put("longitude", HawkUtil.getString("TEMP_AMAP_LOCATION_LON"));
            params.put("latitude", HawkUtil.getString("TEMP_AMAP_LOCATION_LAT"));
            params.put("sign", Quick.sign());

            String result = HttpHelp.getData("api/lost/set_lostconnect_insert", params, false, context);
            L.e("TAG", "up device info of lost mode     " + result);
        });
    }

    public interface OnLostModeLis {
        void onNeedToLock();

        /**
         * mAlertDialog is the open password dialog after a successful verification, and null when
         * isLost reports not lost or fails.
         */
        void onServiceUnLockSuc(AlertDialog mAlertDialog);
    }

}
