package com.zalvatro.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Subclasses supply the wrapping adapter and the layout manager; setAdapter() creates and installs
 * both, so most list operations expect setAdapter() to have run first.
 */
abstract public class ChoiceRecyclerView extends RecyclerView {

  public enum ChoicePolicy {
    DISALLOW_SELECT_DIFFERENT_TYPE,
    FINISH_CHOICE_MODE_ON_SELECT_DIFFERENT_TYPE
  }

  /**
   * Adapter actually installed on the RecyclerView; it wraps the caller's SelectableAdapter and
   * adds the click and checked-state handling.
   */
  private ChoiceAdapter realAdapter;
  private LinearLayoutManager layoutManager;

  protected ActionMode actionMode;
  protected ChoiceMode choiceMode = ChoiceMode.ChoiceModeNone;

  protected ChoicePolicy choiceModePolicy = ChoicePolicy.DISALLOW_SELECT_DIFFERENT_TYPE;

  /**
   * Item type of the item that started choice mode; -1 until the first startChoiceMode().
   */
  protected int choiceModeItemType = -1;

  /**
   * Checked positions for fast lookup, kept in step with checkedItemPositions; both stay null
   * until choice mode first checks an item and go back to null after clearCheckedState().
   */
  protected SparseBooleanArray checkedItemStates;
  /**
   * Same positions as checkedItemStates, kept in the order they were checked so the getChecked*
   * methods return results in that order.
   */
  private ArrayList<Integer> checkedItemPositions;

  private ChoiceModeListener choiceModeListener;
  private ChoiceModeCallback choiceModeCallbackWrapper;

  private ItemClickHandler onItemClickListener;

  protected abstract ChoiceAdapter createAdapter(SelectableAdapter wrappedAdapter);

  protected abstract LinearLayoutManager createLayoutManager();

  protected abstract void configureLayoutManager();

  public ChoiceRecyclerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChoiceRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public final View findViewByPosition(int position) {
    // createLayoutManager() is called again on each use, so this works only when the subclass
    // returns the same instance every time, as GridChoiceRecyclerView does.
    LinearLayoutManager llm = createLayoutManager();
    View v = llm.findViewByPosition(position);
    return v;
  }

  public final void scrollToPositionWithOffset(int position, int offset) {
    LinearLayoutManager llm = createLayoutManager();
    llm.scrollToPositionWithOffset(position, offset);
  }

  @Override
  public final void setLayoutManager(LayoutManager layout) {
    // The layout manager is created and set internally by setAdapter().
    if (layout != layoutManager) {
      // Only the instance made by setAdapter() gets through, so set the adapter before anything
      // calls this; any other manager, or null before setAdapter(), throws.
      throw new RuntimeException("Layout manager is already set internally, user should not change it.");
    }
    super.setLayoutManager(layout);
  }


  @Override
  public LinearLayoutManager getLayoutManager() {
    return layoutManager;
  }

  /**
   * Register a callback to be invoked when an item in this container has been clicked.
   *
   * @param listener The callback that will be called.
   */
  public final void setOnItemClickListener(ItemClickHandler listener) {
    onItemClickListener = listener;
  }

  public interface ItemClickHandler {
    /**
     * <p> Callback method to be invoked when an item in this RecyclerView has been
     * clicked while no action mode is active.
     *
     * @param item     The item that has been clicked.
     * @param position The position of the item for which a click has been detected.
     */
    void onItemClick(SelectableItem item, int position);
  }


  /**
   * Provide different choice modes for all items in this ChoiceRecyclerView.
   *
   * @param choiceMode {@link ChoiceMode#ChoiceModeSingle} or {@link ChoiceMode#ChoiceModeMultiple} or {@link ChoiceMode#ChoiceModeNone}
   * @param listener   This value must not be NULL if choiceMode is not ChoiceModeNone.
   */
  public final void setChoiceMode(ChoiceMode choiceMode, ChoiceModeListener listener) {
    // Switching modes leaves the current action mode and checked state as they are.
    this.choiceMode = choiceMode;
    if (choiceMode == ChoiceMode.ChoiceModeNone) {
      this.choiceModeListener = listener;
    } else {
      if (listener == null) {
        throw new IllegalArgumentException("ChoiceModeListener must not be NULL when choice mode is not ChoiceModeNone.");
      }
      this.choiceModeListener = listener;
    }
  }

