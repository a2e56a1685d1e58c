/*
 * Blocks callers of getValue until setValue has stored a value, then returns it; interrupts are
 * printed and the wait continues.
 */
package de.evmevel.t4p.helper;

public class SyncHandel {

	private boolean resume;
	private Object value;

	public SyncHandel() {
	}

	public synchronized void setValue(Object value) {
		this.value = value;
		resume = true;
		notify();
	}

	public synchronized Object getValue() {
		while (!resume) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}
