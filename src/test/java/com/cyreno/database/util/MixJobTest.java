/*
 * Runs one agent configured by conf/mix-site.xml over the shared HBase mini cluster and a MySQL
 * database, and checks in which store each table lands. setUp creates the mixdb database and
 * tearDown drops every listed table and then the database; both then check the stores directly
 * through hbaseTables and mysqlTables, which bypass the agent. These two return null once the
 * namespace or schema is gone, so an empty store can be told apart from a dropped one. count
 * polls, because HBase row counts lag behind writes.
 */
package com.cyreno.database.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.NamespaceNotFoundException;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.agent.CyrenoAgent;
import com.cyreno.test.MiniCluster;
import com.cyreno.util.common.CyrenoConstant;

/** The Mix backend: one agent on conf/mix-site.xml over the mini cluster and MariaDB. */
public class MixJobTest {

	/**
	 * A JSON fragment spliced into single-quoted query strings, which fastjson's parseObject
	 * accepts.
	 */
	static final String DB = "'Database':'mixdb'";
	static CyrenoAgent agent;
	static Configuration conf;

	/**
	 * Passes true as the second argument, as MySQLCluster.query does, whose comment says the table
	 * is released at once so DDL may follow.
	 */
	static JSONObject q(String json) throws Exception {
		return agent.Query(JSONObject.parseObject(json), true);
	}

	/** The tables of mixdb in HBase, null without the namespace. */
	static TreeSet<String> hbaseTables() throws Exception {
		TreeSet<String> names = new TreeSet<>();
		// Connects with the mini cluster's own configuration, not the agent's, and
		// try-with-resources closes both the Admin and the connection.
		try (org.apache.hadoop.hbase.client.Connection c = ConnectionFactory.createConnection(MiniCluster.conf()); Admin admin = c.getAdmin()) {
			for (TableName name : admin.listTableNamesByNamespace("mixdb"))
				names.add(name.getQualifierAsString());
		} catch (NamespaceNotFoundException e) {
			// A missing namespace yields null rather than an empty set, which tearDown's
			// assertNull relies on.
			return null;
		}
		return names;
	}

