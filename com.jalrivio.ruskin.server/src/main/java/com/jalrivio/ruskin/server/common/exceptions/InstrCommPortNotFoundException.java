package com.jalrivio.ruskin.server.common.exceptions;

/**
 * The communication port of an instrument was not found.
 *
 */
public class InstrCommPortNotFoundException extends Exception {

    private static final long serialVersionUID = 3147587845713402019L;

    public InstrCommPortNotFoundException(String exceptionMessage) {
        super(exceptionMessage);
    }

}
