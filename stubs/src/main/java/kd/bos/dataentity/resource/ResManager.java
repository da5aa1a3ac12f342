// Stand-in for the host platform's class: localized strings; this one has only the source text.
package kd.bos.dataentity.resource;

public class ResManager {
	public static String loadKDString(String text, String key, String project, Object... args) {
		return text;
	}
}
