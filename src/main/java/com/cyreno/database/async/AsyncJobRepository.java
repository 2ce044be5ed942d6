/*
 * Keeps the process-wide registry of asynchronous query jobs and their threads, both keyed by job
 * uuid. Every method is static synchronized, so work on the two maps is serialized on the class
 * and the maps change together. Jobs enter through Add and are read by the status and list calls.
 * They leave through ClearJob once finished, or through RemoveTimeoutJob five minutes after they
 * end.
 */
package com.cyreno.database.async;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cyreno.util.common.MyException;

public class AsyncJobRepository {
	static Map<String, AsyncJob> jobMap = new HashMap<String, AsyncJob>();
	static Map<String, AsyncJobThread> threadMap = new HashMap<String, AsyncJobThread>();

	/**
	 * A uuid already present is refused, so an existing job and its thread are never overwritten.
	 */
	public static synchronized void Add(AsyncJob job, AsyncJobThread thread) throws Exception {
		if (jobMap.containsKey(job.uuid)) {
			throw new MyException("UUID exist:" + job.uuid);
		}

		jobMap.put(job.uuid, job);
		threadMap.put(job.uuid, thread);
	}

	public static synchronized JSONObject QueryJobStatus(String uuid) throws Exception {
		if (!jobMap.containsKey(uuid)) {
			throw new MyException("UUID not exist:" + uuid);
		}

		JSONObject result = new JSONObject();

		AsyncJob job = jobMap.get(uuid);
		result.put("finish", job.IsFinish());
		result.put("success", job.success);
		result.put("exception", job.exception);
		result.put("count", job.count);
		result.put("queryResult", job.queryResult);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		result.put("time_start", sdf.format(job.time_start));
		// time_end is set only by Finish, so an unfinished job's status carries no time_end key.
		if (job.time_end != null) {
			result.put("time_end", sdf.format(job.time_end));
		}

		return result;
	}

	/**
	 * Refuses to drop a job that has not finished, so a query still running stays reachable by its
	 * uuid.
	 */
	public static synchronized void ClearJob(String uuid) throws Exception {
		if (!jobMap.containsKey(uuid)) {
			throw new MyException("UUID not exist:" + uuid);
		}

		AsyncJob job = jobMap.get(uuid);

		if (!job.IsFinish()) {
			throw new MyException("job not finish:" + uuid);
		}

		jobMap.remove(uuid);
		threadMap.remove(uuid);
	}

	public static synchronized JSONArray GetJobList() throws Exception {
		JSONArray result = new JSONArray();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Iterator<String> keyIter = jobMap.keySet().iterator();
		while (keyIter.hasNext()) {
			String uuid = keyIter.next();

			AsyncJob job = jobMap.get(uuid);

			JSONObject item = new JSONObject();
			item.put("uuid", job.uuid);
			item.put("finish", job.IsFinish());
			item.put("success", job.success);
			item.put("exception", job.exception);
			item.put("count", job.count);
			item.put("time_start", sdf.format(job.time_start));
			if (job.time_end != null) {
				item.put("time_end", sdf.format(job.time_end));
			}

			result.add(item);
		}

		return result;
	}

	public static synchronized JSONArray RemoveTimeoutJob() throws Exception {
		JSONArray result = new JSONArray();

		Date currentTime = new Date();
		// Keys are copied to an array first so entries can be removed from jobMap inside the loop
		// without a ConcurrentModificationException.
		String[] uuids = jobMap.keySet().toArray(new String[0]);
		for (int i = 0; i < uuids.length; i++) {
			String uuid = uuids[i];
			AsyncJob job = jobMap.get(uuid);
			// Only finished jobs expire; Finish sets time_end before finish, so time_end is
			// non-null here. The limit is 300 * 1000 = 300000 ms, five minutes after the job
			// ended, and the removed uuids are returned.
			if (job.IsFinish()) {
				// if job finish
				if (currentTime.getTime() - job.time_end.getTime() > 300 * 1000) {
					// remove job/thread
					result.add(job.uuid);

					jobMap.remove(uuid);
					threadMap.remove(uuid);
				}
			}
		}

		return result;
	}

	/**
	 * Returns null when brs was never assigned; SubmitJob assigns it only for select or
	 * combine_select queries carrying both PageSize and Timeout.
	 */
	public static synchronized AsyncResultSet GetBufferedResultSet(String uuid) throws Exception {
		if (!jobMap.containsKey(uuid)) {
			throw new MyException("UUID not exist:" + uuid);
		}

		return jobMap.get(uuid).brs;
	}
}
