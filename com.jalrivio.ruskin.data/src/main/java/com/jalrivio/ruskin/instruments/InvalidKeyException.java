package com.jalrivio.ruskin.instruments;

/**
 * Checked exception carrying no message or cause; throwers must declare it.
 */
public class InvalidKeyException extends Exception {
    public InvalidKeyException() {
    }
}
