// Stand-in for the host platform's interface: marks a job that a schedule starts.
package kd.isc.iscb.platform.core.startjob;

public interface Const {
}
