/*
 * Routes point reads, batch writes, deletes and criteria queries against a schema whose rows may
 * be spread over child tables, each named by a prefix of the split column value. Point reads and
 * batch writes group their input objects by child name, open wrappers through schema.connect and
 * index.connect, pass the batch to container.DatabaseImpl, and release the wrappers with unuse in
 * finally blocks. The query path takes several steps. It first expands "in" conditions into plain
 * criteria and matches each criterion against the primary key and every index. It then groups
 * criteria that can share one scan, picks the child tables to visit, and decides whether scan
 * order can satisfy OrderBy. Finally it scans each group and merges the results.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.async.AsyncJob;
import com.cyreno.database.second.SecondCriteria;
import com.cyreno.database.util.ITableWrapper;
import com.cyreno.util.common.JSONObjectComparator;
import com.cyreno.util.common.SplitUtil;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaWrapper;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter.RowRange;
import org.cyreno.util.common.ListUtil;
import org.cyreno.util.common.MyException;
import org.cyreno.util.json.FastJsonCompareUtil;
import org.cyreno.util.json.FastJsonUtil;
import org.cyreno.util.log.LogUtil;

/**
 * Holds only static methods and no fields. All state comes from the container, the schema and the
 * arguments of each call.
 */
public class CyrenoQueryUtil {
	/**
	 * Reads one object by its key through the same batch path as getDatas, using a one-element
	 * array. Returns the first element of the batch result, or null when that result is empty.
	 */
	public static JSONObject getData(SchemaRepositoryContainer container,CyrenoTableSchema schema,JSONObject InsertObject,JSONArray content,JSONArray ReturnColumns) throws Exception{
		JSONObject result=null;
		JSONArray InsertObjectsInner=new JSONArray();
		InsertObjectsInner.add(InsertObject);
		JSONArray InsertObjects_realInner;
		// For split tables the child name is taken from the object itself, so the split column
		// must be present and be a String.
		if (schema.table_type!=null && schema.table_type.startsWith("split_")){
			String split_value=(String)InsertObject.get(schema.split_column);
			// The child name is the first N characters of the split value, where N is looked up in
			// SplitUtil by table type. A missing split column or a value shorter than N throws
			// here.
			String child_name=split_value.substring(0,SplitUtil.split_type2child_length.get(schema.table_type));
			InsertObjects_realInner=getDatasInner(container,schema,child_name,InsertObjectsInner,content,ReturnColumns);
		}else{
			InsertObjects_realInner=getDatasInner(container,schema,null,InsertObjectsInner,content,ReturnColumns);
		}
		// When the child table does not exist, getDatasInner hands back the input array, so the
		// result is then InsertObject itself rather than a stored row.
		if (InsertObjects_realInner.size()>0){
			result=(JSONObject)InsertObjects_realInner.get(0);
		}
		return result;
	}
	/**
	 * Batch read by key. For split tables the inputs are bucketed by child name and each bucket is
	 * read with one batch_get against its child. Non-split tables make a single call.
	 */
	public static JSONArray getDatas(SchemaRepositoryContainer container,CyrenoTableSchema schema,JSONArray InsertObjects,JSONArray content,JSONArray ReturnColumns) throws Exception{
		if (schema.table_type!=null && schema.table_type.startsWith("split_")){
			Map<String,JSONArray> InsertObjectsMap=new HashMap<String,JSONArray>();
			for (int i=0;i<InsertObjects.size();i++){
				JSONObject InsertObject=(JSONObject)InsertObjects.get(i);
				String split_value=(String)InsertObject.get(schema.split_column);
				String child_name=split_value.substring(0,SplitUtil.split_type2child_length.get(schema.table_type));
				if (InsertObjectsMap.containsKey(child_name)==false){
					InsertObjectsMap.put(child_name,new JSONArray());
				}
				InsertObjectsMap.get(child_name).add(InsertObject);
			}
			JSONArray InsertObjects_real=new JSONArray();
			String[] child_nameArray = InsertObjectsMap.keySet().toArray(new String[0]);
			// Sorting fixes the order in which children are read. Results are appended child by
			// child, so the output is grouped by child name rather than following the caller's
			// input order.
			Arrays.sort(child_nameArray);
			for (String child_name:child_nameArray){
				JSONArray InsertObjectsInner=InsertObjectsMap.get(child_name);
				JSONArray InsertObjects_realInner=getDatasInner(container,schema,child_name,InsertObjectsInner,content,ReturnColumns);
				InsertObjects_real.addAll(InsertObjects_realInner);
			}
			return InsertObjects_real;
		}else{
			return getDatasInner(container,schema,null,InsertObjects,content,ReturnColumns);
		}
	}
	/**
	 * Runs one batch_get against a single table (child_name is null for unsplit tables) and
	 * releases the wrapper afterwards.
	 */
	private static JSONArray getDatasInner(SchemaRepositoryContainer container,CyrenoTableSchema schema,String child_name,JSONArray InsertObjects,JSONArray content,JSONArray ReturnColumns) throws Exception{
		//读取
		Map<String,Boolean> ReturnColumnsMap=new HashMap<String,Boolean>();
		// A null ReturnColumns means every column in schema.ColumnMap. The map is used as a set,
		// and its values are only ever true.
		if (ReturnColumns==null){
			for(Iterator<String> keyIter=schema.ColumnMap.keySet().iterator();keyIter.hasNext();){
				String key=keyIter.next();
				ReturnColumnsMap.put(key, true);
			}
		}else{
			for(int index_rcs=0;index_rcs<ReturnColumns.size();index_rcs++){
				String key=(String)ReturnColumns.get(index_rcs);
				ReturnColumnsMap.put(key, true);
			}
		}
		// With checking switched on, every input object must pass CheckKey before any table is
		// opened.
		if (CyrenoConstant.check_query){
			for (int i=0;i<InsertObjects.size();i++){
				JSONObject InsertObject=(JSONObject)InsertObjects.get(i);
				CyrenoQueryCheckUtil.CheckKey(schema,InsertObject);
			}
		}
		// Reads pass false for table creation, so a child that does not exist yet is not created
		// by a read.
		ITableWrapper table_wrapper=schema.connect(container,child_name,false);
		if (table_wrapper!=null){
			JSONArray InsertObjects_real;
			try{
				InsertObjects_real=container.DatabaseImpl.batch_get(schema,table_wrapper,InsertObjects,content,ReturnColumnsMap);
			}finally{
				// unuse runs in finally, so the wrapper is released even when batch_get throws.
				table_wrapper.unuse();
			}
			return InsertObjects_real;
		}else{
			// No table means nothing to read. The input objects are returned unchanged instead of
			// an empty array.
			return InsertObjects;
		}
	}
	
