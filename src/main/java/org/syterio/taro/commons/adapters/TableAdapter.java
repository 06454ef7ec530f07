package org.syterio.taro.commons.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Interface for a table list adapter.
 *
 */
public interface TableAdapter {
	/**
	 * Same value as AdapterView.ITEM_VIEW_TYPE_IGNORE, so implementations can return it from
	 * getItemViewType and callers can test it without importing AdapterView.
	 */
	public static final int IGNORE_ITEM_VIEW_TYPE = AdapterView.ITEM_VIEW_TYPE_IGNORE;

	/**
	 * Register an observer that is called when changes happen to the data
	 * @param observer the observer to register
	 */
	public void registerDataSetObserver(DataSetObserver observer);

	/**
	 * Unregister the observer
	 * @param observer the observer to unregister
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);

	/**
	 * Gets the number of rows this table list adapter represents.
	 * @return the number of rows
	 */
	public int getRowCount();

	/**
	 * Gets the number of columns in the table represented by this table list adapter.
	 * @return the number of columns
	 */
	public int getColumnCount();

	/**
	 * Gets a view that displays the data at the specified row and column in the table
	 * This method allows for reusing views using <code>convertView</code>.
	 * 
	 * @param row The row position from wich to get the view
	 * @param column The column position from which to get the view
	 * @param convertView the old view to reuse, if possible
	 * @param parent the parent that this view will be attached to
	 * @returns a view corresponding to the data at the specified position
	 */
	public View getView(int row, int column, View convertView, ViewGroup parent);

	/**
	 * Get the width of a column in pixels
	 * 
	 * @param index The index of the column
	 * @returns a pixels important unit measure
	 */
	public int getWidth(int index);

	/**
	 * Get the height of a row in pixels, the same height applies to all columns on a row.
	 * 
	 * @param index The index of the row
	 * @returns a pixels important unit measure
	 */
	public int getHeight(int index);

	/**
	 * Get the type of View that will be created by getView for the specified item.
	 * 
	 * Invariant: <code>getItemViewType(row,col)</code> is between 0 and <code>getViewTypeCount()</code>
	 * @param row The data row for which to get the view type
	 * @param column The data column from which to get the view type
	 * @return An integer representing the type of View. Two views should share the same type if one can be
	 *         converted to the other in getView(). Note: Integers must be in the range 0 to <code>getViewTypeCount()-1</code>
	 *         IGNORE_ITEM_VIEW_TYPE can also be returned.
	 * @see #getViewTypeCount()
	 */
	public int getItemViewType(int row, int column);

	/**
	 * Each view that you'll return should follow the following rules:
	 * <ul>
	 * 	<li>Each view should dynamically populate its data based on the data model the table adapter provides</li>
	 * 	<li>Any data that is expected to be different on at least one cell i the whole table must come from the adapter</li>
	 * 	<li>Any data that is expected to be the same on all cells must be populated in the view itself</li>
	 * 	<li>The adapter is expected to handle logic for determining row or column span. Views aren't aware of this.<li>
	 * </ul>
	 * 
	 * @return The count of types of Views that getView() will return.
	 * @see #getItemViewType(int, int)
	 */
	public int getViewTypeCount();
}
