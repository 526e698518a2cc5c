/*
 * Instrument exception for warnings, carrying only the caller's message.
 */
package com.jalrivio.ruskin.exceptions;

public class RBRWarningException extends RBRInstrumentException {

    private static final long serialVersionUID = 6886602398971446502L;

    public RBRWarningException(String errorMessage) {

        super(errorMessage);
    }

    /**
     * Returns a fixed label that callers can read through the abstract base type.
     */
    @Override
    public String getSeverity() {

        return "Warning";
    }

}
