/*
 * Drives the agent's table jobs end to end through MiniCluster.query and checks each outcome
 * twice: in the JSON reply and directly in HBase. Each logical table maps to physical tables in
 * namespace tbldb named cyreno_data_<table> and cyreno_index_<table>.<index>. One database is
 * created before all tests and dropped after them. Each test uses its own table names, so the
 * three tests can share that database in any order. The helpers fails, hbaseTableExists and
 * hbaseRowCount turn an expected error text, a physical table's presence and its row count into
 * assertions.
 */
package com.cyreno.database.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.TreeSet;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.zookeeper.CreateMode;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.test.MiniCluster;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.zk.ZKWrapper;

/**
 * Table, split child and index jobs on HBase.
 */
public class HBaseTableJobTest {

	/**
	 * JSON fragment spliced into every query. Its database name is also the HBase namespace that
	 * the two lookup helpers search.
	 */
	static final String DB = "'Database':'tbldb'";

	static JSONObject q(String json) throws Exception {
		return MiniCluster.query(json);
	}

	/**
	 * Passes only if the query throws and the exception message contains the given text. fail
	 * raises an AssertionError, which is an Error rather than an Exception, so it escapes the
	 * catch. A query that unexpectedly succeeds therefore fails the test, with the query itself as
	 * the message.
	 */
	static void fails(String json, String message) throws Exception {
		try {
			q(json);
			fail(json);
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	static boolean hbaseTableExists(String name) throws Exception {
		// Opens a new connection on each call and closes it, together with the Admin, through
		// try-with-resources. Callers pass physical names such as cyreno_data_person, not logical
		// table names.
		try (Connection connection = ConnectionFactory.createConnection(MiniCluster.conf()); Admin admin = connection.getAdmin()) {
			return admin.tableExists(TableName.valueOf("tbldb", name));
		}
	}

	/**
	 * Counts rows by stepping through a full scan built from an empty Scan one Result at a time.
	 * An empty table gives 0.
	 */
	static int hbaseRowCount(String name) throws Exception {
		int count = 0;
		try (Connection connection = ConnectionFactory.createConnection(MiniCluster.conf());
				ResultScanner scanner = connection.getTable(TableName.valueOf("tbldb", name)).getScanner(new Scan())) {
			while (scanner.next() != null)
				count++;
		}
		return count;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before the first query, so every job in the class runs with this table timeout.
		CyrenoConstant.table_timeout = 500;
		q("{'QueryType':'database_create'," + DB + "}");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Receives the quoted JSON fragment, not the bare database name.
		MiniCluster.dropDatabase(DB);
	}

	/**
	 * Follows one full lifecycle: it creates three kinds of table, lists them, adds split
	 * children, reads details and alters a table. It then blocks a table with a lock node and
	 * drops a table, checking HBase after each structural step.
	 */
	@Test
	public void createListDetailAlterDrop() throws Exception {
		// No table_type is given here, and the detail below reports this table as index_data. Its
		// index by_name gets its own HBase table.
		assertEquals("success", q("{'QueryType':'table_create'," + DB + ",'Datatable':'person','Definition':{'Columns':["
				+ "{'Name':'id','Type':'String(32)','NotNull':true},{'Name':'name','Type':'String(64)'},{'Name':'age','Type':'Long'},"
				+ "{'Name':'score','Type':'Double'},{'Name':'rank','Type':'Int'},{'Name':'ok','Type':'Boolean'}],'Key':['id'],"
				+ "'Indexes':[{'Name':'by_name','Columns':['name']}]}}").get("Result"));
		// A split_month table has no HBase data table of its own in these checks; rows live in
		// children named <table>_<yyyyMM>.
		assertEquals("success", q("{'QueryType':'table_create'," + DB + ",'Datatable':'events','Definition':{'table_type':'split_month',"
				+ "'Columns':[{'Name':'dev','Type':'String(16)','NotNull':true},{'Name':'data_time','Type':'String(14)','NotNull':true},"
				+ "{'Name':'val','Type':'Long'}],'Key':['dev','data_time']}}").get("Result"));
		assertEquals("success", q("{'QueryType':'table_create'," + DB + ",'Datatable':'wide','Definition':{'table_type':'all_column',"
				+ "'Columns':[{'Name':'id','Type':'Long'},{'Name':'note','Type':'String'}],'Key':['id']}}").get("Result"));
		// Creating an existing name is refused with "schema exist", even though the definition
		// differs.
		fails("{'QueryType':'table_create'," + DB + ",'Datatable':'wide','Definition':{'Columns':[{'Name':'id','Type':'Long'}],'Key':['id']}}",
				"schema exist");
		assertTrue(hbaseTableExists("cyreno_data_person"));
		assertTrue(hbaseTableExists("cyreno_index_person.by_name"));

		// table_list_strict returns only the three parents in sorted order. table_list, checked
		// after children exist, also returns the children, while split_list returns only their
		// month suffixes.
		JSONObject list = q("{'QueryType':'table_list_strict'," + DB + "}");
		assertEquals("[\"events\",\"person\",\"wide\"]", list.getJSONArray("Content").toJSONString());
		assertEquals("success", q("{'QueryType':'split_table_create'," + DB + ",'Datatable':'events_202401'}").get("Result"));
		assertEquals("success", q("{'QueryType':'split_table_create'," + DB + ",'Datatable':'events_202402'}").get("Result"));
		assertEquals("[\"events\",\"events_202401\",\"events_202402\",\"person\",\"wide\"]",
				q("{'QueryType':'table_list'," + DB + "}").getJSONArray("Content").toJSONString());
		assertEquals("[\"202401\",\"202402\"]", q("{'QueryType':'split_list'," + DB + ",'Datatable':'events'}").getJSONArray("Content").toJSONString());
		// A table that is not split gets an empty split list, not an error.
		assertEquals(0, q("{'QueryType':'split_list'," + DB + ",'Datatable':'person'}").getJSONArray("Content").size());
		assertTrue(hbaseTableExists("cyreno_data_events_202401"));

		JSONObject detail = q("{'QueryType':'table_detail'," + DB + ",'Datatable':'person'}").getJSONObject("Content");
		assertEquals("index_data", detail.get("table_type"));
		// The stored index columns are the declared column followed by the key column id.
		assertEquals("[\"name\",\"id\"]", detail.getJSONArray("Indexes").getJSONObject(0).getJSONArray("Columns").toJSONString());
		// A child's detail carries its parent's table_type.
		assertEquals("split_month", q("{'QueryType':'table_detail'," + DB + ",'Datatable':'events_202401'}").getJSONObject("Content").get("table_type"));

		String alter = "{'QueryType':'table_alter'," + DB + ",'Datatable':'person','AlterType':";
		// Columns_add accepts several columns in one job. Adding email again is refused with
		// "Columns exist".
		assertEquals("success", q(alter + "'Columns_add','AlterContent':{'Columns_add':[{'Name':'email','Type':'String(128)'},{'Name':'tag','Type':'String'}]}}").get("Result"));
		fails(alter + "'Columns_add','AlterContent':{'Columns_add':[{'Name':'email','Type':'String'}]}}", "Columns exist");
		assertEquals("success", q(alter + "'Columns_drop','AlterContent':{'Columns_drop':['tag']}}").get("Result"));
		// name, the column of index by_name, is refused with "can't drop", whereas tag drops.
		fails(alter + "'Columns_drop','AlterContent':{'Columns_drop':['name']}}", "can't drop");
		assertEquals("success", q(alter + "'delete_UsePutV','AlterContent':{'delete_UsePutV':false}}").get("Result"));
		assertEquals("success", q(alter + "'resident_memory','AlterContent':{'resident_memory':true}}").get("Result"));
		assertEquals("success", q(alter + "'compress','AlterContent':{'compress':false}}").get("Result"));
		// region_keys is refused for the plain table person and accepted for the split table
		// events.
		fails(alter + "'region_keys','AlterContent':{'region_keys':['0180']}}", "region_keys");
		assertEquals("success", q("{'QueryType':'table_alter'," + DB + ",'Datatable':'events','AlterType':'region_keys','AlterContent':{'region_keys':['0180']}}").get("Result"));
		detail = q("{'QueryType':'table_detail'," + DB + ",'Datatable':'person'}").getJSONObject("Content");
		// The detail is read again after all the alters. tag is searched with its quotes so that
		// it cannot match inside another value.
		assertTrue(detail.toJSONString(), detail.toJSONString().contains("email"));
		assertFalse(detail.toJSONString().contains("\"tag\""));
		assertEquals(false, detail.get("delete_UsePutV"));
		assertEquals(true, detail.get("resident_memory"));

		// while another agent's drop holds a lock node of type d, the table can't be used
		ZKWrapper zk = MiniCluster.agent().container.ZK;
		// EPHEMERAL_SEQUENTIAL makes ZooKeeper append a sequence number to the d- prefix. The
		// returned path, not the prefix, is the node to delete.
		String lock = zk.create("/cyreno/ns/tbldb/tablelocks/wide/d-", new byte[0], CreateMode.EPHEMERAL_SEQUENTIAL);
		fails("{'QueryType':'select'," + DB + ",'Datatable':'wide','Criteria':{}}", "useTable fail");
		// Version -1 deletes the node whatever its version. With the node gone, the same select
		// succeeds.
		zk.delete(lock, -1);
		assertEquals("success", q("{'QueryType':'select'," + DB + ",'Datatable':'wide','Criteria':{}}").get("Result"));

		// The drop removes both the data table and the index table. A second drop reports "schema
		// not exist".
		assertEquals("success", q("{'QueryType':'table_drop'," + DB + ",'Datatable':'person'}").get("Result"));
		assertFalse(hbaseTableExists("cyreno_data_person"));
		assertFalse(hbaseTableExists("cyreno_index_person.by_name"));
		fails("{'QueryType':'table_drop'," + DB + ",'Datatable':'person'}", "schema not exist");
	}

	/**
	 * Checks that batch_put through the parent sends rows to monthly children and creates a
	 * missing child together with its index table. It also checks that dropping one child removes
	 * only that child's rows and tables.
	 */
	@Test
	public void splitChildren() throws Exception {
		assertEquals("success", q("{'QueryType':'table_create'," + DB + ",'Datatable':'meter','Definition':{'table_type':'split_month',"
				+ "'Columns':[{'Name':'dev','Type':'String(16)','NotNull':true},{'Name':'data_time','Type':'String(14)','NotNull':true},"
				+ "{'Name':'val','Type':'Long'}],'Key':['dev','data_time'],'Indexes':[{'Name':'by_val','Columns':['val']}]}}").get("Result"));
		// Only the first month's child is created explicitly. The second appears in split_list
		// only because rows for that month are put.
		q("{'QueryType':'split_table_create'," + DB + ",'Datatable':'meter_202403'}");
		// Three rows are put through the parent name meter: one for the pre-created month and two
		// for the following month.
		q("{'QueryType':'batch_put'," + DB + ",'Datatable':'meter','InsertObjects':[{'dev':'a','data_time':'20240301000000','val':1},"
				+ "{'dev':'a','data_time':'20240401000000','val':2},{'dev':'b','data_time':'20240402000000','val':3}]}");
		assertEquals("[\"202403\",\"202404\"]", q("{'QueryType':'split_list'," + DB + ",'Datatable':'meter'}").getJSONArray("Content").toJSONString());
		// A child's index table carries the month suffix after the index name.
		assertTrue(hbaseTableExists("cyreno_index_meter.by_val_202404"));

		// A child is dropped by its <table>_<yyyyMM> name, while the parent and the other child
		// remain.
		assertEquals("success", q("{'QueryType':'table_drop'," + DB + ",'Datatable':'meter_202404'}").get("Result"));
		assertEquals("[\"202403\"]", q("{'QueryType':'split_list'," + DB + ",'Datatable':'meter'}").getJSONArray("Content").toJSONString());
		assertFalse(hbaseTableExists("cyreno_data_meter_202404"));
		assertFalse(hbaseTableExists("cyreno_index_meter.by_val_202404"));
		// Only the single row in the remaining child is left, so a select on the parent counts 1
		// instead of 3.
		assertEquals(1, q("{'QueryType':'select'," + DB + ",'Datatable':'meter','Criteria':{}}").getIntValue("Count"));
		// Dropping a month that was never created reports "path not exist".
		fails("{'QueryType':'table_drop'," + DB + ",'Datatable':'meter_202405'}", "path not exist");
	}

	/**
	 * Adds indexes to a table that already holds rows, queries through them, then drops them all
	 * and queries again.
	 */
	@Test
	public void indexes() throws Exception {
		assertEquals("success", q("{'QueryType':'table_create'," + DB + ",'Datatable':'item','Definition':{'Columns':["
				+ "{'Name':'id','Type':'Long'},{'Name':'color','Type':'String(16)'},{'Name':'size','Type':'Int'},{'Name':'price','Type':'Double'}],"
				+ "'Key':['id']}}").get("Result"));
		q("{'QueryType':'batch_put'," + DB + ",'Datatable':'item','InsertObjects':[{'id':1,'color':'red','size':3,'price':1.5},"
				+ "{'id':2,'color':'blue','size':3,'price':2.5},{'id':3,'color':'red','size':4,'price':0.5}]}");
		String select = "{'QueryType':'select'," + DB + ",'Datatable':'item','Criteria':";
		// The index is created after the three rows exist. The 3 rows found below in its HBase
		// table show it was filled from the existing data.
		assertEquals("success", q("{'QueryType':'index_create'," + DB + ",'Datatable':'item','Name':'by_color','Columns':['color']}").get("Result"));
		fails("{'QueryType':'index_create'," + DB + ",'Datatable':'item','Name':'by_color','Columns':['color']}", "index exist");
		assertEquals(3, hbaseRowCount("cyreno_index_item.by_color"));
		// The red rows are ids 1 and 3. In ascending id order, position 1 holds id 3 with price
		// 0.5, and id comes back as a Long.
		JSONArray red = q(select + "{'color':'red'},'OrderBy':[{'Column':'id','Asc':true}]}").getJSONArray("Content");
		assertEquals(2, red.size());
		assertEquals(3L, red.getJSONObject(1).get("id"));
		assertEquals(0.5, red.getJSONObject(1).get("price"));

		// indexs_create builds several indexes in one job. The selects size=3 and price>=1.0 each
		// match ids 1 and 2, so each counts 2.
		assertEquals("success", q("{'QueryType':'indexs_create'," + DB + ",'Datatable':'item','Indexs':[{'Name':'by_size','Columns':['size']},"
				+ "{'Name':'by_price','Columns':['price']}]}").get("Result"));
		assertEquals(2, q(select + "{'size':3}}").getIntValue("Count"));
		assertEquals(2, q(select + "{'price':{'$gte':1.0}}}").getIntValue("Count"));
		// The names pass through a TreeSet, so the expected string does not depend on the order in
		// which the detail returns them.
		assertEquals("[by_color, by_price, by_size]", indexNames());

		assertEquals("success", q("{'QueryType':'index_drop'," + DB + ",'Datatable':'item','Name':'by_color'}").get("Result"));
		fails("{'QueryType':'index_drop'," + DB + ",'Datatable':'item','Name':'by_color'}", "index not exist");
		// indexs_drop takes its list under Names. Afterwards the detail lists no index, and the
		// red select still counts 2.
		assertEquals("success", q("{'QueryType':'indexs_drop'," + DB + ",'Datatable':'item','Names':['by_size','by_price']}").get("Result"));
		assertEquals("[]", indexNames());
		assertFalse(hbaseTableExists("cyreno_index_item.by_size"));
		assertEquals(2, q(select + "{'color':'red'}}").getIntValue("Count"));
	}

	/**
	 * Collects each index Name from item's detail into a TreeSet, so the string is sorted and
	 * repeated names collapse, for example [by_color, by_price, by_size].
	 */
	static String indexNames() throws Exception {
		TreeSet<Object> names = new TreeSet<Object>();
		for (Object index : q("{'QueryType':'table_detail'," + DB + ",'Datatable':'item'}").getJSONObject("Content").getJSONArray("Indexes"))
			names.add(((JSONObject) index).get("Name"));
		return names.toString();
	}
}
