package org.syterio.taro.commons.exception;

/**
 * Thrown when the backup of form instances cannot be read or cleared.
 */
public class BackupException extends Exception {

    public BackupException(String message) {
        super(message);
    }
}
