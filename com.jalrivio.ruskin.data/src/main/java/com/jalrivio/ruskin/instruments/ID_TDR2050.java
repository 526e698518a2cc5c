/*
 * Builds the TDR-2050 description, with temperature and pressure channels, starting from the
 * generic instrument's map. The container key depends on the mlm flag.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TDR2050 extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey() };

    public ID_TDR2050(Boolean mlm) {

        map = (new CreateGenericInstrument()).map;
        store(LDKey.MODEL, "TDR-2050");

        store(LDKey.CHANNELS, channels);
        // Holds one triple per entry of channels, so adding a channel means adding a row here as
        // well.
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}, {3, 0, 0}});

        String containerKey = "NO_CONTAINER";
        if (mlm) { containerKey = "MLM";}
        store(LDKey.CONTAINERKEY, containerKey);

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));
    }
}
