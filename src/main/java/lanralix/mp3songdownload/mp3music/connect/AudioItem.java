/*
 * Immutable pair of video id and title that can be passed between screens in an Intent or Bundle.
 */
package lanralix.mp3songdownload.mp3music.connect;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One search result: the video id and its cleaned-up title.
 */
public class AudioItem implements Parcelable {

    /**
     * Required by Parcelable: Android finds this static field by name to rebuild items from a
     * parcel.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private String id;
    private String title;

    public AudioItem(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads in the same order writeToParcel writes, id then title; changing one order without the
     * other swaps the two fields.
     */
    protected AudioItem(Parcel in) {
        id = in.readString();
        title = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
    }
}
