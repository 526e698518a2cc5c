package com.jalrivio.ruskin.server.common.exceptions;

/**
 * The calibration history of the instrument has no episode at the index or time asked for.
 *
 */
public class InstrCalibrationEpisodeDoesNoteExistException extends Exception {

    private static final long serialVersionUID = -7315848846360171129L;

    public InstrCalibrationEpisodeDoesNoteExistException() {
        super("Calibration episode does not exist");
    }

}
