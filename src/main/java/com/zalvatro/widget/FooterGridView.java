/*
 * Extends GridView so that full-width footer views follow the adapter's items. Footers are
 * registered before setAdapter, which then wraps the adapter in FooterWrapperAdapter. That wrapper
 * shares the same footer list and reports extra positions after the wrapped items: invisible
 * padding slots that finish the last partial row, then one full row per footer. Each footer row's
 * first slot holds the footer's container and its other slots are invisible fillers. The wrapper
 * needs the column count for this layout, which onMeasure pushes into it after every measure.
 * Child clipping is turned off at construction and later setClipChildren calls are ignored, so a
 * container wider than its cell can draw across the row.
 */
package com.zalvatro.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

public class FooterGridView extends GridView {
    /**
     * Last value passed to setNumColumns, -1 until then; it is read only below Honeycomb.
     */
    private int numColumns = -1;

    /**
     * One registered footer: the caller's view, the container the grid actually shows, whether its
     * slot is enabled, and the object getItem returns for it.
     */
    private static class FooterInfo {
        public View view;
        public ViewGroup container;
        public boolean selectable;
        public Object data;
    }

    /**
     * Shared by reference with the wrapper adapter, so footers added after setAdapter appear once
     * the wrapper is notified.
     */
    private ArrayList<FooterInfo> footers = new ArrayList<FooterInfo>();

