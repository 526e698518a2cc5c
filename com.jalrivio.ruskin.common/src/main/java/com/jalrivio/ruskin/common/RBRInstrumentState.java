/*
 * Maps each instrument status code to a localized message, an English message and stopped/logging
 * flags, and looks states up by code. Callers pass a raw status value to hexToState to get the
 * state, or to toRBRStateToString for only the localized text, which falls back to a generic
 * message when no state matches.
 */
package com.jalrivio.ruskin.common;

import com.jalrivio.ruskin.common.l10n.Messages;

import java.util.Locale;

/**
 * RBR instrument status states, each identified by its hex state value.
 *
 */
public enum RBRInstrumentState {
    /**
     * Four-argument states leave isLogging false, and only the three five-argument states set it
     * true, so STATE_LOGGING_SUSPENDED counts as neither stopped nor logging.
     */
    STATE_NOT_ENABLED(0x0000, Messages.RBRInstrumentState0, "Not enabled", true),
    STATE_NOT_YET_LOGGING(0x0100, Messages.RBRInstrumentState1, "Schedule enabled", false, true),
    STATE_LOGGING(0x0200, Messages.RBRInstrumentState2, "Logging in progress", false, true),
    STATE_LOGGING_STOPPED_AFTER_END_TIME(0x0401, Messages.RBRInstrumentState3, "Stopped, schedule complete", true),
    STATE_LOGGING_STOPPED_STOP_COMMAND(0x0402, Messages.RBRInstrumentState4, "Stopped, user request", true),
    STATE_LOGGING_STOPPED_MEMORY_FULL(0x0403, Messages.RBRInstrumentState5, "Stopped, memory full", true),
    STATE_LOGGING_STOPPED_CONFIG_ERROR(0x0405, Messages.RBRInstrumentState6, "Stopped, internal error", true),    
    STATE_LOGGING_SUSPENDED(0x0500, Messages.RBRInstrumentState7, "Logging paused", false),
    STATE_LOGGING_PROFILE(0x0600, Messages.RBRInstrumentState8, "Logging in progress", false, true),
    STATE_ERASING_MEMORY(0x7f00, Messages.RBRInstrumentState9, "Erasing memory", false),
    STATE_MEMORY_ERROR(0x8000, Messages.RBRInstrumentState10, "Memory fault", false);

    private String message;
    private String englishMessage;
    private Short hexValue;
    private boolean isStopped;
    private boolean isLogging = false;

    RBRInstrumentState (Integer value, String message, String englishMessage, boolean isStopped) {
        // shortValue keeps the low 16 bits, so 0x8000 is stored as -32768 while the other codes
        // keep their values.
        this.hexValue = value.shortValue();
        this.message = message;
        this.englishMessage = englishMessage;
        this.isStopped = isStopped;
    }
    
    RBRInstrumentState (Integer value, String message, String englishMessage, boolean isStopped, boolean isLogging) {
        // Sets the shared fields first, then replaces the false default of isLogging.
        this(value, message, englishMessage, isStopped);
        this.isLogging = isLogging;
    }

    public Short getHexValue() {
        return hexValue;
    }

    public String getEnglishMessage() {
        return englishMessage;
    }

    public String getMessage() {
        return message;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public boolean isLogging() {
        return isLogging;
    }

    @Override
    public String toString() {
        // %6h prints the Short's hash code, which equals its value, in hex right-aligned to six
        // characters, so STATE_LOGGING gives "   200 Logging in progress"; Locale.ENGLISH keeps
        // this independent of the default locale.
        return String.format(Locale.ENGLISH, "%6h %s", hexValue, englishMessage);
    }

    /**
     * Return the State object which has a hex value equal to the given value
     * @param value the state value to look up
     * @return the matching state, or null if there is none
     */
    public static RBRInstrumentState hexToState(int value) {
        // A linear scan over all states in which the Short is unboxed and widened to int for the
        // comparison.
        for (RBRInstrumentState state : RBRInstrumentState.values()) {
            if (value == state.getHexValue()){
                return state;
            }
        }

        return null;
    }

    /**
     * @param value Short i.e. 0x0000
     * @return RBR State in message form
     */
    public static String toRBRStateToString(int value) {
        for (RBRInstrumentState state : RBRInstrumentState.values()) {
            if (value == state.getHexValue()){
                return state.getMessage();
            }
        }

        return Messages.RBRInstrumentState12;
    }
}
