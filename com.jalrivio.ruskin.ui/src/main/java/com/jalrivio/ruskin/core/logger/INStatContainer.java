package com.jalrivio.ruskin.core.logger;

/**
 * Supplies the NStat value that an instrument receives through setINStatContainer.
 */
public interface INStatContainer {
   
   /**
    * @return the NStat value
    */
   int getNStat();

}
