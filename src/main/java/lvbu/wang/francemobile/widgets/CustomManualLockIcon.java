/*
 * Shows the lock state of the connected device as a selectable icon with a loading spinner, and
 * toggles that state over Bluetooth when tapped. A tap checks the stored connection state and
 * shows the spinner and a progress dialog. After 200 ms it starts a worker thread that sends the
 * lock or unlock command, and the reply decides whether the icon flips. The icon's selected flag
 * is the shared state: true means locked, and the next tap asks for its opposite. View changes are
 * posted through HandlerUtil.runOnUiThread, so these methods can be called from the worker thread.
 */
package lvbu.wang.francemobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ant.liao.GifView;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.bean.SendCommandResult;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.diff.DiffUtil;
import lvbu.wang.francemobile.ping.utils.L;
import lvbu.wang.francemobile.ping.utils.ToastUtil;
import lvbu.wang.francemobile.ping.widgets.CustomProgress;
import lvbu.wang.francemobile.services.BluetoothLEService;
import lvbu.wang.francemobile.utils.CommandUtils;
import lvbu.wang.francemobile.utils.HandlerUtil;

public class CustomManualLockIcon extends RelativeLayout {

    private GifView loadingV;
    private ImageView connStateIv;

    public CustomManualLockIcon(Context context) {
        this(context, null);
    }

    public CustomManualLockIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomManualLockIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.custom_manual_lock_icon, this);
        connStateIv = (ImageView) findViewById(R.id.conn_state_iv);
        loadingV = (GifView) findViewById(R.id.loading_v);
        loadingV.setGifImage(R.mipmap.ic_main_loading_circle);
        // Starts with the image DiffUtil gives for -1 and selected false, so the first tap asks to
        // lock.
        conn(-1);
        setOnClickListener(view -> {
            // 2 = connected
            if (BaseActivity.getMotorDefault_bluetooth_connect_state(getContext()) != 2) {
                // Without a connection nothing is sent; the spinner is hidden and a toast explains
                // why.
                hideConnIng();
                ToastUtil.showShortToast(getContext(), getContext().getString(R.string.toast_comm_bleIsNotConnect));
                return;
            }
            connIng();
            showProcess();
            // sendCommandByBluetooth returns its result directly, so the wait happens on the new
            // thread rather than the UI thread. The target is read from the icon when the delay
            // ends: an unselected (unlocked) icon sends lock = true.
            HandlerUtil.runOnUiThreadDelay(() ->
                            new Thread(() -> lockCommand(!connStateIv.isSelected())).start()
                    , 200L);
        });
    }

    public void connIng() {
        HandlerUtil.runOnUiThread(() -> loadingV.setVisibility(VISIBLE));
    }

    public void hideConnIng() {
        HandlerUtil.runOnUiThread(() -> loadingV.setVisibility(GONE));
    }

    /**
     * Maps true to image state 1 and false to 0, the same states conn(int) uses.
     */
    public void conn(Boolean locked) {
        HandlerUtil.runOnUiThread(() -> {
            connStateIv.setSelected(locked);
            if (locked) {
                connStateIv.setImageResource(DiffUtil.getLockState(getContext(), 1));
                loadingV.setVisibility(GONE);
            } else {
                connStateIv.setImageResource(DiffUtil.getLockState(getContext(), 0));
                loadingV.setVisibility(GONE);
            }
        });
    }

    /**
     * Only state 1 marks the icon selected, so any other value, including -1, counts as unlocked
     * for the next tap.
     */
    public void conn(int state) {
        HandlerUtil.runOnUiThread(() -> {
            connStateIv.setSelected(state == 1);
            connStateIv.setImageResource(DiffUtil.getLockState(getContext(), state));
            loadingV.setVisibility(GONE);
        });
    }

    private void lockCommand(Boolean lock) {
        // The value string is "01" when locking and "00" when unlocking.
        SendCommandResult scr = BluetoothLEService.sendCommandByBluetooth("0B" + "A0", CommandUtils.getSetCommand("A0", lock ? "01" : "00"));
        L.e("mainNewProtocol", "lock command scr = " + scr.toString());
        // On failure the icon keeps its old image and selected flag, so the next tap asks for the
        // same state again.
        if (scr.isResult()) {
            conn(lock ? 1 : 0);
        } else {
            hideConnIng();
        }
        // Runs after both outcomes so the progress dialog opened by the tap closes.
        hideProcess();
    }

    public void showProcess() {
        HandlerUtil.runOnUiThread(() -> CustomProgress.show(getContext(), getContext().getString(R.string.modify_lock_state), false, null));
    }

    public void hideProcess() {
        HandlerUtil.runOnUiThread(CustomProgress::dissMiss);
    }

}
