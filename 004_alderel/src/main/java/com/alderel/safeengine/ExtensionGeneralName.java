package com.alderel.safeengine;

public class ExtensionGeneralName {

	public int nameType;
	public String value;
	public static final int otherName=0,rfc822Name=1,dNSName=2,x400Address=3,directoryName=4,ediPartyName=5,uniformResourceIdentifier=6,iPAddress=7,registeredID=8;
    public static final String[] typeTable=new String[9];

    public ExtensionGeneralName() {
    }

	public ExtensionGeneralName(int nameType,String value){
		this.nameType = nameType;
		this.value = value;
	}

	public void setNameType(int nameType){
		this.nameType = nameType;
	}
	
	public void setNameType(String nameType){
		if(nameType.equalsIgnoreCase("otherName")) this.nameType = otherName;
		else if(nameType.equalsIgnoreCase("rfc822Name")) this.nameType = rfc822Name;
		else if(nameType.equalsIgnoreCase("dNSName")) this.nameType = dNSName;
		else if(nameType.equalsIgnoreCase("x400Address")) this.nameType = x400Address;
		else if(nameType.equalsIgnoreCase("directoryName")) this.nameType = directoryName;
		else if(nameType.equalsIgnoreCase("ediPartyName")) this.nameType = ediPartyName;
		else if(nameType.equalsIgnoreCase("uniformResourceIdentifier")) this.nameType = uniformResourceIdentifier;
		else if(nameType.equalsIgnoreCase("iPAddress")) this.nameType = iPAddress;
		else if(nameType.equalsIgnoreCase("registeredID")) this.nameType = registeredID;
		else {
			System.out.println("ExtensionGeneralName:no supported type!");
			assert false;
		}
	}

}
