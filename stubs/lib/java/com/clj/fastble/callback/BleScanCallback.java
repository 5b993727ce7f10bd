// Replacement for the FastBle library (not served by any registry): scan events, on the main thread.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /** Once per device (by mac) and scan. */
    public abstract void onScanning(BleDevice bleDevice);

    /** On timeout or cancelScan, with every device the scan found. */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
