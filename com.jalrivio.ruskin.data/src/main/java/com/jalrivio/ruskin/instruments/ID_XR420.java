/*
 * Builds an XR-420 description from a caller-supplied channel list and per-channel 6 Hz flags. It
 * derives one autoranging triple per channel from the channel key and its flag. It also takes the
 * largest latency that any channel's leading character calls for. The generic instance stays
 * referenced as xrCommon because its map is this object's map. channels and is6HzEnabled are
 * indexed together, so is6HzEnabled must be at least as long as channels and hold no null
 * elements.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_XR420 extends LoggerDescription {
    public ID_XR420(String[] channels, boolean has6HzProfiling, Boolean mlm, Boolean[] is6HzEnabled) {

        LoggerDescription xrCommon = (new CreateGenericInstrument());
        map = xrCommon.map;
        store(LDKey.MODEL, "XR-420");

        store(LDKey.CHANNELS, channels);

        store(LDKey.BATTERYVOLTAGE, 12000);

        // Each row has three elements and is replaced below, so none stays null.
        Integer[][] autoRanging = new Integer[channels.length][3];
        for (int i=0; i<channels.length; i++) {
            // Chlorophyll, rhodamine or UV fluorometry with 6 Hz on gets {0, 3, 2}. For example, a
            // rhodamine channel with flag true yields {0, 3, 2}, while the same channel with flag
            // false falls through to {3, 0, 0}.
            if (is6HzEnabled[i] && ((channels[i].equals(ChannelKeyEnum.FLUOROMETRY_CHLOROPHYLL.getKey())) || (channels[i].equals(ChannelKeyEnum.FLUOROMETRY_RHODAMINE.getKey())) || (channels[i].equals(ChannelKeyEnum.FLUOROMETRY_UV.getKey())))) {
                autoRanging[i] = new Integer[]{0, 3, 2};
            }
            else if (is6HzEnabled[i] && channels[i].equals(ChannelKeyEnum.TURBIDITY.getKey()) ) {
                autoRanging[i] = new Integer[]{0, 3, 1};
            }
            else {
                // Any other channel, or a 6 Hz channel whose flag is false, gets {3, 0, 0}.
                autoRanging[i] = new Integer[]{3, 0, 0};
            }
        }

        store(LDKey.AUTORANGINGINFO, autoRanging);

        String containerKey = "NO_CONTAINER";
        if (mlm) { containerKey = "MLM";}
        store(LDKey.CONTAINERKEY, containerKey);

        store(LDKey.CALIBRATIONHISTORY, GenerateGeneralCalibrationHistory(channels, 3));

        // xrCommon and this object hold the same map object, so storing through xrCommon reaches
        // this description's map too.
        if (has6HzProfiling) { xrCommon.store(LDKey.MINIMUMINTEGERSAMPLINGPERIOD, 2); }

        store(LDKey.HASAVERAGING, true);

        // latency depends on the slowest channel, keyed by the channel key's first character
        Integer sampleLatency = 300;
        // Starts at 300, and each channel can only raise the value through Math.max. Channels are
        // [Z.., O..] gives 460, then 7000. Leading characters with no case leave the value
        // unchanged, and an empty channel array keeps 300.
        for (int i=0; i<channels.length; i++) {
            // An empty channel key makes charAt(0) throw StringIndexOutOfBoundsException.
            switch (channels[i].charAt(0)) {

                case 'Z': case ':': case 'F': case 'G':
                case '5': case '2':
                case '6': case '4': case '9': case '0':
                case '8': case ';': case '1': case '3':
                    sampleLatency = Math.max(sampleLatency, 460);
                    break;
                case '7':
                case 'Y':
                    sampleLatency = Math.max(sampleLatency, 860);
                    break;
                case 'N':
                    sampleLatency = Math.max(sampleLatency, 4860);
                    break;
                case 'I':
                    // Only keys starting with 'I' depend on the 6 Hz flag: true raises the floor
                    // to 5860, false to 4860.
                    if (is6HzEnabled[i] == true) {
                        sampleLatency = Math.max(sampleLatency, 5860);
                    }
                    else {
                        sampleLatency = Math.max(sampleLatency, 4860);
                    }
                    break;
                case 'L':
                    sampleLatency = Math.max(sampleLatency, 1700);
                    break;
                case 'O':
                    sampleLatency = Math.max(sampleLatency, 7000);
                    break;
            }
        }
        store(LDKey.SAMPLELATENCY, sampleLatency);
    }
}
