/*
 * Builds and runs parameterized MySQL statements for a table described by a CyrenoTableSchema,
 * turning JSON criteria, set maps and row objects into SQL with ? placeholders and turning result
 * rows back into JSON. scan serves select_count, select, export, update and delete; batch_process
 * serves batched insert (optionally as an upsert) and delete by key; batch_get looks rows up by
 * key. generateSQL and generateSQL_Set append SQL text and push matching entries onto a
 * typeList/paramList pair in the same order, and the ori_* executors bind those entries by
 * position, so the two lists must stay aligned. scan keeps paging and progress state in a
 * CyrenoQueryTmp, so one window can span several calls.
 */
package com.cyreno.database.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.cyreno.database.agent.CyrenoQueryResult;
import com.cyreno.database.agent.CyrenoQueryTmp;
import com.cyreno.database.async.AsyncJob;
import com.cyreno.database.async.AsyncUtil;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaWrapper;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableSchema;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.cyreno.util.common.MyException;

public class MySQLUtil {

	//select_count,select,export,update,delete
	public static void scan(Connection conn,String ori_tableName_full,
			SchemaRepositoryContainer container,CyrenoTableSchema schema,SchemaWrapper schemaWrapper,
			JSONArray ReturnColumns,List<JSONObject> CriteriaList,String QueryType,JSONArray content,CyrenoQueryTmp zqt,ZipArchiveOutputStream out,AsyncJob job,
			String[] keys,boolean SortInDB,JSONArray OrderBy,long Limit_Skip,long Limit_Count,CyrenoQueryResult result,JSONObject Set) throws Exception{
		
		
		// Bind types and values for every placeholder in the final statement, in placeholder
		// order; for update the SET values go in before the WHERE values, matching their order in
		// the SQL text.
		List<Integer> typeList=new ArrayList<Integer>();
		List<Object> paramList=new ArrayList<Object>();
		
		
		
		StringBuffer sb_return=new StringBuffer();
		
		
		// Only select and export need a column list. Names are backquoted with inner backquotes
		// doubled, so a`b becomes `a``b`; a null ReturnColumns selects every column with *.
		if(QueryType.equals("select") || QueryType.equals("export")){
			if(ReturnColumns!=null){
				for (int i=0;i<ReturnColumns.size();i++){
					String key=(String) ReturnColumns.get(i);
					
					
					if(sb_return.length()>0){
						sb_return.append(",");
					}
					sb_return.append("`"+key.replace("`","``")+"`");
				}
			}
			else{
				sb_return.append(" * ");
			}
		}
		
		StringBuffer sb_set=new StringBuffer();
		if(QueryType.equals("update")){
			// This must run before generateSQL below so the SET parameters come ahead of the WHERE
			// parameters in both lists.
			generateSQL_Set(schema.ColumnMap, Set,sb_set,typeList,paramList);
		}
		
		StringBuffer sb_condition=new StringBuffer();
		// Criteria objects in the list are ORed together; an empty list throws
		// IndexOutOfBoundsException from get(0).
		generateSQL(schema.ColumnMap, CriteriaList,sb_condition,typeList,paramList);
		
		StringBuffer sb_order_by=new StringBuffer();
		
		// Without an in-database sort request, rows are ordered by the key columns, so the rows
		// counted against the skip window arrive in key order.
		if(SortInDB==false || OrderBy==null || OrderBy.size()==0){
			for(String key:keys){
				
				if(sb_order_by.length()>0){
					sb_order_by.append(",");
				}
				sb_order_by.append("`"+key+"`");
			}
		}
		else{
			for(int i=0;i<OrderBy.size();i++){
				JSONObject item=(JSONObject) OrderBy.get(i);
				String Column=(String)item.get("Column");
				// Each OrderBy item must carry a Boolean Asc; a missing one unboxes null and
				// throws NullPointerException.
				boolean Asc=(Boolean)item.get("Asc");
				
				if(i>0){
					sb_order_by.append(",");
				}
				sb_order_by.append("`"+Column.replace("`","``")+"`"+" "+(Asc?"asc":"desc"));
			}
		}
		
		// The window (Limit_Skip, Limit_Skip+Limit_Count] is cut below over the rows of every call, so
		// the SQL only caps the rows read and skips none.
		String sql_limit=" limit "+(Limit_Skip+Limit_Count);
		
		JSONArray contentInner=new JSONArray();
		
		// A single empty criteria object renders as "()", which is only 2 characters, so the where
		// clause is dropped; [{"a":1}] renders as "(`a`=?)" and is kept.
		String sql_where=sb_condition.toString().length()>2?(" where "+sb_condition.toString()):" ";
		String sql_order_by=" order by "+sb_order_by.toString();
		
		
		if(QueryType.equals("select_count")){
			// The limit applies to the single row count(*) returns, so it does not cap the count;
			// result.count adds to the totals of earlier calls.
			String stringSQL="select count(*) from "+ori_tableName_full+sql_where+" "+sql_limit;
			
			
			result.count+=ori_execute(conn,stringSQL,typeList,paramList);
		}
		else if(QueryType.equals("select") || QueryType.equals("export")){
			String stringSQL="select "+sb_return+" from "+ori_tableName_full+sql_where+" "+sql_order_by+" "+sql_limit;
			
			
			// Rows come back already converted to the schema's Java types and keyed by schema
			// column names.
			JSONArray selectContent=ori_select(conn,stringSQL,typeList,paramList,schema);
		
			for(int index_row=0;index_row<selectContent.size();index_row++){
				JSONObject contentItem=(JSONObject)selectContent.get(index_row);
				// scanned_count counts every row read across all calls that share zqt, and
				// count_wait_tmp batches progress reports so job.Add runs once per
				// AsyncUtil.count_wait rows instead of once per row.
				zqt.scanned_count++;
				zqt.count_wait_tmp++;
				if(zqt.count_wait_tmp>=AsyncUtil.count_wait){
					
					job.Add(zqt.count_wait_tmp);
					zqt.count_wait_tmp=0;
				}
				// With Limit_Skip 10 and Limit_Count 5, only rows whose running count is 11 to 15
				// are kept; if an earlier call already read 12 rows, this call keeps its first 3
				// rows.
				if(zqt.scanned_count>Limit_Skip && zqt.scanned_count<=Limit_Skip+Limit_Count){
					result.count++;
					if(QueryType.equals("select")){
						// When job carries a brs sink, rows are pushed to it as they are found;
						// otherwise they collect in the caller's content array.
						if(job.brs!=null){
							
							job.brs.TryPush(contentItem);
						}
						else{//同步
							content.add(contentItem);
						}
					}
					else{
						contentInner.add(contentItem);
					}
					
					// Each full batch becomes its own zip entry, named by formatting zip_index
					// with zqt.df; zip_index lives in zqt, so later calls keep numbering past
					// earlier entries. WriteMapNullValue keeps null fields in the JSON.
					if(QueryType.equals("export")){
						if(contentInner.size()>= CyrenoConstant.export_batch_size){
							
							out.putArchiveEntry(new ZipArchiveEntry(zqt.df.format(zqt.zip_index++)+".json"));
							out.write(JSON.toJSONString(contentInner, SerializerFeature.WriteMapNullValue).getBytes("UTF-8"));
							out.closeArchiveEntry();
							contentInner.clear();
						}
					}
				}
				else if(zqt.scanned_count>Limit_Skip+Limit_Count){//全局统计
					// Once the running count passes the window end, scanned_finish tells the
					// caller that further scans can add nothing, and the rest of this result is
					// skipped.
					zqt.scanned_finish=true;
					break;
				}
			}
			
			// Reports the leftover progress that did not fill a whole count_wait batch.
			if(zqt.count_wait_tmp>0){
				
				
				job.Add(zqt.count_wait_tmp);
				zqt.count_wait_tmp=0;
			}
				
			
			if(QueryType.equals("export")){
				// Writes the final partial batch so rows that did not fill a batch are not lost.
				if(contentInner.size()>0){
					out.putArchiveEntry(new ZipArchiveEntry(zqt.df.format(zqt.zip_index++)+".json"));
					out.write(JSON.toJSONString(contentInner, SerializerFeature.WriteMapNullValue).getBytes("UTF-8"));
					out.closeArchiveEntry();
					contentInner.clear();
				}
			}
		}
		else if(QueryType.equals("delete")){
			// Delete and update add the driver's affected-row count to result.count.
			String stringSQL="delete from "+ori_tableName_full+sql_where;
			result.count+=ori_executeUpdate(conn,stringSQL,typeList,paramList);
		}
		else if(QueryType.equals("update")){
			String stringSQL="update "+ori_tableName_full+ " set "+sb_set.toString()+sql_where;
			
			
			result.count+=ori_executeUpdate(conn,stringSQL,typeList,paramList);
		}
		else{
			// Any other QueryType is rejected.
			throw new MyException("");
		}
	}


