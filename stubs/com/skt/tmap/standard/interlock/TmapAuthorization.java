// Stand-in for the TMAP interlock SDK's TmapAuthorization (not served by any registry).
package com.skt.tmap.standard.interlock;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Authorization handed to the TMAP service by checkTmapAuthority. TmapEDCApi fills the fields by
 * reflection through the private no-arg constructor.
 */
public final class TmapAuthorization implements Parcelable {
    public static final Parcelable.Creator<TmapAuthorization> CREATOR
    = new Parcelable.Creator<TmapAuthorization>() {
        @Override
        public TmapAuthorization createFromParcel(final Parcel in) {
            return new TmapAuthorization(in);
        }

        @Override
        public TmapAuthorization[] newArray(final int size) {
            return new TmapAuthorization[size];
        }
    };

    private int keyLength = 0;
    private String[] minKeys = null;
    private String[] maxKeys = null;
    private String[] validDates = null;
    private String currentKey = null;

    private TmapAuthorization() {
    }

    private TmapAuthorization(final Parcel in) {
        keyLength = in.readInt();
        minKeys = in.createStringArray();
        maxKeys = in.createStringArray();
        validDates = in.createStringArray();
        currentKey = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The order must match the Parcel constructor.
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(keyLength);
        dest.writeStringArray(minKeys);
        dest.writeStringArray(maxKeys);
        dest.writeStringArray(validDates);
        dest.writeString(currentKey);
    }

    @Override
    public String toString() {
        return "TmapAuthorization{keyLength=" + keyLength
                + ", minKeys=" + Arrays.toString(minKeys)
                + ", maxKeys=" + Arrays.toString(maxKeys)
                + ", validDates=" + Arrays.toString(validDates)
                + ", currentKey=" + currentKey + "}";
    }
}
