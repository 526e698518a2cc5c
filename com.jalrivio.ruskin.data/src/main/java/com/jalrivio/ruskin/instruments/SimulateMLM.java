/*
 * Builds a description object filled with fixed sample settings for a model named MLM-1000,
 * creating a new object on each call. No input is read; every value is a literal passed through
 * the object's setters.
 */
package com.jalrivio.ruskin.instruments;

public class SimulateMLM {
// Generates simulated MLMD descriptions for testing purposes

   public static  HEMDescription simulateMLMD_MLM1000() {
      HEMDescription description = new HEMDescription();
      description.setModel("MLM-1000");
      description.setSerialNumber("900000");
      // Double.valueOf and later double literals such as 12.2 both pass Double values, while whole
      // numbers such as 512 pass as Integer.
      description.setFirmwareVersion(Double.valueOf(1.0));
      description.setHWVersion("B1");
      description.setBaud(115200);
      
      description.setChannelTimeout(6553.0);
      description.setSleepTimeout(6552.0);
      description.setBatteryVoltage(12.2);
      description.setCharacterTimeout(100.0);
      description.setCharacterTimeoutEnable(false);
      description.setDisplayACKEnable(false);
      description.setDisplayNACKEnable(false);
      description.setEscapeCharacter("01");
      description.setEscapeCharacterCount(3);
      description.setMaxCharacters(512);
      description.setMaxRetryCount(3);
      description.setRequestACKEnable(false);
      description.setSendCharacter("0A");
      description.setSendCharacterEnable(false);
      description.setSendCharAndEnable(false);
      
      description.setPollLatency(500);
      description.setPollEnable(false);
      description.setPollInterval(12);
      description.setHWFlowControl(false);
      return description;
   }
}
