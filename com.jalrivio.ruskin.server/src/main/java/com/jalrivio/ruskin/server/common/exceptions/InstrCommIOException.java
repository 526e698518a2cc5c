package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Communication with the instrument failed - general I/O failure.
 *
 */
public class InstrCommIOException extends InstrCommException {

    private static final long serialVersionUID = -4874618050097072472L;

    public InstrCommIOException(String exceptionMessage) {
        super(exceptionMessage);
    }

}
