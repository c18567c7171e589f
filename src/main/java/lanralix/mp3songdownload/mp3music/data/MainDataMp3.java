/*
 * Carries a screen's state between Android components as a Parcelable: the audio result list, a
 * scroll position, a placeholder's text and visibility value, whether search is open, the search
 * text and a Mp3SearchConnector.Data object. writeToParcel flattens the fields, and the Parcel
 * constructor, reached through CREATOR, reads them back. The two must keep the same field order
 * and types, since a Parcel stores no field names. Setters keep the given references as they are,
 * so the list stays shared with the caller.
 */
package lanralix.mp3songdownload.mp3music.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import lanralix.mp3songdownload.mp3music.connect.AudioItem;
import lanralix.mp3songdownload.mp3music.connect.Mp3SearchConnector;

public class MainDataMp3 implements Parcelable {
    private ArrayList<AudioItem> items;
    private int listPosition;
    private String recHolderText;
    private int recHolderVisibility;
    private boolean searchOpen;
    private String searchText;
    private Mp3SearchConnector.Data searchData;

    public MainDataMp3(ArrayList<AudioItem> items, int listPosition, String recHolderText, int recHolderVisibility, boolean searchOpen,
                       String searchText, Mp3SearchConnector.Data searchData) {
        this.items = items;
        this.listPosition = listPosition;
        this.recHolderText = recHolderText;
        this.recHolderVisibility = recHolderVisibility;
        this.searchOpen = searchOpen;
        this.searchText = searchText;
        this.searchData = searchData;
    }

    /**
     * Reads in exactly the order writeToParcel wrote: list, int, string, int, byte, string,
     * parcelable. Swapping two reads of the same type would silently mix values, and a type
     * mismatch misaligns every later read. If a null list was written, createTypedArrayList
     * returns null.
     */
    protected MainDataMp3(Parcel in) {
        items = in.createTypedArrayList(AudioItem.CREATOR);
        listPosition = in.readInt();
        recHolderText = in.readString();
        recHolderVisibility = in.readInt();
        searchOpen = in.readByte() != 0;
        searchText = in.readString();
        // The Data class's own loader is passed so the class of the unparcelled object can be
        // found.
        searchData = in.readParcelable(Mp3SearchConnector.Data.class.getClassLoader());
    }

    /**
     * Used by the framework to rebuild instances from a Parcel, for example when the state is
     * restored from a Bundle.
     */
    public static final Creator<MainDataMp3> CREATOR = new Creator<MainDataMp3>() {
        @Override
        public MainDataMp3 createFromParcel(Parcel in) {
            return new MainDataMp3(in);
        }

        @Override
        public MainDataMp3[] newArray(int size) {
            return new MainDataMp3[size];
        }
    };

    public ArrayList<AudioItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<AudioItem> items) {
        this.items = items;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    public String getRecHolderText() {
        return recHolderText;
    }

    public void setRecHolderText(String recHolderText) {
        this.recHolderText = recHolderText;
    }

    public int getRecHolderVisibility() {
        return recHolderVisibility;
    }

    public void setRecHolderVisibility(int recHolderVisibility) {
        this.recHolderVisibility = recHolderVisibility;
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void setSearchOpen(boolean searchOpen) {
        this.searchOpen = searchOpen;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public Mp3SearchConnector.Data getSearchData() {
        return searchData;
    }

    public void setSearchData(Mp3SearchConnector.Data searchData) {
        this.searchData = searchData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
        dest.writeInt(listPosition);
        dest.writeString(recHolderText);
        dest.writeInt(recHolderVisibility);
        // The flag is written as one byte, 1 or 0, and read back as true for any non-zero value.
        dest.writeByte((byte) (searchOpen ? 1 : 0));
        dest.writeString(searchText);
        dest.writeParcelable(searchData, flags);
    }
}
