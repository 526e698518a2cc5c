/*
 * Checked exception for a bad method argument; unlike IllegalArgumentException, callers must
 * declare or catch it. The no-argument form uses the message "unknown".
 */
package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Illegal argument passed as method parameter
 *
 */
public class RBRIllegalArgumentException extends Exception {

    private static final long serialVersionUID = 7703881695823680460L;

    public RBRIllegalArgumentException(String exceptionMessage) {
        super(exceptionMessage);
    }

    public RBRIllegalArgumentException() {
        super("unknown");
    }
}
