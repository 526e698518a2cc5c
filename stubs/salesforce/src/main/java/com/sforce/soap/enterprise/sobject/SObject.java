/*
 * Stand-in for the generated CRM client class of the same name (com.sforce.soap.enterprise, generated from
 * one customer's service description, served by no registry). Base of every record; the store gives each its Id.
 */
package com.sforce.soap.enterprise.sobject;

public class SObject {

	private String Id;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		this.Id = id;
	}
}
