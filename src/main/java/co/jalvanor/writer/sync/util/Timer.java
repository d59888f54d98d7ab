/*
 * Stores the wall-clock time in milliseconds when the object is constructed.
 */
package co.jalvanor.writer.sync.util;

public final class Timer {

	private long createdAt;

	public Timer() {
		createdAt = System.currentTimeMillis();

	}

}
