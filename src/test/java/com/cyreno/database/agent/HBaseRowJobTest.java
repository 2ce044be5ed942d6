/*
 * Runs row queries against the mini cluster in the database rowdb. table() makes a fresh table
 * with an index on age and loads the same four rows. It returns a JSON prefix that each test
 * completes with a QueryType and its arguments. Results are checked through ids, names and counts,
 * which flatten Content into text. Other tests cover a truncated deflate value, agent overloads
 * that take a second JSON library's classes, and an agent started read-only.
 */
package com.cyreno.database.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.test.MiniCluster;
import com.cyreno.util.common.CyrenoConstant;
import org.cyreno.util.common.CompressUtil;

/**
 * Row jobs on HBase: write, read, remove, query, count, change, clear, export and import.
 */
public class HBaseRowJobTest {

	/**
	 * Spliced into every query so all tables land in one database, which tearDown drops.
	 */
	static final String DB = "'Database':'rowdb'";
	/**
	 * Ages 30, 25, 35, 30 give two rows for age 30 (p1 and p4); scores and ranks are all distinct,
	 * so orders on them are unique.
	 */
	static final String ROWS = "[{'id':'p1','name':'Ann','age':30,'score':1.5,'rank':3,'ok':true},"
			+ "{'id':'p2','name':'Bob','age':25,'score':2.5,'rank':1,'ok':false},"
			+ "{'id':'p3','name':'Cid','age':35,'score':0.5,'rank':2,'ok':true},"
			+ "{'id':'p4','name':'Dan','age':30,'score':3.0,'rank':5,'ok':false}]";

	static JSONObject q(String json) throws Exception {
		return MiniCluster.query(json);
	}

	/**
	 * Creates a person table with an index on age and the four ROWS in it.
	 */
	static String table(String name) throws Exception {
		// Each test passes its own name, so tests never share rows.
		assertEquals("success", q("{'QueryType':'table_create'," + DB + ",'Datatable':'" + name + "','Definition':{'Columns':["
				+ "{'Name':'id','Type':'String(32)','NotNull':true},{'Name':'name','Type':'String(64)'},{'Name':'age','Type':'Long'},"
				+ "{'Name':'score','Type':'Double'},{'Name':'rank','Type':'Int'},{'Name':'ok','Type':'Boolean'}],'Key':['id'],"
				+ "'Indexes':[{'Name':'by_age','Columns':['age']}]}}").get("Result"));
		q("{'QueryType':'batch_put'," + DB + ",'Datatable':'" + name + "','InsertObjects':" + ROWS + "}");
		// The prefix ends where QueryType's value goes: t + "'select',...}" reads
		// {'Database':'rowdb','Datatable':'w','QueryType':'select',...}.
		return "{" + DB + ",'Datatable':'" + name + "','QueryType':";
	}

	/**
	 * Joins the ids with spaces; a Content of bare values, as UniqueReturnColumn returns, is
	 * joined as it stands.
	 */
	static String ids(JSONObject result) {
		StringBuilder sb = new StringBuilder();
		for (Object row : result.getJSONArray("Content"))
			sb.append(row instanceof JSONObject ? ((JSONObject) row).get("id") : row).append(' ');
		return sb.toString().trim();
	}

	@BeforeClass
	public static void setUp() throws Exception {
		CyrenoConstant.table_timeout = 500;
		q("{'QueryType':'database_create'," + DB + "}");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// Drops the shared database once every test has run.
		MiniCluster.dropDatabase(DB);
	}

