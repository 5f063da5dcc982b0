/*
 * Holds the storefront's list of Section entries in the public items field.
 */
package io.valralor.android.dev.storefront.EntitiesMoments;

import java.util.ArrayList;

public class Sections {

    public ArrayList<Section> items;
}
