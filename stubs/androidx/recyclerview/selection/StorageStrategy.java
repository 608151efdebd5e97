// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry here serves: only the members the
// frame editor (GifFrameEditFragment) calls. The key type of a selection.
package androidx.recyclerview.selection;

public class StorageStrategy<K> {
    private final Class<K> type;

    private StorageStrategy(Class<K> type) {
        this.type = type;
    }

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<>(Long.class);
    }
}
