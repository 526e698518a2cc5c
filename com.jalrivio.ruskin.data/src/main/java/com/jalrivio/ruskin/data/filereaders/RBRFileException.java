package com.jalrivio.ruskin.data.filereaders;

/**
 * An exception to identify errors while reading a file.
 *
 *
 */

public class RBRFileException extends Exception {

    /**
     * Fixed so serialized instances stay readable when the class is recompiled.
     */
    private static final long serialVersionUID = 8752728378205057982L;

    /**
     * Create a new RBRFileException with an associated message.
     * @param message The error message.
     */
    public RBRFileException(String message) {
        super(message);
    }
}
