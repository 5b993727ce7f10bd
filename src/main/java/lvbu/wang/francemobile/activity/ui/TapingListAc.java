/*
 * Scans for Bluetooth LE devices with FastBle and lists only those whose advertising record
 * matches a fixed byte pattern. Picking one connects through TapingService, and TapingDeAc opens
 * once the connection reports a level. Each onResume clears the list and starts a fresh scan. The
 * refresh icon toggles scanning and spins while a scan runs, and onPause dismisses the connecting
 * dialog.
 */
package lvbu.wang.francemobile.activity.ui;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.data.BleScanState;
import com.clj.fastble.utils.HexUtil;

import java.util.ArrayList;
import java.util.List;

import lvbu.wang.francemobile.R;
import lvbu.wang.francemobile.adapter.BluetoothListAdapter;
import lvbu.wang.francemobile.bean.BluetoothInfoBean;
import lvbu.wang.francemobile.core.BaseActivity;
import lvbu.wang.francemobile.services.TapingService;
import lvbu.wang.francemobile.widgets.CustDialog;

public class TapingListAc extends BaseActivity {

    private ListView listView;
    private BluetoothListAdapter adapter;
    private Animation mOperatingAnim;
    private ImageView imageView;
    private TextView textView;
    private Dialog dialog;
    /**
     * Backing list shared with the adapter. It must be changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<BluetoothInfoBean> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_taping_list);
        setToolbarStyle2(R.mipmap.ic_comm_return, getString(R.string.taping_txt2));
        setLeftClickListener(v -> finish());

    }

    @Override
    protected void init() {

        listView = findViewById(R.id.lst_bluetooth);
        imageView = findViewById(R.id.img_refresh);
        textView = findViewById(R.id.tv_scan);

        mOperatingAnim = AnimationUtils.loadAnimation(this, R.anim.bluetoothlist_refresh_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        mOperatingAnim.setInterpolator(lin);

        data = new ArrayList<>();
        adapter = new BluetoothListAdapter(this, data);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {

            View dialogView = LayoutInflater.from(this).inflate(R.layout.view_connect_bluetooth, null);
            ((TextView) dialogView.findViewById(R.id.tv_connectProcess)).setText(
                    getString(R.string.xml_comm_bluetoothStatus_connectingDevice)
            );
            // A new dialog is built on each click, and the field keeps the latest one for onPause
            // to dismiss.
            dialog = new CustDialog.Builder(this, dialogView).create();
            //判断弹窗防止崩溃
            if (!isFinishing() && !dialog.isShowing()) {
                dialog.show();
            }
            // The address is upper-cased before connecting. The level from the callback is passed
            // to TapingDeAc as the dianliang extra.
            TapingService.getInstance().connTaping(data.get(position).getAddress().toUpperCase(), level -> {
                Intent intent = new Intent(this, TapingDeAc.class);
                intent.putExtra("dianliang", level);
                startActivity(intent);
            });

        });
        imageView.setOnClickListener(v -> {
            // The idle state starts a scan. Any other state is treated as a running scan and
            // stopped.
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_IDLE){
                start();
            } else {
                stop();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        imageView.clearAnimation();
        mOperatingAnim = null;
        stop();
    }


    private void start() {

        // Clearing first keeps results from an earlier scan out of the new list.
        data.clear();
        adapter.notifyDataSetChanged();
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                imageView.clearAnimation();
                textView.setText(getString(R.string.bluetoothList_scan));
            }

            @Override
            public void onScanStarted(boolean success) {
                // The animation and label follow the scan: spinning with the stop text while
                // running, and still with the scan text after onScanFinished.
                imageView.startAnimation(mOperatingAnim);
                textView.setText(getString(R.string.bluetoothList_stop));

            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                String re = HexUtil.formatHexString(bleDevice.getScanRecord());
                System.out.println(re);
                if (bleDevice == null || bleDevice.getScanRecord() == null) {
                    return;
                }
                // Only the fifth structure is checked, and it must start with length 3 followed by
                // bytes 3, 0x16 and 0x18. Records yielding fewer than five structures are skipped,
                // including those where parsing stopped early.
                List<byte[]> list = decordScanRecord(bleDevice.getScanRecord());
                if (list.size() < 5) {
                    return;
                }
                byte[] b = (byte[]) list.toArray()[4];
                if (b.length >= 4 && b[0] == 3 && b[1] == 3 && b[2] == 0x16 && b[3] == 0x18) {
                    data.add(new BluetoothInfoBean(bleDevice.getName(), bleDevice.getMac(), bleDevice.getRssi() + ""));
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void stop() {

        // Cancels only during STATE_SCANNING, so calling stop while idle, as onDestroy may, does
        // nothing.
        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING)
            BleManager.getInstance().cancelScan();

    }

    // Splits the first five length-prefixed structures of an advertising record
    public static List<byte[]> decordScanRecord(byte[] data) {
        List<byte[]> mList = new ArrayList<>();
        int index = 0;
        for (int j = 0; j < 5; j++) {
            if (index >= data.length) {
                break;
            }
            // Java bytes are signed, so a length byte of 0x80 or more reads as negative and ends
            // parsing. A length longer than the bytes left also ends it.
            int num = data[index];
            if (num < 0 || num > data.length - index - 1) {
                break;
            }
            // Each entry keeps its length byte at index 0. A zero length yields the one-byte array
            // {0} and advances a single byte, so zero padding still counts toward the five.
            byte[] bs = new byte[num + 1];
            bs[0] = (byte) num;
            index++;
            for (int i = 0; i < num; i++) {
                bs[i + 1] = data[i + index];
            }
            mList.add(bs);
            // Trace for {2,1,6,3,3,0x16,0x18}: j=0 reads num 2, copies {2,1,6} and sets index to
            // 3. j=1 reads num 3, copies {3,3,0x16,0x18} and sets index to 7. j=2 finds the end
            // and returns two entries.
            index += num;
        }
        return mList;

    }

}
