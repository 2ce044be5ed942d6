/*
 * Result of CyrenoCriteriaMatchUtil.CriteriaMatch: how many leading key columns the criteria
 * covered, the row-key bounds with their include flags, and the leftover criteria with the HBase
 * filters built from them.
 */
package com.cyreno.database.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.Filter;

public class CyrenoCriteriaMatchItem {
	public int matched = 0;
	
	public byte[] bytes_gt;
	public boolean bytes_gt_include = false;
	public byte[] bytes_lt;
	public boolean bytes_lt_include = false;
	
	public JSONObject otherCriteria;
	public List<Filter> valueFilterList = new ArrayList<Filter>();
	public int index_index;
}
