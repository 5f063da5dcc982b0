/*
 * Holds a page title and its HTML markup as two public string fields.
 */
package io.valralor.android.dev.readerWebPage.Entities;

public class EntityReaderWebPage {
	public String title;
	public String html;
}
