/*
 * Plain data holder for one filter: its caption, ident, type and an array of id/name value
 * entries.
 */
package io.valralor.android.dev.storefront.Entities;

public class EntityFilterItem {

    public String caption;

    public String ident;

    public String type;

    public EntityFilterItemValueArrayItem[] valueArray;



    public class EntityFilterItemValueArrayItem{
        public int id;
        public String name;
    }



}
