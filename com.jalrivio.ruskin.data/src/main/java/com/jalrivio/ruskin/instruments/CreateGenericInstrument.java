/*
 * Builds a full set of default logger settings for a generic instrument with a temperature and a
 * pressure channel. The constructor writes every value through the inherited store, so a new
 * instance already holds a filled map. ID_DO1050 and ID_DO1060 take that map from a fresh instance
 * and then store their own model, channels and related entries into it.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

import java.util.Date;
import java.util.Random;

public class CreateGenericInstrument extends LoggerDescription {

        
    public CreateGenericInstrument() {
        Random rand = new Random(new Date().getTime());

        
        store(LDKey.MODEL, "Generic");
        store(LDKey.SERIALNUMBER, 900000);
        store(LDKey.FIRMWAREVERION, 6.2);

        // Two channel keys. The auto-ranging table at the end has two rows to match them, and the
        // DO model classes keep the same pairing with one channel and one row.
        store(LDKey.CHANNELS, new String[]{ChannelKeyEnum.TEMPERATURE.getKey(), ChannelKeyEnum.PRESSURE.getKey()});
        store(LDKey.ISCALIBRATED, true);
     
        //add default calibration coefficients for all the channels that are available.
        store(LDKey.DEFAULTCALIBRATIONCOEFFICIENTS, 99);
        store(LDKey.CONDCORRCOEFFICIENTS, 99);
        store(LDKey.MEMORYTYPE, "6 AT45DB642_LP");
        store(LDKey.MEMORYHEADERLENGTH, 48);
        store(LDKey.MEMORYCAPACITY, 8380416);
        store(LDKey.MEMORYUSED, 0);
        store(LDKey.MEMORYSAMPLESSTORED, 0);
        store(LDKey.SAMPLELATENCY, 120);
        // The start is the clock at construction. The end reads the clock again and adds 3,600,000
        // ms, so the logging window is one hour, give or take the moment between the two reads.
        store(LDKey.LOGGINGSTARTTIME, new Date());
        store(LDKey.LOGGINGENDTIME, new Date(new Date().getTime() + 3600000));
        store(LDKey.LOGGINGSAMPLINGPERIOD, 1);
        store(LDKey.ISPUBLIC, false);
        store(LDKey.ISKEPTAWAKE, true);        
      
        
        store(LDKey.MINIMUMINTEGERSAMPLINGPERIOD, 1);
        store(LDKey.AVAILABLESUBSECONDSAMPLINGRATES, new Double[]{new Double(1), new Double(2), new Double(3), new Double(4)});
        
        
        store(LDKey.FACTORYDEFAULTCONNECTIONSPEED, 19200);
        // The current speed starts equal to the factory default, 19200, as does the streaming
        // speed stored further down.
        store(LDKey.CONNECTIONSPEED, 19200);
        
 
        
        // Set true here. The DO model classes inherit it through the copied map, since they never
        // store this key again.
        store(LDKey.ISSIMULATED, true);
        
        //set all the default flags...
        store(LDKey.HASBATTERYVOLTAGE, true);
        store(LDKey.BATTERYVOLTAGE, 6100);
        store(LDKey.HASEXTERNALPOWER, false);
        store(LDKey.ISEXTERNALPOWERENABLED, false);
        store(LDKey.HASMODEMCONTROL, false);
        store(LDKey.ISMODEMCONTROLENABLED, false);
        store(LDKey.HASENGINEERINGUNITS, true);
        store(LDKey.ISENGINEERINGUNITSENABLED, true);
        store(LDKey.ISBATTERYVOLTAGEDURINGREALTIMEENABLED, false);
        store(LDKey.ISSERIALDURINGREALTIMEENABLED, false);
        store(LDKey.HASBATTERYVOLTAGEDURINGREALTIME, false);
        store(LDKey.HASSERIALDURINGREALTIME, false);
        store(LDKey.HASAVERAGING, false);
        store(LDKey.ISAVERAGINGENABLED, false);
        // Averaging durations get values although HASAVERAGING and ISAVERAGINGENABLED are false,
        // so these keys always exist. The thresholding, hysteresis and waves values below follow
        // the same pattern beside their false flags.
        store(LDKey.AVERAGINGDURATIONINSECONDS, 10);
        store(LDKey.AVERAGINGMAXDURATIONINSECONDS, 180);
        store(LDKey.HASSAMPLINGLED, true);
        store(LDKey.ISSAMPLINGLEDENABLED, true);
        store(LDKey.HASSTREAMING, true);
        store(LDKey.ISSTREAMINGENABLED, false);
        store(LDKey.STREAMINGCONNECTIONSPEED, 19200);
        store(LDKey.ISRS485ENABLED, false);
        store(LDKey.HASINHIBITDATASTORAGE, true);
        store(LDKey.ISINHIBITDATASTORAGEENABLED, false);
        store(LDKey.HAS6HZPROFILING, false);
        store(LDKey.IS6HZPROFILINGENABLED, false);
        store(LDKey.HASTHRESHOLDING, false);
        store(LDKey.ISTHRESHOLDINGENABLED, false);
        store(LDKey.THRESHOLDINGCHANNELINDEX, 0);
        store(LDKey.THRESHOLDINGWHENGREATERTHAN, false);
        store(LDKey.THRESHOLDINGVALUE, 0.0);
        store(LDKey.THRESHOLDINGSAMPLINGPERIOD, 1);
        store(LDKey.HASTHRESHOLDINGHYSTERESIS, false);
        store(LDKey.ISTHRESHOLDINGHYSTERESISENABLED, false);
        store(LDKey.THRESHOLDINGHYSTERESISDURATIONINSAMPLES, 10);
        store(LDKey.HASHIGHRATESAMPLINGFREQUENCY, false);
        store(LDKey.HIGHRATERSAMPLINGFREQUENCY, 6);
        store(LDKey.HASWAVES, false);
        store(LDKey.ISWAVESENABLED, false);
        store(LDKey.WAVESWAVESAMPLINGPERIOD, 1800);
        store(LDKey.WAVESWAVEBURSTLENGTH, 512);
        store(LDKey.WAVESINSTRUMENTHEIGHT, 1.0);
        store(LDKey.WAVESINSTRUMENTMEANDEPTH, 10.0);
        store(LDKey.WAVESTIDEWAVESAMPLINGFREQUENCY, 4);
        store(LDKey.HASAUTORANGING, false);
        // Two rows of three Integers, one per channel stored above. ID_DO1050 and ID_DO1060 store
        // a single row in its place for their single channel.
        store(LDKey.AUTORANGINGINFO,
                new Integer[][]{
                    {3, 0, 0},
                    {3, 0, 0}
                });
        store(LDKey.HIGHCONDREADTIME, false);
       // Defaults to "NO_CONTAINER". ID_DO1060 stores "MLM" under this key only when its
       // isMLMChecked argument is true.
       store(LDKey.CONTAINERKEY,"NO_CONTAINER");
    }
}
