/*
 * Stand-in for the generated CRM client class of the same name: the fields of one record type.
 */
package com.sforce.soap.enterprise;

public class DescribeSObjectResult {

	private final Field[] fields;

	DescribeSObjectResult(Field[] fields) {
		this.fields = fields;
	}

	public Field[] getFields() {
		return fields;
	}
}
