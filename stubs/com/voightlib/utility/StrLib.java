// Stand-in for com.voightlib.utility.StrLib (framework not available): string helpers written from the webtop's callers.
package com.voightlib.utility;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrLib {

    private static final Pattern URL = Pattern.compile("(?i)(?:(?:https?|ftp)://|\\bwww\\.)[^\\s<>\"']*[^\\s<>\"'.,;:!?)]");

    /** "Y" (any case) -> true; anything else, null too -> false */
    public static boolean stringToBoolean(String s) {
        return "Y".equalsIgnoreCase(s);
    }

    public static String booleanToString(boolean b) {
        return b ? "Y" : "N";
    }

    /** replaces every occurrence of find (literal) */
    public static String replace(String src, String find, String with) {
        if (src == null || find == null || find.length() == 0) {
            return src;
        }
        return src.replace(find, with == null ? "" : with);
    }

    /** plain text line breaks -> <br> */
    public static String addBreakTags(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\r\n", "\n").replace("\n", "<br>\n");
    }

    /** wraps http://, https://, ftp:// and www. addresses in <a href="..." anchorAttrs> */
    public static String createLinks(String s, String anchorAttrs) {
        if (s == null) {
            return null;
        }
        String attrs = anchorAttrs == null || anchorAttrs.length() == 0 ? "" : " " + anchorAttrs;
        Matcher m = URL.matcher(s);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String url = m.group();
            String href = url.toLowerCase().startsWith("www.") ? "http://" + url : url;
            m.appendReplacement(out, Matcher.quoteReplacement("<a href=\"" + href + "\"" + attrs + ">" + url + "</a>"));
        }
        m.appendTail(out);
        return out.toString();
    }

    public static String truncate(String s, int maxLen) {
        if (s == null || s.length() <= maxLen) {
            return s;
        }
        return s.substring(0, maxLen);
    }

    /** removes every occurrence of remove */
    public static String strip(String s, String remove) {
        return replace(s, remove, "");
    }
}
