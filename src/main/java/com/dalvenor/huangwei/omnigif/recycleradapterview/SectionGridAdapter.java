/*
 * Defines the adapter contract for sectioned grids. Subclasses describe their data as sections,
 * each with one header and a count of items, and create and bind header and item holders through
 * separate methods. The flat-list methods inherited from BaseAdapter throw a RuntimeException if
 * called. A wrapper must therefore map flat positions to section coordinates and call the section
 * methods instead.
 */
package com.dalvenor.huangwei.omnigif.recycleradapterview;

import android.view.ViewGroup;

public abstract class SectionGridAdapter extends BaseAdapter<AdapterViewHolder> {
    public abstract int getNumOfSections();

    public abstract int getNumOfItemInSection(int section);

    public abstract Object getSectionHeader(int sectionIndex);

    public abstract Object getSectionItem(int sectionIndex, int location);

    /**
     * Returns ViewType.UNKNOWN (-1) unless a subclass overrides it. SectionGridView passes this
     * value on as the RecyclerView item ID of headers and in header check callbacks.
     */
    public long getSectionHeaderID(int sectionIndex) {
        return ViewType.UNKNOWN;
    }

    /**
     * Final, so every section item reports -1 as its ID no matter what the subclass holds.
     */
    public final long getSectionItemID(int sectionIndex, int location) {
        return ViewType.UNKNOWN;
    }

    public abstract AdapterViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    public abstract void onBindSectionHeader(AdapterViewHolder viewHolder, int sectionIndex);

    public abstract AdapterViewHolder onCreateItemViewHolder(ViewGroup parent);

    public abstract void onBindSectionItem(AdapterViewHolder viewHolder, int sectionIndex, int location);

    private static void throwShouldNotCalledException() {
        throw new RuntimeException("This method should not be called in this class");
    }

    @Override
    public final int getNumOfItems() {
        throwShouldNotCalledException();
        // Unreachable, because the helper above always throws; the return only satisfies the
        // compiler.
        return 0;
    }

    @Override
    public final Object getItem(int location) {
        throwShouldNotCalledException();
        return null;
    }

    /**
     * Unlike the other sealed methods this one is not final, but by default it still throws.
     */
    @Override
    public long getItemID(int location) {
        throwShouldNotCalledException();
        return 0L;
    }

    @Override
    public final void onBindItem(AdapterViewHolder viewHolder, int position) {
        throwShouldNotCalledException();
    }

    @Override
    public final AdapterViewHolder onCreateViewHolder(ViewGroup parent) {
        throwShouldNotCalledException();
        return null;
    }
}
