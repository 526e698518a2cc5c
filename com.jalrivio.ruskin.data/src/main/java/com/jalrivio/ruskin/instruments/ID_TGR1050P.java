/*
 * Builds the TGR-1050-P description with one pressure channel. The constructor takes no container
 * flag, so only the model, channels, autoranging and calibration history are stored over the
 * generic map.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.cal.GenericCalibration;
import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_TGR1050P extends LoggerDescription {
    private String[] channels = { ChannelKeyEnum.PRESSURE.getKey() };

    public ID_TGR1050P() {

        // Takes over the map of a freshly built CreateGenericInstrument, so this description
        // starts from that instance's entries rather than from an empty map.
        map = (new CreateGenericInstrument()).map;
        store(LDKey.MODEL, "TGR-1050-P");

        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO, new Integer[][] {{3, 0, 0}});

        // build a default calibration (not stored)
        GenericCalibration[] emptyCal = new GenericCalibration[] {
                new GenericCalibration(1.0, 2.0, 3.0, 4.0)
        };
        Object[] calObj = { GenericCalibration.convertCalibrationToObject2D(emptyCal)  } ;

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));
    }
}
