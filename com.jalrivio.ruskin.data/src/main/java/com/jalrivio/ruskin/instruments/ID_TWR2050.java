/*
 * Builds the TWR-2050 description with temperature and pressure channels. After the common entries
 * it sets a logging sampling period of 600 and a 60-second averaging duration, and turns
 * averaging, waves and wave recording on.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TWR2050 extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey() };

    public ID_TWR2050(Boolean mlm) {

        // Adopts the generic instance's map, so every store below adds to those entries.
        map = (new CreateGenericInstrument()).map;
        store(LDKey.MODEL, "TWR-2050");

        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}, {3, 0, 0}});

        String containerKey = "NO_CONTAINER";
        if (mlm) { containerKey = "MLM";}
        store(LDKey.CONTAINERKEY, containerKey);

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));

        store(LDKey.LOGGINGSAMPLINGPERIOD, 600);  // 10 mins
        store(LDKey.HASAVERAGING, true);
        store(LDKey.AVERAGINGDURATIONINSECONDS, 60);  // 1 min
        store(LDKey.HASWAVES, true);
        store(LDKey.ISWAVESENABLED, true);
    }
}