	@Test
	public void writeReadRemove() throws Exception {
		String t = table("w");
		JSONObject result = q(t + "'insert','InsertObject':{'id':'p5','name':'Eve','age':20}}");
		assertEquals("success", result.get("Result"));
		// A second insert of p5 fails, and Content holds the row already stored, so the name is
		// still Eve.
		result = q(t + "'insert','InsertObject':{'id':'p5','name':'Other'}}");
		assertEquals("failure", result.get("Result"));
		assertEquals("Eve", result.getJSONArray("Content").getJSONObject(0).get("name"));
		// A clash on p1 makes the batch a failure, and Content lists only the clashing row with
		// its stored values.
		result = q(t + "'batch_insert','InsertObjects':[{'id':'p6','name':'Fay'},{'id':'p1','name':'Other'}]}");
		assertEquals("failure", result.get("Result"));
		assertEquals("p1", ids(result));
		assertEquals("Ann", result.getJSONArray("Content").getJSONObject(0).get("name"));

		// put overwrites, so p5 becomes Eva.
		assertEquals("success", q(t + "'put','InsertObject':{'id':'p5','name':'Eva','age':20}}").get("Result"));
		q(t + "'batch_put','InsertObjects':[{'id':'p6','name':'Fae'},{'id':'p7','name':'Gus'}]}");
		// ReturnColumns limits the row to name, so age reads null.
		result = q(t + "'get','Key':{'id':'p5'},'ReturnColumns':['name']}");
		assertEquals("Eva", result.getJSONArray("Content").getJSONObject(0).get("name"));
		assertEquals(null, result.getJSONArray("Content").getJSONObject(0).get("age"));
		// The missing key is skipped, so two rows come back.
		result = q(t + "'batch_get','Keys':[{'id':'p6'},{'id':'nobody'},{'id':'p7'}]}");
		assertEquals("p6 p7", ids(result));
		assertEquals("Fae", result.getJSONArray("Content").getJSONObject(0).get("name"));
		// rank is declared Int but reads back as Long 3.
		assertEquals(3L, q(t + "'get','Key':{'id':'p1'}}").getJSONArray("Content").getJSONObject(0).get("rank"));

		// remove answers with the row it removed.
		assertEquals("p5", ids(q(t + "'remove','Key':{'id':'p5'}}")));
		// The absent key is left out, so only rows that existed come back.
		assertEquals("p6 p7", ids(q(t + "'batch_remove','Keys':[{'id':'p6'},{'id':'p7'},{'id':'nobody'}]}")));
		assertEquals(0, q(t + "'batch_get','Keys':[{'id':'p5'},{'id':'p6'}]}").getIntValue("Count"));
		// The age index no longer finds p5 (age 20), so remove also dropped its index entry.
		assertEquals(0, q(t + "'select','Criteria':{'age':{'$lte':21}}}").getIntValue("Count"));
	}