	//insert,delete
	public static void batch_process(Connection conn,String ori_tableName_full,CyrenoTableSchema schema,String QueryType,JSONArray InsertObjects,boolean is_put) throws Exception{
		// Other query types and an empty input array return without touching the database.
		if(QueryType.equals("insert")==false && QueryType.equals("delete")==false){
			return;
		}
		
		if(InsertObjects.size()==0){
			return;
		}
		
		
		if(QueryType.equals("insert")){
			
			JSONArray object_insert=new JSONArray();
			JSONArray object_update=new JSONArray();
			
			
			// In put mode each object costs one select by its key columns: rows that already exist
			// go to the update list, the rest to the insert list. With key id, objects id=1
			// (stored) and id=2 (absent) give one update and one insert.
			if(is_put){
				for(int i=0;i<InsertObjects.size();i++){
					JSONObject InsertObject=(JSONObject)InsertObjects.get(i);
					JSONObject Criteria=new JSONObject();
					for(String key:schema.Key){
						Criteria.put(key, InsertObject.get(key));
					}
					
					List<Integer> typeList=new ArrayList<Integer>();
					List<Object> paramList=new ArrayList<Object>();
					StringBuffer sb_condition=new StringBuffer();
					
					generateSQL(schema.ColumnMap, Criteria,sb_condition,typeList,paramList);
					
					String stringSQL="select * from "+ori_tableName_full+" where "+sb_condition.toString();
					
					JSONArray selectContent=ori_select(conn,stringSQL,typeList,paramList,schema);
					
					if(selectContent.size()==0){
						object_insert.add(InsertObject);
					}
					else{
						object_update.add(InsertObject);
					}
				}
			}
			else{
				object_insert.addAll(InsertObjects);
			}
			
			// Each existing object gets its own UPDATE that sets every OtherColumn and matches on
			// the key columns; a column absent from the object is set to NULL, or to "" when
			// NullValueConvert is on.
			for(int i=0;i<object_update.size();i++){
				JSONObject InsertObject=(JSONObject)object_update.get(i);
				//生成update
				List<Integer> typeList=new ArrayList<Integer>();
				List<Object> paramList=new ArrayList<Object>();
				StringBuffer sb_set=new StringBuffer();
				JSONObject CriteriaInner=new JSONObject();
				JSONObject SetInner=new JSONObject();
				for(String key:schema.Key){
					CriteriaInner.put(key, InsertObject.get(key));
				}
				List<JSONObject> CriteriaInnerList=new ArrayList<JSONObject>();
				CriteriaInnerList.add(CriteriaInner);
				for(String key:schema.OtherColumn){
					SetInner.put(key, InsertObject.get(key));
				}
				generateSQL_Set(schema.ColumnMap, SetInner,sb_set,typeList,paramList);
				
				StringBuffer sb_condition=new StringBuffer();
				// The SET parameters were added first, so the key parameters follow them in the
				// same order as the SQL.
				generateSQL(schema.ColumnMap, CriteriaInnerList,sb_condition,typeList,paramList);

				String sql_where=sb_condition.toString().length()>2?(" where "+sb_condition.toString()):" ";
				String stringSQL="update "+ori_tableName_full+ " set "+sb_set.toString()+sql_where;
				ori_executeUpdate(conn,stringSQL,typeList,paramList);
			}
			
			
			
			//insert
			
			StringBuffer sb_col=new StringBuffer();
			// One ? per column, in the same order as sb_col: all Key columns, then all OtherColumn
			// columns.
			StringBuffer sb_wenhao=new StringBuffer();
			
			for(String col:schema.Key){
				if(sb_col.length()>0){
					sb_col.append(",");
				}
				sb_col.append("`"+col+"`");
				
				if(sb_wenhao.length()>0){
					sb_wenhao.append(",");
				}
				sb_wenhao.append("?");
			}
			for(String col:schema.OtherColumn){
				if(sb_col.length()>0){
					sb_col.append(",");
				}
				sb_col.append("`"+col+"`");
				
				if(sb_wenhao.length()>0){
					sb_wenhao.append(",");
				}
				sb_wenhao.append("?");
			}
			
			String stringSQL="insert into "+ori_tableName_full+"("+sb_col+") values("+sb_wenhao+")";
			// One prepared statement is reused for every insert, and the rows are sent together by
			// executeBatch.
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			
			for(int i=0;i<object_insert.size();i++){
				JSONObject InsertObject=(JSONObject)object_insert.get(i);
				
				int parameterIndex=1;
				// Parameters follow the same Key-then-OtherColumn order as the column list, so
				// index n always binds the nth listed column.
				for(String[] columnArrays:new String[][]{schema.Key,schema.OtherColumn}){
					
					for(String col:columnArrays){
						
						CyrenoTableColumn ztc=schema.ColumnMap.get(col);
						Object columnObject=InsertObject.get(col);
						
						
						// With NullValueConvert on, a missing or null value is stored as "", and
						// reads turn "" back into null.
						if(columnObject==null && ztc.NullValueConvert==true){
							columnObject="";
						}
						
						
						int type=Types.VARCHAR;
						if(ztc.Type==CyrenoTableColumnEnum.LONG){
							type=Types.BIGINT;
						}
						else if(ztc.Type==CyrenoTableColumnEnum.DOUBLE || ztc.Type==CyrenoTableColumnEnum.FLOAT){
							type=Types.DOUBLE;
						}
						else if(ztc.Type==CyrenoTableColumnEnum.BOOLEAN || ztc.Type==CyrenoTableColumnEnum.INT){
							type=Types.INTEGER;
						}
						
						if(columnObject==null){
							stmt.setNull(parameterIndex, type);
						}
						else if(type==Types.INTEGER){
							// BOOLEAN columns go through param_to_int, which maps true and false
							// to 1 and 0.
							stmt.setInt(parameterIndex, param_to_int(columnObject));
						}
						else if(type==Types.BIGINT){
							stmt.setBigDecimal(parameterIndex, new BigDecimal(param_to_long(columnObject)));
						}
						else if(type==Types.DOUBLE){
							stmt.setDouble(parameterIndex, param_to_double(columnObject));
						}
						else if(type==Types.VARCHAR){
							// VARCHAR columns expect a String; any other object throws
							// ClassCastException.
							stmt.setString(parameterIndex,(String)columnObject);
						}
						else{
						}
						parameterIndex++;
					}
				}
				stmt.addBatch();
				
			}
			stmt.executeBatch();
			stmt.close();
		}//end insert
		else if(QueryType.equals("delete")){
			// Rows are deleted by exact match on every key column, joined with and, such as `id`=?
			// and `ts`=?.
			StringBuffer sb=new StringBuffer();
			for(String col:schema.Key){
				if(sb.length()>0){
					sb.append(" and ");
				}
				sb.append("`"+col+"`=?");
			}
			
			String stringSQL="delete from "+ori_tableName_full+ " where "+sb.toString();
			
			PreparedStatement stmt = conn.prepareStatement(stringSQL);
			
			// Only key values are bound; other fields in each object are ignored. Each object adds
			// one batch entry.
			for(int i=0;i<InsertObjects.size();i++){
				JSONObject InsertObject=(JSONObject)InsertObjects.get(i);
				int parameterIndex=1;
				
				
				for(String col:schema.Key){
					CyrenoTableColumn ztc=schema.ColumnMap.get(col);
					Object columnObject=InsertObject.get(col);
					if(columnObject==null && ztc.NullValueConvert==true){
						columnObject="";
					}
					
					int type=Types.VARCHAR;
					if(ztc.Type==CyrenoTableColumnEnum.LONG){
						type=Types.BIGINT;
					}
					else if(ztc.Type==CyrenoTableColumnEnum.DOUBLE || ztc.Type==CyrenoTableColumnEnum.FLOAT){
						type=Types.DOUBLE;
					}
					else if(ztc.Type==CyrenoTableColumnEnum.BOOLEAN || ztc.Type==CyrenoTableColumnEnum.INT){
						type=Types.INTEGER;
					}
					
					if(columnObject==null){
						stmt.setNull(parameterIndex, type);
					}
					else if(type==Types.INTEGER){
						stmt.setInt(parameterIndex, param_to_int(columnObject));
					}
					else if(type==Types.BIGINT){
						stmt.setBigDecimal(parameterIndex, new BigDecimal(param_to_long(columnObject)));
					}
					else if(type==Types.DOUBLE){
						stmt.setDouble(parameterIndex, param_to_double(columnObject));
					}
					else if(type==Types.VARCHAR){
						stmt.setString(parameterIndex,(String)columnObject);
					}
					else{}
					parameterIndex++;
				}
				stmt.addBatch();
			}
			stmt.executeBatch();
			stmt.close();
		}//end delete
	}
	
