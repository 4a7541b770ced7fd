// Stand-in for the VM upgrade library's error: why a firmware upload stopped.
package com.qualcomm.qti.libraries.vmupgrade;

public class UpgradeError {

    private final int returnCode;
    private final String text;

    public UpgradeError(int returnCode, String text) {
        this.returnCode = returnCode;
        this.text = text;
    }

    /** Status the device answered with, or -1 when the phone side stopped the upload. */
    public int getReturnCode() {
        return returnCode;
    }

    public String getString() {
        return text;
    }
}
