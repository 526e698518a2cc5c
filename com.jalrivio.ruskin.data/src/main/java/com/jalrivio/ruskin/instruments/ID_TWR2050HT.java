/*
 * Builds the TWR-2050-HT description with temperature and depth channels. It stores a battery
 * voltage of 12000 and a calibration history, and marks waves as supported. Because it takes no
 * mlm flag, no container key is stored.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TWR2050HT extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.DEPTH.getKey() };

    public ID_TWR2050HT() {

        map = (new CreateGenericInstrument()).map;
        store(LDKey.MODEL, "TWR-2050-HT");

        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}, {3, 0, 0}});

        store(LDKey.BATTERYVOLTAGE, 12000);

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));

        store(LDKey.HASWAVES, true);
    }
}
