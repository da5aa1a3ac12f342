// Stand-in for the host platform's class: a job that the engine runs again at each fire time of its schedule.
package kd.isc.iscb.platform.core.job;

public abstract class AbstractCronJob implements Job {
	private final String schedule;
	private final long count;
	private final long expireTime;

	public AbstractCronJob(String schedule, long count, long expireTime) {
		this.schedule = schedule;
		this.count = count;
		this.expireTime = expireTime;
	}

	public String getSchedule() {
		return schedule;
	}

	public long getCount() {
		return count;
	}

	public long getExpireTime() {
		return expireTime;
	}

	@Override
	public Returns runX() {
		run();
		return Returns.DEFAULT;
	}

	@Override
	public Progress getRealtimeProgress() {
		return null;
	}
}
