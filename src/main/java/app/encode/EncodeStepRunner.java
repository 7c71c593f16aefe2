package app.encode;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class EncodeStepRunner {

	public static boolean runEncodeStep(
			BooleanSupplier encoderClosed,
			BooleanSupplier encoderPaused,
			Supplier<String> nextGroup,
			BooleanSupplier pausedWorkerReleased,
			Consumer<String> groupRunner) {
		if (encoderClosed.getAsBoolean()) {
			return true;
		}
		if (pausedWorkerReleased.getAsBoolean() || Thread.currentThread().isInterrupted()) {
			return false;
		}

		String group = nextGroup.get();
		if (group == null) {
			return false;
		}
		groupRunner.accept(group);
		return !pausedWorkerReleased.getAsBoolean()
				&& !Thread.currentThread().isInterrupted() && encoderPaused.getAsBoolean();
	}

	/**
	 * Runs the hardware attempt; when it fails and the export was not cancelled, reports the
	 * encoder's error (or a generic reason) to onHardwareFallback and runs the software attempt.
	 */
	public static boolean runWithFallback(
			BooleanSupplier hardwareAttempt,
			BooleanSupplier softwareFallback,
			Supplier<String> encoderError,
			BooleanSupplier cancelled,
			Consumer<String> onHardwareFallback) {
		if (hardwareAttempt.getAsBoolean()) {
			return true;
		}
		if (cancelled.getAsBoolean()) {
			return false;
		}
		String reason = encoderError.get();
		onHardwareFallback.accept(reason != null ? reason : "hardware encode failed");
		if (cancelled.getAsBoolean()) {
			return false;
		}
		return softwareFallback.getAsBoolean();
	}
}
