/*
 * Keeps only the newest of overlapping requests. begin increments the sequence and records the
 * key. complete accepts a reply only when its token and key both match the latest begin.
 */
package app.apprentice;

public final class RequestToken {
    public static boolean equalsNullSafe(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public long sequence;
    public String key;
    public String result;

    public RequestToken() {
    }

    public long begin(String requestKey) {
        sequence += 1;
        key = requestKey;
        result = null;
        return sequence;
    }

    /**
     * Returns false for a superseded request. On a match, result becomes the key if accepted and
     * null otherwise.
     */
    public boolean complete(long token, String requestKey, boolean accepted) {
        if (token != sequence || !equalsNullSafe(key, requestKey)) {
            return false;
        }
        result = accepted ? requestKey : null;
        return true;
    }

    public String getResult() {
        return result;
    }
}
