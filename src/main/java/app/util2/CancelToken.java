/*
 * A cancellation flag for async work that can also defer to a supplier: cancel sets the flag,
 * reset clears it, and checks ask the supplier only while the flag is clear. DEFAULT is one shared
 * instance, so cancelling it affects every user.
 */
package app.util2;

import app.async.Cancelable;
import app.async.Supplier2;

import java.util.concurrent.atomic.AtomicBoolean;

public class CancelToken implements Cancelable
{
    public static final CancelToken DEFAULT = new CancelToken();

    public AtomicBoolean cancelled = new AtomicBoolean(false);
    public Supplier2<Boolean> provider;
    public CancelToken()
    {

    }

    @Override
    public boolean checkCancelled()
    {
        if(provider != null && !cancelled.get())
        {
            return provider.get();
        }
        return cancelled.get();
    }
    public void cancel()
    {
        cancelled.set(true);
    }

    @Override
    public boolean isCancelled()
    {
        return checkCancelled();
    }

    public void reset()
    {
        cancelled.set(false);
    }

    public CancelToken(Supplier2<Boolean> provider)
    {
        this.provider = provider;
    }
}
