/*
 * Checked exception for a setting the instrument did not accept; with the no-argument constructor,
 * the message stays null.
 */
package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Applying a setting to the instrument failed.
 *
 */
public class InstrSettingFailedException extends Exception {

    private static final long serialVersionUID = 1235291956730360227L;

    public InstrSettingFailedException(String exceptionMessage) {
        super(exceptionMessage);
    }

    public InstrSettingFailedException() {

    }

};
