/*
 * Pins down the codes that HeavyDuty.waitFor returns. Duty records what it was given and answers
 * onReturn with 0x5A00 plus the code, so each waitFor result exposes that code. The cases are a
 * duty finished in time (0), a timeout (1024), a duty refused while a late one still holds the
 * worker (1025), bad limit arguments (1026) and a thrown exception (1027). Each test starts with
 * awaitIdle, because a duty that timed out earlier may still occupy the worker.
 */
package com.lanbemex.simgap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The outcome codes of HeavyDuty.waitFor that CBDriver and ChannelBasedSIMController rely on. */
public class HeavyDutyTest {

	/** Records the onReturn code and answers 0x5A00 + code, so waitFor's result shows it. */
	private static class Duty implements HeavyDuty.IHeavyDuty2 {
		final CountDownLatch release;
		final RuntimeException toThrow;
		volatile boolean ran = false;
		Object[] got;
		int code = -1;

		Duty(CountDownLatch release, RuntimeException toThrow) {
			this.release = release;
			this.toThrow = toThrow;
		}

		@Override
		public int duty(int id, Object... args) {
			ran = true;
			got = args;
			if (release != null) {
				try {
					// The latch keeps the duty running past waitFor's limit until the test
					// releases it, for ten seconds at most.
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
			}
			if (toThrow != null)
				throw toThrow;
			// The value 77 is never seen: a duty that finishes in time is reported to onReturn as
			// 0.
			return 77;
		}

		@Override
		public int onReturn(int id, int retCode) {
			code = retCode;
			return 0x5A00 + retCode;
		}
	}

	/** Waits until an earlier duty has left the worker slot. */
	private static void awaitIdle() {
		for (int i = 0; i < 200; i++) {
			// A result of exactly 0x5A00 means the probe ran in time, so the worker was free;
			// there are up to 200 probes, 10 ms apart.
			if (HeavyDuty.waitFor(new Duty(null, null), 1000L, 0) == 0x5A00)
				return;
			Util.delay(10);
		}
	}

	@Test
	public void dutyInTimeGivesZeroAndItsArguments() {
		awaitIdle();
		Duty d = new Duty(null, null);
		byte[] apdu = new byte[5];
		assertEquals(0x5A00, HeavyDuty.waitFor(d, 2000L, 2, apdu, null));
		assertEquals(0, d.code);
		// The arguments after the id reach duty as the very same objects, nulls included.
		assertSame(apdu, d.got[0]);
		assertNull(d.got[1]);
	}

	@Test
	public void timeoutThenBusyUntilTheLateDutyEnds() {
		awaitIdle();
		CountDownLatch release = new CountDownLatch(1);
		Duty slow = new Duty(release, null);
		long t0 = System.nanoTime();
		assertEquals(0x5A00 + 1024, HeavyDuty.waitFor(slow, 150L, 0, new byte[5]));
		long ms = (System.nanoTime() - t0) / 1000000L;
		// The wait ends near the 150 ms limit, not when the duty ends.
		assertTrue("waited " + ms + " ms", ms >= 140 && ms < 3000);
		assertTrue(slow.ran);

		// The timed-out duty still holds the worker: the next one is refused and never runs.
		Duty next = new Duty(null, null);
		assertEquals(0x5A00 + 1025, HeavyDuty.waitFor(next, 1000L, 1));
		assertEquals(1025, next.code);
		assertFalse(next.ran);

		release.countDown();
		awaitIdle();
		assertEquals(0x5A00, HeavyDuty.waitFor(next, 1000L, 1));
		assertTrue(next.ran);
	}

	@Test
	public void exceptionIsReportedAndPoppedOnce() {
		awaitIdle();
		IllegalStateException boom = new IllegalStateException("card gone");
		Duty d = new Duty(null, boom);
		HeavyDuty hd = new HeavyDuty();
		assertEquals(0x5A00 + 1027, HeavyDuty.waitFor(d, 2000L, 0));
		assertEquals(1027, d.code);
		// popLastThrow on a newly made HeavyDuty returns the thrown exception itself, and a second
		// call returns null.
		assertSame(boom, hd.popLastThrow());
		assertNull(hd.popLastThrow());
	}

	@Test
	public void timesFormTakesLimitAndStepAsLongs() {
		awaitIdle();
		Duty d = new Duty(null, null);
		assertEquals(0x5A00, HeavyDuty.waitFor(d, 16, new Object[] {Long.valueOf(8000), Long.valueOf(10)}));
		assertTrue(d.ran);

		Duty bad = new Duty(null, null);
		// An Integer limit, or a missing step, is refused with 1026 before the duty runs.
		assertEquals(0x5A00 + 1026, HeavyDuty.waitFor(bad, 16, new Object[] {Integer.valueOf(8000), Long.valueOf(10)}));
		assertEquals(0x5A00 + 1026, HeavyDuty.waitFor(bad, 16, new Object[] {Long.valueOf(8000)}));
		assertFalse(bad.ran);

		CountDownLatch release = new CountDownLatch(1);
		Duty slow = new Duty(release, null);
		assertEquals(0x5A00 + 1024, HeavyDuty.waitFor(slow, 16, new Object[] {Long.valueOf(100), Long.valueOf(10)}));
		// The latch is released so the blocked duty ends and frees the worker.
		release.countDown();
	}
}
