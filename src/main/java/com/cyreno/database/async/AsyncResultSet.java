/*
 * Acts as a bounded hand-off between a query thread that pushes rows and a reader that pulls them
 * page by page. Each side polls every millisecond until its condition holds or Timeout
 * milliseconds pass. Finish ends the exchange for both sides: a failure from either side's
 * timeout, from the query or from the reader makes the other side throw with the stored reason.
 */
package com.cyreno.database.async;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cyreno.util.common.MyException;

public class AsyncResultSet {
	public String uuid;
	public long PageSize;
	public long Timeout;
	List<JSONObject> itemList = new ArrayList<JSONObject>();
	boolean finish;
	boolean success;
	String reason;

	public AsyncResultSet(String uuid, long PageSize, long Timeout) {
		this.uuid = uuid;
		this.PageSize = PageSize;
		this.Timeout = Timeout;
		finish = false;
	}

	public synchronized int GetSize() {
		return itemList.size();
	}

	public synchronized void Finish(boolean success, String reason) {
		finish = true;
		this.success = success;
		this.reason = reason;
	}

	public synchronized boolean IsFinish() {
		return finish;
	}

	public synchronized boolean isSuccess() {
		return success;
	}

	public synchronized void Push(JSONObject item) {
		itemList.add(item);
	}

	public synchronized List<JSONObject> PopOnePage() {
		List<JSONObject> result = new ArrayList<JSONObject>();
		// Takes up to PageSize items from the head. With PageSize 3 and 5 items buffered, it
		// returns the first 3 and leaves 2; on an empty buffer it returns an empty page.
		for (int i = 0; i < PageSize && GetSize() > 0; i++) {
			result.add(itemList.remove(0));
		}
		return result;
	}

	public void TryPush(JSONObject item) throws Exception {
		Date time_enter = new Date();
		while (true) {
			if (IsFinish()) {
				throw new MyException("BufferedResultSet TryPush:" + reason);
			}

			// A push waits while PageSize items are already buffered, so TryPush never grows the
			// buffer past PageSize.
			if (GetSize() < PageSize) {
				Push(item);
				break;
			} else {
				Date time_curr = new Date();
				if (time_curr.getTime() - time_enter.getTime() > Timeout) {
					Finish(false, "TryPush timeout");
					throw new MyException("BufferedResultSet: TryPush timeout");
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	public List<JSONObject> TryPopOnePage() throws Exception {
		Date time_enter = new Date();
		while (true) {
			// After a successful finish, the remainder is returned even when it is shorter than a
			// page, so once drained each call returns an empty list.
			if (IsFinish()) {
				if (isSuccess()) {
					return PopOnePage();
				} else {
					throw new MyException("BufferedResultSet TryPopOnePage:" + reason);
				}
			} else {
				// While the producer is still running, only full pages are handed out.
				if (GetSize() >= PageSize) {
					return PopOnePage();
				} else {
					Date time_curr = new Date();
					if (time_curr.getTime() - time_enter.getTime() > Timeout) {
						Finish(false, "TryPopOnePage timeout");
						throw new MyException("BufferedResultSet: TryPopOnePage timeout");
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}
}
