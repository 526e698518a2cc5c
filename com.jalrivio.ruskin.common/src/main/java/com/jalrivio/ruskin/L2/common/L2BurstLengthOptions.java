package com.jalrivio.ruskin.L2.common;

/**
 * Burst lengths (samples per burst) offered in the simple wave and burst sampling controls, shortest
 * first.
 */
public enum L2BurstLengthOptions {
   FIVEHUNDREDTWELVE    ("512",     512),
   ONETHOUSANDTWENTYFOUR("1024",    1024),
   TWOTHOUSANDFORTYEIGHT("2048",    2048),
   FOURTHOUSANDNINETYSIX("4096",    4096);

   private String name;
   private Integer length;

   L2BurstLengthOptions(String name, Integer length) {
      this.name = name;
      this.length = length;
   }

   public String getName() {
      return name;
   }

   public Integer getLength() {
      return length;
   }
}
