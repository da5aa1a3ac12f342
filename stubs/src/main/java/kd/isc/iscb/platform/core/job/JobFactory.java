// Stand-in for the host platform's interface: rebuilds a stored job when its time comes.
package kd.isc.iscb.platform.core.job;

public interface JobFactory {
	Job create(String title, String param);
}
