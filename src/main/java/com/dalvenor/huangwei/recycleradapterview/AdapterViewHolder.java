package com.dalvenor.huangwei.recycleradapterview;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * ViewHolderWrapper
 */
public abstract class AdapterViewHolder {
    /**
     * ViewHolder for RecyclerView in Android Support Package internally.
     */
    static class RealViewHolder extends RecyclerView.ViewHolder {
        /**
         * Back-reference from the support-library holder to its wrapper, so adapter callbacks that
         * receive only the RealViewHolder can reach the AdapterViewHolder.
         */
        AdapterViewHolder mWrapper;

        public RealViewHolder(View itemView, AdapterViewHolder wrapper) {
            super(itemView);
            mWrapper = wrapper;
        }
    }

    /**
     * Default click listener for item view
     */
    interface ItemViewDefaultClickListener {
        void onClickItemView(View clickedView, AdapterViewHolder holder);
    }

    /**
     * Default long click listener for item view.
     */
    interface ItemViewDefaultLongClickListener {
        boolean onLongClickItemView(View clickedView, AdapterViewHolder holder);
    }

    /**
     * Created in the constructor around mContainer, not around itemView, so RecyclerView recycles
     * the container that holds both the item and the tick.
     */
    RealViewHolder mWrappedViewHolder;

    /**
     * Default item view, application can operate on its children view.
     */
    public final View itemView;

    /**
     * Tick Mark to indicate item view's selection state.
     */
    ImageView mSelectionTick;

    /**
     * Padding for the indicating tick.
     */
    int mTickPadding = 0;


    /**
     * A FrameLayout used to display selection mark.
     */
    FrameLayout mContainer;

    /**
     * Set by BaseAdapterWrapper.onCreateViewHolder; until then clicks are ignored and long clicks
     * report unhandled.
     */
    ItemViewDefaultClickListener _defaultItemViewClickListener;
    ItemViewDefaultLongClickListener _defaultItemViewLongClickListener;

    /**
     * The resource id of check mark you want to use.
     */
    protected int mCheckedMarkResourceId = 0;

    /*
    * Default implementation of OnClickListener, forwards to the default item click listener.
    */
    View.OnClickListener _mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_defaultItemViewClickListener != null) {
                _defaultItemViewClickListener.onClickItemView(v, AdapterViewHolder.this);
            }
        }
    };

    /*
    * Default implementation of OnLongClickListener, forwards to the default item long click listener.
    */
    View.OnLongClickListener _mOnLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, so the long click is not consumed and the
            // view treats it as unhandled.
            return _defaultItemViewLongClickListener != null && _defaultItemViewLongClickListener.onLongClickItemView(v, AdapterViewHolder.this);
        }
    };


    /*
    * Constructor for AdapterViewHolder.
    * itemView is the view you are going to use as  an item of adapter view.
    * parent is adapter view
    */
    public AdapterViewHolder(ViewGroup parent, View localItemView) {
        this.itemView = localItemView;
        // Detaches itemView from parent first, because a view can have only one parent and addView
        // below would otherwise throw if it was inflated with attachToRoot true.
        parent.removeView(this.itemView);
        mContainer = new FrameLayout(itemView.getContext());
        mContainer.addView(this.itemView);

        // The platform ripple or highlight is set as the container's foreground so it draws over
        // the item's own background.
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        TypedArray typedArray = itemView.getContext().obtainStyledAttributes(attrs);
        Drawable backgroud = typedArray.getDrawable(0);
        mContainer.setForeground(backgroud);
        // The TypedArray must be recycled after use; the drawable obtained from it stays valid.
        typedArray.recycle();
        mWrappedViewHolder = new RealViewHolder(mContainer, this);

        /* Set default click and long click listener for the itemView */
        mContainer.setOnClickListener(_mOnClickListener);
        // Listeners sit on the container, which is the view RecyclerView lays out, so taps
        // anywhere on the item, including the tick, arrive here.
        mContainer.setOnLongClickListener(_mOnLongClickListener);
    }

    /**
     * Shows or hides the selection tick. The tick is created lazily on first activation and then
     * only toggled between VISIBLE and GONE, so it is added to the container at most once.
     */
    void setItemViewActivated(boolean activated) {
        mContainer.setActivated(activated);

        if (activated) {
            if (mSelectionTick == null) {
                mSelectionTick = new ImageView(mContainer.getContext());
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                mSelectionTick.setLayoutParams(layoutParams);

                // Go and fetch padding for the tick.
                if (mTickPadding == 0) {
                    // 8 dp turned into pixels; for example, a density of 2.0 gives 16 px of
                    // padding. Zero means not yet computed, so the lookup runs only once per
                    // holder.
                    int paddingInDpi = 8;
                    float scaleFactor = mContainer.getContext().getResources().getDisplayMetrics().density;
                    // DIP to pixels conversion formula
                    mTickPadding = (int) (paddingInDpi * scaleFactor);
                }

                mSelectionTick.setPadding(mTickPadding, mTickPadding, mTickPadding, mTickPadding);

                // Zero means no custom mark was set, so the library's default tick drawable is
                // used.
                mSelectionTick.setImageResource(mCheckedMarkResourceId == 0 ? R.drawable.ic_selection_tick_on : mCheckedMarkResourceId);
                // Added after itemView, so in the FrameLayout the tick draws on top of the item at
                // the top-left corner.
                mContainer.addView(mSelectionTick);
            }

            mSelectionTick.setVisibility(View.VISIBLE);
        } else if (mSelectionTick != null) {
            mSelectionTick.setVisibility(View.GONE);
        }

    }

    /**
     * @see RecyclerView.ViewHolder#getAdapterPosition()
     */
    public final int getAdapterPosition() {
        return mWrappedViewHolder.getAdapterPosition();
    }

    /**
     * @see RecyclerView.ViewHolder#getItemId()
     */
    public final long getItemId() {
        return mWrappedViewHolder.getItemId();
    }

    /**
     * @see RecyclerView.ViewHolder#getItemViewType()
     */
    public final int getItemViewType() {
        return mWrappedViewHolder.getItemViewType();
    }

    /**
     * @see RecyclerView.ViewHolder#getLayoutPosition()
     */
    public final int getLayoutPosition() {
        return mWrappedViewHolder.getLayoutPosition();
    }

    /**
     * @see RecyclerView.ViewHolder#getOldPosition()
     */
    public final int getOldPosition() {
        return mWrappedViewHolder.getOldPosition();
    }


    /**
     * @see RecyclerView.ViewHolder#isRecyclable()
     */
    public final boolean isRecyclable() {
        return mWrappedViewHolder.isRecyclable();
    }

    /**
     * @see RecyclerView.ViewHolder#setIsRecyclable(boolean)
     */
    public final void setIsRecyclable(boolean recyclable) {
        mWrappedViewHolder.setIsRecyclable(recyclable);
    }

    /**
     * @see RecyclerView.ViewHolder#toString()
     */
    @Override
    public String toString() {
        return mWrappedViewHolder.toString();
    }
}
