/*
 * Callback for Error values. Subclasses implement the handling.
 */
package app.listeners;

import callbacks.Callback;
import results.Error;

public abstract class ErrorListener implements Callback<Error> {
}
