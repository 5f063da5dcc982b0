/*
 * Data for one interactive element drawn over a page: its box, content for its type such as links,
 * email, embed or raw HTML, and, for galleries, a list of images.
 */
package io.valralor.android.dev.reader.Entities;

import java.util.ArrayList;

public class EntityIssuePageMarker {
    public String type;
    public float left;
    public float top;
    public float width;
    public float height;
    public String title;
    public String altText;
    public String thumbnail;
    public String imageUrl;
    public String thumbUrl;
    public String fileUrl;
    public String embed;
    public String service;
    public String emailAddress;
    public String subject;
    public String href;
    public String target;
    public String link;
    public String html;
    public String javascript;
    public int playOnLoad;
    public int visible;
    public float hiddenIconTop;
    public float hiddenIconLeft;
    public float hiddenIconWidth;
    public float hiddenIconHeight;
    /**
     * JSInterfaceReader.gallery finds this list by page index and marker index, then hands it to
     * ActGallery as the images extra.
     */
    public ArrayList<EntityIssuePageMarkersGalleryImage> images;
    public Integer pageNumber;
}
