/*
 * Exercises TipDeque from the test thread plus helper threads. It covers the empty and full cases,
 * timed waits that run their full length, and waits cut short by a pop or push from another
 * thread.
 */
package com.dorsalio.lol.offline;

import static org.junit.Assert.*;

import org.junit.Test;

public class TipDequeTest {

	/**
	 * Runs r in a new thread after 100 ms, so the test thread is already waiting when r happens.
	 */
	private static void later(Runnable r) {
		new Thread(() -> {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			r.run();
		}).start();
	}

	@Test
	public void boundedFifoWithTimedWaits() throws Exception {
		TipDeque<Integer> q = new TipDeque<Integer>(2);
		assertNull(q.pop_front());
		long start = System.currentTimeMillis();
		assertFalse(q.block_waitElement(200));
		assertTrue(System.currentTimeMillis() - start >= 200);

		assertTrue(q.push_back(1));
		assertTrue(q.push_back(2));
		assertFalse(q.push_back(3));
		assertEquals(2, q.size());
		start = System.currentTimeMillis();
		q.block_waitNotFull(200);
		assertTrue(System.currentTimeMillis() - start >= 200);

		later(() -> q.pop_front());
		start = System.currentTimeMillis();
		q.block_waitNotFull(10000);
		assertTrue(System.currentTimeMillis() - start < 5000);
		assertEquals(Integer.valueOf(2), q.pop_front());
		assertTrue(q.empty());

		later(() -> q.push_back(4));
		assertTrue(q.block_waitElement(10000));
		assertEquals(Integer.valueOf(4), q.pop_front());
	}
}
