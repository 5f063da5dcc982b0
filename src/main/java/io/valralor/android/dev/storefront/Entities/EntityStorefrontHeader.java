/*
 * Plain data holder for a storefront header's type, issue id, href and src.
 */
package io.valralor.android.dev.storefront.Entities;

public class EntityStorefrontHeader {


    public String headerType;

    public int magazineIssueUDID;

    public String href;

    public String src;


}
