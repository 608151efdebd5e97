package com.dalvenor.huangwei.recycleradapterview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Grid view whose adapter positions alternate a full-width header for each section with that
 * section's items, and which tracks checked headers and items apart so both kinds can be reported
 * back as adapter data.
 */
public class SectionGridView extends RecyclerGridView {
    private static final String TAG = "SectionGridView";

    private OnSectionHeaderClickedListener mOnSectionHeaderClickedListener;
    private OnSectionItemClickedListener mOnSectionItemClickedListener;

    // Collect checked section header/item info for multiple choice
    private ArrayList<ItemViewInfo> mCheckedSectionHeaders;
    private ArrayList<ItemViewInfo> mCheckedSectionItems;

    public SectionGridView(Context context) {
        this(context, null);
    }

    public SectionGridView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public SectionGridAdapterWrapper getRealAdapter() {
        return (SectionGridAdapterWrapper)super.getRealAdapter();
    }

    @Override
    protected SectionGridAdapterWrapper createRealAdapter(BaseAdapter adapter) {
        return new SectionGridAdapterWrapper((SectionGridAdapter)adapter);
    }

    @Override
    protected void onSetViewAdapter() {
        super.onSetViewAdapter();
        // Must follow super.onSetViewAdapter(), which is where the wrapper is built; without the
        // lookup every header would take a single cell instead of a whole row.
        mGridLayoutManager.setSpanSizeLookup(getRealAdapter().mSpanSizeLookup);
    }

    /**
     * Set number of limited display lines for each section, -1 means no limit
     *
     * @param num number of lines
     */
    public void setNumOfLimitedDisplayRowsForSection(int num) {
        // Takes effect only on the next layout pass or notify, since item counts and positions are
        // computed from this value each time. Zero behaves like -1 here, because any value <= 0
        // turns the limit off.
        mNumOfLimitedDisplayRowsForSection = num;
    }

    @Override
    protected SectionGridActionModeCallbackWrapper getChoiceModeCallbackWrapper() {
        return (SectionGridActionModeCallbackWrapper)super.getChoiceModeCallbackWrapper();
    }

    @Override
    public SectionGridActionModeListener getActionModeListener() {
        return (SectionGridActionModeListener)super.getActionModeListener();
    }

    @Override
    protected void clearChoices() {
        // The lists are created lazily on first check, so each may still be null here.
        super.clearChoices();
        if (mCheckedSectionItems != null)
            mCheckedSectionItems.clear();

        if (mCheckedSectionHeaders != null)
            mCheckedSectionHeaders.clear();
    }

    public int getCheckedSectionItemCount() {
        return mCheckedSectionItems != null ? mCheckedSectionItems.size() : 0;
    }

    public int getCheckedSectionHeaderCount() {
        return mCheckedSectionHeaders != null ? mCheckedSectionHeaders.size() : 0;
    }

    public final Object[] getCheckedSectionHeaders() {
        // Returns null, not an empty array, when nothing of this kind has been checked since the
        // view was created.
        Object[] returnSet = null;
        if (mCheckedSectionHeaders != null) {
            returnSet = new Object[mCheckedSectionHeaders.size()];

            SectionGridAdapter adapter = getRealAdapter().getWrappedAdapter();

            int i = 0;
            for (ItemViewInfo info : mCheckedSectionHeaders) {
                // Resolved against the adapter now, so the result reflects current adapter data
                // for the stored section index.
                returnSet[i++] = adapter.getSectionHeader(info.IndexOfSection);
            }
        }

        return returnSet;
    }

    public final Object[] getCheckedSectionItems() {
        Object[] returnSet = null;
        if (mCheckedSectionItems != null) {
            returnSet = new Object[mCheckedSectionItems.size()];

            SectionGridAdapter adapter = getRealAdapter().getWrappedAdapter();

            int i = 0;
            for (ItemViewInfo info : mCheckedSectionItems) {
                returnSet[i++] = adapter.getSectionItem(info.IndexOfSection, info.IndexOfItemInSection);
            }
        }

        return returnSet;
    }

