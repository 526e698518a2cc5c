/*
 * Builds the TR-1050 description with a single temperature channel. The container key is "MLM"
 * when mlm is true and "NO_CONTAINER" otherwise.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TR1050 extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey() };

    public ID_TR1050(Boolean mlm) {

        map = (new CreateGenericInstrument()).map;
        store(LDKey.MODEL, "TR-1050");

        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}});

        String containerKey = "NO_CONTAINER";
        if (mlm) { containerKey = "MLM";}
        store(LDKey.CONTAINERKEY, containerKey);

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));
    }
}
