package org.aldevan.taro.netServices;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.aldevan.taro.application.Taro;
import org.aldevan.taro.network.WebAgent;

/**
 * A Net Service that checks the network connection before talking to the server.
 *
 */
public class NetService extends AbstractNetService {

    // *** Fields ***
    private static final String TAG = NetService.class.getSimpleName();

    // *** Public Methods ***
    /**
     * Instantiates a new net service.
     */
    public NetService() {
        this(WebAgent.newWebAgent());
    }

    /**
     * Instantiates a new net service.
     *
     * @param webAgent the Web Agent
     */
    public NetService(WebAgent webAgent) {
        super(webAgent);
    }

    /**
     * Check the network interface connection.
     *
     * @param context the context
     * @return the boolean - true if connected, otherwise false
     */
    public boolean checkNetworkInterfaceConnection(Context context) {
        // Verify that network availability is possible.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Get info on active network type.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // If a network interface exists (not null), is available (on) and is connected (connected).
        return (info != null && info.isAvailable() && info.isConnected()) ? true : false;
    }

    /**
     * Checks if is internet connection available with a specific number of retrys.
     *
     * @param numberOfRetrys the number of tries to complete the connection check.
     * @return true, if is internet connection available
     */
    public boolean isInternetConnectionAvailable(int numberOfRetrys) {
        boolean isNetworkInterfaceConnected = false;
        int counter = 0;

        // The loop always makes at least one check, even when numberOfRetrys is zero or negative,
        // and stops as soon as a connection is found.
        while (true) {
            mTaroLogger.logAction(TAG, "Checking network interfaces, try number - " + counter);
            // The first try runs without waiting
            backoffBeforeNextTry(counter);
            counter++;

            isNetworkInterfaceConnected = checkNetworkInterfaceConnection(Taro.getInstance());

            if (isNetworkInterfaceConnected || counter >= numberOfRetrys) {
                break;
            }
        }

        return isNetworkInterfaceConnected;
    }

    /**
     * Backoff before next try.
     *
     * @param counter the counter
     */
    private void backoffBeforeNextTry(int counter) {
        if (counter > 0) {
            try {
                // An interrupt is logged and swallowed, so the next check runs early and the
                // interrupted status is not restored.
                Thread.sleep(counter * 2000);
            } catch (InterruptedException e) {
                mTaroLogger.logAction(TAG, "Thread interrupted during backoff.");
            }
        }
    }
}
