/*
 * Stand-in for the generated CRM client class of the same name: a file attached to another record.
 */
package com.sforce.soap.enterprise.sobject;

public class Attachment extends SObject {

	private String ParentId;
	private String Name;
	private String Description;
	private byte[] Body;

	public String getParentId() {
		return ParentId;
	}

	public void setParentId(String parentId) {
		this.ParentId = parentId;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		this.Description = description;
	}

	public byte[] getBody() {
		return Body;
	}

	public void setBody(byte[] body) {
		this.Body = body;
	}
}
