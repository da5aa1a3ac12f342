// Stand-in for the host platform's interface: a unit of work that the job engine runs.
package kd.isc.iscb.platform.core.job;

public interface Job extends Runnable {
	String getParam();

	String getTitle();

	long getOwnerId();

	JobFactory getFactory();

	Returns runX();

	Progress getRealtimeProgress();

	/** Called by the engine every few seconds while the job runs; what it returns is logged. */
	default String refreshProgress() {
		return null;
	}

	enum Returns {
		DEFAULT
	}

	class Progress {
		private final long total;
		private final long complete;
		private final String description;

		public Progress(long total, long complete, String description) {
			this.total = total;
			this.complete = complete;
			this.description = description;
		}

		public String getDescription() {
			return description;
		}
	}
}
