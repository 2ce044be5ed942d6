/*
 * Exercises the row counts and hashes that the agent keeps in ZooKeeper under
 * /cyreno/ns/hashdb/hash_exist and hash_tmp, calling the agent object directly. Counts arrive
 * asynchronously, so count and indexCheck poll up to 40 times at 500 ms intervals before they
 * assert. insertWhileHashTmpGone removes a table's hash_tmp node around an insert to check that a
 * delayed count still arrives. Database hashdb is created once, and the tables person and ev are
 * dropped afterwards with it.
 */
package com.cyreno.database.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.apache.hadoop.hbase.TableName;
import org.apache.zookeeper.CreateMode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.util.DatabaseImpl_HBase;
import com.cyreno.test.MiniCluster;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.table.HBaseAdminUtil;
import com.cyreno.util.zk.ZKHelper;

/**
 * Row counts and hashes kept by the coprocessor: table_count, DDL_RefreshHash, DDL_IndexCheck,
 * DDL_RepairIndex and CyrenoForceDropUtil.ForceDrop.
 */
public class HashCountTest {

	/**
	 * Definition of split table ev with index by_v. The DB placeholder is filled in by q. The same
	 * text is sent again after ForceDrop to recreate the table.
	 */
	static final String SPLIT = "{'QueryType':'table_create',DB,'Datatable':'ev','Definition':{'table_type':'split_month',"
			+ "'Columns':[{'Name':'dev','Type':'String(8)','NotNull':true},{'Name':'data_time','Type':'String(14)','NotNull':true},"
			+ "{'Name':'v','Type':'Long'}],'Key':['dev','data_time'],'Indexes':[{'Name':'by_v','Columns':['v']}]}}";

	static CyrenoAgent agent;

	static JSONObject q(String json) throws Exception {
		// Replaces every occurrence of DB in the text, so any table or column name containing DB
		// would be rewritten as well.
		return agent.Query(JSONObject.parseObject(json.replace("DB", "'Database':'hashdb'")), true);
	}

	static HashObject hash(String node) throws Exception {
		// The node is a table name, or table/child for a split child such as ev/<yyyyMM>. Its
		// bytes are parsed into a HashObject.
		return HashUtil.Parse(agent.container.ZK.getData("/cyreno/ns/hashdb/hash_exist/" + node, false, null));
	}

	/** Polls table_count until it gives the expected count (the observer merges about once a second). */
	static JSONObject count(String table, long expected) throws Exception {
		JSONObject result = null;
		// result starts as null, so the loop always sleeps and queries at least once. It stops
		// early on a match, and the assert fails if 40 tries (about 20 s) never match.
		for (int i = 0; i < 40 && (result == null || result.getLongValue("Count") != expected); i++) {
			Thread.sleep(500);
			result = q("{'QueryType':'table_count',DB,'Datatable':'" + table + "'}");
		}
		assertEquals(expected, result.getLongValue("Count"));
		return result;
	}

	static JSONObject indexCheck(String result) throws Exception {
		JSONObject check = new JSONObject();
		// The same check object is passed on every try. DDL_IndexCheck sets its Result field, and
		// the loop ends once that equals the wanted value.
		for (int i = 0; i < 40 && !result.equals(check.get("Result")); i++) {
			Thread.sleep(500);
			agent.DDL_IndexCheck("hashdb", "person", check);
		}
		assertEquals(result, check.get("Result"));
		return check;
	}

	/**
	 * Runs the insert while the hash_tmp node of the table (or table/child) is gone, so the observer
	 * can't write its count to ZooKeeper, then puts the node back: the count must arrive in a later pass.
	 */
	static void insertWhileHashTmpGone(String node, String insert) throws Exception {
		String tmp = "/cyreno/ns/hashdb/hash_tmp/" + node;
		// Removes the node and everything under it. After a 3 s wait, the node is recreated as a
		// persistent node holding "true".
		ZKHelper.recursive(agent.container.ZK, tmp);
		q(insert);
		Thread.sleep(3000);
		agent.container.ZK.create(tmp, "true".getBytes("UTF-8"), CreateMode.PERSISTENT);
	}

	@BeforeClass
	public static void create() throws Exception {
		agent = MiniCluster.agent();
		q("{'QueryType':'database_create',DB}");
	}

	@AfterClass
	public static void drop() throws Exception {
		q("{'QueryType':'table_drop',DB,'Datatable':'person'}");
		q("{'QueryType':'table_drop',DB,'Datatable':'ev'}");
		q("{'QueryType':'database_drop',DB}");
	}

