// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry here serves: only the members the
// frame editor (GifFrameEditFragment) calls. Finds the item under a touch event.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {
    /**
     * The item under the event, or null when the event is not over an item.
     */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