	@Test
	public void select() throws Exception {
		String t = table("s");
		// Appended to queries whose row order would otherwise be left to the store.
		String byId = ",'OrderBy':[{'Column':'id','Asc':true}]}";
		assertEquals("p2", ids(q(t + "'select','Criteria':{'name':'Bob'}}")));
		// A range on the indexed age: 26 <= age < 35 keeps the two age-30 rows and drops Bob (25)
		// and Cid (35).
		assertEquals("p1 p4", ids(q(t + "'select','Criteria':{'age':{'$gte':26,'$lt':35}}" + byId)));
		// in matches the listed keys that exist; 'none' matches nothing.
		assertEquals("p2 p3", ids(q(t + "'select','Criteria':{'id':{'in':['p3','p2','none']}}" + byId)));
		// in also takes a subquery: UniqueReturnColumn id over the age-30 rows yields the list p1,
		// p4.
		assertEquals("p1 p4", ids(q(t + "'select','Criteria':{'id':{'in':{'QueryType':'select'," + DB
				+ ",'Datatable':'s','Criteria':{'age':30},'UniqueReturnColumn':'id'}}}" + byId)));
		assertEquals("p4 p3 p2 p1", ids(q(t + "'select','Criteria':{},'OrderBy':[{'Column':'id','Asc':false}]}")));
		// Skip 1 and Count 2 over p1 to p4 in id order leave p2 and p3.
		assertEquals("p2 p3", ids(q(t + "'select','Criteria':{},'Limit':{'Skip':1,'Count':2}" + byId)));
		// sorted in memory on a column the rows are not returned with
		assertEquals("p3 p1 p4 p2", ids(q(t + "'select','Criteria':{},'ReturnColumns':['id'],"
				+ "'OrderBy':[{'Column':'age','Asc':false},{'Column':'id','Asc':true}]}")));
		JSONObject result = q(t + "'select','Criteria':{'id':'p1'},'ReturnColumns':['name','score']}");
		// Only the two requested columns come back, and score keeps its decimal value 1.5.
		assertEquals("[{\"score\":1.5,\"name\":\"Ann\"}]", result.getJSONArray("Content").toJSONString());
		// The key range p1 < id < p4 gives Bob and Cid, and UniqueReturnColumn makes Content a
		// list of bare names.
		assertEquals("[\"Bob\",\"Cid\"]", q(t + "'select','Criteria':{'id':{'$gt':'p1','$lt':'p4'}},'UniqueReturnColumn':'name'}")
				.getJSONArray("Content").toJSONString());
		// SecondCriteria on Int, on a column outside what is returned, and a group
		assertEquals("p1 p4", ids(q(t + "'select','Criteria':{},'SecondCriteria':[{'Operator':'$gte','Column':'rank','Value':3}]" + byId)));
		// In the or group, score > 2.0 matches p2 (2.5) and p4 (3.0), and no row is named Zed.
		assertEquals("p2 p4", ids(q(t + "'select','Criteria':{},'ReturnColumns':['id'],'SecondCriteria':[{'CriteriaOperator':'or',"
				+ "'CriteriaArray':[{'Operator':'$gt','Column':'score','Value':2.0},{'Operator':'$e','Column':'name','Value':'Zed'}]}]" + byId)));
		// A Criteria column missing from the definition answers a failure Result rather than
		// throwing.
		assertEquals("failure", q(t + "'select','Criteria':{'nope':{'$gt':1}},'SecondCriteria':[{'Operator':'$gt','Column':'name','Value':1}]}").get("Result"));

		// p1 is named twice but comes back once.
		result = q(t + "'combine_select','Criterias':[{'id':'p1'},{'name':'Bob'},{'id':'p1'}]" + byId);
		assertEquals("p1 p2", ids(result));
		// two scan groups without OrderBy still take the Limit
		assertEquals(1, q(t + "'combine_select','Criterias':[{'id':'p1'},{'name':'Bob'}],'Limit':{'Skip':0,'Count':1}}").getIntValue("Count"));
		assertEquals("p3 p4", ids(q(t + "'batch_select_merge','Criterias':[{'id':'p3'},{'id':'p4'}]" + byId)));
		// batch_select answers one entry per criteria, and the top Count is the number of criteria
		// (3).
		result = q(t + "'batch_select','Criterias':[{'id':'p1'},{'id':'none'},{'age':30}]}");
		assertEquals(3, result.getIntValue("Count"));
		// Per entry: 1 row for p1, 0 for none and 2 for age 30.
		assertEquals("[1,0,2]", counts(result));
		// QueryTarget runs the inner select and filters its rows: ok true leaves p1 (30) and p3
		// (35), age descending puts p3 first, and Limit 1 keeps it.
		result = q("{'QueryType':'select','QueryTarget':{'QueryType':'select'," + DB + ",'Datatable':'s','Criteria':{}},"
				+ "'Criteria':{'ok':true},'OrderBy':[{'Column':'age','Asc':false}],'Limit':{'Count':1}}");
		assertEquals("p3", ids(result));
		assertEquals("p1 p4", ids(q("{'QueryType':'select','QueryTarget':{'QueryType':'select'," + DB + ",'Datatable':'s','Criteria':{}},"
				+ "'Criteria':{'age':30}" + byId)));
	}

