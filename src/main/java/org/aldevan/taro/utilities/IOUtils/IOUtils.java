/*
 * Static stream and string helpers: copying one stream into another, reading a stream as text,
 * turning a Serializable object into a Base64 string and back, and shortening long strings for
 * display. objectToString and stringToObject are inverses. Both use Base64.DEFAULT, so a string
 * produced by one is what the other expects.
 */
package org.aldevan.taro.utilities.IOUtils;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public final class IOUtils {

    /**
     * Strings longer than this many characters are cut by trimStringToLengthIfNeeded.
     */
    private static final int DEFAULT_MAX_STRING_LENGTH = 30;

    private IOUtils() {
    }

    /**
     * Copies until end of input in 8192-byte chunks; neither stream is closed, and the final flush
     * pushes the last buffered bytes into out, since the BufferedOutputStream wrapper is never
     * closed.
     */
    public static void copyStreams(final InputStream in, final OutputStream out) throws IOException {
        final BufferedInputStream input = new BufferedInputStream(in, 8192);
        final OutputStream bufferedOut = new BufferedOutputStream(out);

        int rdLength = 0;
        final byte[] tempStorage = new byte[8192];

        while (true) {
            rdLength = input.read(tempStorage);

            if (rdLength == -1) {
                break;
            } else {
                bufferedOut.write(tempStorage, 0, rdLength);
            }
        }

        bufferedOut.flush();
    }

    public static String streamToString(final InputStream input) throws IOException {
        // Bytes are decoded with the platform default charset, and every line ending in the input
        // is replaced by the system line separator.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        final StringBuilder total = new StringBuilder();

        String line;
        final String newLineChar = System.getProperty("line.separator");

        while ((line = reader.readLine()) != null) {
            total.append(line).append(newLineChar);
        }

        // A line separator has been appended after the last line as well,
        // so it gets deleted.
        if (total.length() > 0) {
            // Example: with separator "\n", lines "a" and "b" build "a\nb\n" and the trailing
            // separator is removed to give "a\nb"; empty input skips this and yields "".
            final int lastNewLineCharIndex = total.lastIndexOf(newLineChar);
            total.deleteCharAt(lastNewLineCharIndex);
        }

        return total.toString();
    }

    public static String objectToString(final Serializable object) throws IOException {
        // serialize the object
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] objectAsByteArr;
        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            objectAsByteArr = baos.toByteArray();
        } finally {
            baos.close();
        }

        // convert serialized object to Base 64
        Base64OutputStream base64Out = null;
        // The Base64 stream is closed in the finally block before the bytes are read at the
        // return, because closing is what writes the final encoded group and its padding.
        try {
            baos = new ByteArrayOutputStream();
            base64Out = new Base64OutputStream(baos, Base64.DEFAULT);
            base64Out.write(objectAsByteArr);

        } finally {
            if (base64Out != null) {
                base64Out.close();
            }
            baos.close();
        }

        return new String(baos.toByteArray());
    }

    public static Object stringToObject(final String encodedObject)
            throws IOException, ClassNotFoundException {
        // The Base64 text is turned back into bytes with the default charset; readObject then
        // rebuilds the object, throwing ClassNotFoundException if its class cannot be loaded.
        ByteArrayInputStream bais = new ByteArrayInputStream(encodedObject.getBytes());
        final Base64InputStream base64InputStream = new Base64InputStream(bais, Base64.DEFAULT);
        final ObjectInputStream ois = new ObjectInputStream(base64InputStream);
        return ois.readObject();
    }

    public static String trimStringToLengthIfNeeded(final String detail) {
        String trimmedString = detail;

        // Example: a 40-character string becomes its first 30 characters plus "...", 33 characters
        // in all; strings of 30 or fewer are returned unchanged.
        if (detail.length() > DEFAULT_MAX_STRING_LENGTH) {
            trimmedString = detail.substring(0, DEFAULT_MAX_STRING_LENGTH) + '.' + '.' + '.';
        }

        return trimmedString;
    }
}
