/*
 * Checked exception for an instrument whose memory is empty; the no-argument constructor leaves
 * the message null.
 */
package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Instrument memory is empty.
 *
 */

public class InstrMemoryEmptyException extends Exception {
    public InstrMemoryEmptyException() {
    }

    public InstrMemoryEmptyException(String exceptionMessage) {
        super(exceptionMessage);
    }

    private static final long serialVersionUID = -224788115477849379L;
}