	/**
	 * Collects each batch entry's Count into a JSON array text such as [1,0,2].
	 */
	static String counts(JSONObject result) {
		JSONArray counts = new JSONArray();
		for (Object item : result.getJSONArray("Content"))
			counts.add(((JSONObject) item).get("Count"));
		return counts.toJSONString();
	}

	@Test
	public void countChangeClear() throws Exception {
		String t = table("c");
		assertEquals(2, q(t + "'select_count','Criteria':{'age':30}}").getIntValue("Count"));
		// score > 1.0 holds for 1.5, 2.5 and 3.0, which gives 3.
		assertEquals(3, q(t + "'select_count','Criteria':{},'SecondCriteria':[{'Operator':'$gt','Column':'score','Value':1.0}]}").getIntValue("Count"));
		assertEquals(2, q(t + "'combine_select_count','Criterias':[{'id':'p1'},{'id':'p2'}]}").getIntValue("Count"));
		// Combining a key lookup with a name criteria fails, while two key lookups count.
		assertEquals("failure", q(t + "'combine_select_count','Criterias':[{'id':'p1'},{'name':'Bob'}]}").get("Result"));
		assertEquals("[2,1]", counts(q(t + "'batch_select_count','Criterias':[{'age':30},{'id':'p3'}]}")));

		// p1's indexed age changes, so p1 is then found under 31 and no longer under 30.
		assertEquals(1, q(t + "'update','Criteria':{'id':'p1'},'Set':{'age':31,'name':'Ann2'}}").getIntValue("Count"));
		assertEquals("p1", ids(q(t + "'select','Criteria':{'age':31}}")));
		assertEquals("p4", ids(q(t + "'select','Criteria':{'age':30}}")));
		// Setting the key column is refused with a "can't update key" reason.
		JSONObject result = q(t + "'update','Criteria':{'id':'p1'},'Set':{'id':'p9'}}");
		assertEquals("failure", result.get("Result"));
		assertTrue(result.getString("Reason"), result.getString("Reason").contains("can't update key"));
		// ok false holds for p2 and p4.
		assertEquals(2, q(t + "'update','Criteria':{},'SecondCriteria':[{'Operator':'$e','Column':'ok','Value':false}],'Set':{'name':'F'}}").getIntValue("Count"));
		assertEquals(2, q(t + "'combine_update','Criterias':[{'id':'p1'},{'id':'p3'}],'Set':{'name':'T'}}").getIntValue("Count"));
		// Sets pair with Criterias by position.
		assertEquals("[1,1]", counts(q(t + "'batch_update','Criterias':[{'id':'p1'},{'id':'p2'}],'Sets':[{'name':'A'},{'name':'B'}]}")));
		// After the updates, in id order, the names are p1 A, p2 B, p3 T and p4 F.
		assertEquals("A B T F", names(q(t + "'select','Criteria':{},'OrderBy':[{'Column':'id','Asc':true}]}")));

		assertEquals(1, q(t + "'delete','Criteria':{'age':31}}").getIntValue("Count"));
		// Only p3 has score below 1.0 (0.5).
		assertEquals(1, q(t + "'delete','Criteria':{},'SecondCriteria':[{'Operator':'$lt','Column':'score','Value':1.0}]}").getIntValue("Count"));
		// p1 was already deleted, so its count is 0.
		assertEquals("[1,0]", counts(q(t + "'batch_delete','Criterias':[{'id':'p2'},{'id':'p1'}]}")));
		// Only p4 is still present, so it is the one clash listed; the other three rows are
		// inserted anyway, as the later deletes and select show.
		assertEquals("p4", ids(q(t + "'batch_insert','InsertObjects':" + ROWS + "}")));
		assertEquals(2, q(t + "'combine_delete','Criterias':[{'id':'p1'},{'id':'p2'}]}").getIntValue("Count"));
		// age >= 0 goes through the index, which must agree with the rows left (p3 and p4).
		assertEquals("p3 p4", ids(q(t + "'select','Criteria':{'age':{'$gte':0}},'OrderBy':[{'Column':'id','Asc':true}]}")));

		Thread.sleep(3000);
		result = q(t + "'table_clear'}");
		assertEquals("success", result.get("Result"));
		// table_clear answers with the number of rows it removed, here p3 and p4.
		assertEquals(2, result.getIntValue("Count"));
		assertEquals(0, q(t + "'select','Criteria':{}}").getIntValue("Count"));
		// The age lookup finds nothing either, so the index was emptied with the rows.
		assertEquals(0, q(t + "'select','Criteria':{'age':30}}").getIntValue("Count"));
	}

