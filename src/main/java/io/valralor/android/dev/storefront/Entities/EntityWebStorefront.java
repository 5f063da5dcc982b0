/*
 * Holds the storefront HTML that FragStorefrontWebview loads into its WebView.
 */
package io.valralor.android.dev.storefront.Entities;

public class EntityWebStorefront {


    public String html;

    public EntityWebStorefront(){

    }



}
