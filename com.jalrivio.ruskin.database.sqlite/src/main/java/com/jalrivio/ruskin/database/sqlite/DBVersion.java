/*
 * Represents a three-part major.minor.revision version, either parsed from a dotted string or
 * given as parts. It supports ordering and equality checks between versions. The static constants
 * name specific versions, and CURRENTVERSION refers to one of them.
 */
package com.jalrivio.ruskin.database.sqlite;

public class DBVersion
{
	public static DBVersion V_1_5_0 = new DBVersion("1.5.0");
	public static DBVersion V_1_6_1 = new DBVersion("1.6.1");
	public static DBVersion V_1_6_2 = new DBVersion("1.6.2");
	public static DBVersion V_1_7_0 = new DBVersion("1.7.0");
	
	public static DBVersion CURRENTVERSION = V_1_7_0;
	
	private Integer major;
	private Integer minor;
	private Integer rev;
	
	public DBVersion(Integer major, Integer minor, Integer rev) throws NumberFormatException
	{
		this.major = major;
		this.minor = minor;
		this.rev = rev;
	}
	
	/**
	 * Parses a string such as "1.6.2" into 1, 6 and 2, and throws NumberFormatException for any
	 * other shape.
	 */
	public DBVersion(String version) throws NumberFormatException
	{
		convertStringIntoVersionParts(version);
	}
	
	public Integer getMajor()
	{
		return major;
	}
	
	public Integer getMinor()
	{
		return minor;
	}
	
	public Integer getRevision()
	{
		return rev;
	}
	
	private void convertStringIntoVersionParts(String version) throws NumberFormatException
	{
		// split takes a regular expression, so the dot must be escaped. An unescaped dot would
		// match every character.
		String[] parts = version.split("\\.");
		if(parts.length != 3)
		{
			throw new NumberFormatException("Version is not of the correct format(M.m.r)");
		}
		
		major = Integer.parseInt(parts[0]);
		minor = Integer.parseInt(parts[1]);
		rev = Integer.parseInt(parts[2]);
	}
	
	/**
	 * Compares field by field and moves to a lower field only while the higher ones are equal. For
	 * example, 1.6.2 against 1.7.0 has equal majors and 6 < 7, so the result is true. Equal
	 * versions return false.
	 */
	public Boolean isEarlierVersion(DBVersion version)
	{
		if(this.major < version.getMajor())
		{
			return true;
		}
		else if(this.major.equals(version.getMajor()) && this.minor < version.getMinor())
		{
			return true;
		}
		else if(this.major.equals(version.getMajor()) && this.minor.equals(version.getMinor()) && this.rev < version.getRevision())
		{
			return true;
		}
		return false;
	}
	
	public Boolean equals(DBVersion version)
	{
		// Integer values are compared with equals, because == would compare boxed object identity.
		if(this.major.equals(version.getMajor()) && this.minor.equals(version.getMinor()) && this.rev.equals(version.getRevision()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Rebuilds the dotted form from the parsed numbers, so leading zeros such as "01" are not
	 * kept.
	 */
	public String toString()
	{
		return major + "." + minor + "." + rev;
	}
}