	/** The tables of mixdb in MySQL, null without the database. */
	static TreeSet<String> mysqlTables() throws Exception {
		TreeSet<String> names = new TreeSet<>();
		// Reads the JDBC URL, user and password from the MySQL.c3p0 keys that mix-site.xml added
		// to conf.
		try (java.sql.Connection c = DriverManager.getConnection(conf.get("MySQL.c3p0.jdbcUrl"), conf.get("MySQL.c3p0.user"), conf.get("MySQL.c3p0.password"));
				ResultSet rs = c.createStatement().executeQuery("select table_name from information_schema.tables where table_schema='mixdb'");
				ResultSet db = c.createStatement().executeQuery("select 1 from information_schema.schemata where schema_name='mixdb'")) {
			while (rs.next())
				names.add(rs.getString(1));
			// For example, just after setUp the schema exists with no tables, giving "[]"; after
			// database_drop the schemata row is gone, giving null.
			return db.next() ? names : null;
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before the agent starts; splitMonthInMySQL sleeps 1500 ms to get past this timeout.
		CyrenoConstant.table_timeout = 500;
		// Copies the shared cluster configuration, so adding mix-site.xml below does not change
		// the Configuration returned by MiniCluster.conf().
		conf = new Configuration(MiniCluster.conf());
		conf.addResource(new Path("conf/mix-site.xml"));
		// Set after addResource so the agent reaches the mini ZooKeeper, whose port is picked at
		// startup, whatever quorum mix-site.xml names.
		conf.set("hbase.zookeeper.quorum", MiniCluster.conf().get("hbase.zookeeper.quorum"));
		agent = new CyrenoAgent(conf, "mix");
		agent.Start();
		// After database_create, HBase holds only the metadata table for mixdb, and the MySQL
		// schema exists but is empty.
		assertEquals("success", q("{'QueryType':'database_create'," + DB + "}").get("Result"));
		assertTrue(hbaseTables().contains("cyreno_meta_data"));
		assertEquals("[]", mysqlTables().toString());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Drops each table that table_list_strict returns before database_drop, in the same order
		// of steps as MiniCluster.dropDatabase.
		for (Object table : q("{'QueryType':'table_list_strict'," + DB + "}").getJSONArray("Content"))
			q("{'QueryType':'table_drop'," + DB + ",'Datatable':'" + table + "'}");
		assertEquals("success", q("{'QueryType':'database_drop'," + DB + "}").get("Result"));
		assertNull(hbaseTables());
		assertNull(mysqlTables());
		agent.Stop();
	}

	/** table_count, polled: the HBase counters move through the coprocessor about once a second. */
	static void count(String t, long expected) throws Exception {
		// At most 50 polls 200 ms apart, about ten seconds, ending early once the count matches;
		// the assertion after it reports the last count if time runs out.
		for (int i = 0; i < 50 && q(t + "'table_count'}").getLongValue("Count") != expected; i++)
			Thread.sleep(200);
		assertEquals(expected, q(t + "'table_count'}").getLongValue("Count"));
	}

	@Test
	public void tableInHBaseAndTableInMySQL() throws Exception {
		// Runs the same script twice: "h" with store_in_minor_db false and "m" with it true.
		for (String name : new String[] { "h", "m" }) {
			boolean minor = name.equals("m");
			String t = "{" + DB + ",'Datatable':'" + name + "','QueryType':";
			assertEquals("success", q(t + "'table_create','Definition':{'store_in_minor_db':" + minor + ",'Columns':[{'Name':'id','Type':'String(8)','NotNull':true},"
					+ "{'Name':'n','Type':'Long'}],'Key':['id'],'Indexes':[{'Name':'by_n','Columns':['n']}]}}").get("Result"));
			// The table name is the assertion message, so a failure shows which pass broke; the
			// data table must be in MySQL only for "m".
			assertEquals(name, minor, mysqlTables().contains("cyreno_data_" + name));
			// The HBase index table for by_n must exist only for the HBase-backed "h".
			assertEquals(name, !minor, hbaseTables().contains("cyreno_index_" + name + ".by_n"));

			assertEquals("success", q(t + "'insert','InsertObject':{'id':'a','n':1}}").get("Result"));
			// insert on an existing key fails, while put creates or overwrites a row without that
			// check.
			assertEquals("failure", q(t + "'insert','InsertObject':{'id':'a','n':5}}").get("Result"));
			assertEquals("success", q(t + "'put','InsertObject':{'id':'b','n':2}}").get("Result"));
			assertEquals("success", q(t + "'put','InsertObject':{'id':'c','n':2}}").get("Result"));
			// n comes back as a Long, so it is compared with 1L rather than 1.
			assertEquals(1L, q(t + "'get','Key':{'id':'a'}}").getJSONArray("Content").getJSONObject(0).get("n"));
			// With UniqueReturnColumn, Content is a flat array of id values; the rows with n=2 are
			// b and c, sorted ascending.
			assertEquals("[\"b\",\"c\"]", q(t + "'select','Criteria':{'n':2},'UniqueReturnColumn':'id','OrderBy':[{'Column':'id','Asc':true}]}").getString("Content"));
			count(t, 3);

			// Setting a's n to 2 leaves all three rows with n=2, which the next select counts.
			assertEquals(1, q(t + "'update','Criteria':{'id':'a'},'Set':{'n':2}}").getIntValue("Count"));
			assertEquals(3, q(t + "'select','Criteria':{'n':2}}").getIntValue("Count"));
			assertEquals(1, q(t + "'delete','Criteria':{'id':'b'}}").getIntValue("Count"));
			count(t, 2);
			// table_clear returns the number of rows it removed, here the two left after b was
			// deleted.
			assertEquals(2, q(t + "'table_clear'}").getIntValue("Count"));
			count(t, 0);
			assertEquals(0, q(t + "'select','Criteria':{'n':2}}").getIntValue("Count"));
			assertEquals("success", q(t + "'table_drop'}").get("Result"));
			assertFalse(mysqlTables().contains("cyreno_data_" + name));
			assertFalse(hbaseTables().contains("cyreno_data_" + name));
		}
		// a name whose schema the repository no longer has is looked for in HBase
		assertFalse(agent.container.DatabaseImpl.ori_tableExists("mixdb", "cyreno_data_m"));
	}

	@Test
	public void splitMonthInMySQL() throws Exception {
		String t = "{" + DB + ",'Datatable':'ev','QueryType':";
		// A split_month table stored in MySQL and keyed by dev and data_time.
		assertEquals("success", q(t + "'table_create','Definition':{'store_in_minor_db':true,'table_type':'split_month','Columns':["
				+ "{'Name':'dev','Type':'String(8)','NotNull':true},{'Name':'data_time','Type':'String(14)','NotNull':true},{'Name':'v','Type':'Long'}],"
				+ "'Key':['dev','data_time'],'Indexes':[{'Name':'by_v','Columns':['v']}]}}").get("Result"));
		// Rows fall into monthly child tables by the year and month of data_time: the row for
		// 20240105 goes to 202401, and the rows for 20240201 and 20240202 go to 202402.
		q(t + "'batch_insert','InsertObjects':[{'dev':'d','data_time':'20240105000000','v':1},"
				+ "{'dev':'d','data_time':'20240201000000','v':2},{'dev':'e','data_time':'20240202000000','v':3}]}");
		// mysqlTables is a sorted TreeSet, so the JSON order is fixed; the parent ev has no MySQL
		// table of its own here.
		assertEquals("[\"cyreno_data_ev_202401\",\"cyreno_data_ev_202402\"]", JSONObject.toJSONString(mysqlTables()));
		// past table_timeout the agent drops the cached index wrappers of a child whose index table_split_index_exist misses
		Thread.sleep(1500);
		// v >= 2 matches the two February rows, values 2 and 3, both in the 202402 child.
		assertEquals("[2,3]", q(t + "'select','Criteria':{'v':{'$gte':2}},'UniqueReturnColumn':'v','OrderBy':[{'Column':'v','Asc':true}]}").getString("Content"));
		// An insert on the parent is routed to the child for the month of its data_time.
		assertEquals("success", q(t + "'insert','InsertObject':{'dev':'f','data_time':'20240203000000','v':4}}").get("Result"));
		// table_count on the parent sums over its children: three batch rows plus the insert
		// above.
		count(t, 4);
		// Dropping a child by its suffixed name removes only that month's table.
		assertEquals("success", q("{" + DB + ",'Datatable':'ev_202401','QueryType':'table_drop'}").get("Result"));
		assertEquals("[\"cyreno_data_ev_202402\"]", JSONObject.toJSONString(mysqlTables()));
	}
}
