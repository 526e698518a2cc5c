/*
 * Stand-in for the generated CRM client class of the same name: a support case. The store numbers it
 * (CaseNumber) when it is created.
 */
package com.sforce.soap.enterprise.sobject;

/**
 * Holds only these seven text fields, whereas the generated Case class also carries standard
 * fields such as Status, Priority and Origin.
 */
public class Case extends SObject {

	private String CaseNumber;
	private String Subject;
	private String Description;
	private String SuppliedName;
	private String SuppliedEmail;
	private String Type;
	private String Serial_number__c;

	public String getCaseNumber() {
		return CaseNumber;
	}

	public void setCaseNumber(String caseNumber) {
		this.CaseNumber = caseNumber;
	}

	public String getSubject() {
		return Subject;
	}

	public void setSubject(String subject) {
		this.Subject = subject;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		this.Description = description;
	}

	public String getSuppliedName() {
		return SuppliedName;
	}

	public void setSuppliedName(String suppliedName) {
		this.SuppliedName = suppliedName;
	}

	public String getSuppliedEmail() {
		return SuppliedEmail;
	}

	public void setSuppliedEmail(String suppliedEmail) {
		this.SuppliedEmail = suppliedEmail;
	}

	public String getType() {
		return Type;
	}

	public void setType(String type) {
		this.Type = type;
	}

	public String getSerial_number__c() {
		return Serial_number__c;
	}

	public void setSerial_number__c(String serial) {
		this.Serial_number__c = serial;
	}
}
