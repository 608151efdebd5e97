package com.dalvenor.huangwei.recycleradapterview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Base class for Adapter view based on RecyclerView in Android Support Package
 */
public abstract class RecyclerAdapterViewBase extends RecyclerView {

    private static final String TAG = "RecyclerAdapterView";

    /**
     * Interface definition for a callback to be invoked when an item in this view has been clicked and held.
     */
    public interface ChoiceModeListener extends ActionMode.Callback {
        void onItemCheckedStateChanged(ActionMode mode, int position,
                                       long id, boolean checked);
    }

    public enum ChoiceModePolicy {
        /**
         * Disallow checking items of different types at one time.
         */
        DISALLOW_SELECT_DIFFERENT_TYPE,
        /**
         * Finish the current choice mode when an item of a different type is selected.
         */
        FINISH_CHOICE_MODE_ON_SELECT_DIFFERENT_TYPE,

    }


    public enum ChoiceMode {
        ChoiceModeNone,
        ChoiceModeSingle,
        ChoiceModeMultiple
    }

    /**
     * Wrapper for user's adapter, don't let user know real adapter internally, user should only treat
     * BaseAdapter, as a abstraction for everything related with data binding, no need to know with RecyclerAdapterView's proxy.
     */
    class BaseAdapterWrapper extends RecyclerView.Adapter<AdapterViewHolder.RealViewHolder> implements
            AdapterViewHolder.ItemViewDefaultClickListener, AdapterViewHolder.ItemViewDefaultLongClickListener {

        // user's real adapter used in adapter view.
        private BaseAdapter mWrappedAdapter;

        /**
         * Constructor for BaseAdapterWrapper
         *
         * @param adapter user's real adapter of type BaseAdapter
         */
        BaseAdapterWrapper(BaseAdapter adapter) {
            mWrappedAdapter = adapter;
        }

        /**
         * Getter of internal user's real adapter.
         *
         * @return internal user's real adapter of type BaseAdapter.
         * @see RecyclerAdapterViewBase#getRealAdapter()
         */
        BaseAdapter getWrappedAdapter() {
            return mWrappedAdapter;
        }

        @Override
        public int getItemCount() {
            return mWrappedAdapter.getNumOfItems();
        }

        @Override
        public AdapterViewHolder.RealViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The cast relies on the user's adapter returning an AdapterViewHolder, which
            // BaseAdapter's type bound guarantees. viewType is ignored, so every item gets one
            // holder kind.
            AdapterViewHolder viewHolder = (AdapterViewHolder) mWrappedAdapter.onCreateViewHolder(parent);

            // Set default click listener and long click listener for view holder
            viewHolder._defaultItemViewClickListener = this;
            viewHolder._defaultItemViewLongClickListener = this;

            // return inner real view holder for support package
            return viewHolder.mWrappedViewHolder;
        }

        @Override
        public void onBindViewHolder(AdapterViewHolder.RealViewHolder holder, int position) {
            // fetch view wrapper of type AdapterViewHolder and call user's adapter to update view.
            mWrappedAdapter.onBindItem((AdapterViewHolder) holder.mWrapper, position);
        }

        @Override
        public long getItemId(int position) {
            return mWrappedAdapter.getItemID(position);
        }

        // Update item status: check/uncheck, show/hide tick, update instance's internal info.
        void updateCheckedInfo(AdapterViewHolder clickedItemWrapper, int itemPosition, boolean checked) {
            updateCheckedItems(itemPosition, checked);
            // This assumes choice mode has started, so that mChoiceModeCallbackWrapper and
            // mChoiceActionMode are non-null.
            mChoiceModeCallbackWrapper.onItemCheckedStateChanged(mChoiceActionMode, itemPosition, mWrappedAdapter.getItemID(itemPosition), checked);
            if (clickedItemWrapper != null) {
                clickedItemWrapper.setItemViewActivated(checked);
            }

            // Nothing selected now, finish choice mode.
            if (mCheckedStates.size() == 0) {
                // Finishing runs onDestroyActionMode, which clears the checked lists and
                // deactivates the visible items.
                mChoiceActionMode.finish();
            }
        }

