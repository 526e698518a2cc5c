/*
 * Lists the selectable measurement periods, fastest first, each as a label and a period in
 * milliseconds. Sub-second entries are labelled in Hz, with 1000 divided by the rate rounded to
 * whole milliseconds (6 Hz gives 167).
 */
package com.jalrivio.ruskin.L2.common;

public enum L2MeasurementPeriodOptions
{
   SIXHZ           ("6Hz",         167),
   FIVEHZ           ("5Hz",         200),
   FOURHZ           ("4Hz",         250),
   THREEHZ           ("3Hz",        333),
   TWOHZ           ("2Hz",         500),
   ONESECOND       ("00:00:01",    1000),
   TWOSECONDS      ("00:00:02",    2000),
   FIVESECONDS     ("00:00:05",    5000),
   TENSECONDS      ("00:00:10",    10000),
   THIRTYSECONDS   ("00:00:30",    30000),
   ONEMINUTE       ("00:01:00",    60000),
   TENMINUTES      ("00:10:00",    600000),
   THIRTYMINUTES   ("00:30:00",    1800000),
   ONEHOUR         ("01:00:00",    3600000);

   /**
    * getName returns this label, e.g. "00:00:01", not the constant name that Enum.name() gives.
    */
   private String name;
   private Integer period;

   L2MeasurementPeriodOptions(String name, Integer period)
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
