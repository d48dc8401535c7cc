/*
 * Carries a vehicle registration record of ten fields: one flag, four ints and five strings.
 * appendPayload serializes them in a fixed order, and parsePayload reads them back in the same
 * order. The getters and setters only read and assign fields. Reordering either method without the
 * other shifts every later field on the wire.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class OBDIIRegisterCommandPacket extends CommandPacket {

	private boolean mIsAllDownload;
	/**
	 * All five string fields start as null.
	 */
	private String mManufacturer;
	private int mMadeYear;
	private int mFuelKind;
	private int mDisplacement;
	private String mModel;
	private String mLevel;
	private String mFuelConsumeRate;
	private int mPerson;
	private String mLength;

	public OBDIIRegisterCommandPacket() {
		super((byte) 19, (byte) 2);
	}

	public boolean isAllDownload() {
		return mIsAllDownload;
	}

	public void setAllDownload(boolean isAllDownload) {
		this.mIsAllDownload = isAllDownload;
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.mManufacturer = manufacturer;
	}

	public int getMadeYear() {
		return mMadeYear;
	}

	public void setMadeYear(int madeYear) {
		this.mMadeYear = madeYear;
	}

	public int getFuelKind() {
		return mFuelKind;
	}

	public void setFuelKind(int fuelKind) {
		this.mFuelKind = fuelKind;
	}

	public int getDisplacement() {
		return mDisplacement;
	}

	public void setDisplacement(int displacement) {
		this.mDisplacement = displacement;
	}

	public String getModel() {
		return mModel;
	}

	public void setModel(String model) {
		this.mModel = model;
	}

	public String getLevel() {
		return mLevel;
	}

	public void setLevel(String level) {
		this.mLevel = level;
	}

	public String getFuelConsumeRate() {
		return mFuelConsumeRate;
	}

	public void setFuelConsumeRate(String fuelConsumeRate) {
		this.mFuelConsumeRate = fuelConsumeRate;
	}

	public int getPerson() {
		return mPerson;
	}

	public void setPerson(int person) {
		this.mPerson = person;
	}

	public String getLength() {
		return mLength;
	}

	public void setLength(String length) {
		this.mLength = length;
	}

	@Override
	protected void appendPayload(DataOutputStream os) throws Exception {

		os.writeBoolean(mIsAllDownload);
		// writeUTF needs a non-null string. A null field makes it throw NullPointerException,
		// which nothing here catches. Each string is a two-byte length followed by modified UTF-8,
		// so "ABC" takes five bytes, and encodings longer than 65535 bytes throw
		// UTFDataFormatException.
		os.writeUTF(mManufacturer);
		os.writeInt(mMadeYear);
		os.writeInt(mFuelKind);
		os.writeInt(mDisplacement);
		os.writeUTF(mModel);
		os.writeUTF(mLevel);
		os.writeUTF(mFuelConsumeRate);
		os.writeInt(mPerson);
		os.writeUTF(mLength);
	}

	@Override
	public boolean parsePayload(DataInputStream is) {
		if (is != null) {
			try {
				// Fields are assigned one by one. A failure partway, for example at mModel, leaves
				// the flag, the manufacturer and three ints updated and the rest as before, and
				// false is returned.
				mIsAllDownload = is.readBoolean();
				// readUTF reads the two-byte length and then exactly that many bytes, so a wrong
				// length misaligns every field after it.
				mManufacturer = is.readUTF();
				mMadeYear = is.readInt();
				mFuelKind = is.readInt();
				mDisplacement = is.readInt();
				mModel = is.readUTF();
				mLevel = is.readUTF();
				mFuelConsumeRate = is.readUTF();
				mPerson = is.readInt();
				mLength = is.readUTF();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} // end if: DataInputStream is present
		return true;
	}

	public String toString() {
		return this.getClass().getSimpleName() + "[mIsAllDownload : " + mIsAllDownload + ", mManufacturer : "
				+ mManufacturer + ", mMadeYear : " + mMadeYear + ", mFuelKind : " + mFuelKind + ", mDisplacement : "
				+ mDisplacement + ", mModel : " + mModel + ", mLevel : " + mLevel + ", mFuelConsumeRate : "
				+ mFuelConsumeRate + ", mPerson : " + mPerson + ", mLength : " + mLength + "]";
	}

}
