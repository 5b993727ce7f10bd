/*
 * Switches the main screen between two variants keyed on Quick.version(). A value of 1 selects one
 * bottom panel, one set of text sizes and one set of lock icons, and any other value selects the
 * others. setVisOrGone inflates the variant's bottom panel into bottom_layout, setCenterTxt sizes
 * the connection name and mac labels, and getLockState turns a lock state plus the stored
 * Bluetooth connection state into a mipmap resource id.
 */
package lvbu.wang.francemobile.diff;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lvbu.wang.francemobile.Quick;
import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.core.BaseActivity;

/**
 * 区别类
 */

public class DiffUtil {
    public static void setVisOrGone(Activity activity){
        LayoutInflater inflater = activity.getLayoutInflater();
        inflater.inflate(Quick.version()==1? R.layout.child_main_bottom_fr:R.layout.child_main_bottom_zh, ((RelativeLayout) activity.findViewById(R.id.bottom_layout)));

        // Returning here leaves the power-level seek bar and both fr_exclusive views with whatever
        // visibility their layouts give them.
        if (Quick.version()!=1) return;

        activity.findViewById(R.id.seekBar_powerLevel).setVisibility(View.GONE);
        activity.findViewById(R.id.fr_exclusive_line).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.fr_exclusive_remark).setVisibility(View.VISIBLE);
    }

    public static void setCenterTxt(TextView tv_conn_name,TextView tv_conn_mac){
        if (Quick.version()==1){
            tv_conn_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            tv_conn_mac.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        } else {
            tv_conn_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            tv_conn_mac.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
    }
    /**
     * A stored connection state of 0 replaces lockState with -1, so the unconnected icon wins.
     * Otherwise 0 gives the unlock icon only in version 1 and manual_un_conn elsewhere, and any
     * other value, such as 1 or 2, gives the locked or connected icon.
     */
    public static int getLockState(Context context,int lockState){
        // 蓝牙未连接时按未连接状态显示
        if (BaseActivity.getMotorDefault_bluetooth_connect_state(context)==0)
            lockState = -1;
        System.out.println("======================="+lockState);
        boolean fr = Quick.version()==1;
        int lockStateTmp;
        switch (lockState){
            case -1: // 未连接
                lockStateTmp = R.mipmap.manual_un_conn;
                break;
            case 0: // 解锁
                lockStateTmp = fr?R.mipmap.fr_jiesuo: R.mipmap.manual_un_conn;
                break;
            default:
                lockStateTmp = fr?R.mipmap.fr_suodin: R.mipmap.manual_conn;
                break;
        }
        return lockStateTmp;
    }
}
