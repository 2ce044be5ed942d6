package com.cyreno.database.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cyreno.database.async.AsyncUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.cyreno.util.json.FastJsonReaderUtil;
import org.cyreno.util.log.LogUtil;

/**
 * The agent web service that CyrenoAgentWebImpl calls: POST services/Service1_POST/<Name> with one
 * UTF-8 form field, param.
 * Usage: CyrenoAgentWebService <port> <settings.xml>...
 */
public class CyrenoAgentWebService {

	public static void main(String[] args) throws Exception {
		Configuration configuration = HBaseConfiguration.create();
		for (int i = 1; i < args.length; i++) {
			configuration.addResource(new Path(args[i]));
		}
		final CyrenoAgent agent = new CyrenoAgent(configuration);
		agent.Start();
		final HttpServer server = Serve(agent, Integer.parseInt(args[0]));
		// The client clears only the jobs that succeeded, so finished jobs are dropped here once old.
		Executors.newSingleThreadScheduledExecutor().scheduleWithFixedDelay(() -> {
			try {
				AsyncUtil.RemoveTimeoutJob();
			} catch (Exception e) {
				LogUtil.warn(e);
			}
		}, 1, 1, TimeUnit.MINUTES);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			server.stop(0);
			agent.Stop();
		}));
	}

	/**
	 * Serves the agent on the port (0: any free port) until the returned server is stopped. Requests
	 * run on a pool, since Scan_TryPopOnePage waits up to the job's Timeout.
	 */
	public static HttpServer Serve(final ICyrenoAgent agent, int port) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		final String prefix = "/services/Service1_POST/";
		server.createContext(prefix, exchange -> {
			String name = exchange.getRequestURI().getPath().substring(prefix.length());
			InputStream is = exchange.getRequestBody();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) > 0) {
				baos.write(buffer, 0, n);
			}
			// Each pair is split before it is decoded, so a value may hold '&' and '='.
			String param = null;
			for (String pair : baos.toString("UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq >= 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals("param")) {
					param = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				}
			}
			Object answer;
			try {
				answer = exchange.getRequestMethod().equals("POST") ? Answer(agent, name, param) : null;
			} catch (Exception e) {
				LogUtil.warn(e);
				answer = Failure(name, e.getMessage());
			}
			if (answer == null) {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] out = (answer instanceof String ? (String) answer
					: JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue)).getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/**
	 * The body of one endpoint: a JSON object or array, the bare job id, "" where the client ignores
	 * it, or null for no such endpoint.
	 */
	static Object Answer(ICyrenoAgent agent, String name, String param) throws Exception {
		switch (name) {
		case "Query":
			return agent.Query((JSONObject) FastJsonReaderUtil.Instance().parse(param));
		case "SubmitJob":
			return AsyncUtil.SubmitJob(agent, (JSONObject) FastJsonReaderUtil.Instance().parse(param));
		case "QueryJobStatus":
			return AsyncUtil.QueryJobStatus(param);
		case "ClearJob":
			AsyncUtil.ClearJob(param);
			return "";
		case "Scan_TryPopOnePage":
			return AsyncUtil.TryPopOnePage(param);
		case "Scan_Finish":
			AsyncUtil.Finish(param);
			return "";
		default:
			return null;
		}
	}

	/**
	 * The client has no error path: a failed Query answers a failure result, a failed status a
	 * failed job (the client throws its exception), and a failed page an empty one (the client then
	 * ends the scan and reads the job's status).
	 */
	static Object Failure(String name, String reason) {
		if (name.equals("Scan_TryPopOnePage")) {
			return new JSONArray();
		}
		JSONObject failure = new JSONObject();
		if (name.equals("QueryJobStatus")) {
			failure.put("finish", true);
			failure.put("success", false);
			failure.put("exception", reason);
		} else {
			failure.put("Result", "failure");
			failure.put("Reason", reason);
		}
		return failure;
	}
}