	public static JSONArray batch_get(Connection conn,String ori_tableName_full,CyrenoTableSchema schema,JSONArray InsertObjects,JSONArray content,Map<String,Boolean> ReturnColumnsMap) throws Exception{
		// Objects whose key matches no row are collected here and returned, so the caller learns
		// which ones are missing.
		JSONArray InsertObjects_real=new JSONArray();
		
		List<Integer> typeList=new ArrayList<Integer>();
		List<Object> paramList=new ArrayList<Object>();
		
		for(int i=0;i<InsertObjects.size();i++){
			// The lists are reused, so they are cleared per object, and each query binds only that
			// object's key values.
			typeList.clear();
			paramList.clear();
			StringBuffer sb_condition=new StringBuffer();
			
			JSONObject InsertObject=(JSONObject)InsertObjects.get(i);
			
			JSONObject Criteria=new JSONObject();
			for(String key:schema.Key){
				Criteria.put(key, InsertObject.get(key));
			}
			generateSQL(schema.ColumnMap, Criteria,sb_condition,typeList,paramList);
			
			String stringSQL="select * from "+ori_tableName_full+" where "+sb_condition.toString();
			JSONArray selectContent=ori_select(conn,stringSQL,typeList,paramList,schema);
			// Non-requested OtherColumn fields are removed from the result; key columns are always
			// kept.
			for(int j=0;j<selectContent.size();j++){
				for(String column_name:schema.OtherColumn){
					if(ReturnColumnsMap.containsKey(column_name)==false){
						selectContent.getJSONObject(j).remove(column_name);
					}
				}
			}
			// Found rows go into content; an object with no matching row is returned as missing.
			if(selectContent.size()>0){
				content.addAll(selectContent);
			}
			else{
				InsertObjects_real.add(InsertObject);
			}
		}
		return InsertObjects_real;
	}
	
	
	