  /**
   * Set whether the item at the given position is checked.
   * <p>
   * Calling this method in ChoiceModeNone has no effect.
   *
   * @param position position The position of the item in the adapter.
   * @param checked  Whether the item should be checked or not.
   */
  public final void setItemChecked(int position, boolean checked) {
    if (getRealAdapter() != null) {
      getRealAdapter().setItemChecked(position, checked);
    }
  }

  public static enum ChoiceMode {
    ChoiceModeNone,
    ChoiceModeSingle,
    ChoiceModeMultiple,
  }

  public final boolean isItemChecked(int position) {
    if (this.checkedItemStates != null) {
      return this.checkedItemStates.get(position);
    }
    return false;
  }

  public final void finishActionMode() {
    if (actionMode != null) {
      actionMode.finish();
    }
  }

  public ChoiceModeListener getActionModeListener() {
    return choiceModeListener;
  }

  protected void setChoiceModeCallbackWrapper(ChoiceModeCallback wrapper) {
    this.choiceModeCallbackWrapper = wrapper;
  }

  protected ChoiceModeCallback getChoiceModeCallbackWrapper() {
    return this.choiceModeCallbackWrapper;
  }

  public final void setChoiceModePolicy(ChoicePolicy choiceModePolicy) {
    this.choiceModePolicy = choiceModePolicy;
  }

  public int getChoiceModeItemType() {
    return this.choiceModeItemType;
  }

  /**
   * Returns the number of items currently selected. This will only be valid
   * if the choice mode is not {@link ChoiceMode#ChoiceModeNone}.
   * <p>
   * <p>To determine the specific items that are currently selected, use one of
   * the <code>getChecked*</code> methods.
   *
   * @return The number of items currently selected
   * @see #getCheckedItems()
   * @see #getCheckedItemIDs()
   */
  public final int getCheckedItemCount() {
    return (checkedItemPositions != null) ? checkedItemPositions.size() : 0;
  }

  /**
   * Returns the list of selected IDs.
   * <p>
   * The items in the array are in the order in which the items were checked.
   *
   * @return A copy of all checked IDs from the adapter.
   */
  public final long[] getCheckedItemIDs() {
    // Returns null before any item has been checked, and an empty array once checks were made and
    // all were cleared.
    if (checkedItemPositions != null) {
      int count = checkedItemPositions.size();
      long[] ids = new long[count];
      if (count > 0) {
        ChoiceAdapter realAdapter = getRealAdapter();
        SelectableAdapter adapter = realAdapter.getWrappedAdapter();
        for (int i = 0; i < ids.length; i++) {
          ids[i] = adapter.getItemId(checkedItemPositions.get(i));
        }
      }
      return ids;
    }
    return null;
  }

  /**
   * Get the checked objects.
   *
   * @return A copy of all checked objects from the adapter. And they are
   * pushed into this array as same order as their checked item position.
   */
  public final Object[] getCheckedItems() {
    if (checkedItemPositions != null) {
      Object[] ids = new Object[checkedItemPositions.size()];
      if (checkedItemPositions.size() > 0) {
        ChoiceAdapter realAdapter = getRealAdapter();
        SelectableAdapter adapter = realAdapter.getWrappedAdapter();
        // ArrayList's order is keeped from 0 to size-1
        for (int i = 0; i < checkedItemPositions.size(); ++i) {
          ids[i] = adapter.getItem(checkedItemPositions.get(i));
        }
      }
      return ids;
    }
    return null;
  }

  public final int getFirstVisibleItemPosition() {
    LinearLayoutManager llm = createLayoutManager();
    return llm.findFirstVisibleItemPosition();
  }

  public ChoiceAdapter getRealAdapter() {
    return realAdapter;
  }

