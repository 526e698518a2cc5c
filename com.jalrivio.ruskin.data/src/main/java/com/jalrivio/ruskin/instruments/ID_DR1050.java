/*
 * Builds the description of the DR-1050 logger with one pressure channel. It starts from the
 * generic instrument's map, then stores the model name, channels, autoranging triple, container
 * key and calibration history.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_DR1050 extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.PRESSURE.getKey() };

    public ID_DR1050(Boolean mlm) {

        map = (new CreateGenericInstrument()).map;
        store(LDKey.MODEL, "DR-1050");

        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}});

        String containerKey = "NO_CONTAINER";
        // A null mlm throws NullPointerException when it is unboxed here.
        if (mlm) { containerKey = "MLM";}
        store(LDKey.CONTAINERKEY, containerKey);

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));
    }
}
