/*
 * Runs the HTTP agent service against the mini cluster and drives it through the web client. One
 * test round-trips a value with characters that form encoding must escape, in both plain and async
 * client modes. Others cover a paged select read through a job's result set, the failure object
 * for an unknown job, and listing and age-based removal of jobs. All tests share one server and
 * one database, and each test uses its own table.
 */
package com.cyreno.database.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.async.AsyncJob;
import com.cyreno.database.async.AsyncJobRepository;
import com.cyreno.database.async.AsyncResultSet;
import com.cyreno.database.async.AsyncUtil;
import com.cyreno.test.MiniCluster;
import com.sun.net.httpserver.HttpServer;

public class CyrenoAgentWebServiceTest {

	static HttpServer server;
	static String url;
	static CyrenoAgentWebImpl web;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the server's address.
		server = CyrenoAgentWebService.Serve(MiniCluster.agent(), 0);
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		web = new CyrenoAgentWebImpl(url);
		// The database is created once for the class, so each test must use a table name of its
		// own.
		assertEquals("success", query("{'QueryType':'database_create','Database':'websvc'}").get("Result"));
	}

	@AfterClass
	public static void stop() {
		// A delay of 0 stops the server without waiting for open exchanges.
		server.stop(0);
	}

	static JSONObject query(String json) throws Exception {
		return web.Query(JSONObject.parseObject(json));
	}

	/**
	 * Makes a table keyed by id with a name column, loads the rows, and asserts that both steps
	 * succeed.
	 */
	static void create(String table, String rows) throws Exception {
		assertEquals("success", query("{'QueryType':'table_create','Database':'websvc','Datatable':'" + table
				+ "','Definition':{'Columns':[{'Name':'id','Type':'String(32)','NotNull':true},{'Name':'name','Type':'String(64)'}],'Key':['id'],'compress':false}}").get("Result"));
		assertEquals("success", query("{'QueryType':'batch_insert','Database':'websvc','Datatable':'" + table + "','InsertObjects':" + rows + "}").get("Result"));
	}

	static void roundTrip(String table) throws Exception {
		// The name holds '&', '=', '+', '%', accented and CJK text, which the service must split
		// and decode from the param field intact.
		create(table, "[{'id':'p1','name':'Grüße & 中文=+%'}]");
		JSONObject result = query("{'QueryType':'select','Database':'websvc','Datatable':'" + table + "','Criteria':{}}");
		// The count arrives as a Long, so 1L is compared.
		assertEquals(1L, result.get("Count"));
		assertEquals("Grüße & 中文=+%", result.getJSONArray("Content").getJSONObject(0).get("name"));
	}

	@Test
	public void plainQuery() throws Exception {
		roundTrip("plain");
	}

	@Test
	public void asyncQuery() throws Exception {
		// async is a static switch on the client, so it is reset in finally for the other tests.
		CyrenoAgentWebImpl.async = true;
		try {
			roundTrip("async");
		} finally {
			CyrenoAgentWebImpl.async = false;
		}
	}

	@Test
	public void pagedSelect() throws Exception {
		create("paged", "[{'id':'p1'},{'id':'p2'},{'id':'p3'},{'id':'p4'},{'id':'p5'}]");
		JSONObject select = JSONObject.parseObject("{'QueryType':'select','Database':'websvc','Datatable':'paged','Criteria':{},'PageSize':2,'Timeout':10000}");
		AsyncJob job = new AsyncJob("paged", select);
		job.brs = new AsyncResultSet("paged", 10, 10000);
		// The job is passed to Query, and the rows are then read from job.brs instead of the
		// result.
		assertEquals("success", web.Query(select, false, job).get("Result"));
		StringBuilder ids = new StringBuilder();
		for (JSONObject row : job.brs.PopOnePage()) {
			ids.append(row.get("id"));
		}
		// All five ids come from one PopOnePage call, in key order, and the job is finished
		// afterwards.
		assertEquals("p1p2p3p4p5", ids.toString());
		assertTrue(job.IsFinish());
		// a server handed PageSize and Timeout as fastjson parses them (Integer)
		String uuid = AsyncUtil.SubmitJob(MiniCluster.agent(), select);
		// Through SubmitJob with PageSize 2, the first page of the five rows holds two.
		assertEquals(2, AsyncUtil.TryPopOnePage(uuid).size());
		AsyncUtil.Finish(uuid);
	}

	@Test
	public void unknownJob() throws Exception {
		// Posts raw, without the client's handling, to see the object Failure builds for
		// QueryJobStatus: finish true, success false and the exception text.
		JSONObject status = JSONObject.parseObject(web.PostUrl(url + "services/Service1_POST/QueryJobStatus", "param", "nope"));
		assertEquals(false, status.get("success"));
		assertEquals("UUID not exist:nope", status.get("exception"));
	}

	@Test
	public void jobListAndTimeout() throws Exception {
		AsyncJob finished = new AsyncJob("web-finished", null), running = new AsyncJob("web-running", null);
		finished.Finish(null, true, null);
		// Date(0) makes both jobs look old: the finished one by its end time and the running one
		// by its start time.
		finished.time_end = running.time_start = new Date(0);
		AsyncJobRepository.Add(finished, null);
		AsyncJobRepository.Add(running, null);
		Map<Object, Object> finish = new HashMap<Object, Object>();
		for (Object item : AsyncUtil.GetJobList()) {
			finish.put(((JSONObject) item).get("uuid"), ((JSONObject) item).get("finish"));
		}
		assertEquals(true, finish.get("web-finished"));
		assertEquals(false, finish.get("web-running"));
		// Age alone does not remove a job; only the finished one is dropped.
		JSONArray removed = AsyncUtil.RemoveTimeoutJob();
		assertTrue(removed.contains("web-finished"));
		assertFalse(removed.contains("web-running"));
		running.Finish(null, true, null);
		// Once finished, the job is still not removed by this call, so ClearJob drops it to leave
		// the shared repository as it was.
		assertFalse(AsyncUtil.RemoveTimeoutJob().contains("web-running"));
		AsyncUtil.ClearJob("web-running");
	}
}
