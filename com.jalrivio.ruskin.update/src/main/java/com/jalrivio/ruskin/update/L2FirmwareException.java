/*
 * Checked exception with only a message; L2Firmware's loader throws it when file text fails the
 * firmware format regex.
 */
package com.jalrivio.ruskin.update;

/**
 * L2 Firmware exception.
 * 
 */
public class L2FirmwareException extends Exception
{
  private static final long serialVersionUID = 1L;

  public L2FirmwareException(String message)
  {
    super(message);
  }
}
