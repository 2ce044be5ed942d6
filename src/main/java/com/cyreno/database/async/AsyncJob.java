package com.cyreno.database.async;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * The query thread updates this job while status requests read it, so the mutators share the
 * object lock.
 */
public class AsyncJob {
	String uuid;
	public JSONObject queryJSON; // input object
	private boolean finish; // if finish, change from false to true
	public long count; // query count
	public boolean success; // query success
	public String exception; // query exception
	public JSONObject queryResult; // query result
	public Date time_start;
	public Date time_end;

	public AsyncResultSet brs; // almost used for buffered query

	public AsyncJob(String uuid, JSONObject queryJSON) {
		this.uuid = uuid;
		this.queryJSON = queryJSON;
		finish = false;
		count = 0;
		time_start = new Date();
	}

	public synchronized void Add(long count_add) {
		count += count_add;
	}

	/**
	 * finish is set after the result fields, so once IsFinish() is true the result, success,
	 * exception and end time are already set.
	 */
	public synchronized void Finish(JSONObject queryResult, boolean success, String exception) {
		this.queryResult = queryResult;
		this.success = success;
		this.exception = exception;
		time_end = new Date();
		finish = true;
	}

	public synchronized boolean IsFinish() {
		return finish;
	}
}
