package com.dalvenor.huangwei.recycleradapterview;

import android.view.ViewGroup;

/**
 * An abstract adapter class to bind data for RecyclerAdapterView.
 * Implementation should specify type for ViewHolder and override
 * functions to bind data, update views within AdapterViewHolder.
 */
public abstract class BaseAdapter<VH extends AdapterViewHolder> {


    /**
     * To call ViewHolderWrapper's functions whenever appropriated.
     */
    RecyclerAdapterViewBase.BaseAdapterWrapper mAdapterWrapper;

    /**
     * Returns total number of items in adapter.
     */
    public abstract int getNumOfItems();


    /**
     * Returns item at position 'position'
     */
    public abstract Object getItem(int position);

    /**
     * Returns stable identifier for item at position 'position'
     */
    public abstract long getItemID(int position);


    /**
     * Creates ViewHolder which integrated some useful information, such as, adapter position, item id etc.
     */
    public abstract VH onCreateViewHolder(ViewGroup parent);


    /**
     * Update the views in ViewHolder.
     */
    public abstract void onBindItem(VH viewHolder, int position);

    /**
     * Called after a view has been attached to the window.
     */
    public void onViewAttachedToWindow(VH holder) {

    }

    /**
     * Called after a view has been detached from the window.
     */
    public void onViewDetachedFromWindow(VH holder) {

    }

    /**
     * Set if it has stable ids.
     */
    public final void setHasStableIDs(boolean hasStableIds) {
        // Before the adapter is passed to setAdapter there is no wrapper, so this call is silently
        // ignored; call it after setAdapter.
        if (mAdapterWrapper != null)
            mAdapterWrapper.setHasStableIds(hasStableIds);
    }

    /**
     * Get if it has stable ids.
     */
    public final boolean hasStableIDs() {
        // Reports false until the adapter has been attached to a view.
        return mAdapterWrapper != null && mAdapterWrapper.hasStableIds();
    }

    /**
     * Notify user datasource has been changed.
     */
    public final void notifyDataSetChanged() {
        // No-op until the adapter is attached. When attached, it also finishes any active choice
        // action mode.
        if (mAdapterWrapper != null)
            mAdapterWrapper.notifyDataHasChanged();
    }
}
