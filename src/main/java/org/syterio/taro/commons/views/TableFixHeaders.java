/*
 * Lays out a grid of adapter views in which the first row and first column stay in place while the
 * rest moves with a scroll offset held in this class. setAdapter builds every cell view at once
 * and reads the column widths and row heights from the adapter. onMeasure sizes each cell exactly
 * to those values, and onLayout places the cells shifted by the offset. Drags past the touch slop
 * are taken from the children and turned into scrollBy calls, which clamp the offset and request a
 * new layout.
 */
package org.syterio.taro.commons.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import org.syterio.taro.commons.adapters.TableAdapter;

/**
 * A table that scrolls in both directions and keeps its header row (row -1) and header column
 * (column -1) fixed. The cells come from a {@link TableAdapter}.
 */
public class TableFixHeaders extends ViewGroup {

    private TableAdapter mAdapter;
    /** Cells by [row + 1][column + 1]; index 0 holds the headers. */
    private View[][] mCells;
    /**
     * mWidths[c] is the width of adapter column c - 1, and mHeights[r] is the height of adapter
     * row r - 1; both are read once in setAdapter.
     */
    private int[] mWidths;
    private int[] mHeights;
    private int mScrollX;
    private int mScrollY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;
    private final int mTouchSlop;

    public TableFixHeaders(Context context) {
        this(context, null);
    }

    public TableFixHeaders(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public TableAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(TableAdapter adapter) {
        mAdapter = adapter;
        removeAllViews();
        // The adapter must be non-null. One row and one column are added for the headers, so an
        // adapter with 3 rows and 2 columns gives a 4 by 3 grid whose [0][0] is the corner cell
        // (row -1, column -1).
        int rows = adapter.getRowCount() + 1;
        int columns = adapter.getColumnCount() + 1;
        mCells = new View[rows][columns];
        mWidths = new int[columns];
        mHeights = new int[rows];
        for (int c = 0; c < columns; c++) {
            mWidths[c] = adapter.getWidth(c - 1);
        }
        for (int r = 0; r < rows; r++) {
            mHeights[r] = adapter.getHeight(r - 1);
            for (int c = 0; c < columns; c++) {
                mCells[r][c] = adapter.getView(r - 1, c - 1, null, this);
            }
        }
        // Body cells first, then the headers and the corner, so the fixed headers draw on top.
        for (int r = 1; r < rows; r++) {
            for (int c = 1; c < columns; c++) {
                addView(mCells[r][c]);
            }
        }
        for (int c = 1; c < columns; c++) {
            addView(mCells[0][c]);
        }
        for (int r = 1; r < rows; r++) {
            addView(mCells[r][0]);
        }
        addView(mCells[0][0]);
        requestLayout();
    }

    /**
     * Scrolls the body by the given offsets; the position is kept within the table.
     */
    @Override
    public void scrollBy(int x, int y) {
        scrollTo(mScrollX + x, mScrollY + y);
    }

    /**
     * Scrolls the body to the given absolute position; the position is kept within the table.
     */
    @Override
    public void scrollTo(int x, int y) {
        // super is not called, so View's own scroll offset is not changed here; the table offset
        // is read through getActualScrollX and getActualScrollY.
        mScrollX = x;
        mScrollY = y;
        clampScroll();
        requestLayout();
    }

    public int getActualScrollX() {
        return mScrollX;
    }

    public int getActualScrollY() {
        return mScrollY;
    }

    private void clampScroll() {
        // Before the first layout the size is unknown; the position is clamped again in onLayout.
        if (mCells == null || getWidth() == 0) {
            return;
        }
        // The sum includes the header sizes, so at the maximum the last column's right edge meets
        // the view's right edge. Widths totalling 900 in a 600-wide view give maxX 300, and
        // scrollTo(500, y) stops at 300. A table narrower than the view gives 0.
        int maxX = Math.max(0, sum(mWidths) - getWidth());
        int maxY = Math.max(0, sum(mHeights) - getHeight());
        mScrollX = Math.max(0, Math.min(mScrollX, maxX));
        mScrollY = Math.max(0, Math.min(mScrollY, maxY));
    }

    private static int sum(int[] values) {
        int total = 0;
        for (int value : values) {
            total += value;
        }
        return total;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (mCells != null) {
            for (int r = 0; r < mCells.length; r++) {
                for (int c = 0; c < mCells[r].length; c++) {
                    mCells[r][c].measure(MeasureSpec.makeMeasureSpec(mWidths[c], MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(mHeights[r], MeasureSpec.EXACTLY));
                }
            }
            width = sum(mWidths);
            height = sum(mHeights);
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (mCells == null) {
            return;
        }
        clampScroll();
        int top = 0;
        for (int row = 0; row < mCells.length; row++) {
            // Row 0 never moves vertically. With heights {40, 50, 50} and mScrollY 30, rows 1 and
            // 2 start at 10 and 60, sliding under the header row, which was added later and draws
            // over them.
            int cellTop = row == 0 ? 0 : top - mScrollY;
            int left = 0;
            for (int column = 0; column < mCells[row].length; column++) {
                // Column 0 stays at x 0, so header-column cells move only vertically, header-row
                // cells move only horizontally, and the corner never moves.
                int cellLeft = column == 0 ? 0 : left - mScrollX;
                mCells[row][column].layout(cellLeft, cellTop, cellLeft + mWidths[column], cellTop + mHeights[row]);
                left += mWidths[column];
            }
            top += mHeights[row];
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                mDragging = Math.abs(event.getX() - mLastX) > mTouchSlop || Math.abs(event.getY() - mLastY) > mTouchSlop;
                break;
        }
        // Once a move passes the slop this returns true, and the framework then sends the rest of
        // the gesture to onTouchEvent instead of to the children.
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move after interception still measures from the down position, so that
                // scroll step includes the slop distance.
                int dx = (int) (mLastX - event.getX());
                int dy = (int) (mLastY - event.getY());
                scrollBy(dx, dy);
                // Moves the last position only by the whole pixels scrolled. From 100.0 to a touch
                // at 97.6, dx is 2 and mLastX becomes 98.0, so the 0.4 carries into the next move.
                mLastX -= dx;
                mLastY -= dy;
                break;
        }
        return true;
    }
}
