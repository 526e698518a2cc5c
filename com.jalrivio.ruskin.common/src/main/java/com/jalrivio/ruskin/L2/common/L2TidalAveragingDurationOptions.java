/*
 * Lists the selectable tidal averaging durations, shortest first, each as an hh:mm:ss label and
 * the same span in milliseconds, e.g. "00:00:40" and 40000; getName returns the label, not
 * Enum.name().
 */
package com.jalrivio.ruskin.L2.common;

public enum L2TidalAveragingDurationOptions
{
   ONESECOND       ("00:00:01",    1000),
   FIVESECONDS     ("00:00:05",    5000),
   TENSECONDS      ("00:00:10",    10000),
   THIRTYSECONDS   ("00:00:30",    30000),
   FOURTYSECONDS   ("00:00:40",    40000),
   ONEMINUTE       ("00:01:00",    60000),
   TENMINUTES      ("00:10:00",    600000),
   THIRTYMINUTES   ("00:30:00",    1800000),
   ONEHOUR         ("01:00:00",    3600000);

   private String name;
   private Integer period;

   L2TidalAveragingDurationOptions(String name, Integer period)
   {
      this.name = name;
      this.period = period;
   }

   public String getName()
   {
      return name;
   }

   public Integer getPeriod()
   {
      return period;
   }

}