	@Test
	public void plainTableCountHashAndIndexMaintenance() throws Exception {
		q("{'QueryType':'table_create',DB,'Datatable':'person','Definition':{'Columns':[{'Name':'id','Type':'String(8)','NotNull':true},"
				+ "{'Name':'name','Type':'String(8)'},{'Name':'age','Type':'Int'}],'Key':['id'],'Indexes':[{'Name':'by_age','Columns':['age']}]}}");
		// The count reaches 2 as follows: 4 rows inserted, minus p1 removed, minus p2 deleted. The
		// two updates change no count.
		q("{'QueryType':'batch_insert',DB,'Datatable':'person','InsertObjects':[{'id':'p1','name':'a','age':1},"
				+ "{'id':'p2','name':'b','age':2},{'id':'p3','name':'c','age':3},{'id':'p4','name':'d','age':4}]}");
		q("{'QueryType':'remove',DB,'Datatable':'person','Key':{'id':'p1'}}");
		q("{'QueryType':'delete',DB,'Datatable':'person','Criteria':{'id':'p2'}}");
		q("{'QueryType':'update',DB,'Datatable':'person','Criteria':{'id':'p3'},'Set':{'age':9}}");
		q("{'QueryType':'update',DB,'Datatable':'person','Criteria':{'id':'p4'},'Set':{'name':'z'}}");
		count("person", 2);
		JSONObject check = indexCheck("success");
		assertEquals(2L, check.getJSONArray("Content").getJSONObject(0).getLongValue("DataCount"));
		// the index hash is the table hash: deletes cancelled their inserts on both
		byte[] code = hash("person").hash_code;
		assertArrayEquals(code, hash("person.by_age").hash_code);

		// an index table emptied behind the agent's back: RefreshHash recounts the spoiled table
		// counter (same hash) and the index, and IndexCheck shows the difference until a repair
		DatabaseImpl_HBase hbase = (DatabaseImpl_HBase) agent.container.DatabaseImpl;
		HBaseAdminUtil.clearTable(hbase.admin, null, TableName.valueOf("hashdb", "cyreno_index_person.by_age"));
		// Overwrites the table's hash_exist node with an empty HashObject. The hash matches code
		// again after DDL_RefreshHash only because it was recomputed from the same two rows.
		agent.container.ZK.setData("/cyreno/ns/hashdb/hash_exist/person", new HashObject().toBytes(), -1);
		assertTrue(agent.DDL_RefreshHash("hashdb", "person"));
		count("person", 2);
		assertArrayEquals(code, hash("person").hash_code);
		// The check now fails, with 2 data rows against 0 in by_age. After DDL_RepairIndex it
		// succeeds again, and the update that set p3's age to 9 is still there.
		check = indexCheck("failure");
		assertEquals(2L, check.getLongValue("DataCount"));
		assertEquals(0L, check.getJSONArray("Content").getJSONObject(0).getLongValue("DataCount"));
		assertTrue(agent.DDL_RepairIndex("hashdb", "person", Arrays.asList("by_age")));
		indexCheck("success");
		assertEquals("p3", q("{'QueryType':'select',DB,'Datatable':'person','Criteria':{'age':9}}")
				.getJSONArray("Content").getJSONObject(0).get("id"));

		// The count moves from 2 to 3 only after the hash_tmp node is restored.
		insertWhileHashTmpGone("person", "{'QueryType':'insert',DB,'Datatable':'person','InsertObject':{'id':'p5','name':'e','age':5}}");
		count("person", 3);
	}

	@Test
	public void splitTableCountAndForceDrop() throws Exception {
		q(SPLIT);
		// Five rows go into two monthly children, 2 and 3. Deleting dev a from the second child
		// leaves 2 and 2, a parent total of 4 with one Content entry per child.
		q("{'QueryType':'batch_insert',DB,'Datatable':'ev','InsertObjects':[{'dev':'a','data_time':'20240105000000','v':1},"
				+ "{'dev':'b','data_time':'20240106000000','v':2},{'dev':'a','data_time':'20240205000000','v':3},"
				+ "{'dev':'b','data_time':'20240206000000','v':4},{'dev':'c','data_time':'20240207000000','v':5}]}");
		q("{'QueryType':'delete',DB,'Datatable':'ev_202402','Criteria':{'dev':'a'}}");
		q("{'QueryType':'update',DB,'Datatable':'ev_202401','Criteria':{'dev':'b'},'Set':{'v':7}}");
		JSONObject result = count("ev", 4);
		assertEquals("[{\"Count\":2,\"Child\":\"202401\"},{\"Count\":2,\"Child\":\"202402\"}]",
				result.getJSONArray("Content").toJSONString());
		count("ev_202402", 2);
		// For the same child, the hash of index by_v equals the hash of the data.
		assertArrayEquals(hash("ev/202401").hash_code, hash("ev.by_v/202401").hash_code);
		insertWhileHashTmpGone("ev/202402", "{'QueryType':'insert',DB,'Datatable':'ev','InsertObject':{'dev':'d','data_time':'20240208000000','v':6}}");
		count("ev_202402", 3);

		// ForceDrop must remove every physical ev table. The loop then waits up to 10 s for the
		// repository to forget ev, and only then may the same definition be created again.
		CyrenoForceDropUtil.ForceDrop(agent.container, "hashdb", "ev");
		for (String table : agent.container.DatabaseImpl.ori_tableList("hashdb"))
			assertFalse(table, table.contains("_ev"));
		for (int i = 0; i < 20 && agent.container.repositoryMap.get("hashdb").GetTable("ev") != null; i++)
			Thread.sleep(500);
		assertEquals("success", q(SPLIT).get("Result"));
		q("{'QueryType':'insert',DB,'Datatable':'ev','InsertObject':{'dev':'a','data_time':'20240105000000','v':1}}");
		// One insert after recreation gives one child with count 1, so no earlier count carries
		// over.
		assertEquals(1, count("ev", 1).getJSONArray("Content").size());
	}
}
