/*
 * Gson fills this from a backend result, and FragSectionMoments loads its html into a WebView.
 */
package io.valralor.android.dev.sectionMoments.Entities;

public class EntitySection {
	public String title;
	public String html;
}
