package org.aldevan.taro.async.geolocation;

/**
 * Interface for a waiter which wants to be nfoormed about capturing location
 *
 */
public interface GeoLocationWaiter {

    /**
     * Method which should be overriden to make the waiter wait until capturing location ends
     * before continuing with its execution
     */
    void waitForLocationToEnd();
}
