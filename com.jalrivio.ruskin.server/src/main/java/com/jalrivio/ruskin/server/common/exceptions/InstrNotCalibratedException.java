package com.jalrivio.ruskin.server.common.exceptions;

/**
 * The instrument holds no calibration for the channel asked for.
 *
 */
public class InstrNotCalibratedException extends Exception {

    private static final long serialVersionUID = -3121968418203756914L;

    public InstrNotCalibratedException() {
        super("Instrument is not calibrated");
    }

}
