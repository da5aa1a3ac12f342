// Stand-in for the host platform's class: a business error shown to the user.
package kd.isc.iscb.util.except;

public class IscBizException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IscBizException(String message) {
		super(message);
	}
}
