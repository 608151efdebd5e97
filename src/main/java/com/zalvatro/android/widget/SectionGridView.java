/*
 * Grid list that flattens a grouped adapter into one sequence: a header row for each section, then
 * that section's items, optionally capped to a number of rows. SectionAdapter maps every adapter
 * position back to a section and an index through getSectionInfo, and that mapping drives view
 * types, span sizes, binding and ids. Checks are recorded by position in the inherited
 * checkedItemStates, and also as SectionInfo entries in two lists, one for headers and one for
 * items. handleSelection updates both records, reports the change through
 * ChoiceModeCallbackWrapper, and ends the action mode once nothing is checked. Outside choice
 * mode, clicks go to the header or item click listeners.
 */
package com.zalvatro.android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import java.util.ArrayList;
import java.util.Iterator;

public class SectionGridView extends GridChoiceRecyclerView {
    private SectionItemClickListener itemClickListener;
    /**
     * Both lists start as null and are created on the first check of their kind. Until then the
     * getters below return 0 or null, and after clearCheckedState they stay allocated but empty.
     */
    private ArrayList<SectionInfo> checkedSectionHeaders = null;
    private ArrayList<SectionInfo> checkedSectionItems = null;
    private SectionHeaderClickListener headerClickListener = null;
    /**
     * Number of grid rows each section may show, read by getLimitedItemCount. A value of zero or
     * less shows every item in the section.
     */
    private int numOfLimitedDisplayRows = 2;

    public interface ActionModeListener extends ChoiceRecyclerView.ChoiceModeListener {
        void onHeaderCheckedStateChanged(ActionMode actionMode, int section, long id, boolean checked);

        void onItemCheckedStateChanged(ActionMode actionMode, int section, int index, long id, boolean checked);
    }

    public interface SectionHeaderClickListener {
        void onSectionHeaderClicked(SelectableItem selectableItem, int section);
    }

    public interface SectionItemClickListener {
        void onSectionItemClicked(SelectableItem selectableItem, int section, int index);
    }

    // View type 200 is a section header, 201 an item within a section.
    static class SectionInfo {
        public int itemIndex;
        public int section;
        public int viewType;

        SectionInfo(int viewType, int section, int itemIndex, int position) {
            this.viewType = -1;
            this.section = -1;
            this.itemIndex = -1;
            this.viewType = viewType;
            this.section = section;
            this.itemIndex = itemIndex;
        }
    }

    public SectionGridView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public SectionGridView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void clearCheckedState() {
        // Empties the section lists along with the base state, so they stay in step with
        // checkedItemStates.
        super.clearCheckedState();
        if (this.checkedSectionItems != null) {
            this.checkedSectionItems.clear();
        }
        if (this.checkedSectionHeaders != null) {
            this.checkedSectionHeaders.clear();
        }
    }

    @Override
    protected void configureLayoutManager() {
        super.configureLayoutManager();
        this.gridLayoutManager.setSpanSizeLookup(getRealAdapter().layoutSpanSizeLookup);
    }

    @Override
    protected SectionAdapter createAdapter(SelectableAdapter selectableAdapter) {
        // The wrapped adapter must be a GroupedItemAdapter, otherwise this cast throws
        // ClassCastException.
        return new SectionAdapter((GroupedItemAdapter) selectableAdapter);
    }

    @Override
    public ActionModeListener getActionModeListener() {
        return (ActionModeListener) super.getActionModeListener();
    }

    public int getCheckedSectionHeaderCount() {
        if (this.checkedSectionHeaders != null) {
            return this.checkedSectionHeaders.size();
        }
        return 0;
    }

