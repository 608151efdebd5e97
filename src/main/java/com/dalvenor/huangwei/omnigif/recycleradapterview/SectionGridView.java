/*
 * Lays out a sectioned grid in which each section header fills a whole row and is followed by that
 * section's items, optionally capped at a set number of rows. The inner adapter wrapper converts
 * flat RecyclerView positions to section and location pairs by walking the sections from the
 * start. It passes view creation, binding, IDs and clicks on to a SectionGridAdapter. In choice
 * mode, checked positions live in the inherited mCheckedStates, while two lazily created lists
 * record checked headers and items by section coordinates. Check changes go through the
 * action-mode callback wrapper to the section-aware listener, and the mode ends once nothing is
 * checked.
 */
package com.dalvenor.huangwei.omnigif.recycleradapterview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;

import com.dalvenor.huangwei.a.d;

import java.util.ArrayList;

public class SectionGridView extends RecyclerGridView {
    private static final String TAG = "SectionGridView";

    /**
     * Describes one flat position. For a header, IndexOfItemInSection stays UNKNOWN. For an item,
     * it counts from zero within the section's displayed items.
     */
    static class ItemViewInfo {

        ItemViewInfo(int type, int sectionIndex, int locationInSection, int position) {
            Type = type;
            IndexOfSection = sectionIndex;
            IndexOfItemInSection = locationInSection;
            AdapterPosition = position;
        }

        public int Type = ViewType.UNKNOWN;
        public int IndexOfSection = ViewType.UNKNOWN;
        public int IndexOfItemInSection = ViewType.UNKNOWN;
        public int AdapterPosition = ViewType.UNKNOWN;
    }

    public interface OnSectionItemClickedListener {
        void onSectionItemClicked(AdapterViewHolder holder, int section, int location);
    }

    public interface OnSectionHeaderClickedListener {
        void onSectionHeaderClicked(AdapterViewHolder holder, int section);
    }

    public interface SectionGridActionModeListener extends ChoiceModeListener {
        void onSectionItemCheckedStateChanged(ActionMode mode, int section, int location, long id, boolean checked);
        void onSectionHeaderCheckedStateChanged(ActionMode mode, int section, long id, boolean checked);
    }

    /**
     * Read on every count and position lookup; zero or a negative value removes the cap. With the
     * default of 2 rows and 3 columns, a section shows at most 6 items.
     */
    private int mNumOfLimitedDisplayRowsForSection = 2;
    private OnSectionItemClickedListener mOnSectionItemClickedListener;
    private OnSectionHeaderClickedListener mOnSectionHeaderClickedListener;

    /**
     * Both lists start null and are created on the first check of their kind. The count getters
     * treat null as zero, but the array getters return null.
     */
    private ArrayList<ItemViewInfo> mCheckedSectionItems;
    private ArrayList<ItemViewInfo> mCheckedSectionHeaders;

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
    protected SectionGridAdapterWrapper createRealAdapter(BaseAdapter adapter) {
        // The cast means any adapter set on this view must be a SectionGridAdapter, or a
        // ClassCastException follows.
        return new SectionGridAdapterWrapper((SectionGridAdapter) adapter);
    }

    @Override
    protected void clearChoices() {
        super.clearChoices();
        if (mCheckedSectionItems != null) {
            mCheckedSectionItems.clear();
        }
        if (mCheckedSectionHeaders != null) {
            mCheckedSectionHeaders.clear();
        }
    }

    @Override
    protected void onSetViewAdapter() {
        super.onSetViewAdapter();
        // Installed after super sets the span count, so headers can span every column. The lookup
        // reads mNumOfColumns each time it is called.
        mGridLayoutManager.setSpanSizeLookup(getRealAdapter().mSpanSizeLookup);
    }

    public final void setOnSectionItemClickedListener(OnSectionItemClickedListener listener) {
        mOnSectionItemClickedListener = listener;
    }

