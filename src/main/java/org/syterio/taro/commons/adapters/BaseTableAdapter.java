package org.syterio.taro.commons.adapters;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

/**
 * Base of the table adapters: keeps the data set observers.
 */
public abstract class BaseTableAdapter implements TableAdapter {

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }
}
