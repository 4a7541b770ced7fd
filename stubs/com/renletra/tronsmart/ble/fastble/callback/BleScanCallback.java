// Stand-in for FastBle (com.clj.fastble), which the app carries under its own package:
// the progress of one scan, on the main thread.
package com.renletra.tronsmart.ble.fastble.callback;

import com.renletra.tronsmart.ble.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {

    /**
     * Empty here, so overriding is optional; FastBle makes these abstract.
     */
    public void onScanStarted(boolean success) {
    }

    /** Once for each device, the first time it is seen. */
    public void onScanning(BleDevice bleDevice) {
    }

    /** After the rule's timeout or a cancel, with every device seen. */
    public void onScanFinished(List<BleDevice> scanResultList) {
    }
}