    public final void setOnSectionHeaderClickedListener(OnSectionHeaderClickedListener listener) {
        mOnSectionHeaderClickedListener = listener;
    }

    @Override
    public SectionGridActionModeListener getActionModeListener() {
        // The cast requires any listener registered with the base class to implement
        // SectionGridActionModeListener.
        return (SectionGridActionModeListener) super.getActionModeListener();
    }

    @Override
    protected SectionGridActionModeCallbackWrapper getChoiceModeCallbackWrapper() {
        return (SectionGridActionModeCallbackWrapper) super.getChoiceModeCallbackWrapper();
    }

    @Override
    public SectionGridAdapterWrapper getRealAdapter() {
        return (SectionGridAdapterWrapper) super.getRealAdapter();
    }

    public int getCheckedSectionItemCount() {
        return mCheckedSectionItems != null ? mCheckedSectionItems.size() : 0;
    }

    /**
     * Resolves each stored coordinate back to data through the wrapped adapter, in the order the
     * items were checked. Returns null rather than an empty array if no item has ever been
     * checked.
     */
    public final Object[] getCheckedSectionItems() {
        Object[] item = null;
        if (mCheckedSectionItems != null) {
            item = new Object[mCheckedSectionItems.size()];
            SectionGridAdapter realAdapter = getRealAdapter().getWrappedAdapter();
            int iterator = 0;
            for (ItemViewInfo info : mCheckedSectionItems) {
                item[iterator++] = realAdapter.getSectionItem(info.IndexOfSection, info.IndexOfItemInSection);
            }
        }
        return item;
    }

    public int getCheckedSectionHeaderCount() {
        return mCheckedSectionHeaders != null ? mCheckedSectionHeaders.size() : 0;
    }

    public final Object[] getCheckedSectionHeaders() {
        Object[] header = null;
        if (mCheckedSectionHeaders != null) {
            header = new Object[mCheckedSectionHeaders.size()];
            SectionGridAdapter realAdapter = getRealAdapter().getWrappedAdapter();
            int iterator = 0;
            for (ItemViewInfo headerInfo : mCheckedSectionHeaders) {
                // Only the section index is stored for a header, so it is the only lookup key.
                header[iterator++] = realAdapter.getSectionHeader(headerInfo.IndexOfSection);
            }
        }
        return header;
    }

    /**
     * Changing the limit only takes effect the next time the wrapper recomputes counts and
     * positions.
     */
    public void setNumOfLimitedDisplayRowsForSection(int nRows) {
        mNumOfLimitedDisplayRowsForSection = nRows;
    }


