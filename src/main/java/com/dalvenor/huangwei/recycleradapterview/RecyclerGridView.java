/*
 * Lays out adapter items in a grid by giving the base view a GridLayoutManager that starts with
 * three columns. The base's setAdapter takes this manager from _getLayoutManager, installs it,
 * then calls onSetViewAdapter, which applies the stored column count. setNumOfColumns changes that
 * count on the manager at once.
 */
package com.dalvenor.huangwei.recycleradapterview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

/**
 * RecyclerView version for GridView in Android Support Package
 */
public class RecyclerGridView extends RecyclerAdapterViewBase {

    /**
     * Number of columns to display.
     */
    int mNumOfColumns = 3;

    // Use Grid layout manager internally.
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
        // The same instance must come back on every call, since setLayoutManager rejects any other
        // manager and the scroll helpers query this one.
        return mGridLayoutManager;
    }

    @Override
    protected BaseAdapterWrapper createRealAdapter(BaseAdapter userAdapter) {
        // Plain wrapper, with no custom choice-mode behaviour.
        return new BaseAdapterWrapper(userAdapter);
    }

    @Override
    protected void onSetViewAdapter() {
        mGridLayoutManager.setSpanCount(mNumOfColumns);
    }

    /**
     * Can be called before or after setAdapter, because onSetViewAdapter reapplies the stored
     * value.
     */
    public final void setNumOfColumns(int numOfColumns) {
        mNumOfColumns = numOfColumns;

        mGridLayoutManager.setSpanCount(numOfColumns);
    }

}
