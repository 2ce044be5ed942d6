package com.cyreno.database.agent;

import java.text.DecimalFormat;

public class CyrenoQueryTmp {
	public int scanned_count; // count scanned in this time
	public long count_wait_tmp; // count temporary

	public boolean scanned_finish;

	public DecimalFormat df; // format for zip file number
	public int zip_index; // number for zip file

	public CyrenoQueryTmp() {
		scanned_count = 0;
		count_wait_tmp = 0;
		scanned_finish = false;
		// Eight-digit zero padding, so zip_index 12 formats as "00000012". Numbering starts at 1.
		df = new DecimalFormat("00000000");
		zip_index = 1;
	}
}
