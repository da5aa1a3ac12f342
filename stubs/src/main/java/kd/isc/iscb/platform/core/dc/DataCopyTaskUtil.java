// Stand-in for the host platform's class: Quartz cron expressions of data copy tasks.
package kd.isc.iscb.platform.core.dc;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.CronExpression;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

public class DataCopyTaskUtil {
	private static final Pattern INTERVAL = Pattern.compile("\\s*(\\d+)\\s*([mhd])\\s*");

	public static void checkCron(String cron) {
		if (cron == null || !CronExpression.isValidExpression(cron)) {
			throw new IscBizException("invalid cron expression: " + cron);
		}
	}

	/** The start's time of day. */
	public static TimeSpan getTimeSpan(long startTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startTime);
		return new TimeSpan(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}

	/** A cron that fires every interval ("5m", "2h", "1d"), aligned on the time of day. */
	public static String buildCron(String interval, TimeSpan time) {
		Matcher m = INTERVAL.matcher(interval == null ? "" : interval);
		int n = m.matches() ? Integer.parseInt(m.group(1)) : 0;
		String cron;
		if (n <= 0) {
			throw new IscBizException("invalid interval: " + interval);
		} else if ("m".equals(m.group(2))) {
			cron = time.getSecond() + " " + time.getMinute() % n + "/" + n + " * * * ?";
		} else if ("h".equals(m.group(2))) {
			cron = time.getSecond() + " " + time.getMinute() + " " + time.getHour() % n + "/" + n + " * * ?";
		} else {
			cron = time.getSecond() + " " + time.getMinute() + " " + time.getHour() + " 1/" + n + " * ?";
		}
		checkCron(cron);
		return cron;
	}
}
