/*
 * Describes the DO-1060 in the same way as ID_DO1050, starting from a generic instrument's map,
 * and also sets the container key from its constructor argument.
 */
package com.jalrivio.ruskin.instruments;

import com.jalrivio.ruskin.data.dataset.ChannelKeyEnum;

public class ID_DO1060 extends LoggerDescription  {
        
         private String[] channels = {ChannelKeyEnum.DISOLVED_O2_OXYGUARD_SAT.getKey()};
      
         public ID_DO1060 (Boolean isMLMChecked) {
        map = new CreateGenericInstrument().map;  
        
        store(LDKey.MODEL, "DO-1060");    
        store(LDKey.CHANNELS, channels);
        store(LDKey.AUTORANGINGINFO,
                new Integer[][]{
                    {3,0,0}                 
                });
        String mlmkey = "NO_CONTAINER";
        
        // Unboxes isMLMChecked, so a null argument throws NullPointerException. False keeps the
        // generic "NO_CONTAINER" value, and true stores "MLM".
        if (isMLMChecked)
        {   
            mlmkey = "MLM";         
        } 
            store(LDKey.CONTAINERKEY, mlmkey);
         Object[] historyevents = GenerateGeneralCalibrationHistory(channels,3);   
         store (LDKey.CALIBRATIONHISTORY,historyevents);

     }
    
    
}
