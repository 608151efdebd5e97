/*
 * Shows the choice-enabled list as a grid: the constructor builds one GridLayoutManager with the
 * default three columns, createLayoutManager hands out that same manager, and its span count
 * follows numOfColumns.
 */
package com.zalvatro.android.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

public class GridChoiceRecyclerView extends ChoiceRecyclerView {

  int numOfColumns = 3;
  protected GridLayoutManager gridLayoutManager;

  public GridChoiceRecyclerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GridChoiceRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    gridLayoutManager = new GridLayoutManager(getContext(), numOfColumns);
  }

  @Override
  protected ChoiceAdapter createAdapter(SelectableAdapter wrappedAdapter) {
    return new ChoiceAdapter(wrappedAdapter);
  }

  @Override
  protected LinearLayoutManager createLayoutManager() {
    // Returns the same instance on every call, so the parent's position lookups and scrolling act
    // on the manager that setAdapter installed.
    return gridLayoutManager;
  }

  @Override
  protected void configureLayoutManager() {
    gridLayoutManager.setSpanCount(this.numOfColumns);
  }

  public final void setNumOfColumns(int cols) {
    this.numOfColumns = cols;
    gridLayoutManager.setSpanCount(this.numOfColumns);
    // call this method to update view
    if (this.getAdapter() != null) {
      // Rebinds every item so the grid lays out again with the new span count.
      this.getAdapter().notifyDataSetChanged();
    }
  }

}
