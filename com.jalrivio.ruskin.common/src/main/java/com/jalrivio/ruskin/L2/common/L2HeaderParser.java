/*
 * Decodes a fixed-layout binary instrument header into its length, firmware version, serial
 * number, clock times, sampling period and feature settings. The constructor reads the length,
 * rejects input shorter than it, reads the version, trims the array and then runs each parse step.
 * Each step looks up its byte offset in versionOffsets for the parsed version, so the version must
 * be set before any of them runs. A field missing from a layout reads as null. On early rejection
 * most fields stay null and isValid returns false.
 */
package com.jalrivio.ruskin.L2.common;

import com.jalrivio.ruskin.common.Version;

import org.joda.time.LocalDateTime;

public class L2HeaderParser {

   /**
    * Byte offsets of each 32-bit field in four header layouts, one column per layout; -1 marks a
    * field that the layout lacks.
    */
   private static enum versionOffsets {
      // Length is the same in all versions
      LENGTH       (new Integer[] {0,        0,     0,           0}),
      VERSION      (new Integer[] {-1,       4,     4,           4}),
      SERIAL       (new Integer[] {-1,       8,     8,           8}),
      LOGGERTIME   (new Integer[] {4,        12,    12,          12}),
      STARTTIME    (new Integer[] {8,        16,    16,          16}),
      ENDTIME      (new Integer[] {12,       20,    20,          20}),
      SAMPLINGPERIOD (new Integer[] {16,     24,    24,          24}),
      SAMPLINGRATE (new Integer[] {20,       28,    28,          28}),
      STATUS       (new Integer[] {24,       32,    32,          32}),
      BAUD         (new Integer[] {32,       36,    36,          36}),
      FEATURES     (new Integer[] {-1,       -1,    40,          40}),
      AVGINTERVAL  (new Integer[] {-1,       -1,    44,          44}),
      AVGCOUNT     (new Integer[] {-1,       -1,    48,          48}),
      BSTINTERVAL  (new Integer[] {-1,       -1,    52,          52}),
      BSTCOUNT     (new Integer[] {-1,       -1,    56,          56}),
      BSTALTITUDE  (new Integer[] {-1,       -1,    -1,          60});

      Integer[] offsets;
      
      versionOffsets(Integer[] offsets) {
         this.offsets = offsets;
      }
      
      /**
       * Picks the column by counting how many limits the version's magnitude strictly exceeds,
       * capped at the last column. Example: 10.22 passes 10.0, 10.15 and 10.21 and gets column 3;
       * 10.15 passes only 10.0 and gets column 1; 10.0 gets column 0.
       */
      public Integer getOffset(double version) {
         Integer offset = 0;
         int i = 0;
         while (i < versionLimits.length) {
            // Right now this assigns the offset as the one associated with the 
            // last version threshold we've crossed.  Note that the default (if
            // no versions have yet been crossed) is zero.
            if (Math.abs(version) > versionLimits[i] && offset + 1 < versionLimits.length)
               offset++;
            else
               break;
            i++;
         }
         return this.offsets[offset];
      }      
   };

   /**
    * getOffset stops at the last column, so only the first three limits choose a column; the array
    * length must equal the column count of every offsets array.
    */
   private static Double[] versionLimits = { 10.0, 10.15, 10.21, Version.MAX_L2_SUPPORTED_FIRMWARE_VERSION };
   private byte[] header;
   /**
    * The version of this parser's header. Each parse step passes it to the enum's getOffset.
    */
   private Double headerVersion = 10.0;
   private Integer headerLength;
   private boolean validHeader = true;
   private String serialID;
   private LocalDateTime loggerTime;
   private LocalDateTime startTime;
   private LocalDateTime endTime;
   private Integer samplingPeriod;

   private Boolean hasAveraging = false;
   private Boolean hasBursting = false;
   private Integer burstingInterval;
   private Integer burstingCount;
   private Double burstingAltitude;

   private Boolean hasTide = false;
   private Boolean hasWave = false;

   private final int FEATURE_PROMPT_FLAG = 0x0001;
   private final int FEATURE_CONFIRMATION_FLAG = 0x0002;
   private final int FEATURE_STREAM_USB_FLAG = 0x0004;
   private final int FEATURE_STREAM_SERIAL_FLAG = 0x0008;
   private final int FEATURE_AVERAGING_FLAG = 0x0010;
   private final int FEATURE_BURSTING_FLAG = 0x0020;
   private final int FEATURE_TIDE_FLAG = 0x0040;
   private final int FEATURE_WAVE_FLAG = 0x0080;
   private final int FEATURE_CONTINUOUS_FLAG = 0x0100;
   private final int FEATURE_FAST_CONT = 0x0200;
   private final int FEATURE_FAST_BRST = 0x0400;
   private final int FEATURE_FAST_WAVE = 0x0800;
   private final int FEATURE_FAST_AVRG = 0x1000;
   private final int FEATURE_FAST_TIDE = 0x2000;

