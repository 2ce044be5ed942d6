/*
 * Mutable holder that gathers everything planned for one group of criteria. It holds the raw
 * criteria and the match items built from them, two lists of HBase row ranges, leftover criteria
 * with their value filters, and a SecondCriteria. No logic lives here.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.database.second.SecondCriteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;

public class CyrenoCriteriaGroup {
	public List<JSONObject> CriteriaList = new ArrayList<JSONObject>();
	public List<CyrenoCriteriaMatchItem> itemListOfGroup = new ArrayList<CyrenoCriteriaMatchItem>();
	public List<MultiRowRangeFilter.RowRange> rangeList_old = new ArrayList<MultiRowRangeFilter.RowRange>();
	public List<MultiRowRangeFilter.RowRange> rangeList_new = new ArrayList<MultiRowRangeFilter.RowRange>();
	public JSONObject otherCriteria;
	public List<Filter> valueFilterList = new ArrayList<Filter>();
	public SecondCriteria scObject;
	public int index_index;
}
