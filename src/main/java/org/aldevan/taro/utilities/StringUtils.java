/*
 * Reports whether text contains an HTML anchor element, case-insensitively.
 */
package org.aldevan.taro.utilities;

public final class StringUtils {

    private StringUtils() {

    }

    public static boolean containsHtmlLinkTag(String s) {
        return s.matches("(.|\\n)*(?i)<a([^>]+)>(.+?)</a>(.|\\n)*");
    }
}
