package com.jalrivio.ruskin.server.rbrinstrument.logger;

/**
 Convenience class for dealing with the various hardware resources of the instrument.
 */
public class RBRInstrResources {
    
    /**
     * The logger is held by reference, so the caller shares this instance.
     */
    private RBRPhysicalLogger si;

    public RBRInstrResources(RBRPhysicalLogger rbrSerialInterface) {
        si = rbrSerialInterface;
    }
}
