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
}
