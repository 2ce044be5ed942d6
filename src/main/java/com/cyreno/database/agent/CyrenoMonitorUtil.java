/*
 * Answers monitoring queries from per-month HBase statistics tables named
 * cyreno_meta_stat_1_<yyyyMM> and cyreno_meta_stat_2_<yyyyMM>. process picks the HBase
 * implementation, parses the time window and lists every month it touches. It then hands off to
 * stat_1 for one table or to stat_2 for all tables of the database. stat_1 calls stat_1_add once
 * per physical data or index table, and stat_1_add merges points into shared time-sorted curves
 * through FindInsertIndex. stat_2 sums rows either into a single curve or through add2Map and
 * add2key into per-table totals. Each path stores its output under "Content" in the caller's
 * result object.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.util.DatabaseImpl_HBase;
import com.cyreno.database.util.DatabaseImpl_Mix;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.SplitUtil;
import com.cyreno.util.common.SplitWrapper;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter.RowRange;
import org.apache.hadoop.hbase.util.Bytes;

public class CyrenoMonitorUtil {
	public static void process(CyrenoAgent agent,JSONObject queryJSON,JSONObject result) throws Exception {
		// TimeFrom and TimeTo must match this fourteen-digit pattern, otherwise sdf.parse throws
		// ParseException to the caller.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
		String QueryType=(String)queryJSON.get("QueryType");
		DatabaseImpl_HBase impl=null;
		// A mixed implementation is used through its hbase member; any other implementation leaves
		// impl null.
		if(agent.container.DatabaseImpl instanceof DatabaseImpl_HBase) {
			impl=(DatabaseImpl_HBase)agent.container.DatabaseImpl;
		}else if(agent.container.DatabaseImpl instanceof DatabaseImpl_Mix) {
			impl=((DatabaseImpl_Mix)agent.container.DatabaseImpl).hbase;
		}
		
		// Without an HBase implementation only "Reason" is set, and "Result" is left as the caller
		// had it.
		if(impl==null) {
			result.put("Reason","monitor can't support MySQL");
			return ;
		}

		String Database=(String)queryJSON.get("Database");
		String TimeFrom=(String)queryJSON.get("TimeFrom");
		String TimeTo=(String)queryJSON.get("TimeTo");
		String Caliber=(String)queryJSON.get("Caliber");

		// The original strings, not these Dates, are used later as row-key bounds, so they must
		// keep the same fixed width as the stored keys.
		Date time_from=sdf.parse(TimeFrom);
		Date time_to=sdf.parse(TimeTo);

		// Truncating to midnight on the first of the month lets the loop below step whole months;
		// a window from the 15th of one month to the 3rd of the month two later yields three
		// entries.
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(time_from);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		List<String> monthList=new ArrayList<String>();

		Date tmp_time=calendar.getTime();
		// The test is strict, so a TimeTo of exactly midnight on the first of a month leaves that
		// month out; a TimeTo before the start of TimeFrom's month gives an empty list and so
		// empty content.
		while(tmp_time.getTime()<time_to.getTime()) {
			// The first six characters (yyyyMM) are the suffix of the monthly stat table names.
			monthList.add(sdf.format(tmp_time).substring(0,6));
			calendar.setTime(tmp_time);
			calendar.add(Calendar.MONTH, 1);
			tmp_time=calendar.getTime();
		}
		// QueryType must be present; an unrecognised value builds no Content but still reports
		// success below.
		if(QueryType.equals("monitor_sum_curve") || QueryType.equals("monitor_table_total")){
			stat_2(agent.container,impl,QueryType,Caliber,Database,TimeFrom,TimeTo,monthList,result);
		}else if(QueryType.equals("monitor_table_curve")){
			String Datatable=(String)queryJSON.get("Datatable");
			stat_1(agent.container,impl,QueryType,Caliber,Database,Datatable,TimeFrom,TimeTo,monthList,result);
		}
		// The old value is removed first so that "Result" is replaced rather than kept.
		result.remove("Result");
		result.put("Result","success");
	}

	// 统计具体某个表
	private static void stat_1(SchemaRepositoryContainer container,DatabaseImpl_HBase impl,String QueryType,String Caliber,String Database, String Datatable,
			String TimeFrom,String TimeTo,List<String> monthList,JSONObject result) throws Exception {
		JSONObject content=new JSONObject();

		// Caliber is split at its first '_'; with a "lines" or "bytes" suffix, "total", "write"
		// and "read" expand to one column per operation (write_bytes gives insert_bytes,
		// update_bytes, delete_bytes), and any other Caliber is read as a single column name.
		int index_out=Caliber.indexOf('_');
		String c1=Caliber.substring(0,index_out);
		String c2=Caliber.substring(index_out+1);
		List<String> columnList=new ArrayList<String>();
		if(c2.equals("lines") || c2.equals("bytes")) {
			List<String> c1List=new ArrayList<String>();
			if(c1.equals("total")) {
				c1List.add("read");
				c1List.add("insert");
				c1List.add("update");
				c1List.add("delete");
			}else if(c1.equals("write")){
				c1List.add("insert");
				c1List.add("update");
				c1List.add("delete");
			}else if(c1.equals("read")){
				c1List.add("read");
			}else {
				columnList.add(Caliber);
			}

			for(String cc:c1List) {
				columnList.add(cc+"_"+c2);
			}
		}else {
			columnList.add(Caliber);
		}

		CyrenoTableSchema schema=container.repositoryMap.get(Database).GetTable(Datatable);
		String tableName=Datatable;
		String query_month=null;
		// An unregistered name is retried as <prefix>_<suffix> naming one split; SplitParse fills
		// the wrapper, and its fields are copied back.
		if(schema==null) {
			SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
			int index_=Datatable.lastIndexOf("_");
			if(index_!=-1) {
				String prefix=Datatable.substring(0,index_);
				String suffix=Datatable.substring(index_+1);
				try {
					boolean is_split_table=false;
					SplitWrapper sw=new SplitWrapper(tableName,is_split_table,query_month,schema);
					SplitUtil.SplitParse(sdf, container.repositoryMap.get(Database), prefix, suffix, sw);
					tableName=sw.tableName;
					is_split_table=sw.is_split_table;
					query_month=sw.query_month;
					schema=sw.schema;
				} catch (ParseException e) {
					throw e;
				}
			}
		}
		// A set query_month means a single split was named, so only that split's curves are built
		// and its split curve doubles as total_curve.
		if(query_month!=null) {
			String child_name=query_month;
			JSONObject child_item=content;

			JSONArray split_curve=new JSONArray();
			child_item.put("total_curve", split_curve);

			// Physical names are cyreno_data_<table>_<split> for data and
			// cyreno_index_<table>.<index>_<split> for each index.
			String table_real="cyreno_data_"+tableName+"_"+child_name;
			JSONArray data_curve=null;
			// data_curve exists only when indexes exist, because without them the data counts
			// alone already equal total_curve.
			if(schema.Indexes.size()>0) {
				data_curve=new JSONArray();
				child_item.put("data_curve", data_curve);
			}
			stat_1_add(container,impl,Database,table_real,TimeFrom,TimeTo,monthList,columnList,null,split_curve,data_curve);

			for(CyrenoTableIndex schema_index:schema.Indexes) {
				String indexName=schema_index.index_name;

				String table_real_index="cyreno_index_"+tableName+"."+indexName+"_"+child_name;

				JSONArray index_curve=new JSONArray();
				child_item.put("index_"+indexName+"_curve", index_curve);
				stat_1_add(container,impl,Database,table_real_index,TimeFrom,TimeTo,monthList,columnList,null,split_curve,index_curve);
			}
		}else {
			JSONArray total_curve=new JSONArray();
			content.put("total_curve", total_curve);

			// Split tables take their split names from the child nodes under this path, sorted so
			// that splitArray is in ascending name order.
			if(schema.table_type!=null && schema.table_type.startsWith("split_")) {
				String zkpath_namespace="/cyreno/ns/"+Database;

				List<String> child_nameList=container.ZK.getChildren(zkpath_namespace+"/hash_exist"+"/"+schema.table_name, false);
				Collections.sort(child_nameList);

				JSONArray splitArray=new JSONArray();
				content.put("splitArray", splitArray);
				for(String child_name:child_nameList) {
					JSONObject child_item=new JSONObject();
					child_item.put("split", child_name);
					splitArray.add(child_item);

					JSONArray split_curve=new JSONArray();
					child_item.put("total_curve", split_curve);
					
					String table_real="cyreno_data_"+Datatable+"_"+child_name;
					JSONArray data_curve=null;
					if(schema.Indexes.size()>0) {
						data_curve=new JSONArray();
						child_item.put("data_curve", data_curve);
					}
					// Every split and index call adds into the same total_curve, so it ends up
					// holding the sum over all splits and all their indexes.
					stat_1_add(container,impl,Database,table_real,TimeFrom,TimeTo,monthList,columnList,total_curve,split_curve,data_curve);
					
					for(CyrenoTableIndex schema_index:schema.Indexes) {
						String indexName=schema_index.index_name;

						String table_real_index="cyreno_index_"+Datatable+"."+indexName+"_"+child_name;

						JSONArray index_curve=new JSONArray();
						child_item.put("index_"+indexName+"_curve", index_curve);
						stat_1_add(container,impl,Database,table_real_index,TimeFrom,TimeTo,monthList,columnList,total_curve,split_curve,index_curve);
					}
				}
			}else {
				String table_real="cyreno_data_"+Datatable;
				JSONArray data_curve=null;
				if(schema.Indexes.size()>0) {
					data_curve=new JSONArray();
					content.put("data_curve", data_curve);
				}
				// Non-split tables pass null for the per-split curve, so only total_curve and the
				// data or index curve are filled.
				stat_1_add(container,impl,Database,table_real,TimeFrom,TimeTo,monthList,columnList,total_curve,null,data_curve);
				
				for(CyrenoTableIndex schema_index:schema.Indexes) {
					String indexName=schema_index.index_name;

					String table_real_index="cyreno_index_"+Datatable+"."+indexName;

					JSONArray index_curve=new JSONArray();
					content.put("index_"+indexName+"_curve", index_curve);
					stat_1_add(container,impl,Database,table_real_index,TimeFrom,TimeTo,monthList,columnList,total_curve,null,index_curve);
				}
			}
		}
		result.put("Content",content);
	}

	/**
	 * Adds counts from cyreno_meta_stat_1_<month> rows of one physical table into every non-null
	 * curve, merging points that share a time. Curves are shared across calls, so each must stay
	 * sorted by time.
	 */
	private static void stat_1_add(SchemaRepositoryContainer container,DatabaseImpl_HBase impl,String Database, String table_real,
			String TimeFrom,String TimeTo,List<String> monthList,List<String> columnList,JSONArray curve1,JSONArray curve2,JSONArray curve3) throws Exception {
		List<JSONArray> curveList=new ArrayList<JSONArray>();
		if(curve1!=null) {
			curveList.add(curve1);
		}
		if(curve2!=null) {
			curveList.add(curve2);
		}
		if(curve3!=null) {
			curveList.add(curve3);
		}
		// Months with no stat table are skipped, so gaps in the statistics give missing points
		// rather than errors.
		for(String month:monthList) {
			TableName tableName=TableName.valueOf(Database, "cyreno_meta_stat_1_"+month);
			if(!impl.admin.tableExists(tableName)) {
				continue;
			}
			@SuppressWarnings("deprecation")
			HTable table=(HTable)impl.connection.getTable(tableName);

			Scan scan=new Scan();
			for(String column:columnList) {
				// Only the caliber's columns in family "f" are fetched, so the cells of a row sum
				// exactly the requested operations.
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes(column));
			}

			List<RowRange> rangeList=new ArrayList<RowRange>();
			// Keys are <table_real>,<time>,...; with both bounds exclusive, a key "t,TimeFrom,x"
			// sorts after "t,TimeFrom" and is included, while "t,TimeTo,x" sorts after "t,TimeTo"
			// and is excluded, giving times in [TimeFrom, TimeTo).
			rangeList.add(new RowRange(Bytes.toBytes(table_real+","+TimeFrom), false, Bytes.toBytes(table_real+","+TimeTo),false));

			MultiRowRangeFilter filter=new MultiRowRangeFilter(rangeList);

			scan.setFilter(filter);

			ResultScanner scanner=table.getScanner(scan);
			Result res;
			while((res=scanner.next())!=null) {
				// The time is the second comma-separated field, so a row key needs at least two
				// commas.
				String rowkey=Bytes.toString(res.getRow());
				int index_r1=rowkey.indexOf(',');
				int index_r2=rowkey.indexOf(',',index_r1+1);

				String time=rowkey.substring(index_r1+1,index_r2);

				List<Cell> cellList=res.listCells();
				long row_long_value=0;
				// Each cell holds an 8-byte long; for total_lines one row adds read, insert,
				// update and delete together.
				for(Cell cell:cellList) {
					byte[] cell_bytes=CellUtil.cloneValue(cell);
					row_long_value+=Bytes.toLong(cell_bytes);
				}

				for(JSONArray curve:curveList) {
					// A negative result r means the time already exists at index -250-r (for
					// example -253 maps to 3); a non-negative result is the position that keeps
					// the curve sorted.
					int insert_index=FindInsertIndex(curve,time);
					JSONObject last_item=null;

					if(insert_index<0) {
						// 存在
						last_item=(JSONObject)curve.get(-250-insert_index);
					}

					if(last_item==null) {
						last_item=new JSONObject();
						last_item.put("time",time);
						last_item.put("count",row_long_value);

						curve.add(insert_index,last_item);
					}else {
						// The value is stored as a long and comes back as a Long; it is removed
						// and re-put with the new sum.
						long count=(Long)last_item.get("count");
						last_item.remove("count");
						last_item.put("count",count+row_long_value);
					}
				}
			}
			scanner.close();
			table.close();
		}
		
	}

	/**
	 * Binary search by "time" string over a list that must already be in ascending order; it
	 * returns -250-index when found (always at most -250) and otherwise the insertion position (at
	 * least 0), so the two never clash.
	 */
	public static int FindInsertIndex(JSONArray dataList, String time) {
		int beginIndex = 0, endIndex = dataList.size()-1, tempIndex;
		boolean lastMoveLeft=true,find=false;
		int find_index=-1;
		while (beginIndex <= endIndex) {
			tempIndex = (beginIndex + endIndex) / 2;
			JSONObject tmpData = (JSONObject)dataList.get(tempIndex);
			String tmpDate = (String) tmpData.get("time");
			int compareResult = tmpDate.compareTo(time);
			if (compareResult == 0) {
				find=true;
				find_index=tempIndex;
				break;
			} else if (compareResult <0) {
				// data比中间往右
				beginIndex = tempIndex + 1;
				lastMoveLeft=false;
			} else {
				endIndex = tempIndex - 1;
				lastMoveLeft=true;
			}
		}
		int insertIndex=0;
		if(!find) {
			// The loop ends with beginIndex equal to endIndex+1, so both branches give the same
			// position: in [a,c,e], searching d ends with begin 2 and end 1, which inserts at 2,
			// and an empty list gives 0.
			if(lastMoveLeft) {
				insertIndex=endIndex+1;
			}else {
				insertIndex=beginIndex;
			}
		}else {
			insertIndex = -250 - find_index;
		}
		return insertIndex;
	}

	/**
	 * Reads cyreno_meta_stat_2_<month> rows, keyed <time>,<table_real>,..., across all tables of
	 * the database: either one summed curve over time or per-table totals.
	 */
	private static void stat_2(SchemaRepositoryContainer container,DatabaseImpl_HBase impl,String QueryType,String Caliber, String Database,
			String TimeFrom,String TimeTo,List<String> monthList,JSONObject result) throws Exception {
		// The content is an array here, holding either curve points or per-table objects.
		JSONArray content=new JSONArray();

		// The caliber expands to columns exactly as in stat_1.
		int index_=Caliber.indexOf('_');
		String c1=Caliber.substring(0,index_);
		String c2=Caliber.substring(index_+1);
		List<String> columnList=new ArrayList<String>();
		if(c2.equals("lines") || c2.equals("bytes")) {
			List<String> c1List=new ArrayList<String>();
			if(c1.equals("total")) {
				c1List.add("read");
				c1List.add("insert");
				c1List.add("update");
				c1List.add("delete");
			}else if(c1.equals("write")){
				c1List.add("insert");
				c1List.add("update");
				c1List.add("delete");
			}else if(c1.equals("read")){
				c1List.add("read");
			}else {
				columnList.add(Caliber);
			}

			for(String cc:c1List) {
				columnList.add(cc+"_"+c2);
			}
		}else {
			columnList.add(Caliber);
		}

		// last_item survives across months, so consecutive rows with the same time merge into one
		// point; keys begin with the time, so such rows come back next to each other.
		JSONObject last_item=null;
		Map<String,JSONObject> tableMap=new HashMap<String,JSONObject>();

		for(String month:monthList) {
			TableName tableName=TableName.valueOf(Database, "cyreno_meta_stat_2_"+month);
			if(!impl.admin.tableExists(tableName)) {
				continue;
			}

			@SuppressWarnings("deprecation")
			HTable table=(HTable)impl.connection.getTable(tableName);

			Scan scan=new Scan();
			for(String column:columnList) {
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes(column));
			}

			List<RowRange> rangeList=new ArrayList<RowRange>();
			// The bounds are bare times because stat_2 keys begin with the time, giving [TimeFrom,
			// TimeTo) as in stat_1_add.
			rangeList.add(new RowRange(Bytes.toBytes(TimeFrom), false, Bytes.toBytes(TimeTo),false));

			MultiRowRangeFilter filter=new MultiRowRangeFilter(rangeList);

			scan.setFilter(filter);

			ResultScanner scanner=table.getScanner(scan);
			Result res;
			while((res=scanner.next())!=null) {
				String rowkey=Bytes.toString(res.getRow());
				int index_r1=rowkey.indexOf(',');
				int index_r2=rowkey.indexOf(',',index_r1+1);

				String time=rowkey.substring(0,index_r1);
				String table_real=rowkey.substring(index_r1+1,index_r2);

				String table_name=null;
				String index_name=null;
				String split=null;
				CyrenoTableSchema schema=null;
				// Maps the physical name back to a logical table: an exact data table, or
				// <main>_<split> where main has a "split_" table type.
				if(table_real.startsWith("cyreno_data_")) {
					String name_unprefixed=table_real.substring("cyreno_data_".length());
					schema=container.repositoryMap.get(Database).GetTable(name_unprefixed);
					if(schema!=null) {
						table_name=name_unprefixed;
					}else if(name_unprefixed.lastIndexOf('_')!=-1) {
						int indexInner=name_unprefixed.lastIndexOf('_');
						String main_table=name_unprefixed.substring(0,indexInner);
						String suffix=name_unprefixed.substring(indexInner+1);
						schema=container.repositoryMap.get(Database).GetTable(main_table);
						if(schema!=null && schema.table_type!=null && schema.table_type.startsWith("split_")) {
							table_name=main_table;
							split=suffix;
						}
					}
				}else {
					// Anything else is taken as cyreno_index_<table>.<index>, with a trailing
					// _<split> on split tables; it must contain '.'.
					String name_unprefixed=table_real.substring("cyreno_index_".length());
					int index_dot=name_unprefixed.indexOf('.');
					String table_nameInner=name_unprefixed.substring(0,index_dot);
					String index_split=name_unprefixed.substring(index_dot+1);
					
					schema=container.repositoryMap.get(Database).GetTable(table_nameInner);
					if(schema!=null) {
						table_name=table_nameInner;
						if(schema.table_type!=null && schema.table_type.startsWith("split_")) {
							// The split is taken after the last '_', so index names may themselves
							// contain '_'.
							int index_2=index_split.lastIndexOf('_');
							index_name=index_split.substring(0,index_2);
							split=index_split.substring(index_2+1);
						}else {
							index_name=index_split;
						}
					}
				}
				// Rows whose table is no longer in the schema are dropped from both query types.
				if(table_name==null) {
					continue;
				}
				
				List<Cell> cellList=res.listCells();
				long row_long_value=0;
				for(Cell cell:cellList) {
					byte[] cell_bytes=CellUtil.cloneValue(cell);
					row_long_value+=Bytes.toLong(cell_bytes);
				}

				// Produces one point per distinct time, summed across all tables, data and
				// indexes.
				if(QueryType.equals("monitor_sum_curve")) {
					boolean time_change=false;
					if(last_item!=null) {
						String time_last=(String)last_item.get("time");
						if(!time_last.equals(time)) {
							time_change=true;
						}
					}

					if(last_item==null || time_change) {
						last_item=new JSONObject();
						last_item.put("time",time);
						last_item.put("count",row_long_value);
						content.add(last_item);
					}else {
						long count=(Long)last_item.get("count");
						last_item.remove("count");
						last_item.put("count",count+row_long_value);
					}
				}else if(QueryType.equals("monitor_table_total")) {
					add2Map(tableMap,table_name,split,index_name,row_long_value);
				}
			}
			scanner.close();
			table.close();
		}

		// Tables are emitted in ascending name order, independent of HashMap order.
		if(QueryType.equals("monitor_table_total")) {
			String[] table_nameArray=tableMap.keySet().toArray(new String[0]);
			Arrays.sort(table_nameArray);
			for(String table_name:table_nameArray) {
				content.add(tableMap.get(table_name));				
			}
		}
		result.put("Content",content);		
	}

	/**
	 * Builds {table_name, data, index_<name>..., total, splits:{<split>:{data, index_<name>...,
	 * total}}}; a split row is counted both in its split entry and at table level, so table totals
	 * cover every split.
	 */
	private static void add2Map(Map<String, JSONObject> tableMap, String table_name, String split, String index_name,
			long row_long_value) {
		JSONObject table_item=null;
		if(!tableMap.containsKey(table_name)) {
			table_item=new JSONObject();
			table_item.put("table_name", table_name);
			tableMap.put(table_name, table_item);
		}else {
			table_item=tableMap.get(table_name);
		}

		if(split!=null) {
			if(!table_item.containsKey("splits")) {
				table_item.put("splits",new JSONObject());
			}
			JSONObject splits=(JSONObject)table_item.get("splits");
			
			JSONObject split_item=null;
			if(!splits.containsKey(split)) {
				split_item=new JSONObject();
				splits.put(split,split_item);
			}else {
				split_item=(JSONObject)splits.get(split);
			}


			String key=null;
			if(index_name!=null) {
				key="index_"+index_name;
			}else {
				key="data";
			}
			add2key(split_item,key,row_long_value);
			add2key(split_item,"total",row_long_value);

			add2key(table_item,key,row_long_value);
			add2key(table_item,"total",row_long_value);
		}else {
			String key=null;
			if(index_name!=null) {
				key="index_"+index_name;
			}else {
				key="data";
			}
			add2key(table_item,key,row_long_value);
			add2key(table_item,"total",row_long_value);
		}
	}

	/**
	 * Adds to a Long counter under key, creating it with this value on first use.
	 */
	private static void add2key(JSONObject item,String key, long row_long_value) {
		if(item.containsKey(key)) {
			long exist_count=(Long)item.get(key);
			item.remove(key);
			item.put(key, exist_count+row_long_value);
		}else {
			item.put(key, row_long_value);
		}
	}
}
