/*
 * One page of an issue: two image URLs, an optional ad link and the markers drawn over it.
 * GeneratorPageReplica reads thumbUrl, fileUrl, isAd, adLink and markers to build the page's HTML.
 */
package io.valralor.android.dev.reader.Entities;

import java.util.ArrayList;

public class EntityIssuePage {
    public int pageID;
    public int articleID;
    public int pageNumber;
    public int articlePosition;
    public int articlePage;
    public int isAd;
    public String adLink;
    public String head;
    public String body;
    public String thumbUrl;
    public String fileUrl;
    public ArrayList<EntityIssuePageMarker> markers;
    public long ordWordStart;
    public long ordWordEnd;
}
