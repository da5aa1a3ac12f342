// Stand-in for the host platform's class: the event before a form operation; a cancelled one is not done.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
	private boolean cancel;

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isCancel() {
		return cancel;
	}
}
