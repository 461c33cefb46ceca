/*
 * Runs one duty at a time on a daemon worker thread while the calling thread waits on the shared
 * static monitor _lock. Both waitFor overloads check their parameters and pass to _waitFor.
 * _waitFor claims the single _worker slot, starts the worker and waits in steps until the worker
 * records its end or the limit passes. The worker records its end and frees the slot under the
 * same lock, even when it ends after the waiter has given up. The outcome always reaches
 * duty.onReturn on the calling thread, except for a null duty.
 */
package com.lanbemex.simgap.utils;

/**
 * Runs one duty at a time on a worker thread and waits for it within a time limit. The duty's
 * onReturn gets the outcome: 0 when duty returned in time, WAITFOR_TIMEOUT (1024) when the limit
 * passed first, WAITFOR_BUSY (1025) when an earlier duty still runs (also one that timed out),
 * WAITFOR_BAD_PARAM (1026) for bad parameters, WAITFOR_EXCEPTION (1027) when duty threw; the
 * throwable is then kept for popLastThrow. waitFor returns what onReturn returns.
 */
public class HeavyDuty {

	public static final int WAITFOR_TIMEOUT = 0x400;
	public static final int WAITFOR_BUSY = 0x401;
	public static final int WAITFOR_BAD_PARAM = 0x402;
	public static final int WAITFOR_EXCEPTION = 0x403;

	public static interface IHeavyDuty2 {
		/** The work, run on the worker thread with the id and arguments given to waitFor. */
		public int duty(int id, Object... args);

		/** Called on the waiting thread with the outcome code; its result is waitFor's result. */
		public int onReturn(int id, int retCode);
	}

	private static final Object _lock = new Object();
	/** The worker of the duty that runs now, or null. */
	private static Thread _worker = null;
	private static Throwable _lastThrow = null;

	/** The throwable of the last duty that ended with WAITFOR_EXCEPTION, once; then null. */
	public Throwable popLastThrow() {
		synchronized (_lock) {
			Throwable t = _lastThrow;
			_lastThrow = null;
			return t;
		}
	}

	/**
	 * Runs duty.duty(id, args) and waits at most timeout ms for it.
	 */
	public static int waitFor(IHeavyDuty2 duty, long timeout, int id, Object... args) {
		// The step equals the limit, so the wait is one wait of the whole limit, ended early only
		// by the worker's notifyAll.
		return _waitFor(duty, timeout, timeout, id, args);
	}

	/**
	 * Runs duty.duty(id) with times = {time limit, polling step}, both Long in ms, e.g.
	 * {8000L, 10L} waits at most 8 s and looks every 10 ms. Other times give WAITFOR_BAD_PARAM.
	 */
	public static int waitFor(IHeavyDuty2 duty, int id, Object[] times) {
		// For a non-null duty, bad times are reported through onReturn here, so the casts below
		// only see two Long values.
		if (duty != null && (times == null || times.length != 2 || !(times[0] instanceof Long) || !(times[1] instanceof Long)))
			return duty.onReturn(id, WAITFOR_BAD_PARAM);
		return _waitFor(duty, (Long) times[0], (Long) times[1], id);
	}

	private static int _waitFor(final IHeavyDuty2 duty, long timeout, long step, final int id, final Object... args) {
		// A null duty has no onReturn to report to, so the code is returned as is.
		if (duty == null)
			return WAITFOR_BAD_PARAM;
		if (timeout <= 0 || step <= 0)
			return duty.onReturn(id, WAITFOR_BAD_PARAM);

		// [0] is 0 while running, then 1 when duty returned or 2 when it threw.
		final int[] state = new int[1];
		// One-element arrays let the anonymous worker write results that the waiting thread reads.
		// state[0] is written under _lock, and thrown[0] is written before it, so both are seen
		// once the lock is taken.
		final Throwable[] thrown = new Throwable[1];
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				int s = 1;
				try {
					duty.duty(id, args);
				} catch (Throwable x) {
					thrown[0] = x;
					s = 2;
				}
				// The waiter holds _lock except while inside wait, so the state change and
				// notifyAll cannot fall between its check and its wait.
				synchronized (_lock) {
					state[0] = s;
					// Frees the slot also after a timeout, once this late duty ends.
					if (_worker == Thread.currentThread())
						_worker = null;
					_lock.notifyAll();
				}
			}
		}, "HeavyDuty-" + id);
		// A duty that never ends must not keep the process alive.
		t.setDaemon(true);

		int code;
		// Claiming the slot, starting the worker and waiting all happen under _lock. _lock.wait
		// releases the lock, which lets the worker report.
		synchronized (_lock) {
			if (_worker != null) {
				// The new thread is never started when busy, so the duty does not run at all.
				code = WAITFOR_BUSY;
			} else {
				_worker = t;
				t.start();
				// A deadline from nanoTime does not move with the wall clock. For timeout 8000 and
				// step 10, the loop wakes at least every 10 ms to check the state and the time
				// left.
				long end = System.nanoTime() + timeout * 1000000L;
				try {
					long left;
					// Left is truncated to whole ms, so the loop stops when less than 1 ms
					// remains. This also keeps wait(0), which would wait without end, from ever
					// being called.
					while (state[0] == 0 && (left = (end - System.nanoTime()) / 1000000L) > 0)
						_lock.wait(Math.min(left, step));
				} catch (InterruptedException e) {
					// An interrupt of the waiting thread is reported as an exception, but the
					// worker goes on running and keeps the slot until it ends.
					thrown[0] = e;
					state[0] = 2;
				}
				code = (state[0] == 0) ? WAITFOR_TIMEOUT : (state[0] == 2) ? WAITFOR_EXCEPTION : 0;
				if (code == WAITFOR_EXCEPTION)
					_lastThrow = thrown[0];
			}
		}
		// onReturn runs outside the lock, so it may call waitFor again without blocking on _lock.
		return duty.onReturn(id, code);
	}
}
