/*
 * Stand-in for the generated CRM client class of the same name: the records a query found.
 */
package com.sforce.soap.enterprise;

import com.sforce.soap.enterprise.sobject.SObject;

public class QueryResult {

	private final SObject[] records;

	QueryResult(SObject[] records) {
		this.records = records;
	}

	public SObject[] getRecords() {
		return records;
	}

	public int getSize() {
		return records.length;
	}
}
