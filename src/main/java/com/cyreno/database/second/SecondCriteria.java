/*
 * Builds a tree of row filters from parsed JSON and evaluates it one row at a time. A JSON object
 * with CriteriaOperator becomes an and/or/not node over the entries of CriteriaArray. A JSON
 * object with Operator becomes a leaf: its value is converted to the column's schema type and
 * bound to a comparator from SecondComparableManager. A bare JSON array becomes an implicit and
 * node. generate_ScanColumns gathers the leaf columns, and match walks the tree recursively,
 * stopping as soon as a node's result is settled.
 */
package com.cyreno.database.second;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.agent.CyrenoQueryUtil;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableSchema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyreno.util.common.MyException;
import org.cyreno.util.json.FastJsonUtil;

public class SecondCriteria {
	/**
	 * Set only on group nodes; match uses whether it is non-null to choose group evaluation over
	 * the leaf comparator.
	 */
	String CriteriaOperator;
	JSONArray CriteriaArray;

	String Operator;
	String Column;
	Object Value;
	List<SecondCriteria> children;

	/**
	 * Created once per leaf in the constructor and null on group nodes.
	 */
	ISecondComparable comparable;

	/**
	 * A param that is neither a JSONObject nor a JSONArray, or an object with neither key, leaves
	 * every field null.
	 */
	public SecondCriteria(SchemaRepositoryContainer container, CyrenoTableSchema schema,Object param) throws Exception{
		if(param instanceof JSONObject){
			JSONObject paramJSON = (JSONObject) param;
			// CriteriaOperator is checked first, so an object holding both keys is built as a
			// group and its Operator is ignored.
			if(paramJSON.containsKey("CriteriaOperator")){
				CriteriaOperator = (String)paramJSON.get("CriteriaOperator");
				CriteriaArray = (JSONArray)paramJSON.get("CriteriaArray");
				
				children = new ArrayList<SecondCriteria>();
				for(int i=0;i<CriteriaArray.size();i++){
					Object item = CriteriaArray.get(i);
					
					SecondCriteria child = new SecondCriteria(container,schema,item);
					children.add(child);
				}
			} else if(paramJSON.containsKey("Operator")){
				Operator =  (String)paramJSON.get("Operator");
				Column =  (String)paramJSON.get("Column");
								
				// A column absent from the schema gives a null tc, which is passed to ConvertValue
				// as is.
				CyrenoTableColumn tc = schema.ColumnMap.get(Column);
	
				// For in and outof, a JSON array holds literal values, each converted to the
				// column type. A JSON object is resolved through CyrenoQueryUtil.parse_set, and
				// the resulting set becomes a JSONArray without per-element conversion.
				if(Operator.equals("in")|| Operator.equals("outof")){
					Object inObject = paramJSON.get("Value");
					if(!(inObject instanceof JSONObject)){
						JSONArray valueArray=  new JSONArray();
						JSONArray valueArray_ori = (JSONArray) inObject;
						for(int i=0;i<valueArray_ori.size();i++){
							valueArray.add(HTableUtil.ConvertValue(tc,valueArray_ori.get(i)));
						}
						Value = valueArray;
					}else{
						Set<Object> valueSet = CyrenoQueryUtil.parse_set(container, inObject);
						Value = FastJsonUtil.ValueSet2ValueArray(valueSet);
					}
				}else{
					Value = HTableUtil.ConvertValue(tc,paramJSON.get("Value"));
				}
			
				// Operator must equal a Name() registered by the manager, such as $e, $gt, in or
				// $regex.
				comparable = SecondComparableManager.Instance().Generate(Operator, Column, Value);
			}
		}else if(param instanceof JSONArray){
			JSONArray paramArray = (JSONArray) param;
			// Example: [a, b] builds the same node as {CriteriaOperator:"and", CriteriaArray:[a,
			// b]}.
			this.CriteriaOperator = "and";
			this.CriteriaArray = paramArray;
			
			children = new ArrayList<SecondCriteria>();
			for(int i=0;i<CriteriaArray.size();i++){
				Object item = CriteriaArray.get(i);
				
				SecondCriteria child = new SecondCriteria(container,schema,item);
				children.add(child);
			}
		}
	}

	/**
	 * Adds every column the criteria test, so that the scan reads them.
	 */
	public void generate_ScanColumns(Map<String, Boolean> ScanColumnsMap) {
		if (Column != null)
			ScanColumnsMap.put(Column, true);
		if (children != null) {
			for (SecondCriteria child : children)
				child.generate_ScanColumns(ScanColumnsMap);
		}
	}

	public boolean match( JSONObject jsonObject) throws Exception {
		if (this.CriteriaOperator != null) {
			// With no children, and returns true, or returns false, and not returns true.
			if (this.CriteriaOperator.equals("and")) {
				for (SecondCriteria child : children) {
					if (child.match(jsonObject) == false)
						return false;
				}
				return true;
			} else if (this.CriteriaOperator.equals("or")) {
				for (SecondCriteria child : children) {
					if (child.match(jsonObject) == true)
						return true;
				}
				return false;
			} else if (this.CriteriaOperator.equals("not")) {
				// not is true only when no child matches, so it negates the or of its children;
				// with one child it is a plain negation.
				for (SecondCriteria child : children) {
					if (child.match(jsonObject) == true)
						return false;
				}
				return true;
			} else {
				// An unknown group operator is detected only here, when a row is matched, and not
				// while the tree is built.
				throw new MyException("CriteriaOperator error " + CriteriaOperator);
			}
		} else {
			return comparable.match(jsonObject);
		}
	}
}
