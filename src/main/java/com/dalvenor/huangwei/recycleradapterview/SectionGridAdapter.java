package com.dalvenor.huangwei.recycleradapterview;

import android.view.ViewGroup;

/**
 *  An abstract adapter with sections, which extends BaseAdapter to bind data for section header and items.
 */
public abstract class SectionGridAdapter extends BaseAdapter<AdapterViewHolder> {
    /**
     * Returns the number of sections in the data set held by the adapter.
     */
    public abstract int getNumOfSections();

    /**
     * Object that represents the header view for specified position and it is used to construct section header view.
     */
    public abstract Object getSectionHeader(int sectionIndex);

    /**
     * Object that represents the item view for specified position and it is used to construct section item view.
     */
    public abstract Object getSectionItem(int sectionIndex, int itemIndex);

    /**
     * Stable IDs for the header view of the specified position to identify header view.
     *
     * Returns -1 by default, implementation should override this method if it applies stable IDs.
     */
    public long getSectionHeaderID(int sectionIndex){
        // Returns -1, meaning no stable ID, unless a subclass overrides this method.
        return -1;
    }

    /**
     * Stable IDs for the item view of the specified position in specified section to identify item view.
     *
     * Always returns -1.
     */
    public final long getSectionItemID(int sectionIndex, int itemIndex) {
        // Final and fixed at -1, so section items never carry stable IDs.
        return -1;
    }

    /**
     * Returns the number of items in the specified section
     */
    public abstract int getNumOfItemInSection(int sectionIndex);

    /**
     * Create ViewHolder instance for header view for different section index, and implementation should update header view binding. * Header *
     * View may have different types for various sections.
     */
    public abstract AdapterViewHolder onCreateHeaderViewHolder(ViewGroup sectionHeaderGroup);

    /**
     * Update header view data binding for specified section view holder.
     */
    public abstract void onBindSectionHeader(AdapterViewHolder headerViewHolder, int sectionIndex);

    /**
     * Create ViewHolder instance for item view for different item index located in various index of section, and implementation should update item
     * view binding. Item View may have different types for various sections.
     */
    public abstract AdapterViewHolder onCreateItemViewHolder(ViewGroup sectionItemGroup);

    /**
     * Update data binding for specified item view holder.
     */
    public abstract void onBindSectionItem(AdapterViewHolder itemViewHolder, int index, int offset);

    /************************ Members of BaseAdapter that must not be called on this class. ******************************/

    @Override
    public final int getNumOfItems() {
        // The flat BaseAdapter API is disabled here; section counts and lookups go through the
        // section methods instead. The return only satisfies the compiler.
        throwShouldNotCalledException();
        return 0;
    }

    @Override
    public final Object getItem(int position) {
        throwShouldNotCalledException();
        return null;
    }

    // Should be overridden by sub-class, if applies stable IDs.
    @Override
    public long getItemID(int position) {
        // Not final, so a subclass can supply flat stable IDs. Without an override, any call, such
        // as getCheckedItemIDs, throws.
        throwShouldNotCalledException();
        return 0;
    }

    /*
     * This method should be never called and sub-class should never override it as a final method.
     */
    @Override
    public final AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        // Final and throwing, so a view hosting this adapter must create holders through
        // onCreateHeaderViewHolder and onCreateItemViewHolder instead.
        throwShouldNotCalledException();
        return null;
    }

    @Override
    public final void onBindItem(AdapterViewHolder adapterViewHolder, int position) {
        throwShouldNotCalledException();
    }

    /**
     * Always throws an unchecked exception; callers never return normally.
     */
    private static void throwShouldNotCalledException() {
        throw new RuntimeException("This method should not be called in this class");
    }
}
