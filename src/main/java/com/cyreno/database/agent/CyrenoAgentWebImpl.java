/*
 * Sends a query as JSON to a remote service over HTTP POST and records the start time and outcome
 * on an AsyncJob. A query is sent either as one blocking Query call or as SubmitJob followed by
 * polling. Every request goes through PostUrl, so all instances make their calls the same way. The
 * static async flag and poll interval are shared by every instance. In polling mode, the id
 * returned by SubmitJob keys all later status, page and cleanup calls for that job.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cyreno.database.async.AsyncJob;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.cyreno.util.common.MyException;
import org.cyreno.util.json.FastJsonReaderUtil;

public class CyrenoAgentWebImpl implements ICyrenoAgent {
	
	/**
	 * Process-wide switch read by both Query overloads; true selects the submit-and-poll path.
	 */
	public static boolean async = false;
	/**
	 * Sleep before each poll round, including the first, so even a job that finishes at once costs
	 * at least one interval.
	 */
	public static long async_interval_milliseconds = 10;
	
	/**
	 * Endpoint names are appended directly, so this must end with "/" for the URLs to be well
	 * formed.
	 */
	String base_url;
	DefaultHttpClient client;

	public CyrenoAgentWebImpl(String base_url) {
		super();
		this.base_url = base_url;
		this.client = new DefaultHttpClient();
		this.client.getParams().setParameter("http.socket.keepalive", true);
	}

	@Override
	public void Start() throws Exception {
	}

	@Override
	public void Stop() {
	}

	@Override
	public JSONObject Query(JSONObject queryJSON) throws Exception {
		
		// This local UUID only names the AsyncJob; the polling path uses the id that SubmitJob
		// returns instead.
		String uuid = UUID.randomUUID().toString();
		AsyncJob job = new AsyncJob(uuid, queryJSON);
		
		JSONObject result;
		
		if (async){
			result = Query_async(queryJSON, job);
		}else{
			result = Query_sync(queryJSON, job);
		}
		return result;
	}
	
	@Override
	public JSONObject Query(JSONObject queryJSON, boolean forceSync, AsyncJob anotherSharedAsyncJob) throws Exception {

		JSONObject result;
		
		// A job with a page buffer (brs) always takes the async path, since only that path pops
		// pages into it. Otherwise forceSync makes one blocking POST whatever async says.
		if ((forceSync || !async) && anotherSharedAsyncJob.brs == null){
			result = Query_sync(queryJSON, anotherSharedAsyncJob);
		}else{
			result = Query_async(queryJSON, anotherSharedAsyncJob);
		}
		return result;
	}

	private JSONObject Query_sync(JSONObject queryJSON,AsyncJob job) throws Exception{

		job.time_start = new Date();

		String url_Query = base_url + "services/Service1_POST/" + "Query";
		// WriteMapNullValue keeps keys whose value is null in the payload instead of dropping
		// them.
		String postResult = PostUrl(url_Query, "param", JSON.toJSONString(queryJSON, new SerializerFeature[] { SerializerFeature.WriteMapNullValue }));

		JSONObject json = (JSONObject) FastJsonReaderUtil.Instance().parse(postResult);
		
		job.Finish(json, true, null);
		return json;
	}
	
	private JSONObject Query_async(JSONObject queryJSON,AsyncJob job) throws Exception {

		job.time_start = new Date();

		// Submit step 1 : get uuid
		String url_SubmitJob = base_url + "services/Service1_POST/" + "SubmitJob";
		// The response body is used as the job id string as is, not parsed as JSON.
		String uuid = PostUrl(url_SubmitJob, "param", JSON.toJSONString(queryJSON, new SerializerFeature[] { SerializerFeature.WriteMapNullValue }));

		String url_QueryJobStatus = base_url + "services/Service1_POST/" + "QueryJobStatus";
		// step 2 : loop to fetch till finished
		while (true) {
			
			try {
				// An interrupt here is printed and the loop carries on polling.
				Thread.sleep(async_interval_milliseconds);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// With a page buffer, pages are drained before the job status is checked, until the
			// scan is finished.
			if (job.brs != null && !job.brs.IsFinish()){
				
				String url_Scan_TryPopOnePage = base_url + "services/Service1_POST/" + "Scan_TryPopOnePage";
				String onePage = PostUrl(url_Scan_TryPopOnePage, "param", uuid);

				// A non-empty array is pushed row by row and the loop restarts without a status
				// check; an empty array is taken as the end of the scan.
				JSONArray json = (JSONArray) FastJsonReaderUtil.Instance().parse(onePage);
				
				if (json.size() > 0){
					
					for (int i = 0; i < json.size(); i++) {
						JSONObject item = (JSONObject)json.get(i);
						job.brs.TryPush(item);
					}
					
					continue;
				}
					
				String url_Finish = base_url + "services/Service1_POST/" + "Scan_Finish";
				PostUrl(url_Finish, "param", uuid);

				job.brs.Finish(true, null);
				
			}
			
			String JobStatus = PostUrl(url_QueryJobStatus, "param", uuid);

			JSONObject json = (JSONObject) FastJsonReaderUtil.Instance().parse(JobStatus);

			// Unboxing casts: a status missing "finish", or "success" once finished, throws
			// NullPointerException.
			boolean finish = (boolean) json.get("finish");
			if (finish) {
				boolean success = (boolean) json.get("success");
				if (success) {
					
					String url_ClearJob = base_url + "services/Service1_POST/" + "ClearJob";
					// ClearJob is sent only on success; the failure branch throws without it.
					PostUrl(url_ClearJob, "param", uuid);
					
					JSONObject queryResult = (JSONObject) json.get("queryResult");
					
					job.Finish(queryResult, true, null);
					return queryResult;
					
				} else {
					// exception
					String exception = (String) json.get("exception");
					job.Finish(null, false, exception);
					throw new MyException(exception);
				}
			}
		}
	}
	
	/**
	 * Synchronized, so the shared client handles one request at a time. A null paramName sends an
	 * empty form. The body is copied one byte at a time and decoded as UTF-8, and null is returned
	 * when the response has no entity.
	 */
	public synchronized String PostUrl(String url, String paramName, String jsonString) throws Exception {

		HttpPost httpost = new HttpPost(url);
		httpost.addHeader("Connection", "Keep-Alive");

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		if (paramName != null) {
			nvps.add(new BasicNameValuePair(paramName, jsonString));
		}

		httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

		HttpResponse response = client.execute(httpost);

		if (response.getEntity() != null) {
			InputStream is = response.getEntity().getContent();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			int i = -1;
			while ((i = is.read()) != -1) {
				baos.write(i);
			}

			return baos.toString("UTF-8");
		}
		return null;
	}
}
