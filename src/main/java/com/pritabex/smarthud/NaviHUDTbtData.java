package com.pritabex.smarthud;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Value holder sent between components as a Parcel; the setters do no checking.
 */
public class NaviHUDTbtData implements Parcelable {


	private double tbtLon;
	private double tbtLat;

	private int tbtDistance;
	private int tbtTime;
	private int tbtCode;
	private int tollFee;

	private String roadName;
	private String crossName;
	private String tbtName;

	public NaviHUDTbtData() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: two doubles, four ints, then
	 * three strings. A change to one side must be made to the other, or every later field is read
	 * from the wrong bytes.
	 */
	public NaviHUDTbtData(Parcel in) {
		tbtLon = in.readDouble();
		tbtLat = in.readDouble();

		tbtDistance = in.readInt();
		tbtTime = in.readInt();
		tbtCode = in.readInt();
		tollFee = in.readInt();

		roadName = in.readString();
		crossName = in.readString();
		tbtName = in.readString();
	}


	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}


	/**
	 * String fields may be null; Parcel.writeString records the null, so readString returns null
	 * again.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeDouble(tbtLon);
		out.writeDouble(tbtLat);

		out.writeInt(tbtDistance);
		out.writeInt(tbtTime);
		out.writeInt(tbtCode);
		out.writeInt(tollFee);

		out.writeString(roadName);
		out.writeString(crossName);
		out.writeString(tbtName);

    }

	/**
	 * Android finds this field by name to rebuild instances, so it must stay public, static and
	 * named CREATOR.
	 */
	public static final Parcelable.Creator<NaviHUDTbtData> CREATOR = new Parcelable.Creator<NaviHUDTbtData>() {
        public NaviHUDTbtData createFromParcel(Parcel in) {
            return new NaviHUDTbtData(in);
        }

        public NaviHUDTbtData[] newArray(int size) {
            return new NaviHUDTbtData[size];
        }
    };

	/**
	 * @return the tbtLon
	 */
	public double getTbtLon() {
		return tbtLon;
	}

	/**
	 * @param tbtLon the tbtLon to set
	 */
	public void setTbtLon(double tbtLon) {
		this.tbtLon = tbtLon;
	}

	/**
	 * @return the tbtLat
	 */
	public double getTbtLat() {
		return tbtLat;
	}

	/**
	 * @param tbtLat the tbtLat to set
	 */
	public void setTbtLat(double tbtLat) {
		this.tbtLat = tbtLat;
	}

	/**
	 * @return the tbtDistance
	 */
	public int getTbtDistance() {
		return tbtDistance;
	}

	/**
	 * @param tbtDistance the tbtDistance to set
	 */
	public void setTbtDistance(int tbtDistance) {
		this.tbtDistance = tbtDistance;
	}

	/**
	 * @return the tbtTime
	 */
	public int getTbtTime() {
		return tbtTime;
	}

	/**
	 * @param tbtTime the tbtTime to set
	 */
	public void setTbtTime(int tbtTime) {
		this.tbtTime = tbtTime;
	}

	/**
	 * @return the tbtCode
	 */
	public int getTbtCode() {
		return tbtCode;
	}

	/**
	 * @param tbtCode the tbtCode to set
	 */
	public void setTbtCode(int tbtCode) {
		this.tbtCode = tbtCode;
	}

	/**
	 * @return the tollFee
	 */
	public int getTollFee() {
		return tollFee;
	}

	/**
	 * @param tollFee the tollFee to set
	 */
	public void setTollFee(int tollFee) {
		this.tollFee = tollFee;
	}

	/**
	 * @return the roadName
	 */
	public String getRoadName() {
		return roadName;
	}

	/**
	 * @param roadName the roadName to set
	 */
	public void setRoadName(String roadName) {
		this.roadName = roadName;
	}

	/**
	 * @return the crossName
	 */
	public String getCrossName() {
		return crossName;
	}

	/**
	 * @param crossName the crossName to set
	 */
	public void setCrossName(String crossName) {
		this.crossName = crossName;
	}

	/**
	 * @return the tbtName
	 */
	public String getTbtName() {
		return tbtName;
	}

	/**
	 * @param tbtName the tbtName to set
	 */
	public void setTbtName(String tbtName) {
		this.tbtName = tbtName;
	}


}
