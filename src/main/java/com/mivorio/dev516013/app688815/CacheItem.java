package com.mivorio.dev516013.app688815;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the audio cache: whether the track is downloaded, its state, the playback
 * progress (ms) kept for it and the path of its local file.
 */
public class CacheItem implements Parcelable {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public int progress;
    public String filePath = "";

    CacheItem() {
    }

    /**
     * A new item that is in no cache: not downloaded, NONE, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    protected CacheItem(Parcel in) {
        downloaded = in.readInt() != 0;
        state = CacheState.valueOf(in.readString());
        progress = in.readInt();
        filePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeString(state.name());
        dest.writeInt(progress);
        dest.writeString(filePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        @Override
        public CacheItem createFromParcel(Parcel in) {
            return new CacheItem(in);
        }

        @Override
        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
