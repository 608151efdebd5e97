/*
 * Wraps an item view in a FrameLayout that carries the platform's selectable-item foreground,
 * builds a RecyclerView holder around it, and passes clicks and long clicks to listeners the
 * owning adapter sets. Checked state shows as the container's activated state plus a check icon.
 * The icon is created on the first check and after that is only shown or hidden.
 */
package com.zalvatro.android.widget;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SelectableItem {
    /**
     * Zero means not yet computed; the first check sets it to 8dp in pixels.
     */
    int checkIconPadding = 0;
    /**
     * Zero selects the default tick drawable. Any other resource id must be set before the first
     * check, because the icon image is assigned only when the icon is created.
     */
    protected int checkIconResId = 0;
    FrameLayout container;
    ImageView checkIcon;
    public final View itemView;
    ItemHolder holder;
    OnItemClickListener itemClickListener;
    OnItemLongClickListener itemLongClickListener;
    View.OnClickListener viewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The listener is read at click time, so the adapter can attach it after construction.
            OnItemClickListener onItemClickListener = SelectableItem.this.itemClickListener;
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(view, SelectableItem.this);
            }
        }
    };
    View.OnLongClickListener viewLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            OnItemLongClickListener onItemLongClickListener = SelectableItem.this.itemLongClickListener;
            // With no listener this returns false, so the long click is left unconsumed.
            return onItemLongClickListener != null && onItemLongClickListener.onItemLongClick(view, SelectableItem.this);
        }
    };

    interface OnItemClickListener {
        void onItemClick(View view, SelectableItem selectableItem);
    }

    interface OnItemLongClickListener {
        boolean onItemLongClick(View view, SelectableItem selectableItem);
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        SelectableItem item;

        public ItemHolder(View view, SelectableItem item) {
            super(view);
            this.item = item;
        }
    }

    public SelectableItem(ViewGroup viewGroup, View view) {
        this.itemView = view;
        // A view can have only one parent, and addView below throws IllegalStateException if the
        // view is still attached to viewGroup.
        viewGroup.removeView(view);
        // The item view is wrapped so the selection foreground and check icon can be layered over it.
        this.container = new FrameLayout(view.getContext());
        this.container.addView(this.itemView);
        TypedArray obtainStyledAttributes = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        Drawable drawable = obtainStyledAttributes.getDrawable(0);
        this.container.setForeground(drawable);
        // The TypedArray is recycled once the drawable has been read from it.
        obtainStyledAttributes.recycle();
        this.holder = new ItemHolder(this.container, this);
        this.container.setOnClickListener(this.viewClickListener);
        this.container.setOnLongClickListener(this.viewLongClickListener);
    }

    public final int getPosition() {
        // Returns RecyclerView.NO_POSITION (-1) while the holder has no adapter position.
        return this.holder.getAdapterPosition();
    }

    public final int getItemId() {
        // Returns the holder's view type; for items built by SectionGridView that is 200 for a
        // header or 201 for an item.
        return this.holder.getItemViewType();
    }

    void setChecked(boolean checked) {
        this.container.setActivated(checked);
        if (checked) {
            if (this.checkIcon == null) {
                this.checkIcon = new ImageView(this.container.getContext());
                // -2 is WRAP_CONTENT in both directions, so the icon keeps its natural size at the
                // container's top-left.
                this.checkIcon.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
                if (this.checkIconPadding == 0) {
                    // At a density of 2.0 this gives 16 pixels of padding on every side.
                    this.checkIconPadding = (int) (this.container.getContext().getResources().getDisplayMetrics().density * 8.0f);
                }
                this.checkIcon.setPadding(this.checkIconPadding, this.checkIconPadding, this.checkIconPadding, this.checkIconPadding);
                this.checkIcon.setImageResource(this.checkIconResId == 0 ? R.drawable.ic_selection_tick_on : this.checkIconResId);
                // The icon is added after itemView, so it draws on top of it.
                this.container.addView(this.checkIcon);
            }
            // 0 is View.VISIBLE; the icon is reused on every later check.
            this.checkIcon.setVisibility(0);
        } else if (this.checkIcon != null) {
            // 8 is View.GONE. Unchecking an item that was never checked leaves it with no icon.
            this.checkIcon.setVisibility(8);
        }
    }

    @Override
    public String toString() {
        return this.holder.toString();
    }
}
