// Stand-in for the host platform's class: a simple expression evaluated with Rhino.
package kd.isc.iscb.util.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class Script {
	private final String source;

	private Script(String source) {
		this.source = source;
	}

	public static Script compileSimpleScript(String source) {
		return new Script(source);
	}

	public Object eval() {
		Context cx = Context.enter();
		try {
			Object result = cx.evaluateString(cx.initStandardObjects(), source, "script", 1, null);
			if (result instanceof Wrapper) {
				result = ((Wrapper) result).unwrap();
			}
			if (result instanceof Undefined) {
				return null;
			}
			return result instanceof CharSequence ? result.toString() : result;
		} finally {
			Context.exit();
		}
	}
}
