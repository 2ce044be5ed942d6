package com.cyreno.database.async;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.agent.ICyrenoAgent;

import java.util.List;
import java.util.UUID;

public class AsyncUtil {
	public static long count_wait = 10000;

	// submit job
	public static String SubmitJob(ICyrenoAgent agent, JSONObject queryJSON) throws Exception {
		// get QueryType
		String QueryType = (String) queryJSON.get("QueryType");

		// generate job
		String uuid = UUID.randomUUID().toString();
		AsyncJob job = new AsyncJob(uuid, queryJSON);

		// get PageSize,used for buffered
		if ((QueryType.equals("select") || QueryType.equals("combine_select"))
				&& queryJSON.containsKey("PageSize") && queryJSON.containsKey("Timeout")) {
			long PageSize = ((Number) queryJSON.get("PageSize")).longValue();
			// get Timeout,used for buffered
			long Timeout = ((Number) queryJSON.get("Timeout")).longValue();

			job.brs = new AsyncResultSet(uuid, PageSize, Timeout);
		}
		
		// create thread for query
		AsyncJobThread thread = new AsyncJobThread(agent, queryJSON, job);

		// register job/thread to repository
		AsyncJobRepository.Add(job, thread);

		//start the thread
		thread.start();
		
		//return uuid
		return uuid;
	}

	// query job status
	public static JSONObject QueryJobStatus(String uuid) throws Exception {
		return AsyncJobRepository.QueryJobStatus(uuid);
	}

	// clear job through uuid
	public static void ClearJob(String uuid) throws Exception {
		AsyncJobRepository.ClearJob(uuid);
	}

	// list all jobs
	public static JSONArray GetJobList() throws Exception {
		return AsyncJobRepository.GetJobList();
	}

	// clear job with timeout
	public static JSONArray RemoveTimeoutJob() throws Exception {
		return AsyncJobRepository.RemoveTimeoutJob();
	}

	// try pop one page from buffered resultset
	public static JSONArray TryPopOnePage(String uuid) throws Exception {
		// get buffered resultset
		AsyncResultSet brs = AsyncJobRepository.GetBufferedResultSet(uuid);

		// try pop one page
		List<JSONObject> dataList = brs.TryPopOnePage();

		// convert arraylist to JSONArray
		JSONArray result = new JSONArray();
		for (JSONObject data : dataList) {
			result.add(data);
		}

		return result;
	}
	
	//called by client while finished reading from stream buffer
	public static void Finish(String uuid) throws Exception {
		// Marks the set as failed, so the query thread's next TryPush throws and the query stops.
		AsyncJobRepository.GetBufferedResultSet(uuid).Finish(false, "Client end job");
	}
}
