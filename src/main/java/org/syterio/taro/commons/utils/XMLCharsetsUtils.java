/*
 * Cleans text for XML: one method swaps characters that XML 1.0 forbids for a marker, and the
 * other folds line ends the way a parser does.
 */
package org.syterio.taro.commons.utils;

/**
 * Normalises text that goes into (or is compared with values from) XML documents.
 */
public final class XMLCharsetsUtils {

    /** Stands in for each character that XML 1.0 does not allow. */
    private static final char REPLACEMENT_CHAR = '\uFFFD';

    private XMLCharsetsUtils() {
    }

    /**
     * Replaces every character not allowed in XML 1.0 (allowed: #x9, #xA, #xD, #x20-#xD7FF,
     * #xE000-#xFFFD and the supplementary planes) with U+FFFD. Null gives null.
     */
    public static String replaceInvalidChars(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            i += Character.charCount(codePoint);
            boolean valid = codePoint == 0x9 || codePoint == 0xA || codePoint == 0xD
                    || (codePoint >= 0x20 && codePoint <= 0xD7FF)
                    || (codePoint >= 0xE000 && codePoint <= 0xFFFD)
                    || (codePoint >= 0x10000 && codePoint <= 0x10FFFF);
            if (valid) {
                result.appendCodePoint(codePoint);
            } else {
                result.append(REPLACEMENT_CHAR);
            }
        }
        return result.toString();
    }

    /**
     * Turns CR LF pairs and lone CRs into LF, as an XML parser does with line ends. Null gives null.
     */
    public static String swapCRLF(String text) {
        if (text == null) {
            return null;
        }
        // CR LF must be replaced first, or "a\r\nb" would give "a\n\nb". In this order,
        // "a\r\nb\rc" gives "a\nb\nc".
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }
}
