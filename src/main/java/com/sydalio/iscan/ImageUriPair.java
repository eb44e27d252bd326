/*
 * Keeps an image's original Uri together with its latest edited Uri and can be passed between
 * components as a Parcelable. The one-argument constructor starts the edited Uri equal to the
 * original.
 */
package com.sydalio.iscan;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ImageUriPair implements Parcelable {
    // Original image Uri.
    private final Uri originalUri;
    // Edited image Uri; same as the original until the image is edited.
    private Uri editedUri;

    public ImageUriPair(Uri originalUri) {
        this.originalUri = originalUri;
        this.editedUri = originalUri;
    }

    public ImageUriPair(Uri originalUri, Uri editedUri) {
        this.originalUri = originalUri;
        this.editedUri = editedUri;
    }

    public Uri getOriginalUri() {
        return originalUri;
    }

    public Uri getEditedUri() {
        return editedUri;
    }

    public void setEditedUri(Uri editedUri) {
        this.editedUri = editedUri;
    }

    /**
     * Reads in the order writeToParcel writes: original first, then edited. A missing edited Uri
     * falls back to the original.
     */
    public ImageUriPair(Parcel in) {
        originalUri = in.readParcelable(Uri.class.getClassLoader());
        editedUri = in.readParcelable(Uri.class.getClassLoader());
        if (editedUri == null) {
            editedUri = originalUri;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(originalUri, flags);
        // Writes the original in place of a null edited Uri, so unparcelling yields the original
        // Uri as the edited one.
        dest.writeParcelable(editedUri == null ? originalUri : editedUri, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageUriPair> CREATOR = new Creator<>() {
        @Override
        public ImageUriPair createFromParcel(Parcel in) {
            return new ImageUriPair(in);
        }

        @Override
        public ImageUriPair[] newArray(int size) {
            return new ImageUriPair[size];
        }
    };

    /**
     * Two pairs are equal only when both Uris match, with nulls compared as equal. hashCode
     * combines the same two fields with factor 31, so the two methods stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ImageUriPair that = (ImageUriPair) o;
        return (originalUri != null ? originalUri.equals(that.originalUri) : that.originalUri == null) &&
                (editedUri != null ? editedUri.equals(that.editedUri) : that.editedUri == null);
    }

    @Override
    public int hashCode() {
        int result = originalUri != null ? originalUri.hashCode() : 0;
        result = 31 * result + (editedUri != null ? editedUri.hashCode() : 0);
        return result;
    }
}
