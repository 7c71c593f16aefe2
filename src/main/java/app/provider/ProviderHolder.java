/*
 * Provides a static ResourceHolder accessor whose getInstance returns null on every call.
 */
package app.provider;

public class ProviderHolder {
    public static ResourceHolder getInstance() {
        return null;
    }
}