    /**
     * Register a callback to be invoked when an section header has been clicked.
     *
     * @param listener The callback that will be invoked.
     */
    public final void setOnSectionHeaderClickedListener(OnSectionHeaderClickedListener listener) {
        mOnSectionHeaderClickedListener = listener;
    }

    /**
     * Register a callback to be invoked when an section item has been clicked.
     *
     * @param listener The callback that will be invoked.
     */
    public final void setOnSectionItemClickedListener(OnSectionItemClickedListener listener) {
        mOnSectionItemClickedListener = listener;
    }

    /**
     * A callback interface for action mode. In addition to the choice mode listener, it adds
     * methods to handle more events.
     */
    public interface SectionGridActionModeListener extends ChoiceModeListener {
        /**
         * Called when a section header is checked or unchecked
         *
         * @param mode The {@link ActionMode} providing the context.
         * @param indexOfSection The index of section for the section header whose state has changed.
         * @param id The ID of the header item whose state has changed.
         * @param checked <code>true</code> if the item is now checked,
         *                <code>false</code> if the item is now unchecked.
         */
        void onSectionHeaderCheckedStateChanged(ActionMode mode, int indexOfSection, long id, boolean checked);

        /**
         * Called when a section item is checked or unchecked
         *
         * @param mode The {@link ActionMode} providing the context.
         * @param indexOfSection The index of section for the section item whose state has changed.
         * @param indexOfItemInSection The index of the section item whose state has changed.
         * @param id The ID of the header item whose state has changed.
         * @param checked <code>true</code> if the item is now checked,
         *                <code>false</code> if the item is now unchecked.
         */
        void onSectionItemCheckedStateChanged(ActionMode mode, int indexOfSection, int indexOfItemInSection, long id, boolean checked);
    }

    /**
     * A callback interface for action mode. Extend the ChoiceModeCallbackWrapper and intercept the
     * onStateChanged events from RecyclerView so that the callbacks from SectionGridActionModeListener
     * can be triggered.
     */
    class SectionGridActionModeCallbackWrapper extends ChoiceModeCallbackWrapper implements SectionGridActionModeListener {
        @Override
        public void onSectionHeaderCheckedStateChanged(ActionMode mode, int indexOfSection, long id, boolean checked) {
            if (getActionModeListener() != null) {
                getActionModeListener().onSectionHeaderCheckedStateChanged(mode, indexOfSection, id, checked);
            }
        }

        @Override
        public void onSectionItemCheckedStateChanged(ActionMode mode, int indexOfSection, int indexOfItemInSection, long id, boolean checked) {
            if (getActionModeListener() != null) {
                getActionModeListener().onSectionItemCheckedStateChanged(mode, indexOfSection, indexOfItemInSection, id, checked);
            }
        }
    }

    /**
     * Subclass should implement this interface if we want to be notified when an item is
     * clicked
     */
    public interface OnSectionHeaderClickedListener {
        /**
         * Callback method to be invoked when a section header has been clicked.
         *
         * @param viewHolder         The View that was clicked.
         * @param indexOfSection     The index of section in which the clicked section header lies.
         */
        void onSectionHeaderClicked(AdapterViewHolder viewHolder, int indexOfSection);
    }

    /**
     * Subclass should implement this interface if we want to be notified when an item is
     * clicked
     */
    public interface OnSectionItemClickedListener {
        /**
         * Callback method to be invoked when an section item has been clicked.
         *
         * @param viewHolder           The View that was clicked.
         * @param indexOfSection     The index of section in which the clicked section item lies.
         * @param indexOfItemInSection The index of section item that was clicked.
         */
        void onSectionItemClicked(AdapterViewHolder viewHolder, int indexOfSection, int indexOfItemInSection);
    }

