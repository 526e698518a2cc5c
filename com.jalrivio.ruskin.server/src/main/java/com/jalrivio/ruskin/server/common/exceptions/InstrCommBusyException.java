/*
 * The instrument-busy case of InstrCommException; its message is what getError and toString
 * return.
 */
package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Instrument is busy.
 *
 */
public class InstrCommBusyException extends InstrCommException {

    private static final long serialVersionUID = -3538150510715919046L;

    public InstrCommBusyException(String exceptionMessage) {
        super(exceptionMessage);
    }

}
