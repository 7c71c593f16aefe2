/*
 * Contract for pools that hand out and take back reusable instances.
 */
package util.pool;

/**
 * Object pool interface.
 */

public interface ObjectPool<T> {
    T acquire();


    boolean release(T instance);


    void releaseAll(T[] instances, int size);
}