    /**
     * Lists every possible child name in a fixed window, from the start of 2000 up to but not
     * including 2031. Each step is formatted with yyyyMMddHH and cut to the child length for the
     * table type. Example: split_month gives 31 years times 12 months, 372 names. split_hour gives
     * 11,323 days times 24 hours, 271,752 names.
     */
    public static List<String> get_all_splits(CyrenoTableSchema schema) throws Exception{
    	List<String> result=new ArrayList<String>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		Date date_from=sdf.parse("2000010100");
		Date date_to=sdf.parse("2031010100");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date_from);
		// The loop stops at date_to, so no name is produced for the first period of 2031.
		while(calendar.getTime().getTime()<date_to.getTime()){
			String str = sdf.format(calendar.getTime());
			if (schema.table_type.equals("split_hour")){
				// Each branch cuts the same formatted string. Only the step added to the calendar
				// differs.
				result.add(str.substring(0,SplitUtil.split_type2child_length.get(schema.table_type)));
				calendar.add(calendar.HOUR_OF_DAY,1);
			}else if (schema.table_type.equals("split_day")){
				result.add(str.substring(0,SplitUtil.split_type2child_length.get(schema.table_type)));
				calendar.add(calendar.DATE,1);
			}else if (schema.table_type.equals("split_month")){
				result.add(str.substring(0,SplitUtil.split_type2child_length.get(schema.table_type)));
				calendar.add(calendar.MONTH, 1);
			}else{
				// Any table type other than hour, day or month falls here and advances by one
				// year.
				result.add(str.substring(0,SplitUtil.split_type2child_length.get(schema.table_type)));
				calendar.add(calendar.YEAR,1);
			}
		} 
		return result;
    }
	/**
	 * Narrows child_nameList to the children that the criteria can touch. The result is the union
	 * over all criteria, sorted ascending. Throws for an unknown table type, a null split value,
	 * or a split value that is neither a String nor a JSONObject.
	 */
	private static List<String> get_splits(CyrenoTableSchema schema,List<String> child_nameList,List<JSONObject> CriteriaList) throws MyException{
		List<String> child_nameNeed=new ArrayList<String>();
		// Appending the suffix to a child name gives the first instant of that child's period, so
		// it can be compared with a full timestamp bound. For a month child such as 201905, the
		// suffix gives 20190501000000.
		String suffix;
		if (schema.table_type.equals("split_hour")){
			suffix="0000";
		}else if (schema.table_type.equals("split_day")){
			suffix="000000";
		}else if (schema.table_type.equals("split_month")){
			suffix="01000000";
		}else if (schema.table_type.equals("split_year")){
			suffix="0101000000";
		}else{
			throw new MyException(new StringBuilder("get_splits error table_type:").append(schema.table_type).toString());
		}
		// Each criterion adds its own children to child_nameNeed.
		for (JSONObject CriteriaInner:CriteriaList){
			// A criterion that names the split column limits the children. The else branch handles
			// criteria without it.
			if (CriteriaInner.containsKey(schema.split_column)){
				Object split_valueObject=CriteriaInner.get(schema.split_column);
				if (split_valueObject==null){
					throw new MyException(new StringBuilder("CyrenoAgent: split_column:").append(schema.split_column).append(" can't be null").toString());
				}else{
					// An equality value selects exactly its own prefix. The prefix is not checked
					// against child_nameList here, so later connect and valid() calls decide
					// whether that child is used.
					if (split_valueObject instanceof String){
						String split_value = (String)split_valueObject;
						String child_name=split_value.substring(0, SplitUtil.split_type2child_length.get(schema.table_type));
						ListUtil.Merge(child_nameNeed, child_name);
					}else if (split_valueObject instanceof JSONObject){
						JSONObject split_value=(JSONObject)split_valueObject;
						List<String> child_nameListInner=new ArrayList<String>();
						// A copy is filtered so that removals for this criterion do not shrink the
						// list seen by the next criterion.
						child_nameListInner.addAll(child_nameList);
						// $gt and $gte are handled the same way at child granularity. The child
						// holding the bound can still contain later values, so only children whose
						// names sort before the cut bound are removed.
						if (split_value.containsKey("$gt")){
							String value = (String)split_value.get("$gt");
							String child_name=value;
							int child_length=SplitUtil.split_type2child_length.get(schema.table_type);
							// A bound no longer than the child length is compared as given,
							// without cutting.
							if (value.length()>child_length){
								child_name=value.substring(0,child_length);
							}
							for (int i=child_nameListInner.size()-1;i>=0;i--){
								String month=child_nameListInner.get(i);
								if (month.compareTo(child_name)<0){
									child_nameListInner.remove(i);
								}
							}
						}
						if (split_value.containsKey("$gte")){
							String value = (String)split_value.get("$gte");
							String child_name=value;
							int child_length=SplitUtil.split_type2child_length.get(schema.table_type);
							if (value.length()>child_length){
								child_name=value.substring(0,child_length);
							}
							for (int i=child_nameListInner.size()-1;i>=0;i--){
								String month=child_nameListInner.get(i);
								if (month.compareTo(child_name)<0){
									child_nameListInner.remove(i);
								}
							}
						}
						// $lt removes every child whose first instant is at or after the bound.
						// Example: with $lt 20190501000000, child 201905 pads to an equal string
						// and is removed.
						if (split_value.containsKey("$lt")){
							String value = (String)split_value.get("$lt");
							for (int i=child_nameListInner.size()-1;i>=0;i--){
								String child_name=child_nameListInner.get(i);
								if (new StringBuilder(child_name).append(suffix).toString().compareTo(value)>=0){
									child_nameListInner.remove(i);
								}
							}
						}
						// $lte removes only children starting strictly after the bound. With $lte
						// 20190501000000, child 201905 is kept.
						if (split_value.containsKey("$lte")){
							String value = (String)split_value.get("$lte");
							
							for (int i=child_nameListInner.size()-1;i>=0;i--){
								String child_name=child_nameListInner.get(i);
								if (new StringBuilder(child_name).append(suffix).toString().compareTo(value)>0){
									child_nameListInner.remove(i);
								}
							}
						}
						// Adds the surviving children for this range to the running union.
						ListUtil.MergeList(child_nameNeed, child_nameListInner);
					}else{
						throw new MyException(new StringBuilder("CyrenoAgent: split_column:") .append(schema.split_column).append(" can't be ").append(split_valueObject.getClass().getName()).toString());
					}
				}
			}else{
				// A criterion without the split column can match rows in any child, so every known
				// child is added. The loop stops, because nothing more can be added after that.
				ListUtil.MergeList(child_nameNeed, child_nameList);
				break;
			}
		}
		// The ascending order is the order in which children are scanned. query reverses the list
		// for descending scans.
		Collections.sort(child_nameNeed);
		return child_nameNeed;
	}
	/**
	 * Builds one SchemaWrapper per child table to visit, or a single one for unsplit tables or an
	 * explicit query_month. has_data opens the data table. has_index opens the index tables. A
	 * non-null index_name keeps only that index open. Wrappers whose valid() is false are left out
	 * of the list.
	 */
	public static List<SchemaWrapper> getSchemaWrapperList(SchemaRepositoryContainer container,CyrenoTableSchema schema,String query_month,boolean create_split_table,List<JSONObject> CriteriaList,boolean has_data,boolean has_index,String index_name) throws Exception{
		List<SchemaWrapper> schemaWrapperList=new ArrayList<SchemaWrapper>();
		
		if (schema.table_type!=null && schema.table_type.startsWith("split_")){
			// With no query_month, the children are chosen from those that exist and are then
			// narrowed by the criteria. A given query_month is used directly as the only child.
			if (query_month==null){
				String zkpath_namespace=new StringBuilder("/cyreno/ns/").append(schema.Namespace).toString();
				// The children that actually exist are read from ZooKeeper under
				// /cyreno/ns/<Namespace>/hash_exist/<table_name>.
				List<String> child_nameList=container.ZK.getChildren(new StringBuilder(zkpath_namespace).append("/hash_exist").append("/").append(schema.table_name).toString(),false);
				List<String> child_nameNeed=get_splits(schema,child_nameList,CriteriaList);
				// Each chosen child gets its own data and index wrappers. create_split_table
				// decides whether a missing child is created on connect.
				for (String child_name:child_nameNeed){
					ITableWrapper dataWrapper=null;
					if (has_data==true){
						dataWrapper=schema.connect(container,child_name,create_split_table);
					}
					List<ITableWrapper> wrapperIndexs=new ArrayList<ITableWrapper>();
					if (has_index==true){
						// The index list always has one slot per entry of schema.Indexes, with
						// null for skipped indexes, so positions stay aligned with index_index.
						for (int i=0;i<schema.Indexes.size();i++){
							CyrenoTableIndex index=schema.Indexes.get(i);
							ITableWrapper indexWrapper;
							// With an index_name filter, every other index gets a null slot
							// instead of a connection.
							if (index_name!=null && index.index_name.equals(index_name)==false){
								indexWrapper=null;
							}else{
								indexWrapper=index.connect(container,child_name,create_split_table);
							}
							wrapperIndexs.add(indexWrapper);
						}
					}
					SchemaWrapper schemaWrapper=new SchemaWrapper(child_name,dataWrapper,wrapperIndexs);
					// A wrapper is kept only if valid() accepts it, so a child that could not be
					// opened drops out quietly instead of failing the query.
					if (schemaWrapper.valid()){
						schemaWrapperList.add(schemaWrapper);
					}
				}
				return schemaWrapperList;
			}else{
				// Same wrapper building as above, for the single child named by query_month.
				ITableWrapper dataWrapper=null;
				if (has_data==true){
					dataWrapper=schema.connect(container,query_month,create_split_table);
				}
				List<ITableWrapper> wrapperIndexs=new ArrayList<ITableWrapper>();
				if (has_index==true){
					for (int i=0;i<schema.Indexes.size();i++){
						CyrenoTableIndex index=schema.Indexes.get(i);
						ITableWrapper indexWrapper;
						if (index_name!=null && index.index_name.equals(index_name)==false){
							indexWrapper=null;
						}else{
							indexWrapper=index.connect(container,query_month,create_split_table);
						}
						wrapperIndexs.add(indexWrapper);
					}
				}
				SchemaWrapper schemaWrapper=new SchemaWrapper(query_month,dataWrapper,wrapperIndexs);
				if (schemaWrapper.valid()){
					schemaWrapperList.add(schemaWrapper);
				}
				return schemaWrapperList;
			}
		}else{
			// Unsplit table: one wrapper with a null child name, and no table creation.
			ITableWrapper dataWrapper=null;
			if (has_data==true){
				dataWrapper=schema.connect(container,null,false);
			}
			List<ITableWrapper> wrapperIndexs=new ArrayList<ITableWrapper>();
			if (has_index==true){
				for (int i=0;i<schema.Indexes.size();i++){
					CyrenoTableIndex index=schema.Indexes.get(i);
					ITableWrapper indexWrapper;
					if (index_name!=null && index.index_name.equals(index_name)==false){
						indexWrapper=null;
					}else{
						indexWrapper=index.connect(container,null,false);
					}
					wrapperIndexs.add(indexWrapper);
				}
			}
			SchemaWrapper schemaWrapper=new SchemaWrapper(null,dataWrapper,wrapperIndexs);
			if (schemaWrapper.valid()){
				schemaWrapperList.add(schemaWrapper);
			}
			return schemaWrapperList;
		}
	}
	/**
	 * Turns the value of an "in" condition into a set of values. A JSONArray is taken literally. A
	 * JSONObject with QueryType is run as a subquery. A JSONObject with SetOperator combines
	 * nested sets recursively. Any other input throws.
	 */
	public static Set<Object> parse_set(SchemaRepositoryContainer container,Object inObject) throws Exception{
		if (inObject instanceof JSONObject){
			JSONObject inObjectJSON=(JSONObject)inObject;
			if (inObjectJSON.containsKey("QueryType")){
				// The subquery goes through container.agent.Query. The values in its "Content"
				// array become the set.
				JSONObject queryResultInner=container.agent.Query(inObjectJSON);
				JSONArray valueArray=(JSONArray)queryResultInner.get("Content");
				return FastJsonUtil.ValueArray2ValueSet(valueArray);
			}else if (inObjectJSON.containsKey("SetOperator")){
				String SetOperator=(String)inObjectJSON.get("SetOperator");
				// or and and take any number of operands from SetArray, each parsed recursively,
				// so sets can nest to any depth.
				if (SetOperator.equals("or") || SetOperator.equals("and")){
					List<Set<Object>> valueSetList=new ArrayList<Set<Object>>();
					JSONArray SetArray=(JSONArray)inObjectJSON.get("SetArray");
					for (int i=0;i<SetArray.size();i++){
						Object SetArrayItem=SetArray.get(i);
						Set<Object> innerSet=parse_set(container,SetArrayItem);
						valueSetList.add(innerSet);
					}
					if (SetOperator.equals("or")){
						return FastJsonUtil.ValueSet_or(valueSetList);
					}else{
						return FastJsonUtil.ValueSet_and(valueSetList);
					}
				}else if (SetOperator.equals("sub")){
					Set<Object> innerSet1=parse_set(container,inObjectJSON.get("Set1"));
					Set<Object> innerSet2=parse_set(container,inObjectJSON.get("Set2"));
					return FastJsonUtil.ValueSet_sub(innerSet1,innerSet2);
				}else{
					throw new MyException(new StringBuilder("SetOperator cant be ").append(SetOperator).toString());
				}
			}else{
				throw new MyException("QueryType or SetOperator not exist");
			}
		}else if(inObject instanceof JSONArray){
			JSONArray inObjectArray=(JSONArray)inObject;
			return FastJsonUtil.ValueArray2ValueSet(inObjectArray);
		}else{
			throw new MyException(new StringBuilder("seperate_in: ").append(inObject).toString());
		}
	}
	/**
	 * Expands every column whose condition is {"in": ...} into one criterion per combination of
	 * values, keeping the other columns as they are. Example: a in [1,2] and b in [x,y,z] gives 6
	 * criteria, each with a scalar a and b.
	 */
	private static List<JSONObject> seperate_in(SchemaRepositoryContainer container,JSONObject Criteria) throws Exception{
		List<JSONObject> result=new ArrayList<JSONObject>();
		List<String> inColumnList = new ArrayList<String>();
		List<JSONArray> inValueArrayList = new ArrayList<JSONArray>();
		int zuhe=1;
		for(Iterator<String> keyIter=Criteria.keySet().iterator();keyIter.hasNext();){
			String key=keyIter.next();
			Object value=Criteria.get(key);
			// Only JSONObject conditions with an "in" key are expanded. Range objects and scalars
			// are copied unchanged.
			if (value!=null && value instanceof JSONObject){
				JSONObject valueJSON=(JSONObject)value;
				if (valueJSON.containsKey("in")){
					Object inObject=valueJSON.get("in");
					Set<Object> valueSet=parse_set(container,inObject);
					JSONArray valueArray=FastJsonUtil.ValueSet2ValueArray(valueSet);
					inColumnList.add(key);inValueArrayList.add(valueArray);
					// zuhe is the product of the set sizes. An empty set makes it 0, so the loop
					// below produces no criteria and the query then finds no groups.
					zuhe*=valueArray.size();
				}
			}
		}
		if (inColumnList.size()!=0){
			for (int index_zuhe=0;index_zuhe<zuhe;index_zuhe++){
				// index_zuhe is read as a mixed-radix number, with one digit per in column.
				// Example with sizes 2 and 3: index 4 gives a at 4%2=0, then tmp=2, and b at
				// 2%3=2, so a=1 and b=z.
				int tmp=index_zuhe;
				int[] indexArray=new int[inColumnList.size()];
				for (int ii=0;ii<inColumnList.size();ii++){
					JSONArray valueArray=inValueArrayList.get(ii);
					indexArray[ii]=tmp % valueArray.size();
					tmp /= valueArray.size();
				}
				JSONObject CriteriaInner=new JSONObject();
				for (int ii=0;ii<inColumnList.size();ii++){
					String column=inColumnList.get(ii);
					JSONArray valueArray=inValueArrayList.get(ii);
					CriteriaInner.put(column,valueArray.get(indexArray[ii]));
				}
				// Every non-in column is copied into each combination, so all expanded criteria
				// share the same other conditions.
				for(Iterator<String> keyIter=Criteria.keySet().iterator();keyIter.hasNext();){
					String key=keyIter.next();
					Object value=Criteria.get(key);
					boolean exist=false;
					for (String inColumn:inColumnList){
						if (inColumn.equals(key)){
							exist=true;break;
						}
					}
					if (exist==false){
						CriteriaInner.put(key,value);
					}
				}
				result.add(CriteriaInner);
			}
			return result;
		}else{
			result.add(Criteria);
			return result;
		}
	}
	/**
	 * Entry point without UniqueReturnColumn. It forwards to the full overload. For updates on the
	 * tables work_order and table_index_data, it also logs the matching rows before and after the
	 * update.
	 */
	public static CyrenoQueryResult query(SchemaRepositoryContainer container ,CyrenoTableSchema schema,String query_month,String QueryType,JSONArray ReturnColumns,JSONObject Criteria,JSONArray Criterias,JSONArray SecondCriteria,JSONArray OrderBy,JSONObject Limit,JSONObject Set,String ExportZip,AsyncJob job)throws Exception{
		// The flag is a local constant, so the before and after logging depends only on QueryType
		// and the table name.
		boolean update_check=true;
		if (update_check==true && QueryType.equals("update") && (schema.table_name.equals("work_order") || schema.table_name.equals("table_index_data"))){
			String uuid=UUID.randomUUID().toString();
			AsyncJob jobInner=new AsyncJob(uuid,null);
			LogUtil.warn(new StringBuilder("update_check_sql:")
				.append(schema.table_name).append(query_month==null?"":new StringBuilder("_").append(query_month).toString()).append("\n")
				.append("Criteria:").append(Criteria!=null?FastJsonUtil.toFormatString(Criteria):FastJsonUtil.toFormatString(Criterias)).append("\n")
				.append("Set:").append(FastJsonUtil.toFormatString(Set)).toString());
			// The snapshot is a plain select with the same criteria and its own AsyncJob, so it
			// does not touch the caller's job. OrderBy, Limit and Set are left out.
			CyrenoQueryResult resultInner=query(container ,schema,query_month,"select",null,null,Criteria,Criterias,SecondCriteria,null,null,null,null,jobInner);
			LogUtil.warn(new StringBuilder("update_check_old:").append(resultInner.content.size()).append("\t").append(FastJsonUtil.toFormatString(resultInner.content)).toString());
		}
		// The real operation always passes null for UniqueReturnColumn, so results are cut only by
		// ReturnColumns.
		CyrenoQueryResult result=query(container ,schema,query_month,QueryType,null,ReturnColumns,Criteria,Criterias,SecondCriteria,OrderBy,Limit,Set,ExportZip,job);
		if (update_check==true && QueryType.equals("update") && (schema.table_name.equals("work_order") || schema.table_name.equals("table_index_data"))){
			String uuid=UUID.randomUUID().toString();
			AsyncJob jobInner=new AsyncJob(uuid,null);
			CyrenoQueryResult resultInner=query(container ,schema,query_month,"select",null,null,Criteria,Criterias,SecondCriteria,null,null,null,null,jobInner);
			LogUtil.warn(new StringBuilder("update_check_new:").append(resultInner.content.size()).append("\t").append(FastJsonUtil.toFormatString(resultInner.content)).toString());
			// match stays true only if every row read after the update contains all of Set. The
			// outcome is only logged. The result of the real operation is returned either way.
			boolean match=true;
			for (int i=0;i<resultInner.content.size();i++){
				JSONObject item=(JSONObject)resultInner.content.get(i);
				if (FastJsonCompareUtil.Instance().Contain(item,Set)==false){
					match=false;break;
				}
			}
			LogUtil.warn(new StringBuilder("update_check_result:").append(match).toString());
			return result;
		}else{
			return result;
		}
	}
	/**
	 * Runs a select, select_count, update, delete or export. Criteria is used when non-null,
	 * otherwise each element of Criterias. The method groups the criteria into scans over the key
	 * or one index, chooses the child tables, decides whether the scan order can supply OrderBy
	 * and Limit, then scans and merges the results. It returns only from inside the while loop,
	 * once every criterion has been grouped.
	 */
	public static CyrenoQueryResult query(SchemaRepositoryContainer container ,CyrenoTableSchema schema,String query_month,String QueryType,String UniqueReturnColumn,JSONArray ReturnColumns,JSONObject Criteria,JSONArray Criterias,JSONArray SecondCriteria,JSONArray OrderBy,JSONObject Limit,JSONObject Set,String ExportZip,AsyncJob job)throws Exception{
		if (CyrenoConstant.check_query){
			if (Criteria==null){
				for (int i=0;i<Criterias.size();i++){
					JSONObject CriteriaInner=(JSONObject)Criterias.get(i);
					CyrenoQueryCheckUtil.CheckCriteria(schema,CriteriaInner);
				}
			}else{
				CyrenoQueryCheckUtil.CheckCriteria(schema,Criteria);
			}
		}
		// An update may not set any key column. All offending columns are joined with spaces in
		// one exception message.
		if (QueryType.equals("update")){
			boolean contain_key=false;
			StringBuffer key_sb=new StringBuffer();
			for (Iterator<String> iter=Set.keySet().iterator();iter.hasNext();){
				String column=iter.next();
				if (schema.KeyMap.containsKey(column)){
					contain_key=true;
					if (key_sb.length()>0){
						key_sb.append(" ");
					}
					key_sb.append(column);
				}
			}
			if (contain_key){
				throw new MyException(new StringBuilder("CyrenoQueryCheck: you can't update key:").append(key_sb.toString()).toString());
			}else{
				if (CyrenoConstant.check_query){
					CyrenoQueryCheckUtil.CheckSet(schema,Set);
				}
			}
		}
		
		// Every criterion is expanded first, so each entry of CriteriaList holds only plain values
		// and range objects.
		List<JSONObject> CriteriaList=new ArrayList<JSONObject>();
		if (Criteria==null){
			for (int i=0;i<Criterias.size();i++){
				JSONObject CriteriaInner=(JSONObject)Criterias.get(i);
				CriteriaList.addAll(seperate_in(container,CriteriaInner));
			}
		}else{
			CriteriaList.addAll(seperate_in(container,Criteria));
		}
		
		SecondCriteria scObject=null;
		if (SecondCriteria!=null){
			scObject=new SecondCriteria(container,schema,SecondCriteria);
		}
		List<List<CyrenoCriteriaMatchItem>> matchItemListList=new ArrayList<List<CyrenoCriteriaMatchItem>>();
		for (int i=0;i<CriteriaList.size();i++){
			JSONObject CriteriaInner=CriteriaList.get(i);
			List<CyrenoCriteriaMatchItem> matchItemList=new ArrayList<CyrenoCriteriaMatchItem>();
			// A match against the primary key is marked with index_index -1. Index matches carry
			// their position in schema.Indexes.
			CyrenoCriteriaMatchItem matchItem=CyrenoCriteriaMatchUtil.CriteriaMatch(schema,schema.Key,CriteriaInner);
			if (matchItem!=null){
				matchItem.index_index=-1;
				matchItemList.add(matchItem);
			}
			for (int ii=0;ii<schema.Indexes.size();ii++){
				CyrenoTableIndex index_schema=schema.Indexes.get(ii);
				CyrenoCriteriaMatchItem indexMatchItem=CyrenoCriteriaMatchUtil.CriteriaMatch(schema,index_schema.Key,CriteriaInner);
				if (indexMatchItem!=null){
					indexMatchItem.index_index=ii;
					matchItemList.add(indexMatchItem);
				}
			}
			// A criterion that matches neither the key nor any index cannot be turned into a row
			// range, so the whole query fails.
			if (matchItemList.size()==0){
				throw new MyException(new StringBuilder("CyrenoAgent: Criteria error \n").append(FastJsonUtil.toFormatString(CriteriaInner)).toString());
			}else{
				matchItemListList.add(matchItemList);
			}
		}
		List<CyrenoCriteriaGroup> groupList=new ArrayList<CyrenoCriteriaGroup>();
		// matchItemUsed[i] marks that criterion i has been placed in a group. Each criterion ends
		// up in exactly one group.
		boolean[] matchItemUsed=new boolean[matchItemListList.size()];
		for (int i=0;i<CriteriaList.size();i++){
			matchItemUsed[i]=false;
		}
		while(true){
			// 在未使用的条件中，找匹配索引字段最多的一项
			CyrenoCriteriaMatchItem best_matchItem=null;int best_i=-1;
			for (int i=0;i<CriteriaList.size();i++){
				if (matchItemUsed[i]==false){
					List<CyrenoCriteriaMatchItem> matchItemList=matchItemListList.get(i);
					for (int ii=0;ii<matchItemList.size();ii++){
						CyrenoCriteriaMatchItem matchItem=matchItemList.get(ii);
						// Ties keep the first item found, because the comparison is strict. An
						// earlier criterion wins, and within a criterion the key match wins over
						// index matches.
						if (best_matchItem==null){
							best_matchItem=matchItem;best_i=i;
						}else if (best_matchItem.matched<matchItem.matched){
							best_matchItem=matchItem;best_i=i;
						}
					}
				}
			}
			if (best_matchItem!=null){
				// The new group starts from the best item: its key or index, its row range, its
				// otherCriteria and its value filters. All groups share the one SecondCriteria
				// object.
				CyrenoCriteriaGroup group=new CyrenoCriteriaGroup();
				group.index_index=best_matchItem.index_index;
				group.CriteriaList.add(CriteriaList.get(best_i));
				group.itemListOfGroup.add(best_matchItem);
				group.rangeList_old.add(new RowRange(best_matchItem.bytes_gt,best_matchItem.bytes_gt_include,best_matchItem.bytes_lt,best_matchItem.bytes_lt_include));
				group.otherCriteria=best_matchItem.otherCriteria;
				group.valueFilterList=best_matchItem.valueFilterList;
				group.scObject=scObject;
				matchItemUsed[best_i]=true;
				// Any unused criterion is joined if one of its match items uses the same key or
				// index and has equal otherCriteria. Those criteria then differ only in their
				// ranges and can share one scan.
				for (int i=0;i<CriteriaList.size();i++){
					if (matchItemUsed[i]==false){
						List<CyrenoCriteriaMatchItem> matchItemList=matchItemListList.get(i);
						for (int ii=0;ii<matchItemList.size();ii++){
							CyrenoCriteriaMatchItem matchItem=matchItemList.get(ii);
							//如果在同一个索引中，并且其他条件相同
							if (matchItem.index_index==best_matchItem.index_index && FastJsonCompareUtil.Instance().Compare(matchItem.otherCriteria,best_matchItem.otherCriteria)){
								group.itemListOfGroup.add(matchItem);
								matchItemUsed[i]=true;
								group.CriteriaList.add(CriteriaList.get(i));
								group.rangeList_old.add(new RowRange(matchItem.bytes_gt,matchItem.bytes_gt_include,matchItem.bytes_lt,matchItem.bytes_lt_include));
								// Only the first suitable item of a criterion is taken, so a
								// criterion adds exactly one range.
								break;
							}
						}
					}
				}
				//合并起止行相同的range
				for (RowRange rr_old:group.rangeList_old){
					// Ranges with the same start and stop rows become one, with each bound
					// inclusive if either side was. Example: (s, exclusive, e, inclusive) plus (s,
					// inclusive, e, exclusive) gives (s, inclusive, e, inclusive).
					int index_exist=-1;RowRange rr_exist=null;
					for (int index_tmp=0;index_tmp<group.rangeList_new.size();index_tmp++){
						RowRange rr_new=group.rangeList_new.get(index_tmp);
						if (Arrays.equals(rr_new.getStartRow(),rr_old.getStartRow()) && Arrays.equals(rr_new.getStopRow(),rr_old.getStopRow())){
							index_exist=index_tmp;rr_exist=rr_new;break;
						}
					}
					if (rr_exist!=null){
						boolean startRowInclusive=(rr_exist.isStartRowInclusive() || rr_old.isStartRowInclusive());
						boolean stopRowInclusive=(rr_exist.isStopRowInclusive() || rr_old.isStopRowInclusive());
						// When the existing range already has both flags, nothing changes.
						// Otherwise it is replaced by the widened range.
						if (startRowInclusive==rr_exist.isStartRowInclusive() && stopRowInclusive==rr_exist.isStopRowInclusive()){
							//已有的range已经覆盖
						}else{
							group.rangeList_new.remove(index_exist);
							group.rangeList_new.add(new RowRange(rr_exist.getStartRow(),startRowInclusive,rr_exist.getStopRow(),stopRowInclusive));
						}
					}else{
						group.rangeList_new.add(rr_old);
					}
				}
				groupList.add(group);
				if (CyrenoConstant.printCriteriaGroup){
					print(schema,group);
				}
			}else{
				// No unused criterion remains, so grouping is done and the query runs.
				long Final_Limit_Skip=0;
				// Final_ values hold the caller's paging. The plain Limit_ values are what the
				// scan receives, and they stay at 0 and Integer.MAX_VALUE unless sorting happens
				// in the database.
				long Final_Limit_Count=Integer.MAX_VALUE;
				long Limit_Skip=0;
				long Limit_Count=Integer.MAX_VALUE;
				// Only select honours Limit. Other query types always process every matching row.
				if (QueryType.equals("select")){
					if (Limit!=null){
						Long Skip_tmp=FastJsonUtil.getLong(Limit,"Skip");
						Long Count_tmp=FastJsonUtil.getLong(Limit,"Count");
						if (Skip_tmp!=null){
							Final_Limit_Skip=Skip_tmp;
						}
						if (Count_tmp!=null){
							Final_Limit_Count=Count_tmp;
						}
					}
				}
				//check if order by in hbase
				JSONArray OrderByReal=null;
				boolean SortAsc=true;
				Boolean SortInDB;
				// Sorting in the database is possible only for a select with a single group. With
				// no OrderBy the scan order is accepted as the result order.
				if (QueryType.equals("select")==false){
					SortInDB=false;
				}else if (groupList.size()>1){
					SortInDB=false;
				}else if (OrderBy==null || OrderBy.size()==0){
					SortInDB=true;
				}else{
					CyrenoCriteriaGroup group=groupList.get(0);
					String[] keys;
					// The sort check uses the key columns of the group's index, or the primary key
					// for index_index -1.
					if (group.index_index==-1){
						keys=schema.Key;
					}else{
						keys=schema.Indexes.get(group.index_index).Key;
					}
					List<String> splits=new ArrayList<String>();
					if (schema.table_type!=null && schema.table_type.startsWith("split_")){
						if (query_month==null){
							// With no query_month, the children counted here come from the fixed
							// window in get_all_splits narrowed by the group's criteria, not from
							// the children that exist.
							List<String> all_splits=get_all_splits(schema);
							splits=get_splits(schema,all_splits,group.CriteriaList);
						}else{
							splits.add(query_month);
						}
					}
					//group的key条件，可以保证等于的个数
					int max_equal_small=0;//第个keyIndex，小索引中等于的过滤字段个数
					
					JSONObject criteriaInner=group.CriteriaList.get(0);
					// max_equal_small counts the leading key columns fixed by a plain value in the
					// group's first criterion. Example: keys [a,b,c] with {a:1,b:{$gt:2}} give 1,
					// because b is a range.
					for (int index_key=0;index_key<keys.length;index_key++){
						String keyItem=keys[index_key];
						if (criteriaInner.containsKey(keyItem)==false){
							break;
						}else{
							Object value=criteriaInner.get(keyItem);
							if (value!=null && (value instanceof JSONObject || value instanceof JSONArray)){
								break;
							}else{
								max_equal_small=index_key+1;
							}
						}
					}
					if (schema.table_type!=null && schema.table_type.startsWith("split_")){
						if (splits.size()>1){
							//查询到多个子表
							if (group.CriteriaList.size()>1){
								SortInDB=false;
							}else{
								// index_split is the position of the split column in the keys, or
								// -1 if the split column is not a key.
								int index_split=-1;
								for (int index_key=0;index_key<keys.length;index_key++){
									String keyItem=keys[index_key];
									if (keyItem.equals(schema.split_column)){
										index_split=index_key;
										break;
									}
								}
								// Row order holds across children only if every key column before
								// the split column is fixed by equality. Example: split column at
								// position 2 with max_equal_small 1 forces sorting in memory.
								if (max_equal_small<index_split){
									SortInDB=false;
								}else{
									//OrderBy和第index_key列的位置相同，判断2个orderby和keys中的index_key个key是否完全相同
									JSONArray OrderBy_tmp=new JSONArray();
									// When Match accepts OrderBy against the keys from
									// max_equal_small, the order it writes into OrderBy_tmp is the
									// one the scan uses.
									if (CyrenoOrderByUtil.Match(keys, max_equal_small, OrderBy,OrderBy_tmp)==true){
										SortInDB=true;
										OrderByReal=OrderBy_tmp;
									}else{
										SortInDB=false;
									}
								}
							}
						}else{
							//查询到1个子表
							if (group.CriteriaList.size()>1){
								if (CyrenoOrderByUtil.Match(keys, OrderBy)==true){
									//OrderBy和第0列的位置相同，判断2个orderby和keys是否完全相同
									JSONObject OrderBy_first=(JSONObject)OrderBy.get(0);
									// With several ranges in one table, only an ascending OrderBy
									// that Match accepts is left to the scan. Descending order is
									// sorted in memory.
									boolean AscTmp=(boolean)OrderBy_first.get("Asc");
									if (AscTmp==false){
										SortInDB=false;
									}else{
										SortInDB=true;
									}
								}else{
									SortInDB=false;
								}
							}else{
								JSONArray OrderBy_tmp=new JSONArray();
								if (CyrenoOrderByUtil.Match(keys, max_equal_small, OrderBy,OrderBy_tmp)==true){
									SortInDB=true;
									OrderByReal=OrderBy_tmp;
								}else{
									SortInDB=false;
								}
							}
						}
					}else{
						if (group.CriteriaList.size()>1){
							//查询到多个rowkey
							if (CyrenoOrderByUtil.Match(keys, OrderBy)==true){
								//OrderBy和第0列的位置相同，判断2个orderby和keys是否完全相同
								JSONObject OrderBy_first=(JSONObject)OrderBy.get(0);
								// Same rule as for a single child with several criteria: ascending
								// only.
								boolean AscTmp=(boolean)OrderBy_first.get("Asc");
								if (AscTmp==false){
									SortInDB=false;
								}else{
									SortInDB=true;
								}
							}else{
								SortInDB=false;
							}
						}else{
							//如果查询到一个rowkey
							JSONArray OrderBy_tmp=new JSONArray();
							//判断OrderBy是否和keys中第max_equal_small位置相同
							if (CyrenoOrderByUtil.Match(keys, max_equal_small, OrderBy,OrderBy_tmp)==true){
								// One range in an unsplit table: the order Match writes becomes
								// OrderByReal.
								SortInDB=true;
								OrderByReal=OrderBy_tmp;
							}else{
								SortInDB=false;
							}
						}
					}
				}
				
				// When the database sorts, the direction is taken from the first OrderByReal
				// entry, and the caller's Skip and Count are passed to the scan.
				if (SortInDB==true){
					if (OrderByReal!=null && OrderByReal.size()>0){
						JSONObject OrderByReal_first=(JSONObject)OrderByReal.get(0);
						SortAsc=(boolean)OrderByReal_first.get("Asc");
					}
					Limit_Skip=Final_Limit_Skip;
					Limit_Count=Final_Limit_Count;
				}
				if (CyrenoConstant.printCriteriaGroup){
					LogUtil.warn(new StringBuilder("SortInDB:").append(schema.Namespace).append(" ").append(schema.table_name)
						.append(query_month!=null?new StringBuilder("_").append(query_month).toString():"").append("\n")
						.append(Criteria!=null?FastJsonUtil.toString(Criteria):FastJsonUtil.toString(Criterias)).append("\n")
						.append(OrderBy!=null?FastJsonUtil.toString(OrderBy):"").append("\n")
						.append("SortInDB:").append(SortInDB).append("\n")
						.append("SortAsc:").append(SortAsc).toString());
				}
				// These query types handle only one group. Several groups, such as an in over key
				// columns that falls into different indexes, are rejected here.
				if (QueryType.equals("select_count") || QueryType.equals("update") || QueryType.equals("delete") || QueryType.equals("export")){
					if (groupList.size()>1){
						throw new MyException(new StringBuilder("CyrenoAgent: ").append(QueryType).append(" group can't be ").append(groupList.size()).toString());
					}
				}else if (QueryType.equals("select")){
					// A buffered select streams rows through job.brs, so it needs one group read
					// in final order. Merging or sorting in memory is not possible.
					if (job.brs!=null){
						if (groupList.size()>1){
							throw new MyException(new StringBuilder("CyrenoAgent: ").append(QueryType).append(" buffered group can't be ").append(groupList.size()).toString());
						}
						if (SortInDB==false){
							throw new MyException(new StringBuilder("CyrenoAgent: ").append(QueryType).append(" buffered group can't order by in memory").toString());
						}
					}
				}
				CyrenoQueryResult result=new CyrenoQueryResult();
				JSONArray content=new JSONArray();
				ZipArchiveOutputStream out=null;
				// For export the zip file at ExportZip is opened before scanning. The scan writes
				// into out.
				if (QueryType.equals("export")){
					out=new ZipArchiveOutputStream( new FileOutputStream( ExportZip ));
				}
				for (int index_group=0;index_group<groupList.size();index_group++){
					CyrenoCriteriaGroup group=groupList.get(index_group);
					JSONArray contentOfGroup=new JSONArray();
					List<SchemaWrapper> schemaWrapperList;
					// Key groups open the data table. Index groups on a select open only the
					// chosen index. Delete and update always open the data table and every index.
					if (group.index_index==-1){
						if (QueryType.equals("delete") || QueryType.equals("update")){
							// The full CriteriaList, not only the group's own criteria, decides
							// which children are opened.
							schemaWrapperList=getSchemaWrapperList(container,schema,query_month,false,CriteriaList,true,true,null);
						}else{
							schemaWrapperList=getSchemaWrapperList(container,schema,query_month,false,CriteriaList,true,false,null);
						}
					}else{
						CyrenoTableIndex schema_index=schema.Indexes.get(group.index_index);
						if (QueryType.equals("delete") || QueryType.equals("update")){
							schemaWrapperList=getSchemaWrapperList(container,schema,query_month,false,CriteriaList,true,true,null);
						}else{
							schemaWrapperList=getSchemaWrapperList(container,schema,query_month,false,CriteriaList,false,true,schema_index.index_name);
						}
					}
					// Children are listed in ascending order, so a descending database sort
					// reverses them to keep the order across children.
					if (SortInDB==true && SortAsc==false){
						Collections.reverse(schemaWrapperList);
					}
					// zqt carries scan state from one child to the next within the group,
					// including the scanned_finish flag checked below.
					CyrenoQueryTmp zqt=new CyrenoQueryTmp();
					try{
						for (SchemaWrapper schemaWrapper:schemaWrapperList){
							// scan receives OrderByReal when sorting in the database and the
							// caller's OrderBy otherwise, and fills contentOfGroup and result.
							container.DatabaseImpl.scan(container,schema,schemaWrapper,ReturnColumns,group,QueryType,contentOfGroup,zqt,out,job,SortInDB,SortInDB?OrderByReal:OrderBy,Limit_Skip,Limit_Count,result,Set);
							//传递SortInDB
							if (zqt.scanned_finish==true){
								break;
							}
						}
					}catch(Exception exp){
						// The failing group is logged as pseudo-SQL before the exception
						// propagates.
						print(schema,group);
						throw exp;
					}finally{
						for (SchemaWrapper schemaWrapper:schemaWrapperList){
							schemaWrapper.unuse();
						}
						// The zip stream is finished and closed after the group's scan. Export has
						// at most one group, so this runs at most once.
						if (QueryType.equals("export")){
							out.finish();out.close();	
						}	
					}
					if (QueryType.equals("select")){
						if (groupList.size()==1){
							//如果只有一个group，那么contentOfGroup内部肯定没有rowkey重复
							content=contentOfGroup;
						}else{
							for (int ii=0;ii<contentOfGroup.size();ii++){
								JSONObject item=(JSONObject)contentOfGroup.get(ii);
								// Rows from several groups are added only if no row with the same
								// schema.Key values is already present, because a row can match
								// criteria in different groups.
								if (FastJsonCompareUtil.Instance().Contain(content,item,schema.Key)==false){
									content.add(item);
								}
							}
						}
					}
				}
				// With no group at all, as for an empty in-set, out is finished here instead.
				if (QueryType.equals("export") && groupList.size()==0){
					out.finish();out.close();
				}
				if (QueryType.equals("select")){
					//由于多个groupcontent取并集之后，还要继续排序
					if (SortInDB==false){
						//如果OrderBy.size()==0说明就无需排序了，只需要对content进行Skip-Count的操作即可
						List<JSONObject> contentList=new ArrayList<JSONObject>();
						for (int index=0;index<content.size();index++){
							contentList.add((JSONObject)content.get(index));
						}
						if (OrderBy!=null && OrderBy.size()>0){
							Collections.sort(contentList,new JSONObjectComparator(OrderBy));
						}
						JSONArray content_all=new JSONArray();
						// First pass applies Limit_Skip and Limit_Count, which are always 0 and
						// Integer.MAX_VALUE on this path, so every row is copied. The caller's
						// paging follows. Example: Skip 10 and Count 5 keep positions 10 to 14.
						for (int index=(int)Limit_Skip;index<contentList.size() && index<(Limit_Skip+Limit_Count);index++){
							content_all.add(contentList.get(index));
						}
						content=new JSONArray();
						for (int index=(int)Final_Limit_Skip;index<content_all.size() && index<(Final_Limit_Skip+Final_Limit_Count);index++){
							content.add(content_all.get(index));
						}
					}
					//由于多个groupcontent取并集之后，还要继续在内存进行剪切操作
					content=cut(content,UniqueReturnColumn,ReturnColumns);
					// Tells the buffered consumer that the select has finished without error.
					if (job.brs!=null){
						job.brs.Finish(true, null);
					}
				}
				result.content=content;
				// count is set here only for select. Other query types do not set it in this
				// method.
				if (QueryType.equals("select")){
					result.count=result.content.size();
				}
				return result;
			}
		}
	}
	/**
	 * Projects rows to return. UniqueReturnColumn turns each row into its bare value for that
	 * column, giving null where the column is absent. Otherwise ReturnColumns keeps only the
	 * listed columns present in each row. With both null the input array is returned as it is.
	 */
	public static JSONArray cut(JSONArray content,String UniqueReturnColumn,JSONArray ReturnColumns){
		JSONArray result=content;
		if (UniqueReturnColumn!=null){
			JSONArray content_cut=new JSONArray();
			for (int index=0;index<content.size();index++){
				JSONObject contentItem=(JSONObject)content.get(index);
				content_cut.add(contentItem.get(UniqueReturnColumn));
			}
			result=content_cut;
		}else if (ReturnColumns!=null){
			JSONArray content_cut=new JSONArray();
			for (int index=0;index<content.size();index++){
				JSONObject contentItem=(JSONObject)content.get(index);
				JSONObject tmpObject=new JSONObject();
				for (int index_rc=0;index_rc<ReturnColumns.size();index_rc++){
					String rc_name=(String)ReturnColumns.get(index_rc);
					if (contentItem.containsKey(rc_name)){
						tmpObject.put(rc_name,contentItem.get(rc_name));
					}
				}
				content_cut.add(tmpObject);
			}
			result=content_cut;
		}
		return result;
	}
	/**
	 * Writes a batch of objects. For split tables they are grouped by child name, and each child
	 * and all its index tables are created on connect if missing. is_put is passed to
	 * batch_process unchanged.
	 */
	public static void batch_put_insert(SchemaRepositoryContainer container,CyrenoTableSchema schema,JSONArray InsertObjects,boolean is_put) throws Exception{
		if (CyrenoConstant.check_query){
			for (int i=0;i<InsertObjects.size();i++){
				JSONObject InsertObject=(JSONObject)InsertObjects.get(i);
				CyrenoQueryCheckUtil.CheckInsert(schema,InsertObject);
			}
		}
		if (schema.table_type!=null && schema.table_type.startsWith("split_")){
			Map<String,JSONArray> InsertObjectsMap=new HashMap<String,JSONArray>();
			for (int i=0;i<InsertObjects.size();i++){
				JSONObject InsertObject=(JSONObject)InsertObjects.get(i);
				String split_value=(String)InsertObject.get(schema.split_column);
				String child_name=split_value.substring(0,SplitUtil.split_type2child_length.get(schema.table_type));
				if (InsertObjectsMap.containsKey(child_name)==false){
					InsertObjectsMap.put(child_name,new JSONArray());
				}
				InsertObjectsMap.get(child_name).add(InsertObject);
			}
			String[] child_nameArray = InsertObjectsMap.keySet().toArray(new String[0]);
			// Children are written in sorted order, one batch_process call per child.
			Arrays.sort(child_nameArray);
			for (String child_name:child_nameArray){
				JSONArray InsertObjectsInner=InsertObjectsMap.get(child_name);
				// Writes pass true so that a new period's child table and its indexes exist before
				// the insert.
				ITableWrapper dataWrapper=schema.connect(container,child_name,true);
				
				List<ITableWrapper> wrapperIndexs=new ArrayList<ITableWrapper>();
				for (int i=0;i<schema.Indexes.size();i++){
					CyrenoTableIndex index=schema.Indexes.get(i);
					ITableWrapper indexWrapper=index.connect(container,child_name,true);
					wrapperIndexs.add(indexWrapper);
				}
				SchemaWrapper schemaWrapper=new SchemaWrapper(child_name,dataWrapper,wrapperIndexs);
				try{
					container.DatabaseImpl.batch_process(schema,schemaWrapper,"insert",InsertObjectsInner,null,is_put);
				}finally{
					// unuse runs in finally, so the wrappers are released even when batch_process
					// throws.
					schemaWrapper.unuse();
				}
			}
			return;
		}else{
			// Unsplit tables are opened without creation.
			ITableWrapper dataWrapper=schema.connect(container,null,false);
			List<ITableWrapper> wrapperIndexs=new ArrayList<ITableWrapper>();
			for (int i=0;i<schema.Indexes.size();i++){
				CyrenoTableIndex index=schema.Indexes.get(i);
				ITableWrapper indexWrapper=index.connect(container,null,false);
				wrapperIndexs.add(indexWrapper);
			}
			SchemaWrapper schemaWrapper=new SchemaWrapper(null,dataWrapper,wrapperIndexs);
			try{
				container.DatabaseImpl.batch_process(schema,schemaWrapper,"insert",InsertObjects,null,is_put);
			}finally{
				schemaWrapper.unuse();
			}
			return;
		}
	}
	/**
	 * Renders one column condition as SQL-like text for log output only. $regex becomes like with
	 * the pattern in quotes. $lt, $lte, $gt and $gte are joined with and. A scalar becomes
	 * column=value.
	 */
	private static String toSQLString(String columnName,Object columnCondition){
		StringBuffer sbInner=new StringBuffer();
		if (columnCondition instanceof JSONObject){
			JSONObject columnRangeJSON=(JSONObject)columnCondition;
			
			// When $regex is present, any other operators in the same object are not rendered.
			if (columnRangeJSON.containsKey("$regex")){
				String regex=(String)columnRangeJSON.get("$regex");
				sbInner.append(new StringBuilder(columnName).append(" like ").append("\"").append(regex).append("\"").toString());
			}else{
				for (Iterator<String> keyIterInner=columnRangeJSON.keySet().iterator();keyIterInner.hasNext();){
					String fuhao=keyIterInner.next();
					Object columnObject=columnRangeJSON.get(fuhao);
					if (sbInner.length()>0){
						sbInner.append(" and ");
					}
					if (fuhao.equals("$lt")){
						sbInner.append(new StringBuilder(columnName).append("<").append(columnObject).toString());
					}else if (fuhao.equals("$lte")){
						sbInner.append(new StringBuilder(columnName).append("<=").append(columnObject).toString());
					}else if (fuhao.equals("$gt")){
						sbInner.append(new StringBuilder(columnName).append(">").append(columnObject).toString());
					}else if (fuhao.equals("$gte")){
						sbInner.append(new StringBuilder(columnName).append(">=").append(columnObject).toString());
					}
				}
			}
		}else{
			if (sbInner.length()>0){
				sbInner.append(" and ");
			}
			sbInner.append(new StringBuilder(columnName).append("=").append(columnCondition).toString());
		}
		return sbInner.toString();
	}
	/**
	 * Deletes objects by key. Each object must carry the key columns, and for split tables also
	 * the split column that picks its child.
	 */
	public static void batch_remove(SchemaRepositoryContainer container,CyrenoTableSchema schema,JSONArray InsertObjects) throws Exception{
		if (CyrenoConstant.check_query){
			for (int i=0;i<InsertObjects.size();i++){
				JSONObject InsertObject=(JSONObject)InsertObjects.get(i);
				CyrenoQueryCheckUtil.CheckKey(schema,InsertObject);
			}
		}
		if (schema.table_type!=null && schema.table_type.startsWith("split_")){
			Map<String,JSONArray> InsertObjectsMap=new HashMap<String,JSONArray>();
			for (int i=0;i<InsertObjects.size();i++){
				JSONObject InsertObject=(JSONObject)InsertObjects.get(i);
				String split_value=(String)InsertObject.get(schema.split_column);
				String child_name=split_value.substring(0,SplitUtil.split_type2child_length.get(schema.table_type));
				if (InsertObjectsMap.containsKey(child_name)==false){
					InsertObjectsMap.put(child_name,new JSONArray());
				}
				InsertObjectsMap.get(child_name).add(InsertObject);
			}
			String[] child_nameArray = InsertObjectsMap.keySet().toArray(new String[0]);
			Arrays.sort(child_nameArray);
			for (String child_name:child_nameArray){
				JSONArray InsertObjectsInner=InsertObjectsMap.get(child_name);
				// Deletes do not create tables. A child whose data table does not exist is
				// skipped, since it holds none of these rows.
				ITableWrapper dataWrapper=schema.connect(container,child_name,false);
				if (dataWrapper!=null){
					List<ITableWrapper> wrapperIndexs=new ArrayList<ITableWrapper>();
					for (int i=0;i<schema.Indexes.size();i++){
						CyrenoTableIndex index=schema.Indexes.get(i);
						ITableWrapper indexWrapper=index.connect(container,child_name,false);
						wrapperIndexs.add(indexWrapper);
					}
					SchemaWrapper schemaWrapper=new SchemaWrapper(child_name,dataWrapper,wrapperIndexs);
					try{
						container.DatabaseImpl.batch_process(schema,schemaWrapper,"delete",InsertObjectsInner,null,false);
					}finally{
						schemaWrapper.unuse();
					}
				}
			}
			return;
		}else{
			ITableWrapper dataWrapper=schema.connect(container,null,false);
			List<ITableWrapper> wrapperIndexs=new ArrayList<ITableWrapper>();
			for (int i=0;i<schema.Indexes.size();i++){
				CyrenoTableIndex index=schema.Indexes.get(i);
				ITableWrapper indexWrapper=index.connect(container,null,false);
				wrapperIndexs.add(indexWrapper);
			}
			SchemaWrapper schemaWrapper=new SchemaWrapper(null,dataWrapper,wrapperIndexs);
			try{
				// The delete is applied to the data table and every index of the unsplit table in
				// one batch_process call.
				container.DatabaseImpl.batch_process(schema,schemaWrapper,"delete",InsertObjects,null,false);
			}finally{
				schemaWrapper.unuse();
			}
			return;
		}
	}
	/**
	 * Logs a group as readable pseudo-SQL: the table, the key or index used, the key conditions of
	 * each criterion joined by or, and the shared otherCriteria joined by and. It then logs the
	 * raw JSON of the criteria and of otherCriteria.
	 */
	private static void print(CyrenoTableSchema schema ,CyrenoCriteriaGroup group){
		StringBuffer sbKeyAll=new StringBuffer();
		String[] keysOfGroup;
		if (group.index_index==-1){
			keysOfGroup=schema.Key;
			sbKeyAll.append("Key");
		}else{
			CyrenoTableIndex schema_index=schema.Indexes.get(group.index_index);
			keysOfGroup=schema_index.Key;
			sbKeyAll.append(schema_index.index_name);
		}
		StringBuffer sbKey=new StringBuffer();
		for (String keyOfGroup:keysOfGroup){
			if (sbKey.length()>0){
				sbKey.append(",");
			}
			sbKey.append(keyOfGroup);
		}
		sbKeyAll.append(new StringBuilder("[").append(sbKey.toString()).append("]").toString());
		StringBuffer sbKeyCondition=new StringBuffer();
		// Item i and criterion i were added to the group together, so the two lists line up by
		// position.
		for (int i=0;i<group.itemListOfGroup.size();i++){
			CyrenoCriteriaMatchItem itemInner=group.itemListOfGroup.get(i);
			StringBuffer sbInner=new StringBuffer();
			// Only the first matched key columns are rendered for each criterion, because those
			// are the ones that form its row range.
			for (int ii=0;ii<itemInner.matched;ii++){
				String columnName=keysOfGroup[ii];
				Object columnCondition=group.CriteriaList.get(i).get(columnName);
				String SQLString=toSQLString(columnName,columnCondition);
				if (sbInner.length()>0){
					sbInner.append(" and ");
				}
				sbInner.append(SQLString);
			}
			if (sbKeyCondition.length()>0){
				sbKeyCondition.append(" or ");
			}
			sbKeyCondition.append(new StringBuilder("(").append(sbInner.toString()).append(")").toString());
		}
		StringBuffer sb=new StringBuffer();
		sb.append(new StringBuilder("select from `").append(schema.Namespace).append(".").append(schema.table_name).append("`").toString());
		sb.append(new StringBuilder(" use ").append(sbKeyAll.toString()).toString());
		sb.append(" where ");
		// When otherCriteria is non-empty, the or-joined key conditions are put in parentheses and
		// the other conditions follow with and.
		if (group.otherCriteria.size()>0){
			sb.append(new StringBuilder("(").append(sbKeyCondition.toString()).append(")").toString());
			for (Iterator<String> keyIterInner=group.otherCriteria.keySet().iterator();keyIterInner.hasNext();){
				String otherKey=keyIterInner.next();
				Object otherValue=group.otherCriteria.get(otherKey);
				String SQLString=toSQLString(otherKey,otherValue);
				if (sb.length()>0){
					sb.append(" and ");
				}
				sb.append(SQLString);
			}
		}else{
			sb.append(sbKeyCondition.toString());
		}
		LogUtil.warn(sb.toString());
		StringBuffer sbKeyCondition_json=new StringBuffer();
		// The criteria are printed as formatted JSON, separated by commas.
		for (JSONObject condition:group.CriteriaList){
			if (sbKeyCondition_json.length()>0){
				sbKeyCondition_json.append(","); 
			}
			sbKeyCondition_json.append(FastJsonUtil.toFormatString(condition));
		}
		LogUtil.warn(new StringBuilder("Key Condition:").append(sbKeyCondition_json.toString()).toString());
		if (group.otherCriteria!=null){
			StringBuffer sbOtherCondition_json=new StringBuffer();
			sbOtherCondition_json.append(FastJsonUtil.toFormatString(group.otherCriteria));
			LogUtil.warn(new StringBuilder("Other Condition:").append(sbOtherCondition_json.toString()).toString());	
		}
	}
}
