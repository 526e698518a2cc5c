/*
 * Abstract checked exception that pairs a message with a severity label; its package-private
 * constructor limits subclasses to this package.
 */
package com.jalrivio.ruskin.exceptions;

public abstract class RBRInstrumentException extends Exception {

    RBRInstrumentException(String errorMessage) {

        super(errorMessage);
    }

    public abstract String getSeverity();

}
