package com.cyreno.database.agent;

public class CyrenoCriteria_all_column {

	public CyrenoCriteria criteria = new CyrenoCriteria();
	// true when the criteria use the primary key
	public boolean isKey;
	// position in schema.Indexes, -1 for the primary key
	public int index_index = -1;
}