        // Update instance's internal checked state and checked position list.
        void updateCheckedItems(int position, boolean checked) {
            // mCheckedStates and mCheckedItems must stay in step: one is for position lookup, the
            // other keeps the order in which items were checked.
            if (!checked) {
                mCheckedStates.delete(position);
                for (int i = 0; i < mCheckedItems.size(); i++) {
                    if (mCheckedItems.get(i) == position) {
                        // Removes by index, since remove(Object) would need an Integer. The ==
                        // between Integer and int unboxes, so values are compared, not references.
                        mCheckedItems.remove(i);
                        return;
                    }
                }
                Log.e(TAG, "Cannot find checked item from cache, check your code!");
            } else {
                // Guard against duplicates: re-checking a position that is already checked leaves
                // the list unchanged.
                if (mCheckedStates.get(position) == false) {
                    mCheckedStates.put(position, true);
                    if (mCheckedItems == null) {
                        mCheckedItems = new ArrayList<>();
                    }
                    mCheckedItems.add(position);
                }
            }

        }

        @Override
        public void onClickItemView(View clickedView, AdapterViewHolder holder) {

            // This can be NO_POSITION (-1) while a layout update is pending; it is passed through
            // unchanged.
            int position = holder.getAdapterPosition();

            /**
             * Choice mode has been set to single or multiple, try to do single or multiple choice.
             * Otherwise, invoke default click listener.
             */
            if (mChoiceMode != ChoiceMode.ChoiceModeNone && mChoiceActionMode != null) {
                // Check if user has checked this item.
                boolean isItemChecked = mCheckedStates.get(position, false);
                // Toggles the item. When the last item is unchecked, the action mode ends.
                updateCheckedInfo(holder, position, !isItemChecked);
                if (mChoiceMode == ChoiceMode.ChoiceModeSingle && !isItemChecked) {
                    while (mCheckedItems.size() > 1) {
                        int previous = mCheckedItems.get(0);
                        RecyclerView.ViewHolder previousHolder = findViewHolderForAdapterPosition(previous);
                        updateCheckedInfo(previousHolder != null ? (AdapterViewHolder) ((AdapterViewHolder.RealViewHolder) previousHolder).mWrapper : null, previous, false);
                    }
                }
            } else if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(holder, position);
            }
        }

        @Override
        public boolean onLongClickItemView(View clickedView, AdapterViewHolder holder) {
            boolean longClickHandled = false;

            // Enter ChoiceMode and start ActionMode, invokes callbacks.
            if (mChoiceMode != ChoiceMode.ChoiceModeNone && mChoiceActionMode == null) {
                // Only the first long click starts choice mode. Once mChoiceActionMode exists,
                // long clicks are returned unhandled.
                enterChoiceActionMode(holder);
                longClickHandled = true;
            }

            return longClickHandled;
        }

        /**
         * If user has enabled choice mode, and choice action mode has not started,
         * internal call this method to construct choice mode callback warpper and start choice action mode.
         */
        final void enterChoiceActionMode(AdapterViewHolder holder) {
            // Check if it null.
            if (getChoiceModeCallbackWrapper() == null) {
                setChoiceModeCallbackWrapper(createChoiceModeCallbackWrapper());
            }

            // startActionMode can return null, for example when the callback's onCreateActionMode
            // returns false; later code dereferences mChoiceActionMode.
            mChoiceActionMode = startActionMode(mChoiceModeCallbackWrapper);

            // Create check state array to store checked items/positions.
            mCheckedStates = new SparseBooleanArray();

            // Set item type for entering choice mode.
            mChoiceModeItemType = holder.getItemViewType();

            // Select the first item when enter choice mode.
            updateCheckedInfo(holder, holder.getAdapterPosition(), true);
        }

        /**
         * Create choice mode callback warpper, sub-class may override this method to create customized choice mode callback warpper.
         */
        ChoiceModeCallbackWrapper createChoiceModeCallbackWrapper() {
            return new ChoiceModeCallbackWrapper();
        }


        @Override
        public void onViewAttachedToWindow(AdapterViewHolder.RealViewHolder holder) {
            if (mChoiceMode != ChoiceMode.ChoiceModeNone && mChoiceActionMode != null) {
                // Recycled views are re-activated from the stored state, so a reused holder does
                // not show another item's tick.
                boolean itemChecked = mCheckedStates.get(holder.getAdapterPosition());

                holder.mWrapper.setItemViewActivated(itemChecked);
            } else {
                holder.mWrapper.setItemViewActivated(false);
            }
            mWrappedAdapter.onViewAttachedToWindow((AdapterViewHolder) holder.mWrapper);
        }

        @Override
        public void onViewDetachedFromWindow(AdapterViewHolder.RealViewHolder holder) {
            mWrappedAdapter.onViewDetachedFromWindow((AdapterViewHolder)holder.mWrapper);
        }

        /**
         * Sets the checked state of the specified position.
         */
        void setItemChecked(int position, boolean checked) {
            if (mChoiceMode != ChoiceMode.ChoiceModeNone) {

                // Returns null when the position is off-screen or not laid out; such an item is
                // activated from the stored state when it is attached.
                AdapterViewHolder.RealViewHolder realHolder = (AdapterViewHolder.RealViewHolder) findViewHolderForAdapterPosition(position);
                AdapterViewHolder itemWrapper = realHolder != null ? (AdapterViewHolder) realHolder.mWrapper : null;
                /* Check if entering choice mode, or (un)checking item after entered choice mode. */
                if (checked && mChoiceActionMode == null) {
                    if (itemWrapper != null) {
                        enterChoiceActionMode(itemWrapper);
                    } else {
                        if (getChoiceModeCallbackWrapper() == null) {
                            setChoiceModeCallbackWrapper(createChoiceModeCallbackWrapper());
                        }
                        mChoiceActionMode = startActionMode(mChoiceModeCallbackWrapper);
                        mCheckedStates = new SparseBooleanArray();
                        mChoiceModeItemType = getItemViewType(position);
                        updateCheckedInfo(null, position, true);
                    }
                } else if (mChoiceActionMode != null) {
                    updateCheckedInfo(itemWrapper, position, checked);
                }
            }
        }

        /**
         * User changes data source, call this function to notify RecyclerAdapterView to refresh UI.
         */
        void notifyDataHasChanged() {
            // Finish choice mode if data has changed and has been in choice mode previously.
            if (mChoiceActionMode != null) {
                mChoiceActionMode.finish();
            }

            // This is RecyclerView.Adapter's notify, not a recursive call. Positions are
            // invalidated, which is why choice mode is finished first.
            notifyDataSetChanged();
        }
    }


    class ChoiceModeCallbackWrapper implements ChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            boolean handled = false;
            if (mActionModeListener != null && mActionModeListener.onCreateActionMode(mode, menu)) {
                // Disable Long Click temporarily.
                RecyclerAdapterViewBase.this.setLongClickable(false);
                handled = true;
            }

            return handled;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return mActionModeListener != null && mActionModeListener.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return mActionModeListener != null && mActionModeListener.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Call user's callback, let user to process something.
            if(mActionModeListener != null){
                mActionModeListener.onDestroyActionMode(mode);
            }
            // Reset action mode.
            mChoiceActionMode = null;
            // Deactivate all views check state.
            for(int i = 0; i < mLyoutManager.getChildCount(); i++){
                View view = mLyoutManager.getChildAt(i);
                view.setActivated(false);
                AdapterViewHolder.RealViewHolder realHolder = (AdapterViewHolder.RealViewHolder)getChildViewHolder(view);
                realHolder.mWrapper.setItemViewActivated(false);
            }
            // Clear checked states.
            clearChoices();

            // Reset long click capability.
            RecyclerAdapterViewBase.this.setLongClickable(true);
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            if (mActionModeListener != null) {
                mActionModeListener.onItemCheckedStateChanged(mode, position, id, checked);
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(AdapterViewHolder itemViewHolder, int position);
    }

    /**
     * Layout manager for RecyclerAdapterView, which is derived from Layout manager of Android Support Package, For example, LinearLayoutManager,
     * GridLayoutManager.
     */
    private LinearLayoutManager mLyoutManager;
    /**
     * User's real adapter with specified data type for data binding.
     */
    private BaseAdapterWrapper mRealAdapter;
    /**
     * User registered a callback to be invoked when an item in this view has been clicked.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Choice mode the user has set.
     */
    protected RecyclerAdapterViewBase.ChoiceMode mChoiceMode = ChoiceMode.ChoiceModeNone;

    /**
     * Policy to determine choice mode behavior when select different item.
     */
    protected ChoiceModePolicy mChoicePolicy = ChoiceModePolicy.DISALLOW_SELECT_DIFFERENT_TYPE;

    /**
     * View type of the item that started choice mode.
     */
    protected int mChoiceModeItemType = -1;

    /**
     * User registered a listener to receive callbacks for when an ActionMode has been created,
     * and contextual action mode is shown.
     */
    private ChoiceModeListener mActionModeListener;

    /**
     * Wraps the user's choice mode listener.
     */
    private ChoiceModeCallbackWrapper mChoiceModeCallbackWrapper;

    /**
     * Contextual action mode, which is started when long click item view or user manually enable choice mode and select an item.
     */
    protected ActionMode mChoiceActionMode;

    /**
     * Running state of which items are currently checked.
     */
    protected SparseBooleanArray mCheckedStates;

    /**
     * Current checked item position list.
     */
    private ArrayList<Integer> mCheckedItems;

    /**
     * The constructors only chain to RecyclerView. No layout manager exists until setAdapter is
     * called.
     */
    public RecyclerAdapterViewBase(Context context) {
        this(context, null);
    }

    public RecyclerAdapterViewBase(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerAdapterViewBase(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /*
    * Get internal layout manager used.
    */
    @Override
    public LinearLayoutManager getLayoutManager() {
        return mLyoutManager;
    }

    /*
    * Do not allow user to set layout manager, after internal layout manager is created, user can operate it according to Android Support Package.
    * Details see {@link RecyclerView#setLayoutManager(LayoutManager)}.
    */
    @Override
    public final void setLayoutManager(RecyclerView.LayoutManager layout) {
        // Use internal layout manager has been created previously.
        if (layout != mLyoutManager) {
            // Only the internal manager is accepted. Before setAdapter, mLyoutManager is null, so
            // only a null argument passes.
            throw new RuntimeException("Layout manager is already set internally, user should not change it.");
        }

        // Pass the internal manager to RecyclerView.
        super.setLayoutManager(layout);
    }

    /*
    * Create different layout manager according to different settings.
    */
    protected abstract LinearLayoutManager _getLayoutManager();


    public BaseAdapterWrapper getRealAdapter() {
        return mRealAdapter;
    }

    /*
     * Set adapter for this view.
     */
    public final void setAdapter(BaseAdapter adapter) {
        // Create wrapper and set with internal adapter.
        mRealAdapter = createRealAdapter(adapter);

        // Back-link that lets BaseAdapter's notify and stable-id calls reach the wrapper.
        adapter.mAdapterWrapper = getRealAdapter();

        // Use this wrapper to set with RecyclerAdapterView.
        super.setAdapter(getRealAdapter());


        // The layout manager is set after the adapter and must be the same instance
        // _getLayoutManager returns, or the setLayoutManager override throws.
        mLyoutManager = _getLayoutManager();

        setLayoutManager(mLyoutManager);

        onSetViewAdapter();
    }

    protected abstract void onSetViewAdapter();

    /**
     * Create adapter of type BaseAdapterWrapper, sub-class should override this method to create customized Wrapper.
     */
    abstract protected BaseAdapterWrapper createRealAdapter(BaseAdapter userAdapter);

    /**
     * When the size has changed, the current choice action mode is finished.
     */
    @Override
    protected final void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // A rotation or resize finishes choice mode, which clears all checked items.
        if (newWidth != oldWidth || newHeight != oldHeight) {
            if (mChoiceActionMode != null) {
                mChoiceActionMode.finish();
            }
        }
    }

    /**
     * @return The position of the first visible item.
     */
    public final int getFirstVisibleItemPosition() {
        // Goes through _getLayoutManager rather than the field, so it works even before
        // setAdapter.
        return _getLayoutManager().findFirstVisibleItemPosition();
    }

    /**
     * Returns the view at position
     */
    public final View getItemViewByPosition(int position) {
        return _getLayoutManager().findViewByPosition(position);
    }

    /**
     * Set the scrolling position of RecyclerView at the position with specified offset.
     */
    public final void scrollToPositionWithOffset(int position, int offset) {
        _getLayoutManager().scrollToPositionWithOffset(position, offset);
    }

    /**
     * Sets the listener that will be called when an item in this view has been clicked.
     */
    public final void setOnItemClickListener(OnItemClickListener l) {
        mOnItemClickListener = l;
    }


    /**
     * Get choice mode action listener.
     */
    public ChoiceModeListener getActionModeListener() {
        return mActionModeListener;
    }

    /**
     * Sets the choice mode for this view.
     *
     * @param choiceMode - single or multiple choice mode.
     * @param listener   - multiple choice listener to control action menu.
     */
    public final void setChoiceMode(RecyclerAdapterViewBase.ChoiceMode choiceMode, ChoiceModeListener listener) {
        // The mode is stored before validation, so a null listener still leaves the new mode set
        // even though this throws.
        mChoiceMode = choiceMode;

        if (mChoiceMode != ChoiceMode.ChoiceModeNone) {
            if (listener == null) {
                throw new IllegalArgumentException("ChoiceModeListener must not be NULL when choice mode is not ChoiceModeNone.");
            }
        }

        mActionModeListener = listener;
    }

    /**
     * Ends the current {@link ActionMode}.
     *
     * @see RecyclerAdapterViewBase#setItemChecked(int, boolean)
     */
    public final void stopChoiceMode() {
        if (mChoiceActionMode != null) {
            mChoiceActionMode.finish();
        }
    }

    /**
     * Get current item type applied for choice mode.
     */
    public int getChoiceModeItemType() {
        return mChoiceModeItemType;
    }

    /**
     * Set choice mode callback warpper.
     */
    protected void setChoiceModeCallbackWrapper(ChoiceModeCallbackWrapper wrapper) {
        mChoiceModeCallbackWrapper = wrapper;
    }

    /**
     * Get choice mode callback warpper.
     */
    protected ChoiceModeCallbackWrapper getChoiceModeCallbackWrapper() {
        return mChoiceModeCallbackWrapper;
    }

    /**
     * Set choice mode policy by user.
     * Details see {@link ChoiceModePolicy#DISALLOW_SELECT_DIFFERENT_TYPE}
     * and {@link ChoiceModePolicy#FINISH_CHOICE_MODE_ON_SELECT_DIFFERENT_TYPE}
     */
    public final void setChoiceModePolicy(RecyclerAdapterViewBase.ChoiceModePolicy policy) {
        mChoicePolicy = policy;
    }

    /**
     * Get count of current checked items.
     */
    public final int getCheckedItemCount() {
        return mCheckedItems != null ? mCheckedItems.size() : 0;
    }

    /**
     * Get stable IDs for current checked items.
     */
    public final long[] getCheckedItemIDs() {
        // Returns null rather than an empty array when nothing has been checked since choice mode
        // began.
        long[] checkedIDs = null;

        if (mCheckedItems != null) {
            checkedIDs = new long[mCheckedItems.size()];
            for (int i = 0; i < checkedIDs.length; i++) {
                // IDs are looked up now, using positions recorded at check time, in the order the
                // items were checked.
                checkedIDs[i] = getRealAdapter().getWrappedAdapter().getItemID(mCheckedItems.get(i));
            }
        }
        return checkedIDs;
    }

    /**
     * Get current checked items.
     */
    public final Object[] getCheckedItems() {
        Object[] checkedItems = null;
        if (mCheckedItems != null) {
            checkedItems = new Object[mCheckedItems.size()];
            for (int i = 0; i < mCheckedItems.size(); i++) {
                checkedItems[i] = getRealAdapter().getWrappedAdapter().getItem(mCheckedItems.get(i));
            }
        }
        return checkedItems;
    }

    /**
     * Sets the checked state of the specified position. The is only valid if the choice mode has been set to
     * {@link ChoiceMode#ChoiceModeSingle} or {@link ChoiceMode#ChoiceModeMultiple}.
     *
     * @param position the item position to be checked.
     * @param checked  the target checked state for the specified position.
     */
    public final void setItemChecked(int position, boolean checked) {
        if (getRealAdapter() != null)
            getRealAdapter().setItemChecked(position, checked);
    }

    /**
     * Get current check state of the specified position.
     *
     * @param position the position to check.
     */
    public final boolean isItemChecked(int position) {
        // get without a default returns false for positions that were never stored.
        return mCheckedStates != null && mCheckedStates.get(position);
    }

    /**
     * Clears all checked items in the list.
     */
    protected void clearChoices() {
        if (mCheckedItems != null) {
            mCheckedItems.clear();
            mCheckedItems = null;
        }

        if (mCheckedStates != null) {
            mCheckedStates.clear();
            mCheckedStates = null;
        }
    }
}
