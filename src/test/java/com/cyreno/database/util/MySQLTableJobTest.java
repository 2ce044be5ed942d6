/*
 * Checks the database, table, index and split jobs of the MySQL backend through the shared agent,
 * including the error text of refused requests. fails runs a query that must throw and checks the
 * exception message. databaseTableIndex walks one table through alter, index and drop steps.
 * splitMonth builds a month-split table, compares the routing and listings with its children, and
 * checks a child's index with a direct JDBC query.
 */
package com.cyreno.database.util;

import static com.cyreno.test.MySQLCluster.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.test.MySQLCluster;

/** The database, table, index and split jobs of the MySQL backend. */
public class MySQLTableJobTest {

	/**
	 * fail throws an AssertionError, which is not an Exception, so it escapes the catch and fails
	 * the test when the query does not throw.
	 */
	static void fails(String json, String message) throws Exception {
		try {
			query(json);
			fail(json);
		} catch (Exception e) {
			// The message is also the assertion text, so a wrong error shows what was actually
			// thrown.
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void databaseTableIndex() throws Exception {
		assertEquals("success", query("{'QueryType':'database_create','Database':'mysql_ddl'}").get("Result"));
		assertTrue(query("{'QueryType':'database_list'}").getJSONArray("Content").contains("mysql_ddl"));
		fails("{'QueryType':'database_create','Database':'mysql_ddl'}", "already exist");

		String t = "'Database':'mysql_ddl','Datatable':'t',";
		assertEquals("success", query("{'QueryType':'table_create'," + t + "'Definition':{'Columns':[{'Name':'id','Type':'Long'},"
				+ "{'Name':'s','Type':'String(8)'},{'Name':'i','Type':'Int'},{'Name':'f','Type':'Float'}],'Key':['id']}}").get("Result"));
		// Adds b and d, which the batch below fills.
		assertEquals("success", query("{'QueryType':'table_alter'," + t + "'AlterType':'Columns_add','AlterContent':{'Columns_add':[{'Name':'b','Type':'Boolean'},{'Name':'d','Type':'Double'}]}}").get("Result"));
		// Re-adding b fails on the name alone, even with a different type.
		fails("{'QueryType':'table_alter'," + t + "'AlterType':'Columns_add','AlterContent':{'Columns_add':[{'Name':'b','Type':'Int'}]}}", "Columns exist");
		// Rows 1 and 2 set different columns, leaving the others null.
		query("{'QueryType':'batch_insert'," + t + "'InsertObjects':[{'id':1,'s':'x','b':true,'d':0.25},{'id':2,'s':'y','f':1.5}]}");
		assertEquals(0.25, query("{'QueryType':'get'," + t + "'Key':{'id':1}}").getJSONArray("Content").getJSONObject(0).get("d"));
		assertEquals("success", query("{'QueryType':'table_alter'," + t + "'AlterType':'Columns_drop','AlterContent':{'Columns_drop':['d']}}").get("Result"));
		// get lists every remaining column, unset ones included: row 1 never set i or f, yet both
		// keys appear, and d is gone after the drop.
		assertEquals("[b, f, i, id, s]", new TreeSet<>(query("{'QueryType':'get'," + t + "'Key':{'id':1}}").getJSONArray("Content").getJSONObject(0).keySet()).toString());

		assertEquals("success", query("{'QueryType':'index_create'," + t + "'Name':'by_s','Columns':['s']}").get("Result"));
		fails("{'QueryType':'index_create'," + t + "'Name':'by_s','Columns':['s']}", "index exist");
		JSONObject detail = query("{'QueryType':'table_detail'," + t + "}").getJSONObject("Content");
		// The key column id is appended after the indexed column s.
		assertEquals("[{\"Columns\":[\"s\",\"id\"],\"Name\":\"by_s\"}]", detail.getString("Indexes"));
		// Five columns remain after the drop: id, s, i, f and b.
		assertEquals(5, detail.getJSONArray("Columns").size());
		assertEquals("[2]", query("{'QueryType':'select'," + t + "'Criteria':{'s':'y'},'UniqueReturnColumn':'id'}").getString("Content"));
		assertEquals("success", query("{'QueryType':'index_drop'," + t + "'Name':'by_s'}").get("Result"));
		// Dropping the index a second time fails, just as a duplicate create does.
		fails("{'QueryType':'index_drop'," + t + "'Name':'by_s'}", "index not exist");
		// $lt on a column named by a reserved word also matches its nulls
		query("{'QueryType':'table_alter'," + t + "'AlterType':'Columns_add','AlterContent':{'Columns_add':[{'Name':'desc','Type':'Long'}]}}");
		assertEquals("[1,2]", query("{'QueryType':'select'," + t + "'Criteria':{'desc':{'$lt':3}},'UniqueReturnColumn':'id','OrderBy':[{'Column':'id','Asc':true}]}").getString("Content"));

		assertEquals("[\"t\"]", query("{'QueryType':'table_list','Database':'mysql_ddl'}").getString("Content"));
		assertEquals("success", query("{'QueryType':'table_drop'," + t + "}").get("Result"));
		// A second table_drop reports that the schema does not exist.
		fails("{'QueryType':'table_drop'," + t + "}", "schema not exist");
		fails("{'QueryType':'database_drop','Database':'mysql_none'}", "not exist");
		assertEquals("success", query("{'QueryType':'database_drop','Database':'mysql_ddl'}").get("Result"));
		assertTrue(!query("{'QueryType':'database_list'}").getJSONArray("Content").contains("mysql_ddl"));
	}

	@Test
	public void splitMonth() throws Exception {
		query("{'QueryType':'database_create','Database':'mysql_split'}");
		String t = "'Database':'mysql_split','Datatable':'ev',";
		assertEquals("success", query("{'QueryType':'table_create'," + t + "'Definition':{'table_type':'split_month','Columns':["
				+ "{'Name':'dev','Type':'String(8)','NotNull':true},{'Name':'data_time','Type':'String(14)','NotNull':true},"
				+ "{'Name':'v','Type':'Long'}],'Key':['dev','data_time'],'Indexes':[{'Name':'by_v','Columns':['v']}]}}").get("Result"));
		// Two January rows (v 1 and 2) and three February rows (v 3 to 5) create children 202401
		// and 202402.
		query("{'QueryType':'batch_insert'," + t + "'InsertObjects':[{'dev':'d','data_time':'20240105000000','v':1},"
				+ "{'dev':'d','data_time':'20240110000000','v':2},{'dev':'d','data_time':'20240201000000','v':3},"
				+ "{'dev':'d','data_time':'20240202000000','v':4},{'dev':'e','data_time':'20240203000000','v':5}]}");
		// A child cannot be written directly; rows must go through the parent.
		fails("{'QueryType':'insert','Database':'mysql_split','Datatable':'ev_202402','InsertObject':{'dev':'f','data_time':'20240204000000'}}", "can't put or insert");

		// table_list shows the parent and both children under their suffixed names.
		assertEquals("[\"ev\",\"ev_202401\",\"ev_202402\"]", query("{'QueryType':'table_list','Database':'mysql_split'}").getString("Content"));
		assertEquals("[\"202401\",\"202402\"]", query("{'QueryType':'split_list'," + t + "}").getString("Content"));
		assertEquals("split_month", query("{'QueryType':'table_detail','Database':'mysql_split','Datatable':'ev_202401'}").getJSONObject("Content").get("table_type"));
		// Rows for dev d sorted by data_time have v 1, 2, 3 and 4; skipping one and taking three
		// gives 2, 3 and 4, which spans both children.
		assertEquals("[2,3,4]", query("{'QueryType':'select'," + t + "'Criteria':{'dev':'d'},'UniqueReturnColumn':'v',"
				+ "'OrderBy':[{'Column':'data_time','Asc':true}],'Limit':{'Skip':1,'Count':3}}").getString("Content"));
		// v >= 4 matches 4 and 5 in February; sorted descending, that is [5,4].
		assertEquals("[5,4]", query("{'QueryType':'select'," + t + "'Criteria':{'v':{'$gte':4}},'UniqueReturnColumn':'v',"
				+ "'OrderBy':[{'Column':'v','Asc':false}]}").getString("Content"));
		assertEquals(3L, query("{'QueryType':'table_count','Database':'mysql_split','Datatable':'ev_202402'}").get("Count"));

		// Queries MySQL directly to check that the child table got the parent's by_v index.
		Configuration site = MySQLCluster.site();
		try (Connection conn = DriverManager.getConnection(site.get("MySQL.c3p0.jdbcUrl"), site.get("MySQL.c3p0.user"), site.get("MySQL.c3p0.password"));
				ResultSet rs = conn.createStatement().executeQuery("show index from mysql_split.cyreno_data_ev_202402 where Key_name='by_v'")) {
			assertTrue("the child has no index by_v", rs.next());
		}

		assertEquals("success", query("{'QueryType':'table_drop','Database':'mysql_split','Datatable':'ev_202401'}").get("Result"));
		assertEquals("[\"202402\"]", query("{'QueryType':'split_list'," + t + "}").getString("Content"));
		// After the January child is dropped, clearing the parent removes the three February rows.
		assertEquals(3L, query("{'QueryType':'table_clear'," + t + "}").get("Count"));
		assertEquals(0L, query("{'QueryType':'table_count'," + t + "}").get("Count"));
		assertEquals("success", query("{'QueryType':'table_drop'," + t + "}").get("Result"));
		query("{'QueryType':'database_drop','Database':'mysql_split'}");
	}
}
