/*
 * Builds the TDO-2050 description, with a temperature channel and a dissolved-oxygen saturation
 * channel. The constructor takes no mlm flag, so no container key is stored here.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TDO2050 extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey() };

    public ID_TDO2050() {

        map = (new CreateGenericInstrument()).map;
        store(LDKey.MODEL, "TDO-2050");

        store(LDKey.CHANNELS, channels);
        // Holds one {3, 0, 0} triple per channel, in channel order.
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}, {3, 0, 0}});

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));
    }
}
