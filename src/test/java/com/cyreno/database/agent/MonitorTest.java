/*
 * Checks that reads and writes on one table appear in the monitor jobs, both summed over all
 * tables and per table, with data and each index reported separately. Before the tests the class
 * shortens ObserverTool's interval and lag and clears statMap. Afterwards it restores the saved
 * values and drops the cyreno_meta_stat_ tables before dropping the database. Queries cover an
 * hour either side of now, so every bucket written during the test falls inside the range.
 */
package com.cyreno.database.agent;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.util.IDatabase;
import com.cyreno.test.MiniCluster;
import com.cyreno.util.coprocessor.ObserverTool;

/**
 * The traffic statistics StatThread writes, read back by the monitor jobs. The buckets are made
 * two seconds long here; StatThread and the observer read the interval live.
 */
public class MonitorTest {

	/**
	 * Set by the test before monitor is first called. monitor splices it in verbatim as the
	 * TimeFrom and TimeTo fields.
	 */
	static String range;
	/**
	 * Captured when the class loads, before create changes them, so that drop can put them back.
	 */
	static long interval = ObserverTool.stat_interval, lag = ObserverTool.stat_lag;

	static JSONObject q(String json) throws Exception {
		return MiniCluster.agent().Query(JSONObject.parseObject(json.replace("DB", "'Database':'mondb'")), true);
	}

	/**
	 * Caliber selects the quantity counted, such as write_lines or read_lines. The result is the
	 * Content array of curve points.
	 */
	static JSONArray monitor(String type, String caliber) throws Exception {
		return (JSONArray) q("{'QueryType':'" + type + "',DB,'Datatable':'person'," + range + ",'Caliber':'" + caliber + "'}")
				.get("Content");
	}

	/**
	 * Adds up the count field of every point. An empty curve gives 0.
	 */
	static long sum(JSONArray curve) {
		long sum = 0;
		for (int i = 0; i < curve.size(); i++)
			sum += curve.getJSONObject(i).getLongValue("count");
		return sum;
	}

	@BeforeClass
	public static void create() throws Exception {
		MiniCluster.agent();
		ObserverTool.stat_interval = 2000;
		ObserverTool.stat_lag = 500;
		// Clears statMap so that counts collected before this class do not reach its totals.
		ObserverTool.statMap.clear();
		q("{'QueryType':'database_create',DB}");
	}

	@AfterClass
	public static void drop() throws Exception {
		ObserverTool.stat_interval = interval;
		ObserverTool.stat_lag = lag;
		ObserverTool.statMap.clear();
		IDatabase db = MiniCluster.agent().container.DatabaseImpl;
		// The stat tables are found by their physical name prefix and dropped through the raw
		// database interface before database_drop.
		for (String table : db.ori_tableList("mondb"))
			if (table.startsWith("cyreno_meta_stat_"))
				db.ori_drop_table("mondb", table);
		q("{'QueryType':'database_drop',DB}");
	}

	@Test
	public void monitorReturnsReadsAndWrites() throws Exception {
		q("{'QueryType':'table_create',DB,'Datatable':'person','Definition':{'Columns':[{'Name':'id','Type':'String(8)','NotNull':true},"
				+ "{'Name':'name','Type':'String(8)'}],'Key':['id'],'Indexes':[{'Name':'by_name','Columns':['name']}]}}");
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		long now = System.currentTimeMillis();
		range = "'TimeFrom':'" + sdf.format(new Date(now - 3600000)) + "','TimeTo':'" + sdf.format(new Date(now + 3600000)) + "'";
		// 3 gets that find nothing, then 3 data rows and 3 index rows written
		q("{'QueryType':'batch_insert',DB,'Datatable':'person','InsertObjects':[{'id':'p1','name':'a'},{'id':'p2','name':'b'},{'id':'p3','name':'c'}]}");
		// 3 data rows read
		q("{'QueryType':'select',DB,'Datatable':'person','Criteria':{}}");
		// Waits for a total of 12 lines: 6 written (3 data + 3 index) plus 6 read (3 missed gets +
		// 3 selected rows).
		for (int i = 0; i < 40 && sum(monitor("monitor_sum_curve", "total_lines")) < 12; i++)
			Thread.sleep(500);
		assertEquals(6, sum(monitor("monitor_sum_curve", "write_lines")));
		assertEquals(6, sum(monitor("monitor_sum_curve", "read_lines")));

		// The write total is split into data and one index_<name> field per index: 3 + 3 = 6.
		JSONObject total = monitor("monitor_table_total", "write_lines").getJSONObject(0);
		assertEquals("person", total.get("table_name"));
		assertEquals(3L, total.getLongValue("data"));
		assertEquals(3L, total.getLongValue("index_by_name"));
		assertEquals(6L, total.getLongValue("total"));

		JSONObject curve = q("{'QueryType':'monitor_table_curve',DB,'Datatable':'person'," + range + ",'Caliber':'read_lines'}")
				.getJSONObject("Content");
		assertEquals(6, sum(curve.getJSONArray("total_curve")));
		assertEquals(6, sum(curve.getJSONArray("data_curve")));
		// The reads touched only data rows, so the by_name curve sums to 0.
		assertEquals(0, sum(curve.getJSONArray("index_by_name_curve")));

		// the rows of a dropped table are left out
		q("{'QueryType':'table_drop',DB,'Datatable':'person'}");
		// After the drop, both jobs return nothing for person, even though its buckets were
		// written.
		assertEquals(0, sum(monitor("monitor_sum_curve", "write_lines")));
		assertEquals(0, monitor("monitor_table_total", "write_lines").size());
	}
}
