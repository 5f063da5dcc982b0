/*
 * Builds a complete HTML document for a reflowable page. The shared head content comes first, then
 * the page's own head, and the color name becomes the body element's class, e.g. sepia. Optional
 * markup is placed before and after the page body.
 */
package io.valralor.android.dev.reader;

import io.valralor.android.dev.reader.Entities.EntityIssuePage;
import io.valralor.android.dev.reader.Entities.EntityIssuePageMarker;

import java.util.ArrayList;

public class GeneratorPageReflow {

    // logging tag
    private static final String TAG = "GenPageReflow";

    public static String getHTML (int pageNumber, String commonHead, String bodyStart, String bodyEnd, EntityIssuePage page, String color) {

        // Null wrappers become empty strings, because concatenation would otherwise insert the
        // text null; commonHead, page.head and page.body are concatenated as given.
        if (bodyStart == null) { bodyStart = ""; }
        if (bodyEnd == null) { bodyEnd = ""; }

        String html = "<!DOCTYPE html><head>" + commonHead + page.head + "</head><body class=\"" + color + "\">" + bodyStart + page.body + bodyEnd + "</body></html>";

        return html;
    }

    private static String getAllMarkersHtml(int pageNumber, ArrayList<EntityIssuePageMarker> markers) {
        String allHtml = "";
        String html;
        EntityIssuePageMarker marker;

        if (markers != null) {
            int markersCnt = markers.size();

            for (int i = 0; i <= markersCnt - 1; i++) {
                marker = markers.get(i);

                html = GeneratorMarker.getHTMLmarker(pageNumber, i, marker);
                allHtml += html;
            }
        }
        return allHtml;
    }
}
