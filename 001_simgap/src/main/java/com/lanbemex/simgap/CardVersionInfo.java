/*
 * Classifies a card from its version reply: the bytes become a hex string, a prefix match sets the
 * type to JAVA or NATIVE, and the string split at each "2D" becomes the info array.
 */
package com.lanbemex.simgap;

public class CardVersionInfo {
	private static final String OTIHEX ="4F5449";
	private static final String JAVAHEX = "4F54492D4A4353";
	private int mCardType = UNKNOW;
	public static final int UNKNOW = -1;
	public static final int NATIVE = 0;
	public static final int JAVA = 1;
	private String[] mCardInfo;
	
	public CardVersionInfo(){
		
	}
	
	public CardVersionInfo(byte[] info){
		this();
		setCardVersionInfo(info);
	}
	
	public void setCardVersionInfo(byte[] info){
		String hexString = SmartCardUtils.ByteArrayToHexString(info);
		// JAVAHEX begins with the same digits as OTIHEX, so it must be tested first; if neither
		// prefix matches, the type keeps its earlier value.
		if(hexString.startsWith(JAVAHEX)){
			setCardType(JAVA);
		}else if(hexString.startsWith(OTIHEX)){
			setCardType(NATIVE);
		}
		setCardInfo(hexString.split("2D"));
	}
	
	public int getCardType(){
		return mCardType;
	}
	
	private void setCardType(int type){
		mCardType = type;
	}
	
	public String[] getCardInfo(){
		return mCardInfo;
	}
	
	private void setCardInfo(String[] strs){
		mCardInfo = strs;
	}
}
