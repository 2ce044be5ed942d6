package com.cyreno.test;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HConstants;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.agent.CyrenoAgent;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.coprocessor.ObserverTool;

/**
 * One in-process HBase cluster (local filesystem, RegionObserver loaded) and one agent on it, started
 * on first use and shared by every test class of the JVM. A table_create returns once every observer
 * (agents and region servers) has read the new schema.
 */
public class MiniCluster {

	private static HBaseTestingUtility util;
	private static CyrenoAgent agent;

	public static synchronized Configuration conf() throws Exception {
		if (util == null) {
			CyrenoConstant.ObserverCheck = true;
			HBaseTestingUtility started = new HBaseTestingUtility(HBaseConfiguration.create());
			int zkPort = started.startMiniZKCluster().getClientPort();
			Configuration conf = started.getConfiguration();
			conf.set("hbase.zookeeper.quorum", "127.0.0.1:" + zkPort);
			conf.set("hbase.coprocessor.region.classes", "com.cyreno.util.coprocessor.RegionObserver");
			conf.setInt(HConstants.THREAD_WAKE_FREQUENCY, 1000);
			started.startMiniHBaseCluster(1, 1);
			while (!ObserverTool.container.initialized)
				Thread.sleep(200);
			util = started;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					if (agent != null)
						agent.Stop();
					util.shutdownMiniCluster();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}));
		}
		return util.getConfiguration();
	}

	public static synchronized CyrenoAgent agent() throws Exception {
		if (agent == null) {
			CyrenoAgent started = new CyrenoAgent(conf(), "test");
			started.Start();
			agent = started;
		}
		return agent;
	}

	public static JSONObject query(String json) throws Exception {
		return agent().Query(JSONObject.parseObject(json));
	}

	/** Drops every table of a database ("'Database':'name'"), then the database. */
	public static void dropDatabase(String database) throws Exception {
		for (Object table : query("{'QueryType':'table_list_strict'," + database + "}").getJSONArray("Content"))
			query("{'QueryType':'table_drop'," + database + ",'Datatable':'" + table + "'}");
		query("{'QueryType':'database_drop'," + database + "}");
	}
}
