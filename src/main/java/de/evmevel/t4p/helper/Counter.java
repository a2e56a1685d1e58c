package de.evmevel.t4p.helper;

/**
 * The Class Counter.
 */
public class Counter {
	
	/** The n. */
	private int n;

	/**
	 * Inc.
	 */
	public synchronized void inc() {
		// All methods synchronize on this object, so concurrent updates are not lost.
		n++;
	}

	/**
	 * Dec.
	 */
	public synchronized void dec() {
		n--;
	}

	/**
	 * Checks if is zero.
	 *
	 * @return true, if is zero
	 */
	public synchronized boolean isZero() {
		if (n == 0)
			return true;
		else
			return false;
	}

	/**
	 * Gets the value.
	 *
	 * @return the value
	 */
	public synchronized int getValue() {
		return n;
	}
}
