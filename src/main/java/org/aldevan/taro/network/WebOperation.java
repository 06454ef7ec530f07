package org.aldevan.taro.network;

import org.aldevan.taro.exceptions.WebAuthorizationException;
import org.aldevan.taro.exceptions.WebOperationException;

/**
 * Describes a generic web-related operation.
 */
public interface WebOperation<R> {

    /**
     * Executes this operation.
     *
     * @return the result of this operation
     * @throws WebOperationException in case something goes wrong during operation execution
     */
    R execute() throws WebOperationException, WebAuthorizationException;
}
