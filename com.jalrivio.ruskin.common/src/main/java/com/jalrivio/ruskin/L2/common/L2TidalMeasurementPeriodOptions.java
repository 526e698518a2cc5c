/*
 * Lists tidal measurement periods from five minutes to one day, each as an hh:mm:ss label and
 * milliseconds; the last is labelled "24:00:00" and holds 86400000 ms.
 */
package com.jalrivio.ruskin.L2.common;

public enum L2TidalMeasurementPeriodOptions {
   FIVEMINUTES     ("00:05:00",    300000),
   TENMINUTES      ("00:10:00",    600000),
   THIRTYMINUTES   ("00:30:00",    1800000),
   ONEHOUR         ("01:00:00",    3600000),
   SIXHOURS        ("06:00:00",    21600000),
   TWENTYFOURHOURS ("24:00:00",    86400000);

   private String name;
   private Integer period;

   L2TidalMeasurementPeriodOptions(String name, Integer period) {
      this.name = name;
      this.period = period;
   }

   public String getName() {
      return name;
   }

   public Integer getPeriod() {
      return period;
   }
}
