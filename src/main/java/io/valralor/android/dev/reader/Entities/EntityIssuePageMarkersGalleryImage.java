/*
 * One gallery image, a URL and a caption, made Parcelable so that it can be carried in an Intent
 * extra to the gallery screen.
 */
package io.valralor.android.dev.reader.Entities;

import android.os.Parcel;
import android.os.Parcelable;

public class EntityIssuePageMarkersGalleryImage implements Parcelable {
    public String imageUrl;
    public String caption;

    public static final Creator<EntityIssuePageMarkersGalleryImage> CREATOR = new Creator<EntityIssuePageMarkersGalleryImage>() {
        @Override
        public EntityIssuePageMarkersGalleryImage createFromParcel(Parcel in) {
            // Reads the fields in the order writeToParcel writes them, imageUrl then caption.
            // Changing one order without the other swaps the two values.
            EntityIssuePageMarkersGalleryImage image = new EntityIssuePageMarkersGalleryImage();
            image.imageUrl = in.readString();
            image.caption = in.readString();
            return image;
        }

        @Override
        public EntityIssuePageMarkersGalleryImage[] newArray(int size) {
            return new EntityIssuePageMarkersGalleryImage[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.imageUrl);
        dest.writeString(this.caption);
    }
}
