package unnamed;

import android.util.SparseArray;

import java.util.Set;

public final class SparseEntryStore {
    public Set pendingKeys;
    public int sizeHint;
    public SparseArray entries;


    /**
     * Returns the stored value for key, creating and storing an empty one first, so repeated calls
     * share one instance.
     */
    public final StoredValue getOrCreate(int key) {
        SparseArray entries = this.entries;
        StoredValue existing = (StoredValue) entries.get(key);
        if (existing == null) {
            StoredValue newValue = new StoredValue();
            entries.put(key, newValue);
            existing = newValue;
        }
        return existing;
    }
}
