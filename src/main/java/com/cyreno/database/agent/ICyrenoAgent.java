/*
 * Contract for query agents: lifecycle hooks plus two Query forms. The second lets a caller force
 * a blocking call and supply the AsyncJob that records the outcome.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.async.AsyncJob;

public interface ICyrenoAgent {
	public void Start() throws Exception;
	public void Stop();

	public JSONObject Query(JSONObject queryJSON) throws Exception;
	
	public JSONObject Query(JSONObject queryJSON,boolean forceSync,AsyncJob anotherSharedAsyncJob) throws Exception;
}
