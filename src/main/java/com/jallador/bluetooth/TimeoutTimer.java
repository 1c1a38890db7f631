/*
 * Runs as a thread that waits until a deadline fixed at construction. It then calls the delegate's
 * timeoutCallback with the stored side, unless cancel was called first; the deadline counts from
 * construction, not from start().
 */
package com.jallador.bluetooth;

/**
 * Timeout timer - when started, it spawns a thread and waits for specified
 * timeout. Upon timeout the timer notifies the delegate unless canceled.
 * 
 */
public class TimeoutTimer extends Thread {

	private long timeout;
	private long startTimeMillis;
	private long timeoutTimeMillis;
	private boolean canceled;
	private InsoleCallbacks delegate;
	private boolean left;

	public TimeoutTimer(long timeoutMillis, InsoleCallbacks delegate, boolean left) {
		this.timeout = timeoutMillis;
		this.startTimeMillis = System.currentTimeMillis();
		this.timeoutTimeMillis = (startTimeMillis + this.timeout);
		this.canceled = false;
		this.delegate = delegate;
		this.left = left;
	}

	public void run() {
		long deadlineMillis = this.timeoutTimeMillis;
		long currentTimeMillis = System.currentTimeMillis();
		while ((deadlineMillis - currentTimeMillis) > 0) {
			if (canceled) {
				break;
			}
			try {
				// An interrupted sleep is only printed, and the loop re-checks the remaining time,
				// so an interrupt alone does not end the wait.
				sleep((deadlineMillis - currentTimeMillis));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			deadlineMillis = this.timeoutTimeMillis;
			currentTimeMillis = System.currentTimeMillis();
		}

		// A cancel that arrives during the sleep still suppresses the callback here.
		if (!canceled) {
			delegate.timeoutCallback(left);
		}
	}

	public void cancel() {
		this.canceled = true;
	}
}
