/*
 * Runs the row-level queries of the MySQL backend through the shared agent of MySQLCluster on one
 * table m, which has a string key id, columns of each value type and an index by_n. The table is
 * created once before both tests and dropped after them. Each test leaves the table empty, so the
 * two can run in either order. ids joins the id values of a result's Content rows, so row order
 * can be compared as one short string.
 */
package com.cyreno.database.util;

import static com.cyreno.test.MySQLCluster.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/** The row jobs of the MySQL backend, on one table with every column type. */
public class MySQLRowJobTest {

	/**
	 * Ends with a comma so the caller can append more keys.
	 */
	static final String T = "'Database':'mysql_rows','Datatable':'m',";

	@BeforeClass
	public static void create() throws Exception {
		query("{'QueryType':'database_create','Database':'mysql_rows'}");
		assertEquals("success", query("{'QueryType':'table_create'," + T + "'Definition':{'Columns':["
				+ "{'Name':'id','Type':'String(16)','NotNull':true},{'Name':'n','Type':'Long'},{'Name':'d','Type':'Double'},"
				+ "{'Name':'i','Type':'Int'},{'Name':'f','Type':'Float'},{'Name':'b','Type':'Boolean'}],'Key':['id'],"
				+ "'Indexes':[{'Name':'by_n','Columns':['n']}]}}").get("Result"));
	}

	@AfterClass
	public static void drop() throws Exception {
		query("{'QueryType':'table_drop'," + T + "}");
		query("{'QueryType':'database_drop','Database':'mysql_rows'}");
	}

	/**
	 * Expects Content to be an array of row objects; "p4p3", for example, means row p4 then row
	 * p3.
	 */
	static String ids(JSONObject result) {
		StringBuilder sb = new StringBuilder();
		for (Object row : result.getJSONArray("Content"))
			sb.append(((JSONObject) row).getString("id"));
		return sb.toString();
	}

	@Test
	public void writeReadRemove() throws Exception {
		// One row filling every column type, read back below.
		assertEquals("success", query("{'QueryType':'insert'," + T + "'InsertObject':{'id':'a','n':1,'d':1.5,'i':7,'f':2.5,'b':true}}").get("Result"));
		// The batch contains key a, which already exists; a is the row the Result reports.
		JSONObject result = query("{'QueryType':'batch_insert'," + T + "'InsertObjects':[{'id':'a','n':9},{'id':'b','n':2},{'id':'c','n':3}]}");
		assertEquals("failure", result.get("Result"));
		// Content holds only the clashing row a, yet b is still written: the batch_get below finds
		// it.
		assertEquals("a", ids(result));
		// Overwrites c with new n, i and b values; f stays unset.
		assertEquals("success", query("{'QueryType':'put'," + T + "'InsertObject':{'id':'c','n':30,'i':-3,'b':false}}").get("Result"));

		JSONObject a = query("{'QueryType':'get'," + T + "'Key':{'id':'a'}}").getJSONArray("Content").getJSONObject(0);
		// Int comes back as Long 7L and Float as Double 2.5, the types fastjson yields for these
		// values.
		assertEquals(Arrays.asList(1L, 1.5, 7L, 2.5, true), Arrays.asList(a.get("n"), a.get("d"), a.get("i"), a.get("f"), a.get("b")));
		result = query("{'QueryType':'batch_get'," + T + "'Keys':[{'id':'c'},{'id':'x'},{'id':'b'}],'ReturnColumns':['n','i','f']}");
		// The unknown key x is skipped, and the found rows keep the order the keys were given: c,
		// then b.
		assertEquals("cb", ids(result));
		JSONObject c = result.getJSONArray("Content").getJSONObject(0);
		// The result holds the requested columns plus the key id; f is present as a key even
		// though it has no value.
		assertEquals("[f, i, id, n]", new TreeSet<>(c.keySet()).toString());
		assertEquals(30L, c.get("n"));
		assertEquals(-3L, c.get("i"));
		assertNull(c.get("f"));

		// remove returns the removed row in Content.
		assertEquals("a", ids(query("{'QueryType':'remove'," + T + "'Key':{'id':'a'}}")));
		// Missing key x is ignored; removing b and c leaves the table empty for the other test.
		assertEquals("bc", ids(query("{'QueryType':'batch_remove'," + T + "'Keys':[{'id':'b'},{'id':'c'},{'id':'x'}]}")));
		assertEquals(0L, query("{'QueryType':'table_count'," + T + "}").get("Count"));
	}

