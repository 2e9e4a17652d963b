/*
 * Parcelable item holding a title, a btcode, a nullable rssi and an activated flag. writeToParcel
 * and the Parcel constructor must read and write the same order: title, btcode, a presence byte
 * followed by the rssi int only when the byte is 1, then activated as a byte. Changing one side
 * without the other corrupts every field read after the change. Of the two plain constructors, one
 * fills btcode, activated and rssi, and the other sets only the title.
 */
package com.solmeria.solmeria.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PeripheralItem implements Parcelable {
    String title;
    String btcode;
    Integer rssi;
    boolean activated;

    public static final Parcelable.Creator<PeripheralItem> CREATOR = new Parcelable.Creator<PeripheralItem>() {
        @Override
        public PeripheralItem createFromParcel(Parcel source) {
            return readItem(source);
        }

        @Override
        public PeripheralItem[] newArray(int size)
        {
            return newItemArray(size);
        }

        public PeripheralItem readItem(Parcel source)
        {
            return new PeripheralItem(source);
        }

        public PeripheralItem[] newItemArray(int size)
        {
            return new PeripheralItem[size];
        }
    };

    public PeripheralItem(String btcode, boolean activated, int rssi) {
        this.btcode = btcode;
        this.activated = activated;
        // The int is autoboxed here, so rssi is null only for items built from a title or read
        // back with a zero presence byte.
        this.rssi = rssi;
    }

    public PeripheralItem(String title) {
        this.title = title;
    }

    public PeripheralItem(Parcel source) {
        title = source.readString();
        btcode = source.readString();
        rssi = source.readByte() == 0x00 ? null : source.readInt();
        activated = source.readByte() != 0x00;



    }

    public boolean isActivated() {
        return activated;
    }

    public String getBtcode() {
        return btcode;
    }

    public Integer getRssi() {
        return rssi;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int hashCode() {
        // The sum of the title and btcode hashes, with null parts skipped; for example, a null
        // title with btcode "A" gives 65. equals is not overridden, so the inherited identity
        // equals still decides whether two items are equal.
        int code = 0;
        if (title != null) {
            code += this.title.hashCode();
        }

        if (btcode != null) {
            code += this.btcode.hashCode();
        }
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(btcode);
        // presence flag for the nullable rssi, matching the Parcel constructor
        if (rssi == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeInt(rssi);
        }
        dest.writeByte((byte)(activated ? 0x01 : 0x00));
    }


}