    class SectionGridAdapterWrapper extends BaseAdapterWrapper {
        /**
         * Headers take mNumOfColumns cells and items take one. With 3 columns, a header fills a
         * row and three items share the next. A position whose type is UNKNOWN gets one cell.
         */
        GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return getItemViewType(position) == ViewType.SECTION_HEADER ? mNumOfColumns : 1;
            }
        };

        SectionGridAdapterWrapper(SectionGridAdapter baseAdapter) {
            super(baseAdapter);
        }

        @Override
        SectionGridActionModeCallbackWrapper createChoiceModeCallbackWrapper() {
            return new SectionGridActionModeCallbackWrapper();
        }

        @Override
        SectionGridAdapter getWrappedAdapter() {
            return (SectionGridAdapter) super.getWrappedAdapter();
        }

        /**
         * Counts one header per section plus each section's displayed items. For example, sections
         * of 4 and 10 items with a limit of 2 rows and 3 columns give 2 + 4 + 6 = 12.
         */
        @Override
        public int getItemCount() {
            SectionGridAdapter adapter = getWrappedAdapter();
            int numOfItems = adapter.getNumOfSections();
            for (int section = adapter.getNumOfSections() - 1; section >= 0; section--) {
                numOfItems += getNumOfDisplayItemForSection(section);
            }
            return numOfItems;
        }

        int getNumOfDisplayItemForSection(int section) {
            final int realItemsInSection = getWrappedAdapter().getNumOfItemInSection(section);
            // The cap is rows times columns; 2 rows of 3 columns gives 6. It applies only when the
            // limit is positive and the section holds more than that.
            final int limitedNum = mNumOfLimitedDisplayRowsForSection * mNumOfColumns;
            return mNumOfLimitedDisplayRowsForSection > 0
                    && realItemsInSection > limitedNum ? limitedNum : realItemsInSection;
        }

        @Override
        public int getItemViewType(int position) {
            int type = ViewType.UNKNOWN;
            ItemViewInfo info = getItemViewInfo(position);
            if (info != null) {
                type = info.Type;
            } else {
                Log.e(TAG, "Error get view type for item at pos " + position);
            }
            return type;
        }

        @SuppressLint("DefaultLocale")
        ItemViewInfo getItemViewInfo(int position) {
            SectionGridAdapter adapter = getWrappedAdapter();
            int adapterPos = 0;
            ItemViewInfo info;
            for (int section = 0; section < adapter.getNumOfSections(); section++) {
                if (position == adapterPos) {
                    info = new ItemViewInfo(ViewType.SECTION_HEADER, section, ViewType.UNKNOWN, position);
                    return info;
                }
                adapterPos++;
                int numOfItem = getNumOfDisplayItemForSection(section);
                if (position < (adapterPos + numOfItem)) {
                    info = new ItemViewInfo(ViewType.SECTION_ITEM, section, position - adapterPos, position);
                    return info;
                }
                adapterPos += numOfItem;
            }

            // Reached when the position lies at or beyond the total count, or when there are no
            // sections. The message is handed to d.a, and null is returned, which getItemViewType
            // and onClickItemView check for.
            info = null;
            Log.e(TAG, "Error get view info for item at pos " + position);
            d.a(String.format("Cannot get info for item adapterPos=%d, nSections=%d, index=%d",
                    position, adapter.getNumOfSections(), adapterPos), false);
            return info;
        }

        @Override
        public long getItemId(int position) {
            ItemViewInfo info = getItemViewInfo(position);
            // Headers use the overridable header ID; items always get -1 from the final
            // getSectionItemID.
            return info.Type == ViewType.SECTION_HEADER ? getWrappedAdapter().getSectionHeaderID(info.IndexOfSection) :
                    getWrappedAdapter().getSectionItemID(info.IndexOfSection, info.IndexOfItemInSection);
        }

        @Override
        void updateCheckedInfo(AdapterViewHolder holder, int adapterPosition, boolean checked) {
            // Resolves the flat position to section coordinates before sharing the update path
            // with clicks and setItemChecked.
            ItemViewInfo info = getItemViewInfo(adapterPosition);
            updateCheckedInfo(info, holder, adapterPosition, checked);
        }

        @Override
        void setItemChecked(int position, boolean value) {
            // Checking with no action mode open enters the mode instead; an off-screen row has no
            // holder, so it cannot start the mode and only its state is recorded.
            if (mChoiceMode != ChoiceMode.ChoiceModeNone) {
                AdapterViewHolder.RealViewHolder holder =
                        (AdapterViewHolder.RealViewHolder) findViewHolderForAdapterPosition(position);
                if (value && mChoiceActionMode == null) {
                    if (holder != null) {
                        enterChoiceActionMode(holder.mWrapper);
                    }
                } else if (mChoiceActionMode != null) {
                    updateCheckedInfo(getItemViewInfo(position), holder != null ? holder.mWrapper : null, position, value);
                }
            }
        }

        /**
         * Records the change, tells the section-aware listener, and updates the holder's activated
         * look if it is on screen. It then finishes the action mode once mCheckedStates is empty.
         * The shown callers reach here only while mChoiceActionMode is open.
         */
        void updateCheckedInfo(ItemViewInfo info, AdapterViewHolder holder, int adapterPosition, boolean checked) {
            if (info.Type == ViewType.SECTION_HEADER) {
                updateCheckedHeaders(info, adapterPosition, checked);
                getChoiceModeCallbackWrapper().onSectionHeaderCheckedStateChanged(mChoiceActionMode,
                        info.IndexOfSection, getWrappedAdapter().getSectionHeaderID(info.IndexOfSection), checked);
            } else {
                updateCheckedItems(info, adapterPosition, checked);
                getChoiceModeCallbackWrapper().onSectionItemCheckedStateChanged(mChoiceActionMode,
                        info.IndexOfSection, info.IndexOfItemInSection,
                        getWrappedAdapter().getSectionItemID(info.IndexOfSection, info.IndexOfItemInSection), checked);
            }
            if (holder != null) {
                holder.setItemViewActivated(checked);
            }

            if (mCheckedStates.size() == 0) {
                mChoiceActionMode.finish();
            }
        }

        void updateCheckedHeaders(ItemViewInfo info, int adapterPosition, boolean checked) {
            // Unchecking removes the position from mCheckedStates and drops the first cached
            // header with the same section index. Matching is by section alone, not by position.
            if (!checked) {
                mCheckedStates.delete(adapterPosition);
                for (int iterator = 0; mCheckedSectionHeaders != null && iterator < mCheckedSectionHeaders.size(); iterator++) {
                    if (mCheckedSectionHeaders.get(iterator).IndexOfSection == info.IndexOfSection) {
                        mCheckedSectionHeaders.remove(iterator);
                        return;
                    }
                }
                Log.e(TAG, "Cannot find checked header from cache, check your code!");
            } else if (!mCheckedStates.get(adapterPosition)) {
                mCheckedStates.put(adapterPosition, true);
                if (mCheckedSectionHeaders == null) {
                    mCheckedSectionHeaders = new ArrayList<ItemViewInfo>();
                }
                mCheckedSectionHeaders.add(info);
            }
        }

        void updateCheckedItems(ItemViewInfo info, int adapterPosition, boolean checked) {
            if (!checked) {
                mCheckedStates.delete(adapterPosition);
                // The list is still null if nothing was ever checked.
                for (int iterator = 0; mCheckedSectionItems != null && iterator < mCheckedSectionItems.size(); iterator++) {
                    // An item matches only when both its section index and its location within the
                    // section are equal.
                    if (mCheckedSectionItems.get(iterator).
                            IndexOfSection == info.IndexOfSection &&
                            mCheckedSectionItems.get(iterator).IndexOfItemInSection == info.IndexOfItemInSection) {
                        mCheckedSectionItems.remove(iterator);
                        return;
                    }
                }
                Log.e(TAG, "Cannot find checked item from cache, check your code!");
            } else if (!mCheckedStates.get(adapterPosition)) {
                mCheckedStates.put(adapterPosition, true);
                if (mCheckedSectionItems == null) {
                    mCheckedSectionItems = new ArrayList<ItemViewInfo>();
                }
                mCheckedSectionItems.add(info);
            }
        }

        @Override
        public boolean onLongClickItemView(View v, AdapterViewHolder holder) {
            boolean handled = false;
            // Starts the mode only when choice is enabled and no mode is open. Otherwise it
            // returns false so the long press is not consumed.
            if (mChoiceMode != ChoiceMode.ChoiceModeNone && mChoiceActionMode == null) {
                enterChoiceActionMode(holder);
                handled = true;
            }
            return handled;
        }

        @Override
        public void onClickItemView(View v, AdapterViewHolder holder) {
            int adapterPosition = holder.getAdapterPosition();
            // A position with no matching section, such as one past the end, makes the click do
            // nothing.
            ItemViewInfo info = getItemViewInfo(adapterPosition);
            if (info == null) {
                return;
            }

            if (mChoiceMode != ChoiceMode.ChoiceModeNone && mChoiceActionMode != null) {
                // Toggles the stored state; a position not in mCheckedStates counts as unchecked,
                // so the first tap checks it.
                boolean newValue = !mCheckedStates.get(adapterPosition, false);
                // Tapping a different view type than the one the mode started with either restarts
                // the mode at this holder, under FINISH_CHOICE_MODE_ON_SELECT_DIFFERENT_TYPE, or
                // is ignored. Either way, no check state changes here.
                if (info.Type != mChoiceModeItemType) {
                    if (mChoicePolicy == ChoiceModePolicy.FINISH_CHOICE_MODE_ON_SELECT_DIFFERENT_TYPE) {
                        mChoiceActionMode.finish();
                        enterChoiceActionMode(holder);
                    }
                    return;
                }
                updateCheckedInfo(info, holder, adapterPosition, newValue);
            } else {
                // Without any listener, a click outside choice mode has nothing to notify.
                if (mOnSectionItemClickedListener == null && mOnSectionHeaderClickedListener == null) {
                    return;
                }

                if (info.Type == ViewType.SECTION_HEADER) {
                    if (mOnSectionHeaderClickedListener != null) {
                        mOnSectionHeaderClickedListener.onSectionHeaderClicked(holder, info.IndexOfSection);
                    }
                } else if (mOnSectionItemClickedListener != null) {
                    mOnSectionItemClickedListener.onSectionItemClicked(
                            holder, info.IndexOfSection, info.IndexOfItemInSection);
                }
            }
        }

        @Override
        public AdapterViewHolder.RealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            AdapterViewHolder holder;
            // Only the two section types can be created. UNKNOWN, which getItemViewType returns
            // when a lookup fails, throws here.
            if (viewType == ViewType.SECTION_ITEM) {
                holder = getWrappedAdapter().onCreateItemViewHolder(parent);
            } else if (viewType == ViewType.SECTION_HEADER) {
                holder = getWrappedAdapter().onCreateHeaderViewHolder(parent);
            } else {
                throw new RuntimeException("Error create view holder for item of type UNKNOWN");
            }

            // Registers this wrapper as the click and long-click handler, so taps reach
            // onClickItemView and onLongClickItemView. The inner RecyclerView holder is what
            // RecyclerView keeps.
            holder._defaultItemViewClickListener = this;
            holder._defaultItemViewLongClickListener = this;
            return holder.mWrappedViewHolder;
        }

        @Override
        public void onBindViewHolder(AdapterViewHolder.RealViewHolder holder, int position) {
            // Locations passed to onBindSectionItem count only displayed items, so the capped tail
            // of a section is never bound.
            ItemViewInfo info = getItemViewInfo(position);
            if (info.Type == ViewType.SECTION_HEADER) {
                getWrappedAdapter().onBindSectionHeader(holder.mWrapper, info.IndexOfSection);
            } else {
                getWrappedAdapter().onBindSectionItem(holder.mWrapper, info.IndexOfSection, info.IndexOfItemInSection);
            }
        }
    }

    /**
     * Forwards section check events to the listener from getActionModeListener; if none is set,
     * the events are dropped.
     */
    class SectionGridActionModeCallbackWrapper extends ChoiceModeCallbackWrapper
            implements SectionGridActionModeListener {

        @Override
        public void onSectionItemCheckedStateChanged(ActionMode mode, int section,
                                                     int location, long id, boolean checked) {
            if (getActionModeListener() != null) {
                getActionModeListener().onSectionItemCheckedStateChanged(mode, section, location, id, checked);
            }
        }

        @Override
        public void onSectionHeaderCheckedStateChanged(ActionMode mode, int section,
                                                       long id, boolean checked) {
            if (getActionModeListener() != null) {
                getActionModeListener().onSectionHeaderCheckedStateChanged(mode, section, id, checked);
            }
        }
    }
}
