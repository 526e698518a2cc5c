/*
 * Holds a text comment attached to one sample by index and timestamp, plus an optional ID and a
 * dirty flag. Callers set and read the dirty flag themselves; nothing here changes it when the
 * comment or the index is edited.
 */
package com.jalrivio.ruskin.database.sqlite;

public class SampleComment {

	/**
	 * A value of -1 means no ID has been assigned. The three-argument constructor leaves it at -1,
	 * and hasValidID tests for it.
	 */
	private int id = -1;
	private int sampleIndex;
	private Long sampleDateTime;
	private String comment;
	private boolean isDirty = false;
	
	public SampleComment(int sampleIndex, Long sampleDateTime, String Comment)
	{
		this.sampleIndex = sampleIndex;
		this.sampleDateTime = sampleDateTime;
		this.comment = Comment;
	}
	
	public SampleComment(int ID, int sampleIndex, Long sampleDateTime, String Comment)
	{
		this.id = ID;
		this.sampleIndex = sampleIndex; 
		this.sampleDateTime = sampleDateTime;
		this.comment = Comment;
	}

	public Long getSampleDateTime() {
		return sampleDateTime;
	}


	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}


	public void setDateTime(Long dateTime) {
		this.sampleDateTime = dateTime;
	}

	public int getindex() {
		return sampleIndex;
	}
	
	public void setIndex(int index) {
		this.sampleIndex = index;
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setIsDirty(boolean dirty)
	{
		this.isDirty = dirty;
	}
	
	public boolean isDirty()
	{
		return isDirty;
	}
	
	/**
	 * Returns true for any ID other than -1, including 0 and other negatives such as -2.
	 */
	public boolean hasValidID(){
		if(id != -1)
			return true;
		return false;
	}
}