   public L2HeaderParser(byte[] headerBytes) {
      if (headerBytes.length < 4) {
         validHeader = false;
         return;
      }
      header = headerBytes;
      // Get Header Length
      parseLength();

      // Verify the header length is valid
      if (headerLength <= 0) {
         // The length is read as unsigned 32 bits and cut to int, so values of 2^31 and above turn
         // negative and are rejected here, e.g. FF FF FF FF gives -1.
         validHeader = false;
         return;
      }

      // If we have a full header do some processing
      if (headerBytes.length >= headerLength) {
         // Reads bytes 4-7 of the untrimmed input; every later step depends on the version it
         // sets.
         parseVersion();

         // Cut header down to correct length
         header = new byte[headerLength];
         for (int i = 0; i < header.length; i++)
            header[i] = headerBytes[i];

         parseRemainingHeaderBytes();
      } else { // Otherwise flag it as invalid
         validHeader = false;
      }
   }

   private void parseRemainingHeaderBytes() {
      parseSerialNumber();
      parseLoggerTime();
      parseStartTime();
      parseEndTime();
      parseSamplingPeriod();
      parseFeatures();
   }

   private void parseLength() {
      headerLength = byteToParameter(versionOffsets.LENGTH.getOffset(headerVersion)).intValue();
   }

   private void parseVersion() {
      // The version is stored in thousandths: 10220 gives 10.22. A raw value at or above 2^31
      // turns negative through intValue, e.g. 0xFFFFD818 gives -10.216; isDeveloperVersion reports
      // the sign and the version checks use Math.abs.
      headerVersion = byteToParameter(4).intValue() / 1000.0;
   }

   private void parseSerialNumber() {
      if(versionOffsets.SERIAL.getOffset(headerVersion) == -1)
         serialID = "999999";
      else 
      {
         serialID = byteToParameter(versionOffsets.SERIAL.getOffset(headerVersion)).toString();

         // Left-pads to six digits, e.g. 1234 becomes "001234"; longer numbers are left unchanged.
         while (serialID.length() < 6)
            serialID = "0" + serialID;
      }
   }

   private void parseLoggerTime() {
      // The value counts seconds from 2000-01-01 00:00:00. Splitting it into minutes and seconds
      // keeps each part within int for plusMinutes and plusSeconds, because an unsigned 32-bit
      // second count can exceed Integer.MAX_VALUE. Example: 3725 gives 62 minutes and 5 seconds,
      // which is 01:02:05.
      loggerTime = new LocalDateTime(2000, 1, 1, 0, 0, 0);
      Long currentTime = byteToParameter(versionOffsets.LOGGERTIME.getOffset(headerVersion));
      Long mnts = currentTime / 60;
      Long sec = currentTime - mnts * 60;
      loggerTime = loggerTime.plusMinutes(mnts.intValue());
      loggerTime = loggerTime.plusSeconds(sec.intValue());
   }

   private void parseStartTime() {
      startTime = new LocalDateTime(2000, 1, 1, 0, 0, 0);
      Long startTime2 = byteToParameter(versionOffsets.STARTTIME.getOffset(headerVersion));
      Long mnts = startTime2 / 60;
      Long sec = startTime2 - mnts * 60;
      startTime = startTime.plusMinutes(mnts.intValue());
      startTime = startTime.plusSeconds(sec.intValue());
   }

   private void parseEndTime() {
      endTime = new LocalDateTime(2000, 1, 1, 0, 0, 0);
      Long endTime2 = byteToParameter(versionOffsets.ENDTIME.getOffset(headerVersion));
      Long mnts = endTime2 / 60;
      Long sec = endTime2 - mnts * 60;
      endTime = endTime.plusMinutes(mnts.intValue());
      endTime = endTime.plusSeconds(sec.intValue());
   }

   /**
    * Example: at version 10.2 a stored 167 stays 167 ms; at 10.1 a stored 5 becomes 5000 ms.
    */
   private void parseSamplingPeriod() {
      // After 10.15 samplingPeriod is in milliseconds; earlier versions use seconds
      if (Math.abs(headerVersion) > 10.15)
      {
         samplingPeriod = byteToParameter(versionOffsets.SAMPLINGPERIOD.getOffset(headerVersion)).intValue();
      } else {
         samplingPeriod = byteToParameter(versionOffsets.SAMPLINGPERIOD.getOffset(headerVersion)).intValue() * 1000;
      }
   }

   private void parseFeatures() {
      // Older header versions have no feature flags
      Long featureFlags = byteToParameter(versionOffsets.FEATURES.getOffset(headerVersion));
      // FEATURES is -1 in columns 0 and 1 (up to version 10.15), so no feature is read there and
      // every has flag stays false.
      if (featureFlags == null)
         return;

      // Averaging, bursting, tide and wave all write burstingInterval and burstingCount, so when
      // several bits are set, the last of these calls to run keeps its values.
      readAveragingDetails(featureFlags);
      readBurstingDetails(featureFlags);

      // Tide and wave are read only strictly above 10.22; at exactly 10.22 both stay false.
      if (Math.abs(headerVersion) > 10.22) {
         readTideDetails(featureFlags);
         readWaveDetails(featureFlags);
      }

   }

