// Stand-in for the host platform's class: the account and user of the current request, from system properties.
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CONTEXT = new RequestContext();

	public static RequestContext get() {
		return CONTEXT;
	}

	public String getAccountId() {
		return System.getProperty("iscb.account", "0");
	}

	public long getCurrUserId() {
		return Long.getLong("iscb.user", 1L);
	}
}
