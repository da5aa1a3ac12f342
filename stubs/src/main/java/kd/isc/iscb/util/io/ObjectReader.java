// Stand-in for the host platform's interface: a stream of objects, null at the end.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> {
	T read();

	void close();
}