	public static void generateSQL(Map<String,CyrenoTableColumn> ColumnMap,List<JSONObject> CriteriaList,StringBuffer sb,List<Integer> typeList,List<Object> paramList) {

		// Each criteria object becomes a parenthesised AND group and the groups are joined with
		// or, so [{"a":1},{"b":2}] gives "(`a`=?) or (`b`=?)" with params [1,2].
		JSONObject Criteria=CriteriaList.get(0);
		StringBuffer sbCriteria=new StringBuffer();
		generateSQL(ColumnMap,Criteria,sbCriteria,typeList,paramList);
		sb.append("("+sbCriteria.toString()+")");
		for(int i=1;i<CriteriaList.size();i++){
			JSONObject CriteriaInner=CriteriaList.get(i);
			StringBuffer sbCriteriaInner=new StringBuffer();
			generateSQL(ColumnMap,CriteriaInner,sbCriteriaInner,typeList,paramList);
			sb.append(" or ");
			sb.append("("+sbCriteriaInner.toString()+")");
		}
	}
	
	public static void generateSQL(Map<String,CyrenoTableColumn> ColumnMap,JSONObject Criteria,StringBuffer sb,List<Integer> typeList,List<Object> paramList) {
		// Each key becomes one condition, joined with and. A placeholder and its parameter are
		// added at the same step, so their order always agrees, whatever order the keys come in.
		Iterator<String> keyIter=Criteria.keySet().iterator();
		while(keyIter.hasNext()){
			String key=keyIter.next();
			Object columnObject=Criteria.get(key);
			// A key that is not in ColumnMap leaves columnDef null, and the next line throws
			// NullPointerException.
			CyrenoTableColumn columnDef=ColumnMap.get(key);
			// Type mapping used throughout: LONG to BIGINT, DOUBLE and FLOAT to DOUBLE, BOOLEAN (1/0)
			// and INT to INTEGER, anything else to VARCHAR.
			int type=Types.VARCHAR;
			if(columnDef.Type==CyrenoTableColumnEnum.LONG){
				type=Types.BIGINT;
			}
			else if(columnDef.Type==CyrenoTableColumnEnum.DOUBLE || columnDef.Type==CyrenoTableColumnEnum.FLOAT){
				type=Types.DOUBLE;
			}
			else if(columnDef.Type==CyrenoTableColumnEnum.BOOLEAN || columnDef.Type==CyrenoTableColumnEnum.INT){
				type=Types.INTEGER;
			}

			if(sb.length()>0){
				sb.append(" and ");
			}
			
			// A JSONObject value holds range operators. {"age":{"$gte":18,"$lt":30}} without
			// NullValueConvert gives "`age`>=? and (`age`<? or `age` is null)" with params
			// [18,30].
			if(columnObject instanceof JSONObject){//处理 lt,lte,gt,gte
				JSONObject columnJSON=(JSONObject)columnObject;
				
				StringBuffer sbInner=new StringBuffer();
				Iterator<String> keyIterInner=columnJSON.keySet().iterator();
				while(keyIterInner.hasNext()){
					if(sbInner.length()>0){
						sbInner.append(" and ");
					}
					String fuhao=keyIterInner.next();
					Object columnObjectInner=columnJSON.get(fuhao);
					if(columnObjectInner==null && columnDef.NullValueConvert==true){
						columnObjectInner="";
					}
					// A null bound treats null as the lowest value: nothing is below it, $lte null
					// matches only nulls, $gt null matches every non-null, and $gte null matches
					// everything. These branches add no parameters.
					if(columnObjectInner==null){
						if(fuhao.equals("$lt")){
							sbInner.append("1=0");
						}
						else if(fuhao.equals("$lte")){
							sbInner.append("`"+key+"` is null");
						}
						else if(fuhao.equals("$gt")){
							sbInner.append("`"+key+"` is not null");
						}
						else if(fuhao.equals("$gte")){
							sbInner.append("1=1");
						}
						continue;
					}
					
					// Without NullValueConvert, nulls can be stored, so $lt and $lte also match
					// null rows, in keeping with null counting as lowest; with it, nulls are
					// stored as "" and a plain comparison is enough.
					if(fuhao.equals("$lt")){
						if(columnDef.NullValueConvert==true){
							sbInner.append("`"+key+"`"+"<?");
						}
						else{
							sbInner.append("(`"+key+"`"+"<? or `"+key+"` is null)");
						}
						typeList.add(type);
						paramList.add(columnObjectInner);
					}
					else if(fuhao.equals("$lte")){
						if(columnDef.NullValueConvert==true){
							sbInner.append("`"+key+"`"+"<=?");
						}
						else{
							sbInner.append("(`"+key+"`"+"<=? or `"+key+"` is null)");
						}
						typeList.add(type);
						paramList.add(columnObjectInner);
					}
					else if(fuhao.equals("$gt")){
						// $gt and $gte need no null clause because comparing NULL with > or >= is
						// never true in SQL.
						sbInner.append("`"+key+"`"+">?");
						typeList.add(type);
						paramList.add(columnObjectInner);
					}
					else if(fuhao.equals("$gte")){
						sbInner.append("`"+key+"`"+">=?");
						typeList.add(type);
						paramList.add(columnObjectInner);
					}
					else{}//不用抛出异常 lt,lte,gt,gte
				}
				sb.append(sbInner.toString());
			}
			else{
				// A plain value is an equality test. A null becomes "is null" with no parameter,
				// unless NullValueConvert first turns it into "".
				if(columnObject==null && columnDef.NullValueConvert==true){
					columnObject="";
				}
				if(columnObject==null){
					sb.append("`"+key+"` is null");
				}
				else{
					sb.append("`"+key+"`=?");
					typeList.add(type);
					paramList.add(columnObject);
				}
			}
		}
	}
	/**
	 * Every key in Set becomes "`key`=?". A null stays a null parameter unless NullValueConvert
	 * turns it into "".
	 */
	public static void generateSQL_Set(Map<String,CyrenoTableColumn> ColumnMap,JSONObject Set,StringBuffer sb_set,List<Integer> typeList,List<Object> paramList) {
		// Entries are joined with commas in key order and each adds one parameter.
		// {"name":"x","age":null} gives "`name`=?,`age`=?" with params ["x",null], and the null is
		// later bound with setNull.
		Iterator<String> keyIter=Set.keySet().iterator();
		while(keyIter.hasNext()){
			String key=keyIter.next();
			Object columnObject=Set.get(key);
			
			CyrenoTableColumn columnDef=ColumnMap.get(key);
			
			int type=Types.VARCHAR;
			if(columnDef.Type==CyrenoTableColumnEnum.LONG){
				type=Types.BIGINT;
			}
			else if(columnDef.Type==CyrenoTableColumnEnum.DOUBLE || columnDef.Type==CyrenoTableColumnEnum.FLOAT){
				type=Types.DOUBLE;
			}
			else if(columnDef.Type==CyrenoTableColumnEnum.BOOLEAN || columnDef.Type==CyrenoTableColumnEnum.INT){
				type=Types.INTEGER;
			}
			
			if(sb_set.length()>0){
				sb_set.append(",");
			}
			sb_set.append("`"+key+"`=?");
			
			if(columnObject==null && columnDef.NullValueConvert==true){
				columnObject="";
			}
			
			typeList.add(type);
			paramList.add(columnObject);
		}
	}
	
	
	/**
	 * Runs a statement with no parameters and returns true when it produced a result set.
	 */
	public static boolean ori_execute(Connection conn,String stringSQL) throws Exception{
		PreparedStatement stmt = conn.prepareStatement(stringSQL);
		boolean result=stmt.execute();
		stmt.close();
		return result;
	}
	
	
	//用于count(*)
	public static int ori_execute(Connection conn,String stringSQL,List<Integer> typeList,List<Object> params) throws Exception{
		int result=0;
		
		PreparedStatement stmt = conn.prepareStatement(stringSQL);
		
		int parameterIndex=0;
		// Parameter i+1 gets params[i] with the JDBC type in typeList[i]. Nulls are bound by type,
		// BIGINT values are bound as a BigDecimal built from a long, and VARCHAR values must be
		// Strings.
		for(int i=0;i<params.size();i++){
			parameterIndex=i+1;
			Object param=params.get(i);
			int paramType=typeList.get(i);
			
			if(param==null){
				stmt.setNull(parameterIndex, paramType);
			}
			else if(paramType==Types.INTEGER){
				stmt.setInt(parameterIndex, param_to_int(param));
			}
			else if(paramType==Types.BIGINT){
				stmt.setBigDecimal(parameterIndex, new BigDecimal(param_to_long(param)));
			}
			else if(paramType==Types.DOUBLE){
				stmt.setDouble(parameterIndex, param_to_double(param));
			}
			else if(paramType==Types.VARCHAR){
				stmt.setString(parameterIndex,(String)param);
			}
			else{
				
			}
			
		}
		ResultSet rs = stmt.executeQuery();
		// Reads the first column of the first row as an int; a query with no rows returns 0.
		if (rs.next()){
			result=rs.getInt(1);
        }
		rs.close();
		stmt.close();
		return result;
	}
	
