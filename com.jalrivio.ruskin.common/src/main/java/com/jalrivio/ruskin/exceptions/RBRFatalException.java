/*
 * Instrument exception for fatal errors, carrying only the caller's message.
 */
package com.jalrivio.ruskin.exceptions;

public class RBRFatalException extends RBRInstrumentException {

    private static final long serialVersionUID = 6886602398971446502L;

    public RBRFatalException(String errorMessage) {

        super(errorMessage);
    }

    /**
     * Returns a fixed label that callers can read through the abstract base type.
     */
    @Override
    public String getSeverity() {

        return "Fatal error";
    }

}