    /**
     * Inner class wrapped adapters.
     */
    class SectionGridAdapterWrapper extends BaseAdapterWrapper {
        GridLayoutManager.SpanSizeLookup mSpanSizeLookup;

        SectionGridAdapterWrapper(SectionGridAdapter adapter) {
            super(adapter);

            mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A header spans every column so that it starts a new row; items take one cell
                    // each.
                    return getItemViewType(position) == ViewType.SECTION_HEADER ? mNumOfColumns : 1;
                }
            };
        }

        @Override
        SectionGridAdapter getWrappedAdapter() {
            return (SectionGridAdapter)super.getWrappedAdapter();
        }

        int getNumOfDisplayItemForSection(int indexOfSection) {
            int itemCountForSection = getWrappedAdapter().getNumOfItemInSection(indexOfSection);
            // With the default limit of 2 rows in a 3-column grid, a section shows at most 6
            // items; a section of 10 items shows 6, and one of 4 shows all 4.
            int maxLimitItemCount = mNumOfLimitedDisplayRowsForSection * mNumOfColumns;

            return mNumOfLimitedDisplayRowsForSection <= 0 || itemCountForSection <= maxLimitItemCount ?
                    itemCountForSection : maxLimitItemCount;
        }

        @Override
        public int getItemCount() {
            // Starts at the section count because every section adds exactly one header position.
            // For sections of 2 and 5 items with no limit, this gives 2 + 2 + 5 = 9.
            int count = getWrappedAdapter().getNumOfSections();

            for (int i = count - 1; i >= 0; i--) {
                count += getNumOfDisplayItemForSection(i);
            }

            return count;
        }

        @Override
        public int getItemViewType(int adapterPosition) {
            ItemViewInfo info = getItemViewInfo(adapterPosition);
            if (info != null)
                return info.Type;

            Log.e(TAG, "Error get view type for item at pos " + adapterPosition);
            return ViewType.UNKNOWN;
        }

        @Override
        public AdapterViewHolder.RealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AdapterViewHolder viewHolder;
            if (viewType == ViewType.SECTION_ITEM)
                viewHolder = getWrappedAdapter().onCreateItemViewHolder(parent);
            else if (viewType == ViewType.SECTION_HEADER)
                viewHolder = getWrappedAdapter().onCreateHeaderViewHolder(parent);
            else
                throw new RuntimeException("Error create view holder for item of type UNKNOWN");

            // Clicks are routed through this wrapper, which decides between choice handling and
            // the click listeners.
            viewHolder._defaultItemViewClickListener = this;
            viewHolder._defaultItemViewLongClickListener = this;

            return viewHolder.mWrappedViewHolder;
        }

        @Override
        public void onBindViewHolder(AdapterViewHolder.RealViewHolder holder, int position) {
            ItemViewInfo info = getItemViewInfo(position);
            // Assumes the position is in range; getItemViewInfo returns null beyond the last item,
            // which would fail here.
            if (info.Type == ViewType.SECTION_HEADER)
                getWrappedAdapter().onBindSectionHeader(holder.mWrapper, info.IndexOfSection);
            else
                getWrappedAdapter().onBindSectionItem(holder.mWrapper, info.IndexOfSection, info.IndexOfItemInSection);
        }

        @Override
        public long getItemId(int position) {
            ItemViewInfo info = getItemViewInfo(position);
            return info.Type == ViewType.SECTION_HEADER ? getWrappedAdapter().getSectionHeaderID(info.IndexOfSection) :
                    getWrappedAdapter().getSectionItemID(info.IndexOfSection, info.IndexOfItemInSection);
        }

        @Override
        void updateCheckedInfo(AdapterViewHolder viewHolder, int pos, boolean isChecked) {
            ItemViewInfo info = getItemViewInfo(pos);
            updateCheckedInfo(info, viewHolder, pos, isChecked);
        }

        void updateCheckedInfo(ItemViewInfo info, AdapterViewHolder viewHolder, int pos, boolean isChecked) {
            if (info.Type == ViewType.SECTION_HEADER) {
                updateCheckedHeaders(info, pos, isChecked);
                // The cache is updated before the listener is called, so the listener already sees
                // the new checked counts.
                getChoiceModeCallbackWrapper().onSectionHeaderCheckedStateChanged(mChoiceActionMode, info.IndexOfSection,
                        getWrappedAdapter().getSectionHeaderID(info.IndexOfSection), isChecked);
            } else {
                updateCheckedItems(info, pos, isChecked);
                getChoiceModeCallbackWrapper().onSectionItemCheckedStateChanged(mChoiceActionMode, info.IndexOfSection,
                        info.IndexOfItemInSection, getWrappedAdapter().getSectionItemID(info.IndexOfSection, info.IndexOfItemInSection), isChecked);
            }

            if (viewHolder != null)
                viewHolder.setItemViewActivated(isChecked);

            // Unchecking the last checked entry ends action mode, which also clears the choices.
            if (mCheckedStates.size() == 0)
                mChoiceActionMode.finish();
        }

        void updateCheckedHeaders(ItemViewInfo info, int pos, boolean isChecked) {
            if (!isChecked) {
                // Only the first entry with a matching section is removed; the caller must never
                // add the same header twice, which the mCheckedStates check prevents.
                mCheckedStates.delete(pos);
                for (int i = 0; i < mCheckedSectionHeaders.size(); i++) {
                    if (mCheckedSectionHeaders.get(i).IndexOfSection == info.IndexOfSection) {
                        mCheckedSectionHeaders.remove(i);
                        return;
                    }
                }

                Log.e(TAG, "Cannot find checked header from cache, check your code!");
            } else if (!mCheckedStates.get(pos)) {
                mCheckedStates.put(pos, true);

                if (mCheckedSectionHeaders == null)
                    mCheckedSectionHeaders = new ArrayList<>();

                mCheckedSectionHeaders.add(info);
            }
        }

        void updateCheckedItems(ItemViewInfo info, int pos, boolean isChecked) {
            if (!isChecked) {
                mCheckedStates.delete(pos);
                for (int i = 0; i < mCheckedSectionItems.size(); i++) {
                    if (mCheckedSectionItems.get(i).IndexOfSection == info.IndexOfSection
                            && mCheckedSectionItems.get(i).IndexOfItemInSection == info.IndexOfItemInSection) {
                        mCheckedSectionItems.remove(i);
                        return;
                    }
                }

                Log.e(TAG, "Cannot find checked item from cache, check your code!");
            } else if (!mCheckedStates.get(pos)) {
                mCheckedStates.put(pos, true);

                if (mCheckedSectionItems == null)
                    mCheckedSectionItems = new ArrayList<>();

                mCheckedSectionItems.add(info);
            }
        }

        @Override
        public void onClickItemView(View v, AdapterViewHolder viewHolder) {
            final int pos = viewHolder.getAdapterPosition();
            final ItemViewInfo info = getItemViewInfo(pos);

            if (mChoiceMode != ChoiceMode.ChoiceModeNone && mChoiceActionMode != null) {
                // A click toggles the entry: checked becomes unchecked and unchecked becomes
                // checked.
                boolean isChecked = !mCheckedStates.get(pos, false);

                // Clicking a different type than the one that started choice mode is ignored
                // unless the policy says to finish the current mode first.
                if (info.Type != mChoiceModeItemType) {
                    if (mChoicePolicy != ChoiceModePolicy.FINISH_CHOICE_MODE_ON_SELECT_DIFFERENT_TYPE)
                        return;

                    // Finish the current choice mode and start a new one with the entry of the
                    // different type
                    mChoiceActionMode.finish();
                    enterChoiceActionMode(viewHolder);
                    return;
                }

                updateCheckedInfo(info, viewHolder, pos, isChecked);
            } else if (mOnSectionItemClickedListener != null || mOnSectionHeaderClickedListener != null) {
                if (info.Type == ViewType.SECTION_HEADER) {
                    if (mOnSectionHeaderClickedListener != null)
                        mOnSectionHeaderClickedListener.onSectionHeaderClicked(viewHolder, info.IndexOfSection);
                } else {
                    if (mOnSectionItemClickedListener != null)
                        mOnSectionItemClickedListener.onSectionItemClicked(viewHolder, info.IndexOfSection, info.IndexOfItemInSection);
                }
            }
        }

        @Override
        public boolean onLongClickItemView(View v, AdapterViewHolder viewHolder) {
            // A long press starts choice mode only when it is enabled and not already active;
            // otherwise the event is left unhandled.
            if (mChoiceMode != ChoiceMode.ChoiceModeNone && mChoiceActionMode == null) {
                enterChoiceActionMode(viewHolder);
                return true;
            }

            return false;
        }

        @Override
        SectionGridActionModeCallbackWrapper createChoiceModeCallbackWrapper() {
            return new SectionGridActionModeCallbackWrapper();
        }

        /**
         * This walks the sections in a straight line for every call, so the cost grows with the
         * number of sections. For sections of 2 and 5 items: position 0 is header 0, 1 and 2 are
         * its items, 3 is header 1, and 4 to 8 are its items 0 to 4.
         */
        ItemViewInfo getItemViewInfo(int pos) {
            int itemIndex = 0;
            int sectionCount = getWrappedAdapter().getNumOfSections();
            for (int i = 0; i < sectionCount; i++) {
                if (pos == itemIndex)
                    return new ItemViewInfo(ViewType.SECTION_HEADER, i, -1, pos);

                itemIndex += 1;
                int itemCountInSection = getNumOfDisplayItemForSection(i);
                // Uses the displayed count, so positions agree with getItemCount when the row
                // limit hides items.
                if (itemIndex + itemCountInSection > pos)
                    return new ItemViewInfo(ViewType.SECTION_ITEM, i, pos - itemIndex, pos);

                itemIndex += itemCountInSection;
            }

            Log.e(TAG, "Error get view info for item at pos " + pos);
            return null;
        }

        @Override
        void setItemChecked(int pos, boolean isChecked) {
            if (mChoiceMode == ChoiceMode.ChoiceModeNone)
                return;

            AdapterViewHolder.RealViewHolder viewHolder = (AdapterViewHolder.RealViewHolder)findViewHolderForAdapterPosition(pos);
            // The holder is looked up by position, so the item must be laid out on screen;
            // otherwise the result is null.
            if (isChecked && mChoiceActionMode == null) { // Go to action mode & set checked info
                if (viewHolder != null)
                    enterChoiceActionMode(viewHolder.mWrapper);
            } else if (mChoiceActionMode != null)
                updateCheckedInfo(getItemViewInfo(pos), viewHolder != null ? viewHolder.mWrapper : null, pos, isChecked);
        }
    }

    /**
     * Data structure used to store information about the section header or item. Like the type
     * (header/item), index of section, adapter position and so on.
     */
    static class ItemViewInfo {
        /**
         * Each field is -1 until set; headers keep IndexOfItemInSection at -1.
         */
        public int Type = -1;
        public int IndexOfSection = -1;
        public int IndexOfItemInSection = -1;
        public int AdapterPosition = -1;

        ItemViewInfo(int type, int indexOfSection, int indexOfItemInSection, int adapterPosition) {
            Type = type;
            IndexOfSection = indexOfSection;
            IndexOfItemInSection = indexOfItemInSection;
            AdapterPosition = adapterPosition;
        }
    }

    private int mNumOfLimitedDisplayRowsForSection = 2;
}