    /**
     * Groups come back in the order they were checked, because the list keeps insertion order. The
     * result is null if no header was ever checked, and an empty array once checks have been
     * cleared.
     */
    public final Object[] getCheckedSectionHeaders() {
        if (this.checkedSectionHeaders != null) {
            Object[] groups = new Object[this.checkedSectionHeaders.size()];
            int i = 0;
            GroupedItemAdapter groupedAdapter = getRealAdapter().getGroupedAdapter();
            Iterator<SectionInfo> it = this.checkedSectionHeaders.iterator();
            while (it.hasNext()) {
                groups[i] = groupedAdapter.getGroup(it.next().section);
                i++;
            }
            return groups;
        }
        return null;
    }

    public int getCheckedSectionItemCount() {
        if (this.checkedSectionItems != null) {
            return this.checkedSectionItems.size();
        }
        return 0;
    }

    /**
     * Children are looked up by section and by index within the section, in check order. As with
     * headers, this gives null before any check and an empty array after clearing.
     */
    public final Object[] getCheckedSectionItems() {
        if (this.checkedSectionItems != null) {
            Object[] children = new Object[this.checkedSectionItems.size()];
            int i = 0;
            GroupedItemAdapter groupedAdapter = getRealAdapter().getGroupedAdapter();
            Iterator<SectionInfo> it = this.checkedSectionItems.iterator();
            while (it.hasNext()) {
                SectionInfo next = it.next();
                children[i] = groupedAdapter.getChild(next.section, next.itemIndex);
                i++;
            }
            return children;
        }
        return null;
    }

    @Override
    protected ChoiceModeCallbackWrapper getChoiceModeCallbackWrapper() {
        return (ChoiceModeCallbackWrapper) super.getChoiceModeCallbackWrapper();
    }

    @Override
    public SectionAdapter getRealAdapter() {
        return (SectionAdapter) super.getRealAdapter();
    }

    /**
     * Read by every item count and position lookup, so a change affects the next mapping the
     * adapter computes.
     */
    public void setNumOfLimitedDisplayRowsForSection(int rows) {
        this.numOfLimitedDisplayRows = rows;
    }

    public final void setOnSectionHeaderClickedListener(SectionHeaderClickListener sectionHeaderClickListener) {
        this.headerClickListener = sectionHeaderClickListener;
    }

    public final void setOnSectionItemClickedListener(SectionItemClickListener sectionItemClickListener) {
        this.itemClickListener = sectionItemClickListener;
    }

