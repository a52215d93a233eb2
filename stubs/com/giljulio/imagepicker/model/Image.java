// Stands in for the image picker's com.giljulio.imagepicker.model.Image (a modified copy of an
// image-picker library that no registry serves): one image of the device, known by its Uri.
package com.giljulio.imagepicker.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {

    public Uri mUri;

    public Image(Uri uri) {
        mUri = uri;
    }

    protected Image(Parcel in) {
        mUri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Two images are the same picture when their Uris are equal, so a selection kept across
     * recreation still matches the images the gallery lists.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Image && mUri.equals(((Image) o).mUri);
    }

    @Override
    public int hashCode() {
        return mUri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mUri, flags);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
