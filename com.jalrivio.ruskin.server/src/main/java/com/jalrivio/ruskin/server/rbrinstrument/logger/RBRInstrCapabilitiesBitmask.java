/*
 * Wraps a capability bitmask read from an instrument and builds a separate mask of capability bits
 * to send back. Each capability has a test method that reads the bit at its Caps address minus one
 * from the stored mask. Its set and clear methods change that same bit only in the outgoing mask,
 * which getNewMask returns. The stored mask is not changed after construction, so tests keep
 * reporting the original capabilities whatever set or clear calls were made. Extended data range
 * is kept apart from both masks, in its own flag with inverted values.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger;

import static com.jalrivio.ruskin.server.rbrinstrument.logger.RBRUtilities.clearBit;
import static com.jalrivio.ruskin.server.rbrinstrument.logger.RBRUtilities.setBit;
import static com.jalrivio.ruskin.server.rbrinstrument.logger.RBRUtilities.testBit;

import com.jalrivio.ruskin.server.rbrinstrument.logger.constants.Caps;

/**
 Convenience class for reading, testing and setting bits in the device's
 capabilities bitmask.
 */
public class RBRInstrCapabilitiesBitmask {

    /**
     * Capabilities as given to the constructor; every isCapable method except the
     * extended-data-range one reads from this field and none writes to it.
     */
    Integer bitMask = 0;
    /**
     * Outgoing mask; -1 in Java's two's complement has all 32 bits set, so it starts with every
     * bit on and the set and clear methods then change single bits.
     */
    Integer newMask = -1;
    /**
     * Inverted flag: 0 means extended data range was set and 1 means it was cleared or never
     * touched.
     */
    Integer extendedCapability = 1;

    /**
     * The given mask is stored as is, with no check for null or range.
     */
    public RBRInstrCapabilitiesBitmask(Integer mask) {
        bitMask = mask;
    }

    /**
     * Holds the result of every set and clear call made so far, applied in call order on top of
     * the initial all-ones value.
     */
    public Integer getNewMask() {
        return newMask;
    }

    /**
     * Caps addresses are one-based while bit indexes start at zero, so an address of 3 selects bit
     * index 2; the same offset is used by every capability below.
     */
    public boolean isCapableAveraging() {
        return testBit(bitMask, Caps.BURST.Address()-1);
    }

    /**
     * Writes only to the outgoing mask, so isCapableAveraging still returns the device's original
     * answer afterwards.
     */
    public void setAveragingBit() {
        newMask = setBit(newMask, Caps.BURST.Address()-1);
    }

    public void clearAveragingBit() {
        newMask = clearBit(newMask, Caps.BURST.Address()-1);
    }

    public boolean isCapableProfiling() {
         return testBit(bitMask, Caps.PROFILING.Address()-1);
    }

    public void setProfilingBit() {
        newMask = setBit(newMask, Caps.PROFILING.Address()-1);
    }

    public void clearProfilingBit() {
        newMask = clearBit(newMask, Caps.PROFILING.Address()-1);
    }

    public boolean isCapableDiagnosticTests() {
         return testBit(bitMask, Caps.TEST.Address()-1);
    }

    public void setDiagnosticTestsBit() {
        newMask = setBit(newMask, Caps.TEST.Address()-1);
    }

    public void clearDiagnosticTestsBit() {
        newMask = clearBit(newMask, Caps.TEST.Address()-1);
    }

    public boolean isCapableEngUnits() {
         return testBit(bitMask, Caps.ENGUNITS.Address()-1);
    }

    public void setEngUnitsBit() {
        newMask = setBit(newMask, Caps.ENGUNITS.Address()-1);
    }

    public void clearEngUnitsBit() {
        newMask = clearBit(newMask, Caps.ENGUNITS.Address()-1);
    }

    public boolean isCapableExtPower() {
        return testBit(bitMask, Caps.EXTPOWER.Address()-1);
    }

    public void setExtPowerBit() {
        newMask = setBit(newMask, Caps.EXTPOWER.Address()-1);
    }

    public void clearExtPowerBit() {
        newMask = clearBit(newMask, Caps.EXTPOWER.Address()-1);
    }

    public boolean isCapableFrontEndComms() {
         return testBit(bitMask, Caps.FEOPEN.Address()-1);
    }

    public void setFrontEndCommsBit() {
        newMask = setBit(newMask, Caps.FEOPEN.Address()-1);
    }

