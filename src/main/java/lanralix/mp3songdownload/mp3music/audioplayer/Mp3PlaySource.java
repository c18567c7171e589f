package lanralix.mp3songdownload.mp3music.audioplayer;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One playable item: the address of the audio and the name the player shows. Parcelable, so the
 * dialog can hand it to AudioPlayerServiceMp3 as an intent extra.
 */
public class Mp3PlaySource implements Parcelable {

    private Uri uri;
    private String name;

    public Mp3PlaySource(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    protected Mp3PlaySource(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        name = in.readString();
    }

    public static final Creator<Mp3PlaySource> CREATOR = new Creator<Mp3PlaySource>() {
        @Override
        public Mp3PlaySource createFromParcel(Parcel in) {
            return new Mp3PlaySource(in);
        }

        @Override
        public Mp3PlaySource[] newArray(int size) {
            return new Mp3PlaySource[size];
        }
    };

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(name);
    }
}
