// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry here serves: only the members the
// frame editor (GifFrameEditFragment) calls. Ready-made predicates that decide which items may be selected.
package androidx.recyclerview.selection;

public final class SelectionPredicates {
    private SelectionPredicates() {
    }

    /**
     * Every item may be selected and deselected, any number at once.
     */
    public static <K> SelectionTracker.SelectionPredicate<K> createSelectAnything() {
        return new SelectionTracker.SelectionPredicate<K>() {
            @Override
            public boolean canSetStateForKey(K key, boolean nextState) {
                return true;
            }
        };
    }
}