    public void clearFrontEndCommsBit() {
        newMask = clearBit(newMask, Caps.FEOPEN.Address()-1);
    }

    public boolean isCapableHFsampling() {
         return testBit(bitMask, Caps.HI_RATE.Address()-1);
    }

    public void setHFsamplingBit() {
        newMask = setBit(newMask, Caps.HI_RATE.Address()-1);
    }

    public void clearHFsamplingBit() {
        newMask = clearBit(newMask, Caps.HI_RATE.Address()-1);
    }

    public boolean isCapableHysteresis() {
         return testBit(bitMask, Caps.HYSTERESIS.Address()-1);
    }

    public void setHysteresisBit() {
        newMask = setBit(newMask, Caps.HYSTERESIS.Address()-1);
    }

    public void clearHysteresisBit() {
        newMask = clearBit(newMask, Caps.HYSTERESIS.Address()-1);
    }

    public boolean isCapableModemCtr() {
         return testBit(bitMask, Caps.MODEM.Address()-1);
    }

    public void setModemCtrBit() {
        newMask = setBit(newMask, Caps.MODEM.Address()-1);
    }

    public void clearModemCtrBit() {
        newMask = clearBit(newMask, Caps.MODEM.Address()-1);
    }

    public boolean isCapableRealtime() {
         return testBit(bitMask, Caps.REALTIME.Address()-1);
    }

    public void setRealtimeBit() {
        newMask = setBit(newMask, Caps.REALTIME.Address()-1);
    }

    public void clearRealtimeBit() {
        newMask = clearBit(newMask, Caps.REALTIME.Address()-1);
    }

    public boolean isCapableThresholding() {
         return testBit(bitMask, Caps.THRESHOLDING.Address()-1);
    }

    public void setThresholdingBit() {
        newMask = setBit(newMask, Caps.THRESHOLDING.Address()-1);
    }

    public void clearThresholdingBit() {
        newMask = clearBit(newMask, Caps.THRESHOLDING.Address()-1);
    }

    public boolean isCapableAdvancedFeatures() {
         return testBit(bitMask, Caps.ADVANCED.Address()-1);
    }

    public void setAdvancedFeaturesBit() {
        newMask = setBit(newMask, Caps.ADVANCED.Address()-1);
    }

    public void clearAdvancedFeaturesBit() {
        newMask = clearBit(newMask, Caps.ADVANCED.Address()-1);
    }

    public boolean isCapableWaves() {
         return testBit(bitMask, Caps.WAVES.Address()-1);
    }

    public void setWavesBit() {
        newMask = setBit(newMask, Caps.WAVES.Address()-1);
    }

    public void clearWavesBit() {
        newMask = clearBit(newMask, Caps.WAVES.Address()-1);
    }

    public boolean isCapablePuck() {
         return testBit(bitMask, Caps.MBARI_PUCK.Address()-1);
    }

    public void setPuckBit() {
        newMask = setBit(newMask, Caps.MBARI_PUCK.Address()-1);
    }

    public void clearPuckBit() {
        newMask = clearBit(newMask, Caps.MBARI_PUCK.Address()-1);
    }

    /**
     * The test, set and clear methods for multidrop all use the MULTIDROP address, just as every
     * other capability uses its own single address.
     */
    public boolean isCapableMulti485() {
         return testBit(bitMask, Caps.MULTIDROP.Address()-1);
    }

    public void setMulti485Bit() {
        newMask = setBit(newMask, Caps.MULTIDROP.Address()-1);
    }

    public void clearMulti485Bit() {
        newMask = clearBit(newMask, Caps.MULTIDROP.Address()-1);
    }

    // Extended data range is always reported as supported.
    public boolean isCapableExtendedDataRange() {
        return true;
   }

    /**
     * Setting stores 0 rather than a bit in the outgoing mask, so callers must read
     * getExtendedDataRangeBit to send this value.
     */
    public void setExtendedDataRangeBit() {
        extendedCapability = 0;
    }

    /**
     * Clearing restores the starting value of 1.
     */
    public void clearExtendedDataRangeBit() {
        extendedCapability = 1;
    }

    public Integer getExtendedDataRangeBit() {
        return extendedCapability;
    }

    /**
     * Battery readout can only be tested; there are no set or clear methods for it, so it never
     * reaches the outgoing mask except through the initial all-ones value.
     */
    public boolean isCapableBatteryReadout() {
        return testBit(bitMask, Caps.BATTERY.Address()-1);
    }
}