	/**
	 * Same as the counting ori_execute but with no parameters to bind.
	 */
	public static int ori_executeQuery(Connection conn,String stringSQL) throws Exception{
		int result=0;
		
		PreparedStatement stmt = conn.prepareStatement(stringSQL);
		ResultSet rs = stmt.executeQuery();
		if (rs.next()){
			result=rs.getInt(1);
        }
		rs.close();
		stmt.close();
		return result;
	}
	
	
	/**
	 * Binds parameters as ori_execute does and returns the driver's affected-row count.
	 */
	public static int ori_executeUpdate(Connection conn,String stringSQL,List<Integer> typeList,List<Object> params) throws Exception{
		int result=0;
		
		PreparedStatement stmt = conn.prepareStatement(stringSQL);
		
		
		
		
		int parameterIndex=0;
		
		for(int i=0;i<params.size();i++){
			parameterIndex=i+1;
			Object param=params.get(i);
			int paramType=typeList.get(i);
			
			if(param==null){
				stmt.setNull(parameterIndex, paramType);
			}
			else if(paramType==Types.INTEGER){
				stmt.setInt(parameterIndex, param_to_int(param));
			}
			else if(paramType==Types.BIGINT){
				stmt.setBigDecimal(parameterIndex, new BigDecimal(param_to_long(param)));
			}
			else if(paramType==Types.DOUBLE){
				stmt.setDouble(parameterIndex, param_to_double(param));
			}
			else if(paramType==Types.VARCHAR){
				stmt.setString(parameterIndex,(String)param);
			}
			else{
				
			}
			
		}
		result = stmt.executeUpdate();
		stmt.close();
		return result;
	}
	
	
	//需要做类型转换
	public static ResultSet_MySQL ori_select(Connection conn,String stringSQL,List<Integer> typeList,List<Object> params) throws Exception{
		// Returns raw rows as Object arrays, along with the column labels and JDBC types, and does
		// no schema mapping.
		ResultSet_MySQL result=new ResultSet_MySQL();
		PreparedStatement stmt = conn.prepareStatement(stringSQL);
		int parameterIndex=0;
		for(int i=0;i<params.size();i++){
			parameterIndex=i+1;
			Object param=params.get(i);
			int paramType=typeList.get(i);
			
			if(param==null){
				stmt.setNull(parameterIndex, paramType);
			}
			else if(paramType==Types.INTEGER){
				stmt.setInt(parameterIndex, param_to_int(param));
			}
			else if(paramType==Types.BIGINT){
				stmt.setBigDecimal(parameterIndex, new BigDecimal(param_to_long(param)));
			}
			else if(paramType==Types.DOUBLE){
				stmt.setDouble(parameterIndex, param_to_double(param));
			}
			else if(paramType==Types.VARCHAR){
				stmt.setString(parameterIndex,(String)param);
			}
			else{
				
			}
			
		}
		ResultSet rs = stmt.executeQuery();
		// Labels and types are read once from the metadata, and values are then fetched by label
		// for every row.
		ResultSetMetaData rsmd = rs.getMetaData(); 
		String[] columnLabels=new String[rsmd.getColumnCount()];
		int[] columnTypes=new int[rsmd.getColumnCount()];
		for (int i=1;i<=rsmd.getColumnCount();i++){
			columnLabels[i-1]=rsmd.getColumnLabel(i);
			columnTypes[i-1]=rsmd.getColumnType(i);
		}

		result.columnLabels=columnLabels;
		result.columnTypes=columnTypes;
		while (rs.next()){
			Object[] columns=new Object[columnLabels.length];
			
			for (int i=0;i<columnLabels.length;i++) {
				int columnType=columnTypes[i];
				// INTEGER gives Integer, BIGINT gives BigDecimal (or Long if the driver refuses),
				// DOUBLE gives Double, and VARCHAR and LONGVARCHAR give String; any other column
				// type throws.
				if(columnType==Types.INTEGER){
					columns[i]=rs.getInt(columnLabels[i]);
				}
				else if(columnType==Types.BIGINT){
					try {
						columns[i]=rs.getBigDecimal(columnLabels[i]);
					} catch (Exception e) {
						columns[i]=rs.getLong(columnLabels[i]);
					}
				}
                else if(columnType==Types.DOUBLE){
                	columns[i]=rs.getDouble(columnLabels[i]);
				}
                else if(columnType==Types.VARCHAR){//VARCHAR
                	columns[i]=rs.getString(columnLabels[i]);
				}
				else if(columnType==Types.LONGVARCHAR){//TEXT
					columns[i]=rs.getString(columnLabels[i]);
				}
				else{
					throw new MyException("");
				}
                // getInt and getDouble return 0 for SQL NULL, so wasNull is checked after each
                // read to restore null.
                if (rs.wasNull()){
                	columns[i]=null;
                }
			}
			
			result.rowList.add(columns);
        }
		rs.close();
		stmt.close();
		return result;
	}
	
