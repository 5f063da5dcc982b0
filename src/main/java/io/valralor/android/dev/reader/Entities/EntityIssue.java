/*
 * Plain data holder for one issue: its pages, articles and galleries, a set of integer display
 * flags, page count and screen size, all as public fields.
 */
package io.valralor.android.dev.reader.Entities;

import java.util.ArrayList;

public class EntityIssue {
    public ArrayList<EntityIssuePage> pages;
    public ArrayList<EntityIssueContent> articles;
    public ArrayList<EntityIssueGalleries> galleries;
    public String head;
    public String bodyStart;
    public String bodyEnd;
    public int isBook;
    public int isReflow;
    public int navByPage;
    public int numberOfPages;
    public int screenWidth;
    public int screenHeight;
}
