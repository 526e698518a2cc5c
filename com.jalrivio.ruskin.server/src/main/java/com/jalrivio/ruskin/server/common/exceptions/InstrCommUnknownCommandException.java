package com.jalrivio.ruskin.server.common.exceptions;

/**
 * The instrument did not recognise the command it was sent.
 *
 */
public class InstrCommUnknownCommandException extends InstrCommException {

    private static final long serialVersionUID = 6183302371584455712L;

    public InstrCommUnknownCommandException(String exceptionMessage) {
        super(exceptionMessage);
    }

}
