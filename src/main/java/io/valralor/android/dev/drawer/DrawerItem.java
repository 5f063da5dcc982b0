package io.valralor.android.dev.drawer;

import android.graphics.drawable.Drawable;

/**
 * Model for items displayed in drawer
 */
public class DrawerItem {
    /**
     * ID of item
     */
    public long id;
    /**
     * Title to be displayed in drawer
     */
    public String title;
    /**
     * Icon to be displayed in drawer
     */
    public Drawable icon;
    /**
     * If item is enabled
     */
    public boolean enabled;

    /**
     * The enabled flag is not set here, so a new item starts disabled (false) until the caller
     * sets it.
     */
    public DrawerItem(long id, String title, Drawable icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }
}
