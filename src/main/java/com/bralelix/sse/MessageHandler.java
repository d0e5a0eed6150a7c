/*
 * Holds the messages and progress of a running file job, and every method locks on the instance,
 * because the engine writes from its worker thread while a reader polls from elsewhere. Readers
 * get a snapshot list and a percentage, never the live fields.
 */
package com.bralelix.sse;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the messages and progress of an {@link Encryptor} file job. It needs no window: the
 * engine writes from its worker thread, and a window (or nobody) reads whenever it likes.
 */
public class MessageHandler {

	/**
	 * Only ever appended to; guarded by this object's monitor.
	 */
	private final List<String> messages = new ArrayList<String>();
	private long done;
	private long total;

	/** Appends a localised, user-presentable message. */
	public synchronized void addMessage(String message) {
		messages.add(message);
	}

	/** A copy of every message so far, oldest first. */
	public synchronized List<String> getMessages() {
		// A copy, so the reader can walk it without the lock while the worker keeps appending.
		return new ArrayList<String>(messages);
	}

	/**
	 * Progress of the current step (a job can have several: checking, verifying, decrypting), so
	 * it may start again from 0.
	 */
	public synchronized void setProgress(long done, long total) {
		this.done = done;
		this.total = total;
	}

	/** Progress of the current step in percent, 0..100 (0 before any step reported). */
	public synchronized int getProgressPercent() {
		// A total of 0 or less gives 0 instead of dividing by zero. With done 50 and total 200
		// this returns 25, and a done above total is capped at 100.
		return total <= 0 ? 0 : (int) Math.min(100, done * 100 / total);
	}
}