  @Override
  protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // A change in size, such as rotation or a resize, ends choice mode; its destroy callback then
    // clears every checked state.
    if (w != oldw || h != oldh) {
      if (actionMode != null) {
        actionMode.finish();
      }
    }
  }

  /**
   * The order here matters: the wrapper must exist before it becomes the observer and the
   * installed adapter, and layoutManager must be assigned before super.setLayoutManager, or the
   * override above would throw.
   */
  public final void setAdapter(SelectableAdapter adapter) {
    this.realAdapter = createAdapter(adapter);
    adapter.observer = this.getRealAdapter();
    super.setAdapter(this.getRealAdapter());

    layoutManager = createLayoutManager();
    super.setLayoutManager(layoutManager);

    configureLayoutManager();
  }


  public interface ChoiceModeListener extends ActionMode.Callback {
    // will inherit parent's callbacks
  }

  /**
   * This wrapper class internally invokes ChoiceModeListener to
   * forward the callback invocations.
   */
  class ChoiceModeCallback implements ChoiceModeListener {

    public ChoiceModeCallback() {
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      return (ChoiceRecyclerView.this.choiceModeListener != null) && ChoiceRecyclerView.this.choiceModeListener.onActionItemClicked(mode, item);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      if ((ChoiceRecyclerView.this.choiceModeListener != null) &&
          ChoiceRecyclerView.this.choiceModeListener.onCreateActionMode(mode, menu)) {
        // Long clicks are disabled while the action mode is active.
        ChoiceRecyclerView.this.setLongClickable(false);
        return true;
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      if (ChoiceRecyclerView.this.choiceModeListener != null) {
        ChoiceRecyclerView.this.choiceModeListener.onDestroyActionMode(mode);
      }
      // Cleared before the visible children are reset, so onItemClick stops treating clicks as
      // toggles from now on.
      ChoiceRecyclerView.this.actionMode = null;

      // Only children attached right now are reset; views bound later are unchecked by the attach
      // handler, because actionMode is already null.
      for (int i = 0; i < ChoiceRecyclerView.this.layoutManager.getChildCount(); i++) {
        View child = ChoiceRecyclerView.this.layoutManager.getChildAt(i);
        child.setActivated(false);
        SelectableItem.ItemHolder vh = (SelectableItem.ItemHolder) ChoiceRecyclerView.this.getChildViewHolder(child);
        vh.item.setChecked(false);
      }
      // Runs after the listener's onDestroyActionMode, so the listener can still read the checked
      // items.
      ChoiceRecyclerView.this.clearCheckedState();
      ChoiceRecyclerView.this.setLongClickable(true);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return (ChoiceRecyclerView.this.choiceModeListener != null) && ChoiceRecyclerView.this.choiceModeListener.onPrepareActionMode(mode, menu);
    }
  }

  protected void clearCheckedState() {
    if (checkedItemPositions != null) {
      checkedItemPositions.clear();
      checkedItemPositions = null;
    }
    if (checkedItemStates != null) {
      checkedItemStates.clear();
      checkedItemStates = null;
    }
  }

  class ChoiceAdapter extends RecyclerView.Adapter<SelectableItem.ItemHolder>
      implements SelectableItem.OnItemClickListener, SelectableItem.OnItemLongClickListener {

    private SelectableAdapter wrappedAdapter;

    ChoiceAdapter(SelectableAdapter adapter) {
      wrappedAdapter = adapter;
    }

    ChoiceModeCallback createCallbackWrapper() {
      return new ChoiceModeCallback();
    }

    @Override
    public boolean onItemLongClick(View v, SelectableItem item) {
      if (ChoiceRecyclerView.this.choiceMode != ChoiceMode.ChoiceModeNone) {
        // A long click during an active action mode returns false, so it is not consumed here.
        if (ChoiceRecyclerView.this.actionMode == null) {
          this.startChoiceMode(item);
          return true;
        } else {
          // if action mode is already in effect, do nothing
          return false;
        }
      }
      return false;
    }

    final void startChoiceMode(SelectableItem item) {
      if (ChoiceRecyclerView.this.getChoiceModeCallbackWrapper() == null) {
        ChoiceRecyclerView.this.setChoiceModeCallbackWrapper(createCallbackWrapper());
      }
      // The action mode starts before the checked-state map exists; the first item is checked only
      // after the map is created.
      actionMode = ChoiceRecyclerView.this.startActionMode(ChoiceRecyclerView.this.choiceModeCallbackWrapper);
      checkedItemStates = new SparseBooleanArray();
      // Records the type of the first chosen item; choiceModeItemType is read through
      // getChoiceModeItemType().
      choiceModeItemType = item.getItemId();
      onItemCheckedChanged(item, item.getPosition(), true);
    }

    @Override
    public void onItemClick(View v, SelectableItem item) {
      final int itemPosition = item.getPosition();

      if (ChoiceRecyclerView.this.choiceMode != ChoiceMode.ChoiceModeNone && ChoiceRecyclerView.this.actionMode != null) {
        boolean checked;
        // A position not found in the map counts as unchecked, so a click toggles it to checked.
        checked = !ChoiceRecyclerView.this.checkedItemStates.get(itemPosition, false);
        onItemCheckedChanged(item, itemPosition, checked);

      } else if (ChoiceRecyclerView.this.onItemClickListener != null) {
        ChoiceRecyclerView.this.onItemClickListener.onItemClick(item, itemPosition);
      }
    }

    void finishChoiceMode() {
      if (actionMode != null) {
        actionMode.finish();
      }
      notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final SelectableItem.ItemHolder holder, final int position) {
      wrappedAdapter.onBindItem(holder.item, position);
    }

    void setItemChecked(int position, boolean checked) {
      if (ChoiceRecyclerView.this.choiceMode != ChoiceMode.ChoiceModeNone) {
        // Looks up the holder for a position; a position with no bound view would leave vh null
        // here.
        final SelectableItem.ItemHolder vh = (SelectableItem.ItemHolder) ChoiceRecyclerView.this.findViewHolderForAdapterPosition(position);
        // Checking an item with no action mode running starts choice mode, and that item becomes
        // the first checked item.
        if (checked && ChoiceRecyclerView.this.actionMode == null) {
          if (vh != null) {
            this.startChoiceMode(vh.item);
          }
        } else {
          this.onItemCheckedChanged(vh != null ? vh.item : null, position, checked);
        }
      }
    }

    void onItemCheckedChanged(SelectableItem item, int position, boolean checked) {
      updateCheckedState(position, checked);

      ChoiceRecyclerView.ChoiceModeCallback callback = ChoiceRecyclerView.this.choiceModeCallbackWrapper;
      ActionMode mode = ChoiceRecyclerView.this.actionMode;
      long itemId = this.wrappedAdapter.getItemId(position);
    }

    void updateCheckedState(int position, boolean value) {
      if (value) {
        // A position already checked is skipped, so checkedItemPositions never holds duplicates.
        if (!ChoiceRecyclerView.this.checkedItemStates.get(position)) {
          ChoiceRecyclerView.this.checkedItemStates.put(position, true);
          if (ChoiceRecyclerView.this.checkedItemPositions == null) {
            ChoiceRecyclerView.this.checkedItemPositions = new ArrayList<Integer>();
          }
          ChoiceRecyclerView.this.checkedItemPositions.add(position);
        }
      } else {
        // Unchecking expects the lists from an earlier check; checkedItemPositions is null if
        // nothing was ever checked in this mode.
        if (ChoiceRecyclerView.this.checkedItemStates == null || ChoiceRecyclerView.this.checkedItemPositions == null) {
          return;
        }
        ChoiceRecyclerView.this.checkedItemStates.delete(position);
        for (int i = 0; i < ChoiceRecyclerView.this.checkedItemPositions.size(); i++) {
          // Both sides are ints after unboxing, so this compares values and not Integer
          // references.
          if (ChoiceRecyclerView.this.checkedItemPositions.get(i) == position) {
            ChoiceRecyclerView.this.checkedItemPositions.remove(i);
            return;
          }
        }
        Log.e("RecyclerAdapterView", "Cannot find checked item from cache, check your code!");
      }
    }

    @Override
    public void onViewAttachedToWindow(final SelectableItem.ItemHolder holder) {
      if (ChoiceRecyclerView.this.choiceMode != ChoiceMode.ChoiceModeNone && ChoiceRecyclerView.this.actionMode != null) {
        // The checked flag is applied again on attach because holders are recycled across
        // positions.
        boolean checked = ChoiceRecyclerView.this.checkedItemStates.get(holder.getAdapterPosition());
        holder.item.setChecked(checked);
      } else {
        holder.item.setChecked(false);
      }
      // The wrapped adapter is told only after the checked state has been set.
      this.wrappedAdapter.onItemViewAttached(holder.item);

    }

    @Override
    public void onViewDetachedFromWindow(final SelectableItem.ItemHolder holder) {
      this.wrappedAdapter.onItemViewDetached(holder.item);
    }

    @Override
    public int getItemCount() {
      return this.wrappedAdapter.getItemCount();
    }

    @Override
    public long getItemId(int position) {
      return this.wrappedAdapter.getItemId(position);
    }

    @Override
    public SelectableItem.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      SelectableItem item = this.wrappedAdapter.onCreateItem(parent);
      item.itemClickListener = this;
      item.itemLongClickListener = this;
      SelectableItem.ItemHolder holder = item.holder;
      return holder;
    }

    SelectableAdapter getWrappedAdapter() {
      return wrappedAdapter;
    }
  }
}
