/*
 * A hash set using open addressing with linear probing over a power-of-two table. add and remove
 * start at the mixed hash slot and probe forward until they reach an empty slot or an equal item.
 * Removal shifts later entries back so that no gap breaks a probe run, and the table is rehashed
 * into one twice the size once size reaches the threshold.
 */
package collect.hash;

/**
 * 哈希表
 *
 */
final public class DisposableBuffer<T> {

    public T[] elements;
    public int mask; //长度-1
    public int size;
    public int threshold;
    public final float loadFactor;

    public DisposableBuffer(){
        this(16, 0.75f);
    }

    public DisposableBuffer(int initialCapacity, float loadFactor)
    {
        this.loadFactor = loadFactor;
        // Rounds up to a power of two, e.g. 20 gives 32, so masking with capacity minus 1 replaces
        // a modulo.
        int capacity = PowerOfTwoUtil.tableSizeFor(initialCapacity);
        this.mask = capacity - 1;
        // With the defaults 16 and 0.75 this is 12, so the 12th add doubles the table to 32.
        this.threshold = (int)(capacity * loadFactor);
        this.elements = (T[])new Object[capacity];
    }
    public static int hash(int value) {
        value *= 0x9E3779B9;
        value ^= value >>> 16;
        return value;
    }

    public boolean add (T item) {
        T[] elements = this.elements;
        int mask = this.mask;
        // Items must be non-null, since hashCode and equals are called on them.
        int index = hash(item.hashCode()) & mask;
        T existing = elements[index];
        if (existing != null) {
            if (existing.equals(item)) return false;
            while (true) {
                index = (index + 1) & mask;
                existing = elements[index];
                if (existing == null) break;
                if (existing.equals(item)) return false;
            }
        }
        elements[index] = item;
        if (++size >= threshold) resize();
        return true;
    }

    public Object[] toArray()
    {
        // Returns the backing array itself, including its empty slots.
        return elements;
    }

    public void resize () {
        T[] oldItems = elements;
        int capacity = oldItems.length;
        int newCapacity = capacity << 1;
        int mask = newCapacity - 1;
        T[] newItems = (T[])new Object[newCapacity];

        for (int i = size; i-- > 0;) {
            // Scans the old table from the top and skips empty slots; looping size times visits
            // each stored item exactly once.
            while (oldItems[--capacity] == null) {}
            int index = hash(oldItems[capacity].hashCode()) & mask;
            if (newItems[index] != null) {
                do {
                    index = (index + 1) & mask;
                } while (newItems[index] != null);
            }
            newItems[index] = oldItems[capacity];
        }

        this.mask = mask;
        threshold = (int)(newCapacity * loadFactor);
        elements = newItems;
    }
    public boolean remove (T item) {
        T[] elements = this.elements;
        int mask = this.mask;
        int index = hash(item.hashCode()) & mask;
        T existing = elements[index];
        if (existing == null) return false;
        if (existing.equals(item)) return backshiftRemove(index, elements, mask);
        while (true) {
            index = (index + 1) & mask;
            existing = elements[index];
            if (existing == null) return false;
            if (existing.equals(item)) return backshiftRemove(index, elements, mask);
        }
    }

    public boolean backshiftRemove (int index, T[] elements, int mask) {
        size--;

        while (true) {
            int next = (index + 1) & mask;
            T current;
            while (true) {
                current = elements[next];
                if (current == null) {
                    elements[index] = null;
                    return true;
                }
                int placement = hash(current.hashCode()) & mask;
                // Moves current back only if its home slot does not lie cyclically in (index,
                // next]; e.g. with index 5 and next 7, an entry whose home is 6 stays and one
                // whose home is 3 moves. The second branch covers runs that wrap past the end of
                // the table.
                if (index <= next ? (index >= placement || placement > next) : (index >= placement && placement > next)) {
                    break;
                }
                next = (next + 1) & mask;
            }
            elements[index] = current;
            index = next;
        }
    }


}
