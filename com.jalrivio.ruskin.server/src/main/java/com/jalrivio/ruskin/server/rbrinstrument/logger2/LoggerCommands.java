/*
 * Groups fixed name sets as nested enums: command names, an allowed/denied permission, an on/off
 * state and key names for key-value pairs. Permission, State and Key can render a constant as
 * lowercase text taken from its name.
 */
package com.jalrivio.ruskin.server.rbrinstrument.logger2;

public class LoggerCommands {

    /**
     * Holds only command names and, unlike Permission, State and Key, has no lowercase helper.
     * SERIAL, PERIOD and BAUDRATE also appear in Key, but the two enums are separate types.
     */
    public enum Command {
        ABORT,
        ALTITUDE,
        AVERAGE,
        BSL,
        BURST,
        CALIBRATION,
        CALIBRATIONHISTORIES,
        CALIBRATIONHISTORY,
        CHANNEL,
        CHANNELORDER,
        CHANNELS,
        CONFIRMATION,
        CREATECHANNEL,
        DATA,
        DELETECHANNEL,
        ENABLE,
        ENDTIME,
        ERRORLOG,
        FASTAVERAGE,
        FASTBURST,
        FASTCONTINUOUS,
        FASTTIDE,
        FASTWAVE,
        FEBAUD,
        FETCH,
        HELP,
        ID,
        KEY,
        LINK,
        LOCK,
        MEMINFO,
        MEMCLEAR,
        MINIMUMHOSTVERSION,
        NOW,
        OPERATION,
        OUTPUTFORMAT,
        PERMIT,
        POWERSTATUS,
        PROMPT,
        READ,
        RESUME,
        SAMPLING,
        SENSORCHANNEL,
        SERIAL,
        SLEEP,
        STARTTIME,
        STATUS,
        STOP,
        STREAMUSB,
        STREAMSERIAL,
        SVN,
        TIDE,
        VERIFY,
        WAVE,
        WRITE,
        AVERAGING,
        BAUDRATE,
        BURSTING,
        FASTSAMPLING,
        PERIOD
    }

    public enum Permission {
        ALLOWED,
        DENIED;
        /**
         * Derives the text from the constant name, so DENIED gives denied; renaming a constant
         * changes the text it produces.
         */
        public String getLowerCaseText() {
            return this.name().toLowerCase();
        }
    }


    public enum Legacy {
        A
    }


    /**
     * On/off state.
     */
    public enum State {
        ON,
        OFF;
        public String getLowerCaseText() {
            return this.name().toLowerCase();
        }
    }


    /**
     * Key names for key-value pairs.
     */
    public enum Key {
        /**
         * Constant names double as key text through getLowerCaseText, so MINPERIOD yields
         * minperiod and BURSTLENGTH yields burstlength.
         */
        HEADER,
        MODEL,
        VERSION,
        SERIAL,
        USED,
        CAPACITY,
        REMAINING,
        TYPE,
        SIZE,
        SOURCE,
        INT,
        EXT,
        USB,
        LATENCY,
        READTIME,
        MINPERIOD,
        COUNT,
        NAME,
        UNITS,
        MODULE,
        CHANNELINDEX,
        DATETIME,
        PERMISSION,
        STATE,
        INTERVAL,
        SCHEDULE,
        MODE,
        PERIOD,
        BURSTLENGTH,
        BURSTINTERVAL,
        CLEAR,
        BAUDRATE;

        public String getLowerCaseText() {
            return this.name().toLowerCase();
        }

    }


}
