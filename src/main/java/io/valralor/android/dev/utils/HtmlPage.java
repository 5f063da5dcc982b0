package io.valralor.android.dev.utils;

/**
 * builds a plain HTML page: stylesheets from the app's assets in the head,
 * body parts in the order they were added
 * 
 */
public class HtmlPage {

	private static final String TAG = "HtmlPage";
	private static final String ASSET_URL = "file:///android_asset/";

	private StringBuilder head = new StringBuilder();
	private StringBuilder body = new StringBuilder();

	/**
	 * link a stylesheet from the app's assets
	 * 
	 * @param fileName
	 *            file name inside the assets folder
	 */
	public void addResourceCSS(String fileName) {
		head.append("<link rel=\"stylesheet\" type=\"text/css\" href=\""
				+ ASSET_URL + fileName + "\" />");
	}

	/**
	 * append HTML to the page body
	 */
	public void addToBody(String html) {
		body.append(html);
	}

	/**
	 * @return the whole page
	 */
	public String getHtml() {
		return "<!DOCTYPE html><html><head>"
				+ "<meta charset=\"utf-8\" />"
				+ head.toString() + "</head><body>" + body.toString()
				+ "</body></html>";
	}
}
