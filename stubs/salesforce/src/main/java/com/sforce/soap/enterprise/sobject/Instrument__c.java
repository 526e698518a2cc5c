/*
 * Stand-in for the generated CRM client class of the same name: the custom record of one instrument, named
 * by its serial number.
 */
package com.sforce.soap.enterprise.sobject;

import java.util.Calendar;

public class Instrument__c extends SObject {

	private String Name;
	private String Body_type__c;
	private String Product_type__c;
	private String Firmware_version__c;
	private Calendar Date_manufactured__c;
	private String Pressure_rating__c;
	private String Thermistor_type__c;
	private String Factory_description__c;
	private String Comment__c;

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getBody_type__c() {
		return Body_type__c;
	}

	public void setBody_type__c(String bodyType) {
		this.Body_type__c = bodyType;
	}

	public String getProduct_type__c() {
		return Product_type__c;
	}

	public void setProduct_type__c(String productType) {
		this.Product_type__c = productType;
	}

	public String getFirmware_version__c() {
		return Firmware_version__c;
	}

	public void setFirmware_version__c(String firmwareVersion) {
		this.Firmware_version__c = firmwareVersion;
	}

	public Calendar getDate_manufactured__c() {
		return Date_manufactured__c;
	}

	public void setDate_manufactured__c(Calendar date) {
		this.Date_manufactured__c = date;
	}

	public String getPressure_rating__c() {
		return Pressure_rating__c;
	}

	public void setPressure_rating__c(String pressureRating) {
		this.Pressure_rating__c = pressureRating;
	}

	public String getThermistor_type__c() {
		return Thermistor_type__c;
	}

	public void setThermistor_type__c(String thermistorType) {
		this.Thermistor_type__c = thermistorType;
	}

	public String getFactory_description__c() {
		return Factory_description__c;
	}

	public void setFactory_description__c(String factoryDescription) {
		this.Factory_description__c = factoryDescription;
	}

	public String getComment__c() {
		return Comment__c;
	}

	public void setComment__c(String comment) {
		this.Comment__c = comment;
	}
}
