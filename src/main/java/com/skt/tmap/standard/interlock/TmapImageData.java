/*
 * Carries a raw image buffer together with its width, height and a byte count, so it can be passed
 * between Android components as a Parcelable. A Parcel holds values by position only, so
 * writeToParcel and readFromParcel must handle the four fields in the same order. CREATOR rebuilds
 * an instance through the private Parcel constructor.
 */
package com.skt.tmap.standard.interlock;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 이미지 객체 데이터 정의 클래스
 */
public final class TmapImageData implements Parcelable {
    /**
     * Parcel로부터 TmapImageData 객체를 생성하는 Creator
     */
    public static final Parcelable.Creator<TmapImageData> CREATOR
    = new Parcelable.Creator<TmapImageData>() {
        // Parcel 객체로부터 이미지 데이터 객체를 생성하는 메소드
        @Override
        public TmapImageData createFromParcel(final Parcel in) {
            return new TmapImageData(in);
        }
        
        // 지정한 크기의 배열을 생성하는 메소드
        @Override
        public TmapImageData[] newArray(final int size) {
            return new TmapImageData[size];
        }
    };
    
    public int width = 0;
    public int height = 0;
    /**
     * Written and read on its own, apart from data, so nothing in this class keeps it equal to
     * data.length.
     */
    public int dataLength = 0;
    public byte[] data = null;
    
    public TmapImageData() {
    }  
       
    private TmapImageData(final Parcel in) {
        readFromParcel(in);
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(dataLength);
        // writeByteArray also accepts null, and createByteArray then gives back null, so a missing
        // buffer stays null after the round trip.
        dest.writeByteArray(data);
    }
    
    private void readFromParcel(final Parcel in) {
        width = in.readInt();
        height = in.readInt();
        dataLength = in.readInt();
        data = in.createByteArray();
    }
}
