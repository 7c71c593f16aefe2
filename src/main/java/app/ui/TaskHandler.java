package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.util.Pools;

import com.facebook.common.internal.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util2.AppLogger;
import app.util2.ValuePair;

/**
 * An implementation of {@link Handler} for executing tasks(background/compute) in a custom queue.
 * Supports callback (arg) and wait for completion (sendAndwait)
 */
public abstract class TaskHandler extends Handler {
  /**
   * Tag for the log lines written by this class.
   */
  public static final String TAG = "b";

  /**
   * Called from the handler before the first message is handled. Useful
   * for anything that needs to happen before we execute our first load.
   */
  public void onFirstMessage() {
    // do nothing by default
  }

  /**
   * Handles the execution of a specific message.
   * @return The result of the operation encapsulated into an object.
   */
  public abstract Object execute(int code, Task arg);

  /**
   * Callback for the results of the execute method. Exceptions (or runtime exceptions)
   * that occur in the execute method are propagated here. As such, this method should
   * be prepared to handle both cases.
   */
  public abstract void deliver(Task arg);

  /**
   * Sends a message to the handler and synchronously waits for it to be executed.
   * <p/>
   * NOTE: Any and all results must be returned in the result object. There is no
   * callbacks associated with the arg sent to this method.
   */
  public <T extends Task> Object sendAndWait(int msgcode, T message) throws Exception {

    // Only sendAndWait records the message in pendingMessages, so cancelPending and the wait-time
    // log apply only to those.
    Message request = Message.obtain();
    // Pooled record; once finished it is reset and released in finally, so its result must be
    // read before returning.
    PendingResult resultCallback = obtainResult();

    try {
      request.obj = message;
      message.callback = resultCallback;
      request.what = msgcode;

      synchronized (pendingMessages) {
        pendingMessages.put(request, new ValuePair<>(System.currentTimeMillis(),Boolean.FALSE));
      }

      // dispatch the load to this message handler
      this.sendMessage(request);


      // wait until we have the result
      try {
        // Blocks until the handler calls onSuccess or onFailed; calling this on the handler's own
        // looper thread would never return. An interrupt is logged and rethrown, and an unfinished
        // record is kept out of the pool.
        resultCallback.await();
      } catch (InterruptedException e) {
        AppLogger.error(TAG, e);
        Thread.currentThread().interrupt();
        throw e;
      }

      // grab the result from the message
      if (resultCallback.error != null) {
        AppLogger.error(TAG, "message:%d", msgcode);
        AppLogger.error(TAG, resultCallback.error);
        // Failure reaches the caller as the thrown exception.
        throw resultCallback.error;
      }

      // return the result
      return resultCallback.result;

    } finally {
      if (resultCallback.done.get()) {
        recycleResult(resultCallback);
      }
    }
  }

  /**
   * Schedule a message for execute in the handler and call the callback when
   * the message has been consumed.
   * <p/>
   * NOTE: ONLY results OR an error can be delivered. Not both. An exception on execution
   * will override the result
   */
  public <T extends Task> void postWithCallback(int msgcode, T message, Callback callback) throws Exception {
    // The record here is never returned to the pool.
    Message request = Message.obtain();
    PendingResult resultCallback = obtainResult();

    // With a callback set, results go straight to it and are not stored in the record.
    resultCallback.callback = callback;
    request.obj = message;
    message.callback = resultCallback;
    request.what = msgcode;

    this.sendMessage(request);
  }

  /**
   * Enqueue a task for processing by the handler
   */
  public boolean enqueue(int what, Task message, Callback callback) {
    // The caller's callback receives results directly, with no pending record.
    message.callback = callback;
    return this.sendMessage(obtainMessage(what, message));
  }

  /**
   * Keyed by the Message and guarded by its own lock; each value holds send time and a cancel
   * flag.
   */
  public Map<Message, ValuePair<Long, Boolean>> pendingMessages = new HashMap<>();

  /**
   * Keeps at most 3 spare records; further ones are left to the collector.
   */
  public Pools.SimplePool<PendingResult> resultPool = new Pools.SynchronizedPool<>(3);

