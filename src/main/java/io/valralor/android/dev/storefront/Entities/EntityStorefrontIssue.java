/*
 * Plain data holder for one storefront issue's metadata, prices and flags.
 */
package io.valralor.android.dev.storefront.Entities;

import java.util.ArrayList;

public class EntityStorefrontIssue {

    /**
     * featured, isTest and isBook are ints, while hasTeaser and canDownload are booleans.
     */
    public int featured;

    /**
     * Dates, price and currency are kept as unparsed strings.
     */
    public String expireDate;

    /**
     * A boxed Long, so it can hold null, unlike the int id in EntityStorefrontHeader.
     */
    public Long magazineIssueUDID;

    public String magazineIssueNumber;

    public String magazineTitle;

    public String magazineSubtitle;

    public String retailer;

    public String price;

    public String currency;

    public String magazineHighLights;

    public String lastUpdate;

    public int appVersion;

    public int isTest;

    public int isBook;

    public boolean hasTeaser;

    public String icon;

    public String releaseDate;

    public ArrayList<String> variations;

    public boolean canDownload;

    public String frontPageURL;

}