	//需要做类型转换
	public static JSONArray ori_select(Connection conn,String stringSQL,List<Integer> typeList,List<Object> params,CyrenoTableSchema schema) throws Exception{
		// Produces one JSONObject per row, keyed by schema column name and holding values
		// converted to the schema's types.
		JSONArray result=new JSONArray();
		PreparedStatement stmt = conn.prepareStatement(stringSQL);
		int parameterIndex=0;
		for(int i=0;i<params.size();i++){
			parameterIndex=i+1;
			Object param=params.get(i);
			int paramType=typeList.get(i);
			
			if(param==null){
				stmt.setNull(parameterIndex, paramType);
			}
			else if(paramType==Types.INTEGER){
				stmt.setInt(parameterIndex, param_to_int(param));
			}
			else if(paramType==Types.BIGINT){
				stmt.setBigDecimal(parameterIndex, new BigDecimal(param_to_long(param)));
			}
			else if(paramType==Types.DOUBLE){
				stmt.setDouble(parameterIndex, param_to_double(param));
			}
			else if(paramType==Types.VARCHAR){
				stmt.setString(parameterIndex,(String)param);
			}
			else{
				
			}
			
		}
		ResultSet rs = stmt.executeQuery();
		ResultSetMetaData rsmd = rs.getMetaData(); 
		String[] columnLabels=new String[rsmd.getColumnCount()];
		int[] columnTypes=new int[rsmd.getColumnCount()];
		
		
		for (int i=1;i<=rsmd.getColumnCount();i++){
			columnLabels[i-1]=rsmd.getColumnLabel(i);
			columnTypes[i-1]=rsmd.getColumnType(i);
		}

		while (rs.next()){
			JSONObject contentItem=new JSONObject();
			for (int i=0;i<columnLabels.length;i++) {
				String columnLabel=columnLabels[i];
				int columnType=columnTypes[i];
				
				
				// A label that differs from the schema name only in case, such as USER_ID for
				// user_id, still finds its definition.
				CyrenoTableColumn columnDef=schema.ColumnMap.get(columnLabel);
				if(columnDef==null){//不区分大小写匹配列名
					for(String key_def:schema.ColumnMap.keySet()){
						if(key_def.equalsIgnoreCase(columnLabel)){
							columnDef=schema.ColumnMap.get(key_def);
							break;
						}
					}
				}
				Object columnObject=null;
				
				
				// The JDBC read follows the database type, and REAL is also read as a Double; the
				// conversion below then follows the schema type.
				if(columnType==Types.INTEGER){
					columnObject=rs.getInt(columnLabels[i]);
				}
				else if(columnType==Types.BIGINT){
					try {
						columnObject=rs.getBigDecimal(columnLabels[i]);
					} catch (Exception e) {
						columnObject=rs.getLong(columnLabels[i]);
					}
				}
                else if(columnType==Types.DOUBLE || columnType==Types.REAL){
                	columnObject=rs.getDouble(columnLabels[i]);
				}
                else if(columnType==Types.VARCHAR){//VARCHAR
                	columnObject=rs.getString(columnLabels[i]);
				}
				else if(columnType==Types.LONGVARCHAR){//TEXT
					columnObject=rs.getString(columnLabels[i]);
				}
				else{
					throw new MyException("");
				}
                if (rs.wasNull()){
                	columnObject=null;
                }
                
				// The output key is the schema's spelling of the name. A label with no definition
				// at all leaves columnDef null and throws here.
				String columnName=columnDef.Name;
				Object columnValue=null;
				if(columnObject!=null){
                	// LONG accepts either a Long or a BigDecimal from a BIGINT read and reduces it
                	// to a long.
                	if(columnDef.Type==CyrenoTableColumnEnum.LONG){
                		if(columnObject instanceof Long){
                			columnValue=((Long)columnObject).longValue();
                		}
                		else if(columnObject instanceof BigDecimal){
                			columnValue=((BigDecimal)columnObject).longValue();
                		}
                		else{
                			throw new Exception("CyrenoTableColumnEnum.LONG:"+columnObject.getClass().getName());
                		}
                	}
                	else if(columnDef.Type==CyrenoTableColumnEnum.DOUBLE || columnDef.Type==CyrenoTableColumnEnum.FLOAT){
                		columnValue=((Double)columnObject).doubleValue();
                	}
                	else if(columnDef.Type==CyrenoTableColumnEnum.STRING || columnDef.Type==CyrenoTableColumnEnum.COMPRESSSTRING){
                		// With NullValueConvert on, "" means null, which undoes the write side
                		// storing null as "".
                		if(columnObject.equals("") && columnDef.NullValueConvert==true){
                			columnObject=null;
                		}
                		columnValue=((String)columnObject);
                	}
                	else if(columnDef.Type==CyrenoTableColumnEnum.BOOLEAN){
                		// BOOLEAN is stored as an integer, and only 1 reads back as true.
                		columnValue=((Integer)columnObject==1);
                	}
                	else if(columnDef.Type==CyrenoTableColumnEnum.INT){
                		// Int is read back as a Long, as the HBase backend does.
                		columnValue=((Integer)columnObject).longValue();
                	}
                	else{
                		
                	}
                }
                else{
                	columnValue=null;
                }
                contentItem.put(columnName, columnValue);
			}
			result.add(contentItem);
        }
		rs.close();
		stmt.close();
		return result;
	}
	
	
	/**
	 * Accepts Integer, Long, BigInteger, Float, Double or BigDecimal. Any other type, Strings
	 * included, throws MyException.
	 */
	public static double param_to_double(Object columnObject) throws Exception{
		
		double result;
		if(columnObject instanceof Integer){
			result=((Integer)columnObject).doubleValue();
		}
		else if(columnObject instanceof Long){
			result=((Long)columnObject).doubleValue();
		}
		else if(columnObject instanceof BigInteger){
			result=((BigInteger)columnObject).doubleValue();
		}
		else if(columnObject instanceof Float){
			result=((Float)columnObject).doubleValue();
		}
		else if(columnObject instanceof Double){
			result=((Double)columnObject).doubleValue();
		}
		else if(columnObject instanceof BigDecimal){
			result=((BigDecimal)columnObject).doubleValue();
		}
		else{
			throw new MyException("");
		}
		return result;
	}
	
