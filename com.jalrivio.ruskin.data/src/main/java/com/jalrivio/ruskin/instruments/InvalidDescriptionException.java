/*
 * Checked exception with no message or cause, which callers must declare or catch.
 */
package com.jalrivio.ruskin.instruments;

public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException() {
    }
}
