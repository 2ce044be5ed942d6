package com.cyreno.test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.agent.CyrenoAgent;
import com.cyreno.util.common.CyrenoConstant;

/**
 * The MySQL backend for tests: the JDBC settings of conf/mysql-site.xml (MariaDB started by .ci/run),
 * an in-process ZooKeeper of its own, and one MySQL agent on both, started on first use and shared
 * by every test class of the JVM. A table_create returns once the agent has read the new schema.
 */
public class MySQLCluster {

	private static CyrenoAgent agent;

	/** conf/mysql-site.xml: database type, JDBC URL, user, password and ZooKeeper quorum. */
	public static Configuration site() {
		Configuration conf = new Configuration();
		conf.addResource(new Path("conf/mysql-site.xml"));
		return conf;
	}

	public static synchronized CyrenoAgent agent() throws Exception {
		if (agent == null) {
			CyrenoConstant.ObserverCheck = true;
			Configuration conf = site();
			String host = conf.get("MySQL.zookeeper.quorum").split(":")[0];
			File dir = Files.createTempDirectory(Paths.get("target"), "mysql-zk").toFile();
			ZooKeeperServer zks = new ZooKeeperServer(new File(dir, "snap"), new File(dir, "log"), 2000);
			ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress(host, 0), 100);
			factory.startup(zks);
			conf.set("MySQL.zookeeper.quorum", host + ":" + factory.getLocalPort());
			CyrenoAgent started = new CyrenoAgent(conf, "mysql");
			started.Start();
			agent = started;
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				started.Stop();
				factory.shutdown();
				zks.shutdown();
			}));
		}
		return agent;
	}

	/** Runs a query (single quotes allowed) and releases the table at once, so DDL may follow. */
	public static JSONObject query(String json) throws Exception {
		return agent().Query(JSONObject.parseObject(json), true);
	}
}
