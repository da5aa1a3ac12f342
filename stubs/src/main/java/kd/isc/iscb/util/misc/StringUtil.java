// Stand-in for the host platform's class: string helpers.
package kd.isc.iscb.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class StringUtil {
	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static String join(List<String> list, String separator) {
		return String.join(separator, list);
	}

	public static String trim(String s, int maxLength) {
		return s == null || s.length() <= maxLength ? s : s.substring(0, maxLength);
	}

	/** The messages of the error and its causes, e.g. "a; b". */
	public static String getCascadeMessage(Throwable err) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = err; t != null; t = t.getCause()) {
			String message = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
			if (sb.indexOf(message) < 0) {
				sb.append(sb.length() > 0 ? "; " : "").append(message);
			}
		}
		return sb.toString();
	}

	public static String toString(Throwable err) {
		StringWriter w = new StringWriter();
		err.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	/** Removes '\0' characters; the same instance comes back when there is none. */
	public static String replaceZeroChar(String s) {
		return s.indexOf('\0') < 0 ? s : s.replace("\0", "");
	}
}
