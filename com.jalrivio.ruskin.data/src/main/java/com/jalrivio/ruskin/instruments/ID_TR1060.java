/*
 * Builds the TR-1060 description with one temperature channel. It differs from the TR-1050 setup
 * by storing a false battery-voltage flag before the container key and calibration history.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TR1060 extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey() };

    public ID_TR1060(Boolean mlm) {

        map = (new CreateGenericInstrument()).map;
        store(LDKey.MODEL, "TR-1060");

        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}});

        // no battery voltage info!
        store(LDKey.HASBATTERYVOLTAGE, false);

        // A null mlm throws NullPointerException at the unboxing in the next line.
        String containerKey = "NO_CONTAINER";
        if (mlm) { containerKey = "MLM";}
        store(LDKey.CONTAINERKEY, containerKey);

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));
    }
}