    class SectionAdapter extends ChoiceRecyclerView.ChoiceAdapter {
        // Headers span the full row, items take a single column.
        GridLayoutManager.SpanSizeLookup layoutSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header takes numOfColumns spans, which fills the whole row, so the next
                // section always starts on a new row.
                return SectionAdapter.this.getItemViewType(position) == 200 ? SectionGridView.this.numOfColumns : 1;
            }
        };

        SectionAdapter(GroupedItemAdapter groupedItemAdapter) {
            super(groupedItemAdapter);
        }

        /**
         * A check of a position that is already checked returns early, which keeps duplicates out
         * of the list. An uncheck removes the position, then drops the first header entry with the
         * same section.
         */
        void updateCheckedHeader(SectionInfo sectionInfo, int position, boolean checked) {
            if (checked) {
                if (SectionGridView.this.checkedItemStates.get(position)) {
                    return;
                }
                SectionGridView.this.checkedItemStates.put(position, true);
                if (SectionGridView.this.checkedSectionHeaders == null) {
                    SectionGridView.this.checkedSectionHeaders = new ArrayList<>();
                }
                SectionGridView.this.checkedSectionHeaders.add(sectionInfo);
                return;
            }
            SectionGridView.this.checkedItemStates.delete(position);
            // The list is still null until the first check, in which case there is nothing to
            // remove.
            for (int index = 0; SectionGridView.this.checkedSectionHeaders != null && index < SectionGridView.this.checkedSectionHeaders.size(); index++) {
                if (SectionGridView.this.checkedSectionHeaders.get(index).section == sectionInfo.section) {
                    SectionGridView.this.checkedSectionHeaders.remove(index);
                    return;
                }
            }
            Log.e("SectionGridView", "Cannot find checked header from cache, check your code!");
        }

        /**
         * Works like updateCheckedHeader, but an entry matches only when both its section and its
         * itemIndex are equal.
         */
        void updateCheckedItem(SectionInfo sectionInfo, int position, boolean checked) {
            if (checked) {
                if (SectionGridView.this.checkedItemStates.get(position)) {
                    return;
                }
                SectionGridView.this.checkedItemStates.put(position, true);
                if (SectionGridView.this.checkedSectionItems == null) {
                    SectionGridView.this.checkedSectionItems = new ArrayList<>();
                }
                SectionGridView.this.checkedSectionItems.add(sectionInfo);
                return;
            }
            SectionGridView.this.checkedItemStates.delete(position);
            for (int index = 0; SectionGridView.this.checkedSectionItems != null && index < SectionGridView.this.checkedSectionItems.size(); index++) {
                if (SectionGridView.this.checkedSectionItems.get(index).section == sectionInfo.section && SectionGridView.this.checkedSectionItems.get(index).itemIndex == sectionInfo.itemIndex) {
                    SectionGridView.this.checkedSectionItems.remove(index);
                    return;
                }
            }
            Log.e("SectionGridView", "Cannot find checked item from cache, check your code!");
        }

        @Override
        void onItemCheckedChanged(SelectableItem selectableItem, int position, boolean checked) {
            handleSelection(getSectionInfo(position), selectableItem, position, checked);
        }

        @Override
        void setItemChecked(int position, boolean checked) {
            // With no choice mode set, programmatic checks are ignored, as are checks of a row
            // that has no position yet.
            if (SectionGridView.this.choiceMode != ChoiceRecyclerView.ChoiceMode.ChoiceModeNone && position >= 0) {
                // The holder is null when the row is not laid out, and then item stays null.
                SelectableItem.ItemHolder itemHolder = (SelectableItem.ItemHolder) SectionGridView.this.findViewHolderForAdapterPosition(position);
                SelectableItem item = itemHolder != null ? itemHolder.item : null;
                // With no active action mode, a check request starts choice mode with that item
                // instead of checking it directly. If the row is off screen, nothing happens at
                // all.
                if (checked && SectionGridView.this.actionMode == null) {
                    if (item != null) {
                        startChoiceMode(item);
                    }
                } else {
                    // An off-screen row still has its state updated and reported; only the visual
                    // update is skipped, because item is null.
                    handleSelection(getSectionInfo(position), item, position, checked);
                }
            }
        }

        /**
         * The order is: update the recorded state, notify the listener, update the view, and then
         * finish the action mode if checkedItemStates is empty. That emptiness check counts
         * headers and items together.
         */
        void handleSelection(SectionInfo sectionInfo, SelectableItem selectableItem, int position, boolean checked) {
            if (sectionInfo.viewType == 200) {
                updateCheckedHeader(sectionInfo, position, checked);
                SectionGridView.this.getChoiceModeCallbackWrapper().onHeaderCheckedStateChanged(SectionGridView.this.actionMode, sectionInfo.section, getGroupedAdapter().getGroupId(sectionInfo.section), checked);
            } else {
                updateCheckedItem(sectionInfo, position, checked);
                SectionGridView.this.getChoiceModeCallbackWrapper().onItemCheckedStateChanged(SectionGridView.this.actionMode, sectionInfo.section, sectionInfo.itemIndex, getGroupedAdapter().getChildId(sectionInfo.section, sectionInfo.itemIndex), checked);
            }
            if (selectableItem != null) {
                selectableItem.setChecked(checked);
            }
            if (SectionGridView.this.checkedItemStates.size() == 0 && SectionGridView.this.actionMode != null) {
                SectionGridView.this.actionMode.finish();
            }
        }

        @Override
        public boolean onItemLongClick(View view, SelectableItem selectableItem) {
            // Returning false leaves the long click unconsumed when choice mode is disabled or an
            // action mode is already running.
            if (SectionGridView.this.choiceMode == ChoiceRecyclerView.ChoiceMode.ChoiceModeNone || SectionGridView.this.actionMode != null) {
                return false;
            }
            startChoiceMode(selectableItem);
            return true;
        }

        @Override
        ChoiceModeCallbackWrapper createCallbackWrapper() {
            return new ChoiceModeCallbackWrapper();
        }

        @Override
        public void onItemClick(View view, SelectableItem selectableItem) {
            int position = selectableItem.getPosition();
            // Null here means the position lies past the last section, for example after the data
            // shrank. In that case the click is ignored.
            SectionInfo sectionInfo = getSectionInfo(position);
            if (sectionInfo == null) {
                return;
            }
            if (SectionGridView.this.choiceMode != ChoiceRecyclerView.ChoiceMode.ChoiceModeNone && SectionGridView.this.actionMode != null) {
                // A click toggles the position's current state; a position with no entry counts as
                // unchecked.
                boolean checked = !SectionGridView.this.checkedItemStates.get(position, false);
                // Only rows of the type that started choice mode can be toggled. Under the other
                // policies, a click on the other type is ignored.
                if (sectionInfo.viewType != SectionGridView.this.choiceModeItemType) {
                    if (SectionGridView.this.choiceModePolicy != ChoiceRecyclerView.ChoicePolicy.FINISH_CHOICE_MODE_ON_SELECT_DIFFERENT_TYPE) {
                        return;
                    }
                    // Choice mode is finished and a new one starts with the clicked entry, so it is
                    // treated as a fresh selection.
                    SectionGridView.this.actionMode.finish();
                    startChoiceMode(selectableItem);
                    return;
                }
                handleSelection(sectionInfo, selectableItem, position, checked);
            } else if (SectionGridView.this.itemClickListener == null && SectionGridView.this.headerClickListener == null) {
            } else {
                // Headers report only their section. Items report their section and their index
                // within it, which is not the adapter position.
                if (sectionInfo.viewType == 200) {
                    if (SectionGridView.this.headerClickListener != null) {
                        SectionGridView.this.headerClickListener.onSectionHeaderClicked(selectableItem, sectionInfo.section);
                    }
                } else if (SectionGridView.this.itemClickListener != null) {
                    SectionGridView.this.itemClickListener.onSectionItemClicked(selectableItem, sectionInfo.section, sectionInfo.itemIndex);
                }
            }
        }

        @Override
        public long getItemId(int position) {
            SectionInfo sectionInfo = getSectionInfo(position);
            if (sectionInfo.viewType == 200) {
                return getGroupedAdapter().getGroupId(sectionInfo.section);
            }
            return getGroupedAdapter().getChildId(sectionInfo.section, sectionInfo.itemIndex);
        }

        @Override
        public int getItemCount() {
            // There is one row per header, plus each section's capped item count. With sections of
            // 5 and 3 items, 3 columns and a 2-row limit (a cap of 6), the count is 2 + 5 + 3 =
            // 10.
            int count = getGroupedAdapter().getGroupCount();
            for (int groupCount = count - 1; groupCount >= 0; groupCount--) {
                count += getLimitedItemCount(groupCount);
            }
            return count;
        }

        // Number of items shown for a section, capped at the row limit when one is set.
        int getLimitedItemCount(int section) {
            // getChildType(section) serves here as the section's item count. With 2 rows and 3
            // columns the limit is 6: 10 items give 6, 4 give 4, and with rows set to 0 all 10 are
            // shown.
            int childType = getGroupedAdapter().getChildType(section);
            int limit = SectionGridView.this.numOfLimitedDisplayRows * SectionGridView.this.numOfColumns;
            return (SectionGridView.this.numOfLimitedDisplayRows <= 0 || childType <= limit) ? childType : limit;
        }

        GroupedItemAdapter getGroupedAdapter() {
            return (GroupedItemAdapter) super.getWrappedAdapter();
        }

        // Maps an adapter position to the section header or section item it shows.
        @SuppressLint({"DefaultLocale"})
        SectionInfo getSectionInfo(int position) {
            // Walks the sections, moving index past each header and its capped items. With
            // sections of 2 and 3 items and no cap, position 5 goes like this: section 0 gives
            // index 1 and end 3; section 1 gives index 4 and end 7, which is more than 5, so it is
            // item 1 of section 1. Every call walks from section 0.
            int index = 0;
            for (int section = 0; section < getGroupedAdapter().getGroupCount(); section++) {
                if (position == index) {
                    return new SectionInfo(200, section, -1, position);
                }
                index++;
                int end = getLimitedItemCount(section) + index;
                if (end > position) {
                    return new SectionInfo(201, section, position - index, position);
                }
                index = end;
            }
            // Callers get null for a position past the end. getItemViewType and onItemClick check
            // for it.
            Log.e("SectionGridView", String.format("Cannot get info for item adapterPos=%d, nSections=%d, index=%d", Integer.valueOf(position), Integer.valueOf(getGroupedAdapter().getGroupCount()), Integer.valueOf(index)));
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            SectionInfo sectionInfo = getSectionInfo(position);
            if (sectionInfo != null) {
                return sectionInfo.viewType;
            }
            Log.e("SectionGridView", "Error get view type for item at pos " + position);
            return -1;
        }

        @Override
        public void onBindViewHolder(SelectableItem.ItemHolder itemHolder, int position) {
            SectionInfo sectionInfo = getSectionInfo(position);
            if (sectionInfo.viewType == 200) {
                // Headers bind by section alone; items bind by section and by their index within
                // it.
                getGroupedAdapter().onBindGroupViewHolder(itemHolder.item, sectionInfo.section);
            } else {
                getGroupedAdapter().onBindChildViewHolder(itemHolder.item, sectionInfo.section, sectionInfo.itemIndex);
            }
        }

        @Override
        public SelectableItem.ItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            SelectableItem onCreateChildViewHolder;
            if (viewType == 201) {
                onCreateChildViewHolder = getGroupedAdapter().onCreateChildViewHolder(viewGroup);
            } else if (viewType == 200) {
                onCreateChildViewHolder = getGroupedAdapter().onCreateGroupViewHolder(viewGroup);
            } else {
                // Only header (200) and item (201) types can be built here. Type -1 from getItemViewType() for a
                // bad position ends up here and throws.
                throw new RuntimeException("Error create view holder for item of type UNKNOWN");
            }
            // Every created item sends its clicks and long clicks back to this adapter's
            // onItemClick and onItemLongClick.
            onCreateChildViewHolder.itemClickListener = this;
            onCreateChildViewHolder.itemLongClickListener = this;
            // RecyclerView receives the holder built around the item's FrameLayout container, not
            // the raw item view.
            return onCreateChildViewHolder.holder;
        }
    }

    class ChoiceModeCallbackWrapper extends ChoiceRecyclerView.ChoiceModeCallback implements ActionModeListener {
        ChoiceModeCallbackWrapper() {
            super();
        }

        @Override
        public void onHeaderCheckedStateChanged(ActionMode actionMode, int section, long id, boolean checked) {
            // The listener is fetched and cast on every event, so it can change at any time. A
            // null listener drops the event, and a listener that is not an ActionModeListener
            // makes the cast throw.
            if (SectionGridView.this.getActionModeListener() != null) {
                SectionGridView.this.getActionModeListener().onHeaderCheckedStateChanged(actionMode, section, id, checked);
            }
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode actionMode, int section, int index, long id, boolean checked) {
            if (SectionGridView.this.getActionModeListener() != null) {
                SectionGridView.this.getActionModeListener().onItemCheckedStateChanged(actionMode, section, index, id, checked);
            }
        }
    }
}
