// Stand-in for FastBle (com.clj.fastble), which the app carries under its own package:
// the scan rules; here only how long a scan runs.
package com.renletra.tronsmart.ble.fastble.scan;

public class BleScanRuleConfig {

    public static final long DEFAULT_SCAN_TIME = 10000;

    private final long scanTimeOut;

    private BleScanRuleConfig(long scanTimeOut) {
        this.scanTimeOut = scanTimeOut;
    }

    /** Milliseconds after which a scan stops by itself; 0 or less: it runs until cancelled. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private long scanTimeOut = DEFAULT_SCAN_TIME;

        public Builder setScanTimeOut(long timeOut) {
            this.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(scanTimeOut);
        }
    }
}
