// Stand-in for the host platform's class: thrown when a running task has been cancelled.
package kd.isc.iscb.util.except;

public class TaskCancelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TaskCancelException(String message) {
		super(message);
	}
}