    public FooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClipping();
    }

    private void initClipping() {
        // Goes to the superclass directly because this class's own setClipChildren override does
        // nothing.
        super.setClipChildren(false);
    }

    public void addFooterView(View v) {
        addFooterViewWithData(v, null, true);
    }

    /**
     * @param data Data object to store in the footer list.
     * @param isSelectable True if the footer should be selectable in the list
     */
    public void addFooterViewWithData(View v, Object data, boolean isSelectable) {
        ListAdapter adapter = getAdapter();
        // Adding is allowed with no adapter or with the footer wrapper already set; a plain
        // adapter, set while no footers existed, was never wrapped and cannot gain footers.
        if (adapter != null && !(adapter instanceof FooterWrapperAdapter)) {
            throw new IllegalStateException(
                    "Cannot add Footer view to grid -- setAdapter has already been called.");
        }
        FooterInfo info = new FooterInfo();
        // The view is wrapped so its width is forced by FooterContainer's measuring.
        ViewGroup vg = new FooterContainer(getContext());
        vg.addView(v);
        info.view = v;
        info.container = vg;
        info.data = data;
        info.selectable = isSelectable;
        footers.add(info);
        // The wrapper holds this same list, so a change notification alone makes the grid re-read
        // counts.
        if (adapter != null) {
            ((FooterWrapperAdapter) adapter).notifyFootersChanged();
        }
    }

    public int getFooterViewCount() {
        return footers.size();
    }

    /**
     * Replaces the incoming width size but keeps its mode, and passes the height spec through
     * unchanged. Example: a grid measured at 1080 with 16 padding on each side gives a width of
     * 1048.
     */
    private class FooterContainer extends FrameLayout {

        public FooterContainer(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Footers span the full inner width of the grid
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                    FooterGridView.this.getMeasuredWidth() - FooterGridView.this.getPaddingLeft() - FooterGridView.this.getPaddingRight(),
                    MeasureSpec.getMode(widthMeasureSpec));
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int getNumColumnsCompat() {
        // If we're on native platform, just ask the grid how many columns
        // there are
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return getNumColumns();
        } else {
            // Otherwise, we were supposed to keep track of it via setNumColums;
            // throw exception if that wasn't done
            if (numColumns <= 0) {
                throw new RuntimeException("setNumColumns(N>0) must be called explicitly to use this widget on old Android platforms");
            } else {
                return numColumns;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        // The column count is only known after measuring, so it is pushed to the wrapper here.
        // setNumColumns notifies only when the count changes.
        if (adapter != null && adapter instanceof FooterWrapperAdapter) {
            ((FooterWrapperAdapter) adapter).setNumColumns(getNumColumnsCompat());
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // With no footers the adapter is passed through unwrapped, and addFooterView will then
        // refuse later additions.
        if (footers.size() > 0) {
            FooterWrapperAdapter wrappedAdapter = new FooterWrapperAdapter(footers, adapter);

            int numColumnsCompat = getNumColumnsCompat();
            // Before measuring, the count may not be positive yet; the guard keeps setNumColumns
            // from throwing, and the wrapper stays at 1 column until onMeasure.
            if (numColumnsCompat > 1) {
                wrappedAdapter.setNumColumns(numColumnsCompat);
            }

            super.setAdapter(wrappedAdapter);
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public void setClipChildren(boolean clipChildren) {
        // Ignored, clipping stays disabled
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Recorded for getNumColumnsCompat on old platforms; the wrapper picks up the new count on
        // the next onMeasure.
        super.setNumColumns(numColumns);
        this.numColumns = numColumns;
    }

    /**
     * Position layout for n wrapped items and c columns: 0 to n-1 are wrapped items, then p = (c -
     * n % c) % c padding slots, then c slots per footer. Because n + p is a multiple of c, every
     * footer starts at a multiple of c, which the position % columns tests rely on. Example: n 7
     * and c 3 give p 2, so 7 and 8 are padding, footer 0 sits at 9 with fillers 10 and 11, footer
     * 1 sits at 12, and the total count is 7 + 2 + 6 = 15.
     */
    private static class FooterWrapperAdapter implements WrapperListAdapter, Filterable {

        private ListAdapter wrapped;
        private final boolean filterable;
        private final DataSetObservable observable = new DataSetObservable();
        ArrayList<FooterInfo> footers;
        boolean footersEnabled;
        /**
         * Starts at 1 so the slot math works before onMeasure supplies the grid's count.
         */
        private int columns = 1;

        public FooterWrapperAdapter(ArrayList<FooterInfo> footers, ListAdapter adapter) {
            wrapped = adapter;
            filterable = adapter instanceof Filterable;

            if (footers == null) {
                throw new IllegalArgumentException("FooterViewInfos cannot be null");
            }

            this.footers = footers;
            // Computed once, so footers added later do not change it.
            footersEnabled = allFootersSelectable(footers);
        }

        private boolean allFootersSelectable(ArrayList<FooterInfo> footers) {
            if (footers != null) {
                for (FooterInfo fi : footers) {
                    if (!fi.selectable) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Covers every position after the wrapped items and equals getAlignmentPadding() plus one
         * row per footer. Example: 7 items, 3 columns and 2 footers give 6 + 3 - 1 = 8.
         */
        private int getFooterSlotCount() {
            int wrappedCount = wrapped == null ? 0 : wrapped.getCount();
            int extraSlots = wrappedCount % columns;
            if (extraSlots == 0) {
                return getFooterCount() * columns;
            } else {
                return getFooterCount() * columns + columns - extraSlots;
            }
        }

        private int getAlignmentPadding() {
            int wrappedCount = wrapped == null ? 0 : wrapped.getCount();
            int extraSlots = wrappedCount % columns;
            if (extraSlots == 0) {
                return 0;
            } else {
                return columns - extraSlots;
            }
        }

        public int getCount() {
            if (wrapped != null) {
                return getFooterSlotCount() + wrapped.getCount();
            } else {
                // With no wrapped adapter there is no padding, and each footer takes one row.
                return getFooterCount() * columns;
            }
        }

        public int getFooterCount() {
            return footers.size();
        }

        public void notifyFootersChanged() {
            // Reaches only observers registered through this wrapper.
            observable.notifyChanged();
        }

        public Filter getFilter() {
            // Whether the wrapped adapter is Filterable was checked once at construction;
            // otherwise this returns null.
            if (filterable) {
                return ((Filterable) wrapped).getFilter();
            } else {
                return null;
            }
        }

        public Object getItem(int position) {
            if (wrapped == null || position >= wrapped.getCount()) {
                int contentOffset = getFooterSlotCount();

                int wrappedOffset = wrapped == null ? 0 : wrapped.getCount();
                int alignmentPadding = getAlignmentPadding();
                // Negative for padding slots, but then unused because no padding position is a
                // multiple of columns.
                int item = ((position - wrappedOffset - alignmentPadding) / columns);
                if (position < contentOffset + wrappedOffset) {
                    // Only a footer row's first slot returns the footer's data; padding and filler
                    // slots return null.
                    if (position % columns == 0) {
                        return footers.get(item).data;
                    } else {
                        // Padding slot
                        return null;
                    }
                } else {
                    // Positions at or beyond getCount throw rather than returning null.
                    throw new ArrayIndexOutOfBoundsException(position);
                }
            } else {
                return wrapped.getItem(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Padding, filler and footer slots all report id -1.
            if (wrapped == null || position >= wrapped.getCount()) {
                return -1L;
            } else {
                return wrapped.getItemId(position);
            }
        }

        @Override
        public int getItemViewType(int position) {
            int alignmentPadding = getAlignmentPadding();
            if (wrapped != null && position < wrapped.getCount()+alignmentPadding) {
                // Padding positions are clamped to the last wrapped item, so they share its view
                // type; this matches the view getView builds for them.
                return wrapped.getItemViewType(Math.min(position, wrapped.getCount() - 1));
            } else {
                int contentOffset = getFooterSlotCount();
                int wrappedCount = wrapped == null ? 0 : wrapped.getCount();
                if (position < contentOffset + wrappedCount) {
                    if (position % columns == 0) {
                        // Footer containers use the header/footer type, which AbsListView does not
                        // recycle.
                        return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
                    } else {
                        // Alignment padding
                        return wrapped == null ? 1 : wrapped.getViewTypeCount();
                    }
                } else {
                    // Out-of-range positions get a type here, whereas getView throws for them.
                    return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (wrapped == null || position >= wrapped.getCount()) {
                int contentOffset = getFooterSlotCount();
                int wrappedOffset = wrapped == null ? 0 : wrapped.getCount();
                int alignmentPadding = getAlignmentPadding();
                if (position < contentOffset + wrappedOffset) {
                    // For padding slots the numerator lies between -(columns-1) and -1, so integer
                    // division gives 0 and v is footer 0's container, used only by the filler
                    // branch.
                    int footerIndex = (position - wrappedOffset - alignmentPadding) / columns;
                    View v = footers.get(footerIndex).container;
                    if (position % columns == 0) {
                        return v;
                    } else {
                        // Padding slot: a recycled view is reused as is; otherwise the wrapped
                        // adapter builds the last item's view, matching the type getItemViewType
                        // reports. Padding exists only when wrapped has items, so convertView is
                        // non-null afterwards.
                        if (position < wrappedOffset + alignmentPadding) {
                            if (convertView == null) {
                                if (wrapped != null && wrappedOffset > 0) {
                                    convertView = wrapped
                                            .getView(wrappedOffset - 1,
                                                    convertView, parent);
                                }
                            }
                        } else {
                            // Filler slots get a plain View at least as tall as the footer
                            // container's current height, which is 0 before that container is laid
                            // out.
                            if (convertView == null) {
                                convertView = new View(parent.getContext());
                            }
                            convertView.setMinimumHeight(v.getHeight());
                        }
                        // Padding and filler views are hidden but still take up their cells.
                        convertView.setVisibility(INVISIBLE);
                        return convertView;
                    }
                } else {
                    throw new ArrayIndexOutOfBoundsException(position);
                }
            } else {
                View v = wrapped.getView(position, convertView, parent);
                // Padding slots share the wrapped view type and are hidden, so a recycled view may
                // come back invisible; visibility is restored here.
                v.setVisibility(VISIBLE);
                return v;
            }
        }

        @Override
        public int getViewTypeCount() {
            if (wrapped != null) {
                // Two extra types beyond the wrapped adapter's; filler slots use index
                // wrapped.getViewTypeCount(), and footer containers use the header/footer
                // constant.
                return wrapped.getViewTypeCount() + 2;
            } else {
                return 2;
            }
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return wrapped;
        }

        @Override
        public boolean hasStableIds() {
            return wrapped != null && wrapped.hasStableIds();
        }

        @Override
        public boolean isEmpty() {
            // Any footer makes the grid non-empty even when the wrapped adapter has no items.
            return (wrapped == null || wrapped.isEmpty()) && getFooterCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // With no wrapped adapter this is true without checking footers; otherwise any
            // unselectable footer or disabled wrapped item makes it false.
            return wrapped == null || (footersEnabled && wrapped.areAllItemsEnabled());
        }

        @Override
        public boolean isEnabled(int position) {
            if (wrapped == null || position >= wrapped.getCount()) {
                // Example with 7 items and 3 columns: position 8 is padding and disabled, position
                // 9 takes footer 0's selectable flag, and position 10 is a disabled filler.
                int contentOffset = getFooterSlotCount();
                int wrappedOffset = wrapped == null ? 0 : wrapped.getCount();
                int alignmentOffset = getAlignmentPadding();
                if (position < wrappedOffset + alignmentOffset) {
                    // Alignment padding, not clickable
                    return false;
                } else if (position < contentOffset + wrappedOffset) {
                    if (position % columns == 0) {
                        // On the first footer column, so check the footer's own
                        // selectability
                        int footerIndex = (position - wrappedOffset - alignmentOffset) / columns;
                        return footers.get(footerIndex).selectable;
                    } else {
                        // Not on the first column of the item -- it's trailing
                        // padding
                        return false;
                    }
                } else {
                    throw new ArrayIndexOutOfBoundsException(position);
                }
            } else {
                return wrapped.isEnabled(position);
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go on both the footer observable and the wrapped adapter, so footer
            // changes and wrapped data changes each reach the grid; unregistering mirrors both
            // steps.
            observable.registerObserver(observer);
            if (wrapped != null) {
                wrapped.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
            if (wrapped != null) {
                wrapped.unregisterDataSetObserver(observer);
            }
        }

        public void setNumColumns(int numColumns) {
            // Rejecting counts below 1 keeps columns usable as a divisor in all the slot
            // arithmetic.
            if (numColumns < 1) {
                throw new IllegalArgumentException(
                        "Number of columns must be 1 or more");
            }
            if (columns != numColumns) {
                columns = numColumns;
                notifyFootersChanged();
            }
        }
    }
}
