/*
 * Fixed-capacity LIFO pool backed by an array: release() pushes onto the top, and acquire() pops
 * the most recently released instance or returns null when the pool is empty.
 */
package util.pool;

public class SimplePool<T> implements ObjectPool<T> {

    public final Object[] pool;

    public int size;


    public SimplePool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.pool = new Object[maxPoolSize];
    }

    @Override
    @SuppressWarnings("unchecked")
    public void releaseAll(T[] elements, int size) {
        // Copies at most elements.length entries, even if size is larger.
        int amount = Math.min(size, elements.length);
        for (int i = 0; i < amount; i++) {
            T element = elements[i];
            // Elements beyond capacity are silently dropped; for example, a capacity-4 pool
            // already holding 3 keeps only the first of five.
            if (this.size < pool.length) {
                pool[this.size] = element;
                this.size++;
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T acquire() {
        if (size > 0) {
            final int lastPooledIndex = size - 1;
            T instance = (T) pool[lastPooledIndex];
            // Clears the slot so the pool holds no reference to instances it has handed out.
            pool[lastPooledIndex] = null;
            size--;
            return instance;
        }
        return null;
    }

    @Override
    public boolean release(T instance) {
        // Returns false when the pool is full, leaving the instance with the caller.
        if (size < pool.length) {
            pool[size] = instance;
            size++;
            return true;
        }
        return false;
    }
}
