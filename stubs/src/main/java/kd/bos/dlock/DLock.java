// Stand-in for the host platform's class: a distributed lock, here a lock table in this process.
package kd.bos.dlock;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
	private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
	private final String key;
	private boolean locked;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public DLock fastMode() {
		return this;
	}

	/** Takes the lock when it is free; does not wait. */
	public boolean tryLock() {
		locked = locked || HELD.add(key);
		return locked;
	}

	@Override
	public void close() {
		if (locked) {
			HELD.remove(key);
			locked = false;
		}
	}
}
