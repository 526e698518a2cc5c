/*
 * Checked exception for instrument capability problems. It keeps its message in its own field,
 * which both getError and toString return.
 */
package com.jalrivio.ruskin.server.common.exceptions;

/**
 * A generic exception concerning an instrument's capabilities.
 *
 */

@SuppressWarnings("nls")
public class InstrCapabilityException extends Exception {

    private static final long serialVersionUID = -815162012981203022L;
    private String exceptionMessage;

    public InstrCapabilityException(String exceptionMessage) {
        super(exceptionMessage);
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * Here the superclass message and the stored error differ: getMessage gives the default
     * sentence, while getError and toString give "unknown".
     */
    public InstrCapabilityException() {
        super("Instrument capability exception");
        this.exceptionMessage = "unknown";
    }

    public String getError() {
        return exceptionMessage;
    }

    @Override
    public String toString() {
        return exceptionMessage.toString();
    }
};
