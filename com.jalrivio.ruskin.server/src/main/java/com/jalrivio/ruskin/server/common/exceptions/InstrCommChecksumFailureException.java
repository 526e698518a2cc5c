/*
 * Signals a failed checksum on instrument communication; the message is passed up, so getError and
 * toString return it.
 */
package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Checksum check of instrument communication failed.
 *
 */
public class InstrCommChecksumFailureException extends InstrCommException {

    private static final long serialVersionUID = 3704505734801184687L;

    public InstrCommChecksumFailureException(String exceptionMessage) {
        super(exceptionMessage);
    }

}
