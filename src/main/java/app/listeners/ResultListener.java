/*
 * Callback for Result values. By default it ignores results.
 */
package app.listeners;

import callbacks.Callback;
import results.Result;

public abstract class ResultListener implements Callback<Result> {
    @Override
    public void handle(Result result) {
    }
}
