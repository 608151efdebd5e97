/*
 * GridView that appends full-width footer rows after the adapter's items. Footers are registered
 * with addFooterView before setAdapter; setAdapter then wraps the caller's adapter in
 * FooterWrapperAdapter, which shares the footer list and the column count. The wrapper fills the
 * last partial row with invisible padding cells, then gives each footer one whole row: the first
 * cell holds the footer's container and the rest are invisible fillers. Each footer container is
 * measured at the grid's full inner width, and child clipping stays off so it can draw across its
 * row. onMeasure pushes the current column count into the wrapper so this layout tracks column
 * changes.
 */
package com.dalvenor.huangwei.widget;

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
     * Shared by reference with the wrapper adapter, so footers added after setAdapter show up once
     * it is notified.
     */
    private ArrayList<FooterInfo> footerViews = new ArrayList<FooterInfo>();
    /**
     * Starts as AUTO_FIT, which is not positive, so old platforms need setNumColumns before
     * getNumColumnsCompat works.
     */
    private int requestedColumns = AUTO_FIT;

    public FooterGridView(Context context) {
        super(context);
        initialize();
    }

    public FooterGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public FooterGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }


    /**
     * Calls super directly because this class's setClipChildren override ignores every call.
     */
    private void initialize() {
        super.setClipChildren(false);
    }


    public void addFooterView(View v) {
        addFooterView(v, null, true);
    }

    /**
     * Footers must be added before a plain adapter is set; once the wrapper is installed, more can
     * still be added.
     */
    public void addFooterView(View v, Object data, boolean isSelectable) {
        ListAdapter adapter = getAdapter();
        if (adapter != null && !(adapter instanceof FooterWrapperAdapter)) {
            throw new IllegalStateException(
                    "Cannot add Footer view to grid -- setAdapter has already been called.");
        }

        FooterInfo fi = new FooterInfo();
        // The container takes the grid's full width, so the footer spans the row even though it
        // sits in the first cell.
        FrameLayout fl = new MeasuredWidthFrameLayout(getContext());
        fl.addView(v);
        fi.view = v;
        fi.container = fl;
        fi.data = data;
        fi.selectable = isSelectable;
        footerViews.add(fi);

        // Only reached when the adapter is the wrapper; the notice makes the grid recount and lay
        // out the new footer row.
        if (adapter != null) {
            ((FooterWrapperAdapter) adapter).notifyDataSetChanged();
        }
    }

    public int getFooterViewCount() {
        return footerViews.size();
    }


    /**
     * Before Honeycomb this falls back to the last value given to setNumColumns and throws if none
     * was positive; from Honeycomb on it asks the grid directly.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int getNumColumnsCompat() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            if (requestedColumns > 0) {
                return requestedColumns;
            } else {
                throw new RuntimeException("setNumColumns(N>0) must be called explicitly to use this widget on old Android platforms");
            }
        } else {
            return getNumColumns();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring first lets the grid settle its column count, for example resolving AUTO_FIT,
        // before the wrapper recomputes its padding and footer cells.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        if (adapter != null && adapter instanceof FooterWrapperAdapter) {
            FooterWrapperAdapter fadapter = (FooterWrapperAdapter) adapter;
            fadapter.setColumnCount(getNumColumnsCompat());
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Wraps only when footers exist; otherwise the adapter is used as is, and any later
        // addFooterView call throws.
        if (footerViews.size() > 0) {
            FooterWrapperAdapter fadapter = new FooterWrapperAdapter(footerViews, adapter);
            int numColumns = getNumColumnsCompat();
            // Skips 1, already the wrapper's default, and non-positive values such as AUTO_FIT,
            // which setColumnCount would reject; onMeasure supplies the real count later.
            if (numColumns > 1) {
                fadapter.setColumnCount(numColumns);
            }
            super.setAdapter(fadapter);
        } else {
            super.setAdapter(adapter);
        }
    }


    /**
     * Kept as a no-op so outside code cannot re-enable clipping and cut off footers wider than one
     * column.
     */
    @Override
    public void setClipChildren(boolean clipChildren) {
        // Ignored; child clipping stays disabled
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Recorded for getNumColumnsCompat, which cannot ask the grid on old platforms.
        requestedColumns = numColumns;
    }


    /**
     * Per-footer record: the caller's view, the full-width container the grid shows, the item data
     * returned by getItem, and whether the footer cell is enabled.
     */
    private static class FooterInfo {
        public View view;
        public ViewGroup container;
        public Object data;
        public boolean selectable;
    }

    /**
     * Maps grid positions onto three regions in order: wrapped items, padding that completes the
     * last item row, then one full row per footer.
     */
    private static class FooterWrapperAdapter implements Filterable, WrapperListAdapter {
        private final DataSetObservable observable = new DataSetObservable();
        /**
         * Stays 1 until the grid sets a real column count.
         */
        private int columnCount = 1;
        private final ListAdapter wrappedAdapter;
        private final boolean wrappedIsFilterable;
        ArrayList<FooterInfo> footerViews;
        /**
         * Evaluated once in the constructor from the footers present then.
         */
        boolean allFootersSelectable;

        public FooterWrapperAdapter(ArrayList<FooterInfo> footerViewInfos, ListAdapter adapter) {
            wrappedAdapter = adapter;
            wrappedIsFilterable = (adapter instanceof Filterable);

            if (footerViewInfos == null) {
                throw new IllegalArgumentException("FooterViewInfos cannot be null");
            }
            footerViews = footerViewInfos;
            allFootersSelectable = areAllFootersSelectable(footerViews);
        }

        private boolean areAllFootersSelectable(ArrayList<FooterInfo> infos) {
            if (infos != null) {
                for (FooterInfo footerInfo : infos) {
                    if (!footerInfo.selectable) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Padding plus one row per footer; with 7 items, 3 columns and 2 footers, 7 % 3 = 1, so 3
         * * 2 + (3 - 1) = 8.
         */
        private int getFooterAreaCount() {
            int numItems = (wrappedAdapter == null) ? 0 : wrappedAdapter.getCount();
            int extraItems = numItems % columnCount;
            return (extraItems == 0) ? columnCount * getFooterCount() : columnCount * getFooterCount()
                    + (columnCount - extraItems);
        }

        /**
         * Empty cells needed to finish the last item row; 7 items in 3 columns need 2, while 6
         * items need none.
         */
        private int getPaddingCount() {
            int numItems = (wrappedAdapter == null) ? 0 : wrappedAdapter.getCount();
            int extraItems = numItems % columnCount;
            return (extraItems != 0) ? (columnCount - extraItems) : 0;
        }

        public int getFooterCount() {
            return footerViews.size();
        }


        /**
         * Notifies only on a real change, so onMeasure can call this on every pass without extra
         * relayouts.
         */
        public void setColumnCount(int numColumns) {
            if (numColumns < 1) {
                throw new IllegalArgumentException("Number of columns must be 1 or more");
            }
            if (columnCount != numColumns) {
                columnCount = numColumns;
                notifyDataSetChanged();
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // With no wrapped adapter this is true; otherwise it needs every footer selectable and
            // every wrapped item enabled.
            return (wrappedAdapter == null) ? true : (allFootersSelectable && wrappedAdapter
                    .areAllItemsEnabled());
        }

        public void notifyDataSetChanged() {
            observable.notifyChanged();
        }

        @Override
        public int getCount() {
            // With 7 items, 3 columns and 2 footers this is 7 + 8 = 15; with no wrapped adapter it
            // is just one row per footer.
            return (wrappedAdapter != null) ? getFooterAreaCount() + wrappedAdapter.getCount()
                    : getFooterCount() * columnCount;
        }

        @Override
        public Filter getFilter() {
            return wrappedIsFilterable ? ((Filterable) wrappedAdapter).getFilter() : null;
        }

        @Override
        public Object getItem(int position) {
            // Positions at or beyond the item count are padding, footer or filler cells.
            if ((wrappedAdapter == null) || (position >= wrappedAdapter.getCount())) {
                int footerAreaCount = getFooterAreaCount();
                int adapterCount = ((wrappedAdapter == null) ? 0 : wrappedAdapter.getCount());
                int paddingCount = getPaddingCount();
                if (position >= footerAreaCount + adapterCount) {
                    throw new ArrayIndexOutOfBoundsException(position);
                } else {
                    // Because items plus padding fill whole rows, a cell starts a footer row
                    // exactly when position % columnCount is 0; with 7 items and 2 padding cells,
                    // position 12 gives (12 - 7 - 2) / 3 = 1, the second footer.
                    if (position % columnCount == 0) {
                        return footerViews.get((position - adapterCount - paddingCount) / columnCount).data;
                    } else {
                        return null;
                    }
                }
            } else {
                return wrappedAdapter.getItem(position);
            }
        }

        @Override
        public long getItemId(int position) {
            // Padding, footer and filler cells all report id -1.
            return ((wrappedAdapter != null) && (position < wrappedAdapter.getCount())) ? wrappedAdapter
                    .getItemId(position) : -1;
        }

        @Override
        public int getItemViewType(int position) {
            // Padding cells reuse the last item's view type so they can be drawn from that item's
            // view.
            int paddingCount = getPaddingCount();

            if ((wrappedAdapter != null) && (position < wrappedAdapter.getCount() + paddingCount)) {
                return wrappedAdapter.getItemViewType(Math.min(position, wrappedAdapter.getCount() - 1));
            } else {
                int footerAreaCount = getFooterAreaCount();
                int adapterCount = ((wrappedAdapter == null) ? 0 : wrappedAdapter.getCount());
                // Filler cells get the index just past the wrapped adapter's types; footer cells
                // get the header/footer type instead.
                if ((position < footerAreaCount + adapterCount) && (position % columnCount != 0)) {
                    return (wrappedAdapter != null) ? wrappedAdapter.getViewTypeCount() : 1;
                } else {
                    return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Footer-area cells are resolved here; wrapped items go to the branch at the end.
            if ((wrappedAdapter == null) || (position >= wrappedAdapter.getCount())) {
                int footerAreaCount = getFooterAreaCount();
                int adapterCount = ((wrappedAdapter == null) ? 0 : wrappedAdapter.getCount());
                int paddingCount = getPaddingCount();
                if (position >= footerAreaCount + adapterCount) {
                    throw new ArrayIndexOutOfBoundsException(position);
                } else {
                    // For padding cells the dividend is negative but smaller than columnCount, and
                    // Java division truncates it to 0, so the lookup stays in range; the result is
                    // only used for footer and filler cells.
                    View v = footerViews.get((position - adapterCount - paddingCount) / columnCount).container;
                    if ((position % columnCount) == 0) {
                        return v;
                    } else {
                        // A padding cell with nothing to recycle is built from the last item's
                        // view, so it matches the height of the row it completes.
                        if (position < adapterCount + paddingCount) {
                            if ((convertView == null) && (wrappedAdapter != null) && (adapterCount > 0)) {
                                convertView = wrappedAdapter.getView(adapterCount - 1, convertView, parent);
                            }
                        } else {
                            if (convertView == null) {
                                convertView = new View(parent.getContext());
                            }
                            // A filler takes its footer container's height so the footer row keeps
                            // one height across all columns.
                            convertView.setMinimumHeight(v.getHeight());
                        }
                        convertView.setVisibility(View.INVISIBLE);
                        return convertView;
                    }
                }
            } else {
                View v = wrappedAdapter.getView(position, convertView, parent);
                // Recycled views may have been hidden while used as padding, so item views are
                // always made visible again.
                v.setVisibility(View.VISIBLE);
                return v;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Two extra types: one for filler cells and one spare beyond them, since footer cells
            // use the header/footer type.
            return (wrappedAdapter != null) ? wrappedAdapter.getViewTypeCount() + 2 : 2;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }

        @Override
        public boolean hasStableIds() {
            return (wrappedAdapter != null) ? wrappedAdapter.hasStableIds() : false;
        }

        @Override
        public boolean isEmpty() {
            // Not empty while any footer exists, even with no items.
            return ((wrappedAdapter == null) || wrappedAdapter.isEmpty()) && (getFooterCount() == 0);
        }

        @Override
        public boolean isEnabled(int position) {
            // Padding and filler cells are disabled; a footer cell follows its own selectable
            // flag.
            if ((wrappedAdapter != null) && (position < wrappedAdapter.getCount())) {
                return wrappedAdapter.isEnabled(position);
            } else {
                int footerAreaCount = getFooterAreaCount();
                int adapterCount = ((wrappedAdapter == null) ? 0 : wrappedAdapter.getCount());
                int paddingCount = getPaddingCount();
                if (position >= adapterCount + paddingCount) {
                    if (position >= footerAreaCount + adapterCount) {
                        throw new ArrayIndexOutOfBoundsException(position);
                    } else {
                        return (position % columnCount == 0)
                                && footerViews.get((position - adapterCount - paddingCount) / columnCount).selectable;
                    }
                } else {
                    return false;
                }
            }
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registered with both sources, so footer or column changes and changes in the wrapped
            // data all reach the grid.
            observable.registerObserver(observer);
            if (wrappedAdapter != null) {
                wrappedAdapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
            if (wrappedAdapter != null) {
                wrappedAdapter.unregisterDataSetObserver(observer);
            }
        }
    }

    /**
     * FrameLayout whose measured width is the grid's content width, whatever column width it is
     * given.
     */
    private class MeasuredWidthFrameLayout extends FrameLayout {
        public MeasuredWidthFrameLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Keeps the incoming width mode but replaces the size; for a grid 1080 wide with 16
            // padding on each side, the container gets 1048.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(FooterGridView.this.getMeasuredWidth()
                    - FooterGridView.this.getPaddingLeft() - FooterGridView.this.getPaddingRight(),
                    View.MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
        }
    }
}