	/**
	 * Long and BigInteger are narrowed to their low 32 bits, so 4294967297L gives 1; Boolean gives
	 * 1 or 0. Other types throw.
	 */
	public static int param_to_int(Object columnObject) throws Exception{
		
		int result;
		if(columnObject instanceof Integer){
			result=((Integer)columnObject).intValue();
		}
		else if(columnObject instanceof Long){
			result=((Long)columnObject).intValue();
		}
		else if(columnObject instanceof BigInteger){
			result=((BigInteger)columnObject).intValue();
		}
		else if(columnObject instanceof Boolean){
			result=((Boolean)columnObject).booleanValue()?1:0;
		}
		else{
			throw new MyException("");
		}
		return result;
	}
	/**
	 * A BigDecimal loses any fraction (2.9 gives 2) and Boolean gives 1 or 0; other types, Double
	 * included, throw MyException.
	 */
	public static long param_to_long(Object columnObject) throws Exception{
		
		long result;
		if(columnObject instanceof Integer){
			result=((Integer)columnObject).longValue();
		}
		else if(columnObject instanceof Long){
			result=((Long)columnObject).longValue();
		}
		else if(columnObject instanceof BigInteger){
			result=((BigInteger)columnObject).longValue();
		}
		else if(columnObject instanceof BigDecimal){
			result=((BigDecimal)columnObject).longValue();
		}
		else if(columnObject instanceof Boolean){
			result=((Boolean)columnObject).booleanValue()?1:0;
		}
		else{
			throw new MyException("");
		}
		return result;
	}
}
