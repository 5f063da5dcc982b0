/*
 * Plain data holder for one article: its id, image, name and description.
 */
package io.valralor.android.dev.reader.Entities;

public class EntityIssueContent {
    public int articleID;
    public String articleImage;
    public String articleName;
    public String articleDescription;
}
