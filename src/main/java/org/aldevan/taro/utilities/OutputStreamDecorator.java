/*
 * Wraps an output stream in another stream, possibly throwing IOException.
 */
package org.aldevan.taro.utilities;

import java.io.IOException;
import java.io.OutputStream;

public interface OutputStreamDecorator {
    OutputStream decorate(OutputStream stream) throws IOException;
}