	@Test
	public void selectUpdateDeleteClear() throws Exception {
		// Five rows whose n runs from 5 down to 1 as the id goes from p1 to p5.
		query("{'QueryType':'batch_insert'," + T + "'InsertObjects':[{'id':'p1','n':5},{'id':'p2','n':4},{'id':'p3','n':3},{'id':'p4','n':2},{'id':'p5','n':1}]}");
		// id >= p2 matches p2 to p5; sorted descending that is p5, p4, p3, p2, and skipping one
		// and taking two gives p4 then p3.
		assertEquals("p4p3", ids(query("{'QueryType':'select'," + T + "'Criteria':{'id':{'$gte':'p2'}},"
				+ "'OrderBy':[{'Column':'id','Asc':false}],'Limit':{'Skip':1,'Count':2}}")));
		// 2 < n <= 4 matches p2 (n=4) and p3 (n=3); with no OrderBy, this assertion depends on
		// them coming back as p3 then p2.
		assertEquals("p3p2", ids(query("{'QueryType':'select'," + T + "'Criteria':{'n':{'$gt':2,'$lte':4}}}")));
		assertEquals(3L, query("{'QueryType':'select_count'," + T + "'Criteria':{'n':{'$gt':2}}}").get("Count"));

		// n <= 2 matches p4 and p5.
		assertEquals(2L, query("{'QueryType':'update'," + T + "'Criteria':{'n':{'$lte':2}},'Set':{'d':0.5}}").get("Count"));
		// An empty Criteria matches every row; sorted by n ascending, the first two are p5 (n=1)
		// and p4 (n=2).
		assertEquals("p5p4", ids(query("{'QueryType':'select'," + T + "'Criteria':{},'ReturnColumns':['id','n'],'OrderBy':[{'Column':'n','Asc':true}],'Limit':{'Skip':0,'Count':2}}")));
		// Updating the key column is refused.
		assertEquals("failure", query("{'QueryType':'update'," + T + "'Criteria':{'id':'p1'},'Set':{'id':'q'}}").get("Result"));
		assertEquals(1L, query("{'QueryType':'delete'," + T + "'Criteria':{'id':'p1'}}").get("Count"));
		assertEquals(4L, query("{'QueryType':'table_count'," + T + "}").get("Count"));

		// An absolute path under target for the export archive.
		String zip = new File("target/mysql_rows.zip").getAbsolutePath();
		// Exports the four rows left after the delete, so clear and import can restore them.
		assertEquals(4L, query("{'QueryType':'export'," + T + "'Criteria':{},'ExportZip':'" + zip + "'}").get("Count"));
		assertEquals(4L, query("{'QueryType':'table_clear'," + T + "}").get("Count"));
		assertEquals(0L, query("{'QueryType':'table_count'," + T + "}").get("Count"));
		JSONObject result = query("{'QueryType':'import'," + T + "'ImportZip':'" + zip + "'}");
		// Count_insert is an Integer here, unlike the Long counts elsewhere.
		assertEquals(4, result.getJSONObject("Content").get("Count_insert"));
		// The d value set by the update survives the export, clear and import round trip.
		assertEquals(0.5, query("{'QueryType':'get'," + T + "'Key':{'id':'p5'}}").getJSONArray("Content").getJSONObject(0).get("d"));
		assertEquals(4L, query("{'QueryType':'table_clear'," + T + "}").get("Count"));

		// Monitor queries are refused on this backend with a failure Result and a Reason, not an
		// exception.
		result = query("{'QueryType':'monitor_table_total','Database':'mysql_rows','TimeFrom':'20240101000000','TimeTo':'20240201000000','Caliber':'write_lines'}");
		assertEquals("failure", result.get("Result"));
		assertEquals("monitor can't support MySQL", result.get("Reason"));
	}
}
