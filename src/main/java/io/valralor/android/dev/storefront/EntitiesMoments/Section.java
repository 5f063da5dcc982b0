/*
 * One storefront section: a category identifier paired with its display title.
 */
package io.valralor.android.dev.storefront.EntitiesMoments;

public class Section {

    public String categoryId;
    public String title;
}
