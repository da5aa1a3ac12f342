// Stand-in for the host platform's class: identifies this server process.
package kd.isc.iscb.util.misc;

import java.lang.management.ManagementFactory;

public class NetUtil {
	/** "pid@host" of this process. */
	public static String getServerId() {
		return ManagementFactory.getRuntimeMXBean().getName();
	}
}
