// Stand-in for the host platform's class: value equality as scripts see it.
package kd.isc.iscb.util.script.feature.op.compare;

import java.math.BigDecimal;
import java.util.Arrays;

public class Equals {
	/** Numbers compare by value, byte arrays by content. */
	public static boolean equals(Object a, Object b) {
		if (a == null || b == null) {
			return a == b;
		}
		if (a instanceof Number && b instanceof Number) {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			return Arrays.equals((byte[]) a, (byte[]) b);
		}
		return a.equals(b);
	}
}
