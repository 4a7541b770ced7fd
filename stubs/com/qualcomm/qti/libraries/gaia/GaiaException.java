// Stand-in for the GAIA library's exception: a GAIA packet that cannot be built or read.
package com.qualcomm.qti.libraries.gaia;

public class GaiaException extends Exception {

    public GaiaException(String message) {
        super(message);
    }
}
