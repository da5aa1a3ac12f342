// Stand-in for the host platform's class: a set of regular expressions matched as one.
package kd.isc.iscb.util.script.data.fsm;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FSM {
	private final List<Pattern> patterns = new ArrayList<Pattern>();

	public void add(String regex) {
		patterns.add(Pattern.compile(regex));
	}

	public boolean matches(String s) {
		for (Pattern p : patterns) {
			if (p.matcher(s).matches()) {
				return true;
			}
		}
		return false;
	}
}
