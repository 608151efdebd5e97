/*
 * Abstract data source for the choice views: subclasses supply items, ids, the count, and view
 * creation and binding. observer is the ChoiceAdapter wrapping it. notifyDataChanged only ends any
 * active choice mode through that observer, and does nothing when none is attached.
 */
package com.zalvatro.android.widget;

import android.view.ViewGroup;

public abstract class SelectableAdapter<VH extends SelectableItem> {
    ChoiceRecyclerView.ChoiceAdapter observer;

    public abstract Object getItem(int position);

    public abstract long getItemId(int position);

    public abstract int getItemCount();

    public final void notifyDataChanged() {
        ChoiceRecyclerView.ChoiceAdapter choiceAdapter = this.observer;
        if (choiceAdapter != null) {
            choiceAdapter.finishChoiceMode();
        }
    }

    public abstract void onBindItem(VH vh, int position);

    public abstract VH onCreateItem(ViewGroup viewGroup);

    public void onItemViewAttached(VH vh) {
    }

    public void onItemViewDetached(VH vh) {
    }
}