   private void readAveragingDetails(Long featureFlags) {
      hasAveraging = (featureFlags & FEATURE_AVERAGING_FLAG) == FEATURE_AVERAGING_FLAG;

      if (hasAveraging) {
         burstingInterval = byteToParameter(versionOffsets.AVGINTERVAL.getOffset(headerVersion)).intValue();
         burstingCount = byteToParameter(versionOffsets.AVGCOUNT.getOffset(headerVersion)).intValue();
      }
   }

   private void readBurstingDetails(Long featureFlags) {
      hasBursting = (featureFlags & FEATURE_BURSTING_FLAG) == FEATURE_BURSTING_FLAG;
      if (hasBursting) {
         burstingInterval = byteToParameter(versionOffsets.BSTINTERVAL.getOffset(headerVersion)).intValue();
         burstingCount = byteToParameter(versionOffsets.BSTCOUNT.getOffset(headerVersion)).intValue();
         // Burst altitude is only present in the newest header layout
         if (byteToParameter(versionOffsets.BSTALTITUDE.getOffset(headerVersion)) != null) {
            // The 32 bits are reinterpreted as an IEEE 754 float, not converted as an integer,
            // e.g. 0x3F800000 gives 1.0.
            burstingAltitude = (double) Float.intBitsToFloat(byteToParameter(versionOffsets.BSTALTITUDE.getOffset(headerVersion)).intValue());
         }
      }
   }

   private void readTideDetails(Long featureFlags) {
      hasTide = (featureFlags & FEATURE_TIDE_FLAG) == FEATURE_TIDE_FLAG;
      if (hasTide) {
         burstingInterval = byteToParameter(versionOffsets.BSTINTERVAL.getOffset(headerVersion)).intValue();
         burstingCount = byteToParameter(versionOffsets.BSTCOUNT.getOffset(headerVersion)).intValue();
         // No null check is made because this runs only above 10.22, which always selects column
         // 3, where the altitude offset is 60.
         burstingAltitude = (double) Float.intBitsToFloat(byteToParameter(versionOffsets.BSTALTITUDE.getOffset(headerVersion)).intValue());
      }
   }

   private void readWaveDetails(Long featureFlags) {
      hasWave = (featureFlags & FEATURE_WAVE_FLAG) == FEATURE_WAVE_FLAG;
      if (hasWave) {
         burstingInterval = byteToParameter(versionOffsets.BSTINTERVAL.getOffset(headerVersion)).intValue();
         burstingCount = byteToParameter(versionOffsets.BSTCOUNT.getOffset(headerVersion)).intValue();
         burstingAltitude = (double) Float.intBitsToFloat(byteToParameter(versionOffsets.BSTALTITUDE.getOffset(headerVersion)).intValue());
      }

   }

   // Reads a little-endian unsigned 32-bit value; -1 means the field is absent
   private Long byteToParameter(int offset) {
      if (offset == -1)
         return null;

      // Bytes are assembled least significant first, e.g. 10 27 00 00 gives 0x2710 = 10000.
      // Masking with 0xFFL stops sign extension, so a byte 0xFF adds 255, not -1.
      return ((header[offset + 3] & 0xFFL) << 24) + ((header[offset + 2] & 0xFFL) << 16) + ((header[offset + 1] & 0xFFL) << 8) + (header[offset] & 0xFFL);
   }

   public Boolean isValid() {
      return this.validHeader;
   }

   public Integer getHeaderLength() {
      return this.headerLength;
   }

   public Double getVersion() {
      return Math.abs(this.headerVersion);
   }

   public Boolean isDeveloperVersion() {
      if (this.headerVersion < 0)
         return true;
      else
         return false;
   }

   public LocalDateTime getLoggerTime() {
      return loggerTime;
   }

   public LocalDateTime getStartTime() {
      return startTime;
   }

   public LocalDateTime getEndTime() {
      return endTime;
   }

   public Integer getSamplingPeriod() {
      return samplingPeriod;
   }

   /**
    * Leading zeros from the padding are dropped. serialID is null for a rejected header, and
    * Integer.parseInt then throws NumberFormatException.
    */
   public Integer getSerial() {
      return Integer.parseInt(serialID);
   }

   public Boolean isAveragingEnabled() {
      return hasAveraging;
   }

   public Boolean isTidesEnabled() {
      return hasTide;
   }
   
   public Boolean isWavesEnabled() {
      return hasWave;
   }   

   public Boolean isBurstingEnabled() {
      return hasBursting;
   }

   /**
    * Holds the details of whichever feature was read last; null when none of the four features is
    * enabled.
    */
   public Integer getBurstingInterval() {
      return burstingInterval;
   }

   public Integer getBurstingCount() {
      return burstingCount;
   }

   /**
    * A missing altitude is stored and returned as 0.0, so callers never get null here.
    */
   public Double getBurstingAltitude() {
      if (burstingAltitude == null)
         burstingAltitude = 0.0;

      return burstingAltitude;
   }
}
