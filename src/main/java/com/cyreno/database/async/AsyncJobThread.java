/*
 * Runs one job's query on its own thread and records the result or the exception message in the
 * job. A failure also fails the job's buffered result set, so a waiting reader stops rather than
 * timing out.
 */
package com.cyreno.database.async;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.agent.ICyrenoAgent;

public class AsyncJobThread extends Thread {
	ICyrenoAgent agent;
	JSONObject queryJSON;
	AsyncJob job;

	public AsyncJobThread(ICyrenoAgent agent, JSONObject queryJSON, AsyncJob job) {
		this.agent = agent;
		this.queryJSON = queryJSON;
		this.job = job;
	}

	@Override
	public void run() {
		try {
			JSONObject queryResult = agent.Query(queryJSON, true, job);
			job.Finish(queryResult, true, null);
		} catch (Exception e) {
			e.printStackTrace();
			job.Finish(null, false, e.getMessage());
			if (job.brs != null) {
				job.brs.Finish(false, e.getMessage());
			}
		}
	}
}
