/*
 * Holds range bounds with their inclusive flags, a match counter and a list of HBase single-column
 * value filters used to build a query filter.
 */
package com.cyreno.database.agent;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.filter.SingleColumnValueFilter;

//构造filter需要的对象
public class CyrenoCriteria
{
	
	
	//prepare
	public int matched = 0;

	public byte[] bytes_gt;
	public boolean bytes_gt_include = false;
    
	public byte[]    bytes_lt;
    public boolean bytes_lt_include = false;
	
	
	
	//逻辑结构
	public List<SingleColumnValueFilter> filterList = new ArrayList<>() ;
	
}
