/*
 * Schedules runnables on the main looper, grouping them under string keys so that cancel(key) can
 * remove every pending runnable for that key. Each keyed post takes a reference-counted KeyToken
 * from the shared tokens map and uses it as the message token. The handler's dispatchMessage
 * releases that reference after the runnable runs, and the map entry is dropped when the count
 * reaches zero.
 */
package app.delay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public final class KeyedHandler {
    public static final Map<String, KeyToken> tokens = new HashMap<>();
    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(final Message msg) {
            // Only callback messages carrying a KeyToken are released after running. Other
            // messages go to the default dispatch.
            final Runnable callback = msg.getCallback();
            if (callback != null) {
                callback.run();
                if (msg.obj instanceof KeyToken) {
                    release((KeyToken) msg.obj);
                }
                return;
            }
            super.dispatchMessage(msg);
        }
    };

    public static void postDelayed(final String key, final Runnable runnable, final long delayMillis) {
        // An empty key posts without a token, so cancel can never remove that runnable. A null key
        // is not equal to "" and gets a token of its own, which HashMap allows.
        if ("".equals(key)) {
            handler.postDelayed(runnable, delayMillis);
            return;
        }
        // postAtTime needs an absolute uptime, so the delay is added to the current uptime:
        // posting 500 ms at uptime 10000 schedules for 10500.
        final long delay = SystemClock.uptimeMillis() + delayMillis;
        handler.postAtTime(runnable, acquire(key), delay);
    }

    /**
     * The same token is reused for every post with that key until its count returns to zero. Count
     * changes happen only under the tokens lock.
     */
    public static KeyToken acquire(final String key) {
        synchronized (tokens) {
            KeyToken token = tokens.get(key);
            if (token == null) {
                tokens.put(key, token = new KeyToken(key));
            }
            token.count++;
            return token;
        }
    }

    public static void release(final KeyToken token) {
        releaseToken(token);
    }

    public static void cancel(final String key) {
        KeyToken token;
        synchronized (tokens) {
            // The token leaves the map first, so a later post with the same key starts a new token
            // instead of joining the cancelled group.
            token = tokens.remove(key);
        }
        if (token == null) {
            return;
        }
        // This removes every pending message posted with this token. Their runnables never run, so
        // release is never called for them.
        handler.removeCallbacksAndMessages(token);
    }

    public static void releaseToken(final KeyToken token) {
        synchronized (tokens) {
            // Example: two posts under "k" give count 2; after the first runs, count is 1 and the
            // entry stays; after the second, count is 0 and "k" is removed.
            final int count = --token.count;
            if (count == 0) {
                final String key = token.key;
                final KeyToken prev = tokens.remove(key);
                // If the key now maps to another token, for example one created after cancel, that
                // mapping is put back instead of being removed.
                if (prev != token) {
                    tokens.put(key, prev);
                }
            }
        }
    }

    public static final class KeyToken {
        public final String key;
        public int count = 0;

        public KeyToken(final String key) {
            this.key = key;
        }
    }
}
