// Stand-in for the TMAP interlock SDK's TmapAudioData (not served by any registry).
package com.skt.tmap.standard.interlock;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Audio data passed by the TMAP service to onTmapAudioCallback.
 */
public final class TmapAudioData implements Parcelable {
    public static final Parcelable.Creator<TmapAudioData> CREATOR
    = new Parcelable.Creator<TmapAudioData>() {
        @Override
        public TmapAudioData createFromParcel(final Parcel in) {
            return new TmapAudioData(in);
        }

        @Override
        public TmapAudioData[] newArray(final int size) {
            return new TmapAudioData[size];
        }
    };

    public int channel = 0;
    public int sampleRate = 0;
    public int outputType = 0;
    public int dataFormat = 0;
    public byte[] data = null;

    public TmapAudioData() {
    }

    private TmapAudioData(final Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(channel);
        dest.writeInt(sampleRate);
        dest.writeInt(outputType);
        dest.writeInt(dataFormat);
        dest.writeByteArray(data);
    }

    // createByteArray takes its length from the parcel, so a null array reads back as null.
    private void readFromParcel(final Parcel in) {
        channel = in.readInt();
        sampleRate = in.readInt();
        outputType = in.readInt();
        dataFormat = in.readInt();
        data = in.createByteArray();
    }
}
