// Stand-in for androidx.recyclerview:recyclerview-selection, which no registry here serves: only the members the
// frame editor (GifFrameEditFragment) calls. Maps adapter positions to selection keys and back.
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
    private final int scope;

    protected ItemKeyProvider(int scope) {
        this.scope = scope;
    }

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
