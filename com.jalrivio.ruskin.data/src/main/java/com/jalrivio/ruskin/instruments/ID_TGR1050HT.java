/*
 * Builds the TGR-1050-HT description with one pressure channel. On top of the common entries it
 * stores a battery voltage of 12000, a container key chosen by mlm, and turns averaging on.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TGR1050HT extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.PRESSURE.getKey() };

    public ID_TGR1050HT(Boolean mlm) {

        map = (new CreateGenericInstrument()).map;
        store(LDKey.MODEL, "TGR-1050-HT");

        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}});

        // Stored as an Integer, not a floating-point value.
        store(LDKey.BATTERYVOLTAGE, 12000);

        String containerKey = "NO_CONTAINER";
        if (mlm) { containerKey = "MLM";}
        store(LDKey.CONTAINERKEY, containerKey);

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));

        store(LDKey.HASAVERAGING, true);
    }
}
