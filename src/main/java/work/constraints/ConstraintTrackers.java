package work.constraints;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import app.concurrent.TaskExecutor;

/**
 * Centralized location where constraint trackers are constructed.
 *
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class ConstraintTrackers {

    /**
     * Shared process-wide instance, created lazily by getInstance.
     */
    public static ConstraintTrackers instance;
    public BatteryChargingTracker batteryChargingTracker;
    public NetworkStateTracker networkStateTracker;
    public StorageNotLowTracker storageNotLowTracker;
    public BatteryNotLowTracker batteryNotLowTracker;

    public ConstraintTrackers(@NonNull Context context, @NonNull TaskExecutor taskExecutor) {
        // All four trackers share one application context and one executor.
        Context appContext = context.getApplicationContext();
        batteryNotLowTracker = new BatteryNotLowTracker(appContext, taskExecutor);
        batteryChargingTracker = new BatteryChargingTracker(appContext, taskExecutor);
        networkStateTracker = new NetworkStateTracker(appContext, taskExecutor);
        storageNotLowTracker = new StorageNotLowTracker(appContext, taskExecutor);
    }

    /**
     * Provides an instance of {@link ConstraintTrackers}.
     *
     * @param context appContext
     * @param taskExecutor {@link TaskExecutor}
     * @return an instance of {@link ConstraintTrackers}
     */
    @NonNull
    public static synchronized ConstraintTrackers getInstance(
            Context context, TaskExecutor taskExecutor) {
        // Synchronized lazy creation: only the first call's context and executor are used; later
        // arguments are ignored.
        if (instance == null) {
            instance = new ConstraintTrackers(context, taskExecutor);
        }

        return instance;
    }

    /**
     * @return An instance of {@link BatteryNotLowTracker}
     */
    @NonNull
    public BatteryNotLowTracker getBatteryNotLowTracker() {
        return batteryNotLowTracker;
    }

    /**
     * @return An instance of {@link BatteryChargingTracker}
     */
    @NonNull
    public BatteryChargingTracker getBatteryChargingTracker() {
        return batteryChargingTracker;
    }

    /**
     * @return An instance of {@link NetworkStateTracker}
     */
    @NonNull
    public NetworkStateTracker getNetworkStateTracker() {
        return networkStateTracker;
    }

    /**
     * @return An instance of {@link StorageNotLowTracker}
     */
    @NonNull
    public StorageNotLowTracker getStorageNotLowTracker() {
        return storageNotLowTracker;
    }
}
