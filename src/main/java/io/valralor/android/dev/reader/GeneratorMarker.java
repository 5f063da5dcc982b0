/*
 * Turns one page marker into an HTML fragment: a positioned div whose onClick calls a function on
 * the WAI JavaScript object, optionally followed by a thumbnail, an icon, a centered overlay or
 * raw HTML. getHTMLmarker first picks the click call, icon, thumbnail and background for the
 * marker type, then assembles the markup. escapeJs encodes values placed inside quoted call
 * arguments, and escapeHtmlAttr encodes the thumbnail source.
 */
package io.valralor.android.dev.reader;

import android.util.Log;

import io.valralor.android.dev.reader.Entities.EntityIssuePageMarker;

public class GeneratorMarker {

    // logging tag
    private static final String TAG = "GenMarker";

    /**
     * Returns an empty string when no click is set, which happens for live_ads and unknown types.
     * html_box sets an empty click instead, which gives a div without onClick.
     */
    public static String getHTMLmarker(int pageNumber, int position, EntityIssuePageMarker marker) {
        String htmlString = "";
        String className = null;
        String html = "";
        String click = null;
        String icon = null;
        String overlay = null;
        String thumb = null;
        Boolean lightBackground = false;

        switch (marker.type) {
            case "gallery":
                // pageNumber and position are ints written directly as call arguments, so they
                // need no escaping.
                click = "gallery(" + pageNumber + "," + position + ")";
                // With visible 0 a stock asset icon is used; otherwise the thumbnail is shown over
                // a lit background.
                if (marker.visible == 0) {
                    icon = "file:///android_asset/mark_i_photo.png";
                } else {
                    try {
                        thumb = marker.thumbUrl;
                    } catch (Exception e) {
                        //no thumb
                    }
                    lightBackground = true;
                }
                break;

            // Page jumps get no icon, only a light background.
            case "jump_to_page":
                lightBackground = true;
                click = "jumpToPage(" + marker.pageNumber + ")";
                break;

            case "link":
                click = "url('" +  escapeJs(marker.href) + "')";

                if (marker.visible == 0) {
                    icon = "file:///android_asset/mark_i_link.png";
                } else {
                    lightBackground = true;
                }
                break;

            case  "audio":
                click = "url('" + escapeJs(marker.fileUrl) + "')";

                if (marker.visible == 0) {
                    icon = "file:///android_asset/mark_i_audio.png";
                }
                break;

            case "banner":
                click = "url('" + escapeJs(marker.link) + "')";
                thumb = marker.imageUrl;
                break;

            case "video":
                click = "video('" + escapeJs(marker.service) + "','" + escapeJs(marker.embed) + "')";
                if (marker.visible == 0) {
                    icon = "file:///android_asset/mark_i_video.png";
                } else {
                    thumb = marker.thumbnail;
                    overlay = "file:///android_asset/play.png";
                }
                break;

            case "e_mail":
                click = "email('" +  escapeJs(marker.emailAddress) + "')";
                lightBackground = true;
                break;

            case "html_box":
                // The marker's html is added inside the div as given.
                click = "";
                html = marker.html;
                break;

            case "live_ads":
                //currently not supported
                break;

            default: {
                Log.e(TAG, "Unknown marker type: " + marker.type);
                break;
            }
        }


        // generate marker html
        if (click != null) {
            htmlString += "<div ";
            if (!click.equals("")) {
                htmlString += "onClick=\"WAI." + click + ";\" ";
            }

            className ="class=\"marker";

            if (marker.visible == 1){
                className += " marker-visible";
            }

            if (lightBackground) {
                className += " marker-background-visible";
            }

            className += "\" ";
            htmlString += className;

            // Marker geometry goes into the style in pixels exactly as stored, e.g. left 10, top
            // 20, width 100, height 50.
            htmlString += "style=\"left:" + marker.left + "px;top:" + marker.top + "px;width:" + marker.width + "px;height:" + marker.height + "px;\" />";

            if (thumb != null) {
                htmlString += "<img src=\"" + escapeHtmlAttr(thumb) + "\" style=\"top:0;left:0;width:100%;height:100%;\" />";
            }

            htmlString += html;

            if (marker.visible == 0) {
                // Offsets of the hidden icon are made relative to the marker, e.g. icon at 120
                // with the marker at 100 gives 20px. Types without an icon show none.
                if (icon != null) {
                    htmlString += "<img class=\"markerImg\" src=\"" + icon + "\" style=\"left:" + (marker.hiddenIconLeft - marker.left) + "px;top:" + (marker.hiddenIconTop - marker.top) + "px;width:" + marker.hiddenIconWidth + "px;height:" + marker.hiddenIconHeight + "px;\" />";
                }
            } else {
                if (icon != null) {
                    htmlString += "<img class=\"markerImg\" src=\"" + icon + "\" style=\"left:" + marker.hiddenIconLeft + "px;top:" + marker.hiddenIconTop + "px;width:" + marker.hiddenIconWidth + "px;height:" + marker.hiddenIconHeight + "px;\" />";
                }
                // add an overlay image to the marker (i.e. play)
                if (overlay != null) {
                    // The overlay is a square with side 2 × height/5, centered on the marker. For
                    // width 200 and height 100: imageSize 20, left 100 − 20 = 80, top 50 − 20 =
                    // 30, side 40.
                    int imageSize = Math.round(marker.height / 5.0f);
                    int left = Math.round(marker.width / 2.0f) - imageSize;
                    int top = Math.round(marker.height / 2.0f) - imageSize;

                    htmlString += "<img class=\"markerOverlay\" src=\"" + overlay + "\" style=\"left:" + left + "px;top:" + top + "px;width:" + (2 * imageSize) + "px;height:" + (2 * imageSize) + "px;\" />";
                }
            }

            htmlString += "</div>";
        }
        return htmlString;
    }

    // encodes a value for a single-quoted JavaScript string inside a double-quoted HTML attribute
    private static String escapeJs(String value) {
        // String.valueOf turns a null value into the text null instead of throwing.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Control characters, both quote kinds, backslash, angle brackets, ampersand and the
            // two Unicode line and paragraph separators become a backslash-u escape with four hex
            // digits, so they can end neither the JavaScript string nor the HTML attribute. For
            // example, an apostrophe, 27 in hex, is padded to 0027.
            if (c < 0x20 || c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int p = hex.length(); p < 4; p++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped again; a null value throws.
     */
    private static String escapeHtmlAttr(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }
}
