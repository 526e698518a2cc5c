package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Writing or resetting the instrument's calibration failed.
 *
 */
public class InstrCalibrationFailedException extends Exception {

    private static final long serialVersionUID = 5520470867398172245L;

    public InstrCalibrationFailedException() {
        super("Instrument calibration failed");
    }

}