  public PendingResult obtainResult() {
    PendingResult callback = resultPool.acquire();

    if (callback != null) {
      return callback;
    }

    return new PendingResult();
  }

  /**
   * Marks only messages still waiting; ones already taken by handleMessage run to the end.
   */
  public void cancelPending(int code) {
    synchronized (pendingMessages) {
      for (Map.Entry<Message, ValuePair<Long, Boolean>> entry : pendingMessages.entrySet()) {
        if (entry.getKey().what == code) {
          entry.getValue().b = true;
        }
      }
    }
  }

  /**
   * Returns a recycled record back to the pool.
   */
  public void recycleResult(PendingResult resultCallback) {
    resultCallback.reset();
    resultPool.release(resultCallback);
  }

  public boolean needsStartup = true;

  /**
   * Subclasses must call super
   */
  public TaskHandler(Looper source) {
    super(source);
  }

  public class PendingResult implements Callback {
    public Object result;
    public Exception error;
    /**
     * Set before notify so a waiter that wakes or checks late sees the finish.
     */
    public AtomicBoolean done = new AtomicBoolean(false);
    public Callback callback;

    public void reset() {
      this.done.set(false);
      callback = null;
      error = null;
      result = null;
    }

    @Override
    public void onSuccess(Object result) {
      if (callback != null) {
        callback.onSuccess(result);
      } else {
        this.result = result;
      }

      synchronized (this) {
        done.set(true);
        this.notifyAll();
      }
    }

    public void await() throws InterruptedException {
      synchronized (this) {
        while (!done.get()) {
          this.wait();
        }
      }
    }

    @Override
    public void onFailed(Exception ex) {
      if (callback != null) {
        callback.onFailed(ex);
      } else {
        this.error = ex;
      }

      synchronized (this) {
        done.set(true);
        this.notifyAll();
      }
    }
  }

  public interface Callback {
    void onSuccess(Object result);

    void onFailed(Exception e);
  }

  @Override
  public void handleMessage(Message msg) {

        /*
         * We need to wait to call onFirstMessage() until
         * we've received our first message.
         */

    boolean canceled = false;
    synchronized(pendingMessages) {
      // Removed on handling so each entry is read once; a missing entry means not cancelled.
      ValuePair<Long, Boolean> entry = pendingMessages.remove(msg);
      if(entry != null) {
        canceled = entry.b;
        long wait = System.currentTimeMillis() - entry.a;
        //used too much time before popping msg to handle message code
        if(wait > (10)){
          AppLogger.error(TAG,"msg:%d,wait consumed:%d",msg.what, wait);
        }
      }
    }

    // Runs once, on the handler thread, before the first task.
    if (needsStartup) {
      onFirstMessage();
      needsStartup = false;
    }

    int code = msg.what;
    Task arg = (Task) msg.obj;

    try {

      // A cancelled task goes to onFailed and is not executed.
      if(!canceled) {

        // execute the message and pass the result into the message
        if (arg instanceof ComputeTask) {
          // call the compute method directly instead of going through execute
          final ComputeTask computeTask = (ComputeTask)arg;
          final Object result = computeTask.compute();
          arg.callback.onSuccess(result);
        }else {
          Object result = execute(code, arg);
          arg.callback.onSuccess(result);
        }
      } else {
        arg.callback.onFailed(new Exception("user cancel"));
      }
    } catch (Exception ex) {
      // Any throw from execute, compute or onSuccess is sent to onFailed.
      arg.fail(ex);
    }

    // deliver the result
    deliver(arg);
  }

  /**
   * Basic message payload for messages dispatched to the load handler. Subclass this and
   * add data as required. If no data is required, it is okay to use this class directly.
   */
  public static class Task {
    public Callback callback;

    public void fail(Exception e) {
      // Fails with an argument error if the task has no callback.
      Preconditions.checkArgument(this.callback != null, "retaction is null");
      this.callback.onFailed(e);
    }
  }

  public static class ComputeTask extends Task {
    public Object compute() {
      // Throws a NullPointerException unless a subclass overrides compute.
      throw null;
    }
  }
}
