/*
 * Describes the DO-1050: takes a fresh generic instrument's map, then stores its model, single
 * channel, one-row auto-ranging table and a calibration history for that channel.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_DO1050 extends LoggerDescription  {

    private  String[] channels = {ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey() };
         
     public ID_DO1050() {
         
        // Must come first, because anything stored before this line would be lost with the
        // replaced map.
        map = new CreateGenericInstrument().map;  
        
        store(LDKey.MODEL, "DO-1050");
        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO,
                new Integer[][]{
                    {3, 0, 0}
                });
        

        
         Object[] historyevents = GenerateGeneralCalibrationHistory(channels,3);   
         store (LDKey.CALIBRATIONHISTORY,historyevents);
      
       
     }
    
}
