/*
 * Runs RxJava work by posting it to an Android Handler. The scheduler creates one worker for each
 * createWorker call. Each worker wraps a task in a ScheduledRunnable and sends it as a Message
 * tagged with the worker itself. That tag lets a worker's dispose drop all of its pending messages
 * in one call, while a returned ScheduledRunnable cancels only its own callback. The async flag
 * passes from the scheduler to every worker and marks each message asynchronous, so the message is
 * not held back by sync barriers.
 */
package app.scheduler;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.disposables.Disposables;

public final class HandlerScheduler extends Scheduler {
    public final Handler handler;
    public final boolean async;

    public HandlerScheduler(Handler handler, boolean async) {
        this.handler = handler;
        this.async = async;
    }

    @Override
    public Worker createWorker() {
        return new HandlerWorker(handler, async);
    }

    public static final class HandlerWorker extends Scheduler.Worker {
        public final Handler handler;
        public final boolean async;

        /**
         * Set by dispose and read by schedule both before and after posting; volatile so that a
         * dispose from another thread is seen.
         */
        public volatile boolean disposed;

        public HandlerWorker(Handler handler, boolean async) {
            this.handler = handler;
            this.async = async;
        }

        /**
         * The delay is cut to whole milliseconds, so 1500 microseconds becomes 1 ms and any delay
         * under a millisecond becomes 0; the NewApi suppression covers setAsynchronous.
         */
        @SuppressLint("NewApi")
        @Override
        public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
            if (run == null) throw new NullPointerException("run == null");
            if (unit == null) throw new NullPointerException("unit == null");

            if (disposed) {
                return Disposables.disposed();
            }

            // Lets a registered RxJava plugin hook wrap or replace the task before it is posted.
            run = RxJavaPlugins.onSchedule(run);

            ScheduledRunnable scheduled = new ScheduledRunnable(handler, run);
            Message message = Message.obtain(handler, scheduled);
            message.obj = this; // Used as token for batch disposal of this worker's runnables.

            if (async) {
                message.setAsynchronous(true);
            }

            handler.sendMessageDelayed(message, unit.toMillis(delay));

            // Re-check disposed state for removing in case we were racing a call to dispose().
            if (disposed) {
                // The post may land after dispose has already cleared the worker's token, so this
                // one callback is removed here.
                handler.removeCallbacks(scheduled);
                return Disposables.disposed();
            }

            return scheduled;
        }

        @Override
        public void dispose() {
            disposed = true;
            // Removes every still-queued message whose obj is this worker, which means all of its
            // pending tasks; a task already running is not stopped.
            handler.removeCallbacksAndMessages(this /* token */);
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    }

    public static final class ScheduledRunnable implements Runnable, Disposable {
        public final Handler handler;
        public final Runnable delegate;

        public volatile boolean disposed;

        public ScheduledRunnable(Handler handler, Runnable delegate) {
            this.handler = handler;
            this.delegate = delegate;
        }

        @Override
        public void run() {
            try {
                delegate.run();
            } catch (Throwable t) {
                // Errors from the task go to RxJava's global error handler instead of being thrown
                // on the Handler's thread.
                RxJavaPlugins.onError(t);
            }
        }

        @Override
        public void dispose() {
            // Removes only this runnable from the queue and has no effect if it already ran.
            handler.removeCallbacks(this);
            disposed = true;
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }
    }
}
