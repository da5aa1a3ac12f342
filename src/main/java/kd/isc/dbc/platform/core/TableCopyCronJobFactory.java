/*
 * Rebuilds a TableCopyCronJob from the JSON param saved with its job. It reads schedule, count,
 * id, title and expireTime from that JSON; the title argument is not read.
 */
package kd.isc.dbc.platform.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

/**
 * Rebuilds a TableCopyCronJob from its param JSON.
 */
public class TableCopyCronJobFactory implements JobFactory {

    @Override
    public Job create(String title, String param) {
        JSONObject json = JSON.parseObject(param);
        // fastjson's getLongValue gives 0 for a key that is absent.
        return new TableCopyCronJob(json.getString("schedule"), json.getLongValue("count"), json.getLongValue("id"),
            json.getString("title"), json.getLongValue("expireTime"));
    }
}
