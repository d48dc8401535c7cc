/*
 * Holds one vehicle's details as the user entered them, in public fields that the constructor
 * fills and that callers may change later. The FUELKIND constants are the fuel codes for
 * mFuelKind; the codes jump from 2 to 5. toString prints one field per line.
 */
package com.cydevia.obd;

public class UserInputInfor {
	public String mManufacturer; //제조사 	
	public int mMadeYear; //제작연도
	public int mFuelKind; //연료 종류
	public int mDisplacement; //배기량
	public String mModel; //모델명 
	public String mLevel; // 연비등급 
	public String mFuelConsumeRate; //공인연비
	public int mPerson; // 승차인원
	public String mLength; //차량의 길이
	
	
	/**사용자 입력정보에서 연료정보 */
	public final static int FUELKIND_GASOLINE = 0;   //휘발류자동차 
	public final static int FUELKIND_DIESEL = 1; 	 
	public final static int  FUELKIND_LPG = 2; 	
	public final static int FUELKIND_ELECTRIC = 5; 	//EV


	
	public UserInputInfor(String manufacturer, int madeYear, int fuelKind, int displacement, String model, String level, String fuelConsumeRate, int person, String length) {
		mManufacturer = manufacturer;
		mMadeYear = madeYear;
		mFuelKind = fuelKind;
		mDisplacement = displacement;
		mModel = model;
		mLevel = level;
		mFuelConsumeRate =  fuelConsumeRate;
		mPerson = person;
		mLength = length;
	}
	
	@Override
	public String toString() {
		 
		// Fields come out in constructor order, joined by CRLF, with no line break after the last.
		// A null String field prints as the text "null".
		StringBuffer buf = new StringBuffer();
		buf.append(mManufacturer).append("\r\n");
		buf.append(mMadeYear).append("\r\n");
		buf.append(mFuelKind).append("\r\n");
		buf.append(mDisplacement).append("\r\n");
		buf.append(mModel).append("\r\n");
		buf.append(mLevel).append("\r\n");
		buf.append(mFuelConsumeRate).append("\r\n");
		buf.append(mPerson).append("\r\n");
		buf.append(mLength);
		
		return buf.toString();
	} 

}
