/*
 * Base for adapters whose data is organised into groups and children. Each flat, position-based
 * SelectableAdapter method throws a RuntimeException, so subclasses supply group counts, data,
 * view creation and binding through the group and child methods instead.
 */
package com.zalvatro.android.widget;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class GroupedItemAdapter extends SelectableAdapter<SelectableItem> {

  private static void throwUnsupported() {
    throw new RuntimeException("This method should not be called in this class");
  }

  @Override
  public final Object getItem(int position) {
    throwUnsupported();
    // Never reached, because throwUnsupported always throws; the return exists only because the
    // method must return a value.
    return null;
  }

  /**
   * Unlike the other overrides this one is not final, so a subclass may override it instead of
   * having it throw.
   */
  @Override
  public long getItemId(int position) {
    throwUnsupported();
    return 0;
  }

  @Override
  public final int getItemCount() {
    throwUnsupported();
    return 0;
  }

  @Override
  public final void onBindItem(SelectableItem holder, int position) {
    throwUnsupported();
  }

  @Override
  public final SelectableItem onCreateItem(ViewGroup parent) {
    throwUnsupported();
    return null;
  }

  public abstract int getGroupCount();

  public abstract int getChildType(int groupPosition);

  public long getGroupId(int groupPosition) {
    // Groups have no stable id unless a subclass overrides this.
    return RecyclerView.NO_ID;
  }

  public abstract Object getGroup(int groupPosition);

  public abstract Object getChild(int groupPosition, int childPosition);

  public final long getChildId(int groupPosition, int childPosition) {
    // Final and always NO_ID, so children never carry stable ids.
    return RecyclerView.NO_ID;
  }

  public abstract void onBindGroupViewHolder(SelectableItem holder, int groupPosition);

  public abstract void onBindChildViewHolder(SelectableItem holder, int groupPosition, int childPosition);

  public abstract SelectableItem onCreateGroupViewHolder(ViewGroup parent);

  public abstract SelectableItem onCreateChildViewHolder(ViewGroup parent);
}
