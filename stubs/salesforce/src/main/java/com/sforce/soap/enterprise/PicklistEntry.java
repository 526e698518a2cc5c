/*
 * Stand-in for the generated CRM client class of the same name: one value a field offers.
 */
package com.sforce.soap.enterprise;

public class PicklistEntry {

	private final String value;

	PicklistEntry(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
