package com.jalrivio.ruskin.core.logger;

/**
 * Schedule states of the instrument.
 */
public enum Schedule {

   /**
    * Declaration order sets ordinal() and values(), so reordering changes both.
    */
   ERROR, FORBIDDEN, WARNING, OKAY, UNKNOWN

}
