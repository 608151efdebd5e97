/*
 * A grid version of the recycler adapter view. It gives the base class a GridLayoutManager and
 * wraps the adapter in a plain BaseAdapterWrapper. The column count is kept in step with the
 * manager's span count.
 */
package com.dalvenor.huangwei.omnigif.recycleradapterview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

public class RecyclerGridView extends RecyclerAdapterViewBase {

    int mNumOfColumns = 3;
    /**
     * Built during field initialization with the default of three columns. setNumOfColumns and
     * onSetViewAdapter later reset its span count from mNumOfColumns.
     */
    protected GridLayoutManager mGridLayoutManager = new GridLayoutManager(getContext(), mNumOfColumns);

    public RecyclerGridView(Context context) {
        this(context, null);
    }

    public RecyclerGridView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected LinearLayoutManager _getLayoutManager() {
        // GridLayoutManager extends LinearLayoutManager, so the grid manager satisfies the base
        // class's return type.
        return mGridLayoutManager;
    }

    @Override
    protected BaseAdapterWrapper createRealAdapter(BaseAdapter adapter) {
        return new BaseAdapterWrapper(adapter);
    }

    @Override
    protected void onSetViewAdapter() {
        // Reapplied when an adapter is attached, so the grid uses whatever column count was stored
        // before.
        mGridLayoutManager.setSpanCount(mNumOfColumns);
    }

    public final void setNumOfColumns(int nColumns) {
        mNumOfColumns = nColumns;
        mGridLayoutManager.setSpanCount(nColumns);
    }
}
