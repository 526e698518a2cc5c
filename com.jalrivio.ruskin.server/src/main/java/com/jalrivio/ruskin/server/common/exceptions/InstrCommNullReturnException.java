/*
 * Signals that instrument communication returned null; the message passes to InstrCommException
 * for getError and toString.
 */
package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Instrument communication returned null.
 *
 */
public class InstrCommNullReturnException extends InstrCommException {

    private static final long serialVersionUID = -4874618050097072472L;

    public InstrCommNullReturnException(String exceptionMessage) {
        super(exceptionMessage);
    }

}
