/*
 * Declares the service name, IP address and bath port that identify a calibration instrument.
 */
package com.jalrivio.ruskin.calibration;

public interface ICCalInstrument {
	public String getServiceName();
	public String getIP();
	public Integer getBathPort();
}
