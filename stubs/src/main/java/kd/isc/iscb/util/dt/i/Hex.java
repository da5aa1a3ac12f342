// Stand-in for the host platform's class: hexadecimal text of bytes.
package kd.isc.iscb.util.dt.i;

public class Hex {
	public static String encode(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}
}
