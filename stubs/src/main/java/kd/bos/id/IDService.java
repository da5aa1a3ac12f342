// Stand-in for the host platform's class: unique, increasing long ids, also across restarts.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class IDService {
	private static final IDService INSTANCE = new IDService();
	private final AtomicLong last = new AtomicLong();

	public static IDService get() {
		return INSTANCE;
	}

	public long genLongId() {
		long now = System.currentTimeMillis() * 1000;
		return last.updateAndGet(id -> Math.max(id + 1, now));
	}
}
