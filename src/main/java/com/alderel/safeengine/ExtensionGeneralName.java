/*
 * Holds one general name as an integer type tag plus its string value; the tag is one of the nine
 * constants 0–8 declared below, set directly or from its case-insensitive name.
 */
package com.alderel.safeengine;

public class ExtensionGeneralName {

	public ExtensionGeneralName()
	{
		
	}
	
	public ExtensionGeneralName(int nType, String value)
	{
		this.nameType = nType;
		this.value = value;
	}
	
	public void setNameType(int value)
	{
		nameType = value;
	}
	
	/**
	 * Maps the name to its constant, e.g. "DNSNAME" gives 2. An unmatched name prints a message
	 * and leaves nameType unchanged, and the assert fails only when assertions are enabled. A null
	 * name throws NullPointerException.
	 */
	public void setNameType(String value)
	{
		if(value.equalsIgnoreCase("otherName")) 
			nameType = otherName;
		
		else if(value.equalsIgnoreCase("rfc822Name")) 
			nameType = rfc822Name;
		
		else if(value.equalsIgnoreCase("dNSName")) 
			nameType = dNSName;
		
		else if(value.equalsIgnoreCase("x400Address")) 
			nameType = x400Address;
		
		else if(value.equalsIgnoreCase("directoryName")) 
			nameType = directoryName;
		
		else if(value.equalsIgnoreCase("ediPartyName")) 
			nameType = ediPartyName;
		
		else if(value.equalsIgnoreCase("uniformResourceIdentifier")) 
			nameType = uniformResourceIdentifier;
		
		else if(value.equalsIgnoreCase("iPAddress")) 
			nameType = iPAddress;
		
		else if(value.equalsIgnoreCase("registeredID")) 
			nameType = registeredID;
		
		else {
			System.out.println("ExtensionGeneralName:no supported type!");
			assert(false);
		}
	}
	
	public int nameType;
	public String value;
	
	
	public static final int otherName = 0;
	public static final int rfc822Name = 1;
	public static final int dNSName = 2;
	public static final int x400Address = 3;
	public static final int directoryName = 4;
	public static final int ediPartyName = 5;
	public static final int uniformResourceIdentifier = 6;
	public static final int iPAddress = 7;
	public static final int registeredID = 8;

	public static final String typeTable[] = new String[9];

}
