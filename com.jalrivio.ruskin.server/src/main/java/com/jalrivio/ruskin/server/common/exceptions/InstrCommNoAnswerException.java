/*
 * Raised when the instrument gives no answer. The no-argument form supplies a default message, so
 * getError and toString still return text.
 */
package com.jalrivio.ruskin.server.common.exceptions;

/**
 * Instrument has not answered.
 *
 */
public class InstrCommNoAnswerException extends InstrCommException {

    private static final long serialVersionUID = -4874618050097072472L;

    public InstrCommNoAnswerException(String exceptionMessage) {
        super(exceptionMessage);
    }

    public InstrCommNoAnswerException() {
        super("No answer from instrument");

    }

}
