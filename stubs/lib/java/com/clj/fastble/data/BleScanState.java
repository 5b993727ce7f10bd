// Replacement for the FastBle library (not served by any registry): the scan states BleManager reports.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
