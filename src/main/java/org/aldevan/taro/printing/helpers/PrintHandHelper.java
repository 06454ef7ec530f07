/*
 * Holds one process-wide PrintHandHelper, starting as PrintHandHelperImpl. Calling init replaces
 * what get returns from then on, so a different implementation can be used.
 */
package org.aldevan.taro.printing.helpers;

import android.content.Context;

import org.aldevan.taro.printing.model.Receipt;

public abstract class PrintHandHelper {
    private static PrintHandHelper sInstance = new PrintHandHelperImpl();


    public static PrintHandHelper get() {
        return sInstance;
    }

    public static void init(PrintHandHelper printHandHelper) {
        sInstance = printHandHelper;
    }


    public abstract boolean isPrintHandInstalled(Context context);

    public abstract boolean printReceipt(Context context, Receipt receipt);

}
