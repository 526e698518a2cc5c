/*
 * Lists the states a transport can report; each constant carries readable text, which toString
 * returns in place of the constant name.
 */
package com.jalrivio.ruskin.server.transports;

/**
 * The possible states a transport can be in
 */
public enum TransportEnum
{
  ENABLED("Transport enabled"), DISABLED("Transport disabled"),
  PORTINUSE("Port in use by another application"), CONNECTED("Connected to "),
  UNKNOWNHOST("Unknown host"), UNABLETOCONNECT("Unable to connect to host");


	private String state;

	TransportEnum(String state)
	{
		this.state = state;
	}

	public String toString()
	{
		return state;
	}
}
