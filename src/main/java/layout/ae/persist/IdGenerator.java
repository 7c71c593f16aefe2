/*
 * Process-wide atomic id counter. nextId pre-increments, so after reset(5) the next id is 6, and
 * reset narrows the Long with intValue.
 */
package layout.ae.persist;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {
    protected static AtomicInteger currentId = new AtomicInteger();
    public static int InvalidId = Integer.MIN_VALUE;

    public static int currentId() {
        return currentId.get();
    }

    public static int nextId() {
        return currentId.incrementAndGet();
    }

    public static void reset(Long max) {
        currentId.set(max.intValue());
    }
}
