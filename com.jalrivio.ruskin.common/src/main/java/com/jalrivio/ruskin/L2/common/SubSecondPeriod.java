/*
 * Describes sampling rates of two to six per second by label, period in whole milliseconds and
 * samples per second. The period is 1000 divided by the rate and rounded, so period times rate is
 * not always 1000: 3 Hz gives 333 ms and 999.
 */
package com.jalrivio.ruskin.L2.common;

public enum SubSecondPeriod
{
   TWOHZ    ("2Hz", 500,2),
   THREEHZ ("3Hz", 333,3),
   FOURHZ ("4Hz", 250,4),
   FIVEHZ ("5Hz", 200,5),
   SIXHZ ("6Hz", 167,6);

   private String name;
   private Integer period;
   private Integer samplesPerSecond;

   SubSecondPeriod(String name, Integer period, Integer samplesPerSecond)
   {
      this.name = name;
      this.period = period;
      this.samplesPerSecond = samplesPerSecond;
   }

   public String getName()
   {
      return name;
   }

   public Integer getPeriod()
   {
      return period;
   }
   
   public Integer getSamplesPerSecond() 
   {
      return samplesPerSecond;
   }
}
