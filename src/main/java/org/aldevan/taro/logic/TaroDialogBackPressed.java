/*
 * Callback with one method for handling a back press in a dialog.
 */
package org.aldevan.taro.logic;

public interface TaroDialogBackPressed {
    public void onBackPressed();
}
