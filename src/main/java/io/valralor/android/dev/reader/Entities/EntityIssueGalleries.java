/*
 * Groups gallery images under a numeric id; JSInterfaceReader.gallery2 finds a gallery by matching
 * this id.
 */
package io.valralor.android.dev.reader.Entities;

import java.util.ArrayList;

public class EntityIssueGalleries {
    public int id;
    public ArrayList<EntityIssuePageMarkersGalleryImage> images;
}
