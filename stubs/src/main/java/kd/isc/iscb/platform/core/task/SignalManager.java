// Stand-in for the host platform's class: cancel signals of running tasks.
package kd.isc.iscb.platform.core.task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.except.TaskCancelException;

public class SignalManager {
	private static final Map<String, Thread> TASKS = new ConcurrentHashMap<String, Thread>();

	public static void registerTask(String taskId) {
		TASKS.put(taskId, Thread.currentThread());
	}

	public static void unregisterTask(String taskId) {
		TASKS.remove(taskId);
	}

	/** Throws when the running thread has been interrupted. */
	public static void checkCancelSignal() {
		if (Thread.currentThread().isInterrupted()) {
			throw new TaskCancelException("task cancelled: " + Thread.currentThread().getName());
		}
	}
}
