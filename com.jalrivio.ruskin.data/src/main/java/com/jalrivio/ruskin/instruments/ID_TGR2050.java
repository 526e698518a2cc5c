/*
 * Builds the TGR-2050 description with temperature and pressure channels. It keeps a reference to
 * the generic instance, whose map it shares, and reads the calibrated flag back from that instance
 * before storing container, calibration and averaging entries.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TGR2050 extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey() };

    public ID_TGR2050(Boolean mlm) {

        LoggerDescription tgrCommon = (new CreateGenericInstrument());
        map = tgrCommon.map;
        store(LDKey.MODEL, "TGR-2050");

        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}, {3, 0, 0}});

        // Reads the calibrated flag through tgrCommon and stores it again under the same key;
        // tgrCommon and this object hold the same map object at this point.
        Object isCalibrated = tgrCommon.read(LDKey.ISCALIBRATED);
        store(LDKey.ISCALIBRATED, isCalibrated);

        String containerKey = "NO_CONTAINER";
        if (mlm) { containerKey = "MLM";}
        store(LDKey.CONTAINERKEY, containerKey);

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));

        store(LDKey.HASAVERAGING, true);
    }
}
