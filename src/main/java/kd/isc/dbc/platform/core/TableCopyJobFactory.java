package kd.isc.dbc.platform.core;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

/**
 * Rebuilds a TableCopyJob from its param, the log id.
 */
public class TableCopyJobFactory implements JobFactory {

    @Override
    public Job create(String title, String param) {
        return new TableCopyJob(D.l(param), title);
    }
}
