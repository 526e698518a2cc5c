/*
 * Stand-in for the generated CRM client class of the same name: one field of a record type with the values
 * it offers.
 */
package com.sforce.soap.enterprise;

public class Field {

	private final String name;
	private final PicklistEntry[] picklistValues;

	Field(String name, PicklistEntry[] picklistValues) {
		this.name = name;
		this.picklistValues = picklistValues;
	}

	public String getName() {
		return name;
	}

	public PicklistEntry[] getPicklistValues() {
		return picklistValues;
	}
}
