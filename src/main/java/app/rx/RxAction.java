/*
 * Declares a no-argument action whose run method may throw any exception.
 */
package app.rx;

public interface RxAction {
    void run() throws Exception;
}