	static String names(JSONObject result) {
		StringBuilder sb = new StringBuilder();
		for (Object row : result.getJSONArray("Content"))
			sb.append(((JSONObject) row).get("name")).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void exportImport() throws Exception {
		String t = table("e");
		// A second table with the same four rows serves as the import target.
		String copy = table("e_copy");
		File dir = Files.createTempDirectory("cyreno-export").toFile();
		String all = new File(dir, "all.zip").getPath(), two = new File(dir, "two.zip").getPath();
		assertEquals(4, q(t + "'export','Criteria':{},'ExportZip':'" + all + "'}").getIntValue("Count"));
		assertEquals(2, q(t + "'combine_export','Criterias':[{'id':'p1'},{'id':'p3'}],'ExportZip':'" + two + "'}").getIntValue("Count"));
		// The copy is emptied before the first import.
		q(copy + "'table_clear'}");
		// Importing p1 and p3 into the empty copy inserts both.
		JSONObject result = q(copy + "'import','ImportZip':'" + two + "'}");
		assertEquals(JSONObject.parseObject("{'Count_total':2,'Count_insert':2,'Count_exist':0}"), result.getJSONObject("Content"));
		// The full export then finds p1 and p3 present and inserts only p2 and p4.
		result = q(copy + "'import','ImportZip':'" + all + "'}");
		assertEquals(JSONObject.parseObject("{'Count_total':4,'Count_insert':2,'Count_exist':2}"), result.getJSONObject("Content"));
		assertEquals("p1 p2 p3 p4", ids(q(copy + "'select','Criteria':{},'OrderBy':[{'Column':'id','Asc':true}]}")));
		// The Double score survives the zip round trip.
		assertEquals(2.5, q(copy + "'get','Key':{'id':'p2'}}").getJSONArray("Content").getJSONObject(0).get("score"));
	}

	@Test
	public void splitHourOrderedSelect() throws Exception {
		// A split_hour table keyed by dev and data_time.
		assertEquals("success", q("{'QueryType':'table_create'," + DB + ",'Datatable':'hourly','Definition':{'table_type':'split_hour',"
				+ "'Columns':[{'Name':'dev','Type':'String(16)','NotNull':true},{'Name':'data_time','Type':'String(14)','NotNull':true},"
				+ "{'Name':'val','Type':'Long'}],'Key':['dev','data_time']}}").get("Result"));
		q("{'QueryType':'batch_put'," + DB + ",'Datatable':'hourly','InsertObjects':[{'dev':'a','data_time':'20240301100000','val':1},"
				+ "{'dev':'a','data_time':'20240301090000','val':2},{'dev':'b','data_time':'20240301093000','val':3}]}");
		// Descending data_time puts the later reading (val 1) before the earlier one (val 2), and
		// dev b is filtered out.
		JSONObject result = q("{'QueryType':'select'," + DB + ",'Datatable':'hourly','Criteria':{'dev':'a'},'OrderBy':[{'Column':'data_time','Asc':false}]}");
		assertEquals("success", result.get("Result"));
		assertEquals(1L, result.getJSONArray("Content").getJSONObject(0).get("val"));
		assertEquals(2L, result.getJSONArray("Content").getJSONObject(1).get("val"));
		// An export to a path whose directory does not exist answers a failure result.
		assertEquals("failure", q("{'QueryType':'export'," + DB + ",'Datatable':'hourly','Criteria':{},'ExportZip':'/nonexistent/x.zip'}").get("Result"));
	}

	@Test(timeout = 20000)
	public void truncatedDeflateValue() throws Exception {
		// The algorithm is a static setting, so the finally block restores it for other tests.
		String algo = CompressUtil.algo;
		CompressUtil.algo = "deflate";
		try {
			byte[] packed = CompressUtil.compress("a compressed string".getBytes("UTF-8"));
			// Dropping the last four bytes leaves an incomplete compressed stream.
			byte[] truncated = Arrays.copyOf(packed, packed.length - 4);
			// decompress hands back the input bytes unchanged instead of throwing, and the timeout
			// fails the test if it hangs.
			assertArrayEquals(truncated, CompressUtil.decompress(truncated));
		} finally {
			CompressUtil.algo = algo;
		}
	}

	@Test
	public void sagacloudOverloadsAndReadOnlyAgent() throws Exception {
		// The definition is built from the second JSON library's classes to reach the agent
		// overloads that take them.
		com.sagacloud.json.JSONObject definition = new com.sagacloud.json.JSONObject();
		com.sagacloud.json.JSONArray columns = new com.sagacloud.json.JSONArray();
		for (String[] column : new String[][] { { "id", "Long" }, { "name", "String(16)" } }) {
			com.sagacloud.json.JSONObject c = new com.sagacloud.json.JSONObject();
			c.put("Name", column[0]);
			c.put("Type", column[1]);
			columns.add(c);
		}
		com.sagacloud.json.JSONArray key = new com.sagacloud.json.JSONArray();
		key.add("id");
		definition.put("Columns", columns);
		definition.put("Key", key);
		assertTrue(MiniCluster.agent().DDL_AddTable("rowdb", "saga", definition, new com.sagacloud.json.JSONArray()));
		q("{'QueryType':'batch_put'," + DB + ",'Datatable':'saga','InsertObjects':[{'id':1,'name':'one'},{'id':2,'name':'two'}]}");

		com.sagacloud.json.JSONObject query = new com.sagacloud.json.JSONObject();
		com.sagacloud.json.JSONObject criteria = new com.sagacloud.json.JSONObject();
		// A Long criteria value against the Long id column.
		criteria.put("id", 2L);
		query.put("QueryType", "select");
		query.put("Database", "rowdb");
		query.put("Datatable", "saga");
		query.put("Criteria", criteria);
		com.sagacloud.json.JSONObject result = MiniCluster.agent().Query(query);
		assertEquals("success", result.get("Result"));
		assertEquals(1L, result.get("Count"));
		// This overload answers in the same JSON classes it was given.
		assertEquals("two", ((com.sagacloud.json.JSONObject) ((com.sagacloud.json.JSONArray) result.get("Content")).get(0)).get("name"));

		// A second agent on the same configuration, started read-only by Start(true).
		CyrenoAgent readOnly = new CyrenoAgent(MiniCluster.conf(), "readonly");
		readOnly.Start(true);
		try {
			// Reads still work and see both rows.
			assertEquals(2L, readOnly.Query(JSONObject.parseObject("{'QueryType':'select'," + DB + ",'Datatable':'saga','Criteria':{}}")).get("Count"));
			// The write must throw with a message containing "without mode can't put".
			readOnly.Query(JSONObject.parseObject("{'QueryType':'put'," + DB + ",'Datatable':'saga','InsertObject':{'id':3}}"));
			fail("a read-only agent wrote");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("without mode can't put"));
		} finally {
			// Stopped in finally so a failed assertion does not leave the agent running.
			readOnly.Stop();
		}
	}
}
