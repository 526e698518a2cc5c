/*
 * Builds the TGR-1050 description, with a single depth channel. The constructor takes no mlm flag
 * and stores no container key, so it keeps what the generic instance holds.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TGR1050 extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.DEPTH.getKey() };

    public ID_TGR1050() {

        map = (new CreateGenericInstrument()).map;
        store(LDKey.MODEL, "TGR-1050");

        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}});

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));
    }
}
