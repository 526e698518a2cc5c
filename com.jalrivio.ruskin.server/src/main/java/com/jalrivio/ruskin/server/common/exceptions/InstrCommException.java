/*
 * Base checked exception for instrument communication failures. The message is kept in a field, so
 * getError and toString return it bare, without the class name that Throwable.toString adds.
 */
package com.jalrivio.ruskin.server.common.exceptions;

/**
 * A generic communication exception occurred with an instrument.
 *
 */
@SuppressWarnings("nls")
public class InstrCommException extends Exception {

    private static final long serialVersionUID = -815162012981203022L;
    private String exceptionMessage;

    public InstrCommException(String exceptionMessage) {
        super(exceptionMessage);
        this.exceptionMessage = exceptionMessage;
    }

    public String getError() {
        return exceptionMessage;
    }

    @Override
    public String toString() {
        return exceptionMessage.toString();
    }
};
