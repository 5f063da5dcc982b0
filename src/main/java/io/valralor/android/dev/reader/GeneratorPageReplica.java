/*
 * Builds a standalone HTML document that shows one issue page as an image sized to the given
 * screen. Ad pages get two clickable halves, and the page's markers are layered on top. getHTML
 * writes the head, styles and both images, adds the two half-page divs, appends each marker's HTML
 * from GeneratorMarker, then adds inline scripts. Page values pass through escapeHtml. The ad link
 * also passes through escapeJs before it goes into an onClick attribute.
 */
package io.valralor.android.dev.reader;

import io.valralor.android.dev.reader.Entities.EntityIssuePage;
import io.valralor.android.dev.reader.Entities.EntityIssuePageMarker;

import android.text.TextUtils;

import java.util.ArrayList;

public class GeneratorPageReplica {
    private static final String TAG = "GenPageReplica";

    public static String getHTML(int pageNumber, EntityIssuePage page, int screenWidth, int screenHeight) {
        int pageWidth = screenWidth;
        int pageHeight = screenHeight;
        // Two images share the pageImg box. The thumbnail comes first, and the full file, placed
        // later, is drawn over it. The onload handlers both name are defined in the script at the
        // end of the document.
        String html = "" +
                "<html><head><meta name=\"viewport\" content=\"width=" + screenWidth + "\" />" +
                "<style>" +
                "body{width:" + pageWidth + "px;height:" + pageHeight + ";margin:0;padding:0;background-color:#DDDDDD;}" +
                ".pageImg{position:absolute;left:0;top:0;width:" + pageWidth + "px;height:" + pageHeight + "px;}" +
                ".marker{position:absolute;visibility:hidden;}" +
                ".marker-background-visible{background:rgba(226,226,226,0.3);}" +
                ".markerImg {position:absolute;}" +
                ".markerOverlay {position:absolute;}" +
                "#c1{position:absolute;top:0px;left:0;width:" + (pageWidth / 2) + "px;height:" +pageHeight + "px;}" +
                "#c2{position:absolute;top:0px;left:" + (pageWidth / 2) + ";width:" + (pageWidth / 2) + "px;height:" +pageHeight + "px;}" +
                " </style></head><body>" +
                "<div id='page'>" +
                "<img src=\"" + escapeHtml(page.thumbUrl) + "\" class=\"pageImg\" id=\"pageThumb\" onload=\"thumbLoaded();\"/>" +
                "<img src=\"" + escapeHtml(page.fileUrl) + "\" class=\"pageImg\" onload=\"imageLoaded();\"/>";
        // An isAd of exactly 1 makes both halves call WAI.url with the ad link. The link is first
        // JS-escaped for the single-quoted string, then the whole call is HTML-escaped for the
        // double-quoted attribute. For example, a'b becomes a\'b, and the quotes then turn into
        // entities that the browser decodes back before running the handler.
        if (page.isAd == 1) {
            String clickEvent = escapeHtml("WAI.url('" + escapeJs(page.adLink) + "')");
            html += "<div id='c1' onClick=\"" + clickEvent + "\"></div>" +
                    "<div id='c2' onClick=\"" + clickEvent + "\"></div>";
        } else {
            html += "<div id='c1'></div>" +
                    "<div id='c2'></div>";
        }

        html += GeneratorPageReplica.getAllMarkersHtml(pageNumber, page.markers);

        // thumbLoaded finds the .marker rule in the stylesheets and makes it visible, so markers
        // appear only after the thumbnail has loaded. imageLoaded hides the thumbnail once the
        // full image is in.
        return html + "</div>" +
                "<script>function imageLoaded() {" +
                "   document.getElementById('pageThumb').style.visibility = 'hidden';" +
                "};" +

                "function thumbLoaded() {" +
                "   var ss = document.styleSheets;" +
                "   for (var i=0; i<ss.length; i++) {" +
                "       var rules = ss[i].cssRules || ss[i].rules;" +
                "       for (var j=0; j<rules.length; j++) {" +
                "           if (rules[j].selectorText === \".marker\") {" +
                "               rules[j].style.visibility = \"visible\";" +
                "           }" +
                "       }" +
                "   }" +
                "};" +
                "</script>" +
                "</body></html>";
    }

    private static String escapeHtml(String value) {
        // String.valueOf turns a null field into the text null instead of throwing.
        // TextUtils.htmlEncode then replaces HTML special characters, quotes included, with
        // entities.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    private static String escapeJs(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003C"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Joins the HTML of each marker in list order, passing the list index i along with the page
     * number. A null list gives an empty string, so the page renders without markers.
     */
    private static String getAllMarkersHtml(int pageNumber, ArrayList<EntityIssuePageMarker> markers) {
        String html = "";
        if (markers != null) {
            int markersCnt = markers.size();
            for (int i = 0; i <= markersCnt - 1; i++) {
                EntityIssuePageMarker marker = markers.get(i);
                html += GeneratorMarker.getHTMLmarker(pageNumber, i, marker);
            }
        }
        return html;
    }

}
