/*
 * A fixed-capacity FIFO guarded by its own monitor. push_back and pop_front never block, while the
 * block_ methods let a producer wait for room and a consumer wait for an element. Each successful
 * change ends with notifyAll, which wakes those waiters.
 */
package com.dorsalio.lol.offline;

import java.util.LinkedList;

/**
 * A bounded first-in first-out queue shared by threads, with timed waits for room and for elements.
 */
public class TipDeque<T> {

	private final LinkedList<T> items = new LinkedList<T>();
	private final int capacity;

	public TipDeque(int capacity) {
		this.capacity = capacity;
	}

	/** False when the queue is full. */
	public synchronized boolean push_back(T item) {
		if (items.size() >= capacity)
			return false;
		items.addLast(item);
		notifyAll();
		return true;
	}

	/** Null when the queue is empty. */
	public synchronized T pop_front() {
		T item = items.pollFirst();
		if (item != null)
			notifyAll();
		return item;
	}

	public synchronized boolean empty() {
		return items.isEmpty();
	}

	public synchronized int size() {
		return items.size();
	}

	/** Waits up to ms for room. */
	public synchronized void block_waitNotFull(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The time left is measured from a fixed deadline, so wakeups that find the queue still
		// full do not stretch the wait. The check left > 0 matters because wait(0) would wait with
		// no limit. On timeout this returns silently, so the caller learns from push_back whether
		// room came.
		for (long left = ms; items.size() >= capacity && left > 0; left = end - System.currentTimeMillis())
			wait(left);
	}

	/** Waits up to ms for an element and says whether one is there. */
	public synchronized boolean block_waitElement(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; items.isEmpty() && left > 0; left = end - System.currentTimeMillis())
			wait(left);
		return !items.isEmpty();
	}
}
