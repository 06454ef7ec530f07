package org.syterio.taro.commons.security;

/**
 * Supplies the secrets that {@link Security} derives its keys from. Both methods must always give
 * the same value for the same input, or stored data can no longer be read.
 */
public interface KeyProvider {

    /** The main secret: files, preferences and the database passphrase are keyed from it. */
    String getKey();

    /** A secret for the given purpose name. */
    String getKey(String name);
}
