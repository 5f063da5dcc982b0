/*
 * Plain data holder for a storefront: its issue list, its header and a multiIssue int.
 */
package io.valralor.android.dev.storefront.Entities;

import java.util.ArrayList;

public class EntityStorefront {

    public ArrayList<EntityStorefrontIssue> issues;

    public EntityStorefrontHeader storefrontHeader;

    public int multiIssue;



}
