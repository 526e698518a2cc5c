package com.jalrivio.ruskin.server.common.exceptions;

/**
 * The instrument does not support the requested capability.
 */
public class InstrCapabilityUnsupportedException extends InstrCapabilityException {

    private static final long serialVersionUID = 5956404833994547545L;

    public InstrCapabilityUnsupportedException(String capability) {
        super("Instrument does not support the " + capability + " capability");
    }
}
