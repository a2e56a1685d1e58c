package de.evmevel.t4p.tests;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.eclipse.swt.widgets.Display;

/**
 * What the tests share: calls on the UI thread (the tests run on another thread, as a program's
 * calls do) and waiting for what the workbench does later.
 */
public class Workbench {

	/** Work for the UI thread that returns nothing. */
	interface Job {
		void run() throws Exception;
	}

	/** Runs the call on the UI thread, hands back its result and rethrows what it throws. */
	static <T> T ui(final Callable<T> call) throws Exception {
		final Object[] result = new Object[1];
		final Exception[] failure = new Exception[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	static void onUI(final Job job) throws Exception {
		ui(() -> {
			job.run();
			return null;
		});
	}

	/** Waits up to 20 s for the condition, then asserts it. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++)
			Thread.sleep(100);
		assertTrue(what, condition.call());
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		waitFor("condition", condition);
	}
}
