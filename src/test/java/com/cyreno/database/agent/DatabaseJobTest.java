/*
 * Checks the database lifecycle against the mini cluster. It covers create, listing, and the admin
 * password being set, read back and cleared. A second create of the same name must be rejected
 * with an "already exist" message. After a drop, the database must be gone from the list.
 */
package com.cyreno.database.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.cyreno.test.MiniCluster;

public class DatabaseJobTest {

	@Test
	public void databaseAndPassword() throws Exception {
		JSONObject result = MiniCluster.query("{'QueryType':'database_create','Database':'jobdb'}");
		assertEquals("success", result.get("Result"));
		result = MiniCluster.query("{'QueryType':'database_list'}");
		assertTrue(result.getJSONArray("Content").contains("jobdb"));

		assertEquals("success", MiniCluster.query("{'QueryType':'admin_password_set','Password':'s3cret'}").get("Result"));
		assertEquals("s3cret", MiniCluster.query("{'QueryType':'admin_password_get'}").get("Content"));
		assertEquals("success", MiniCluster.query("{'QueryType':'admin_password_clear'}").get("Result"));
		// After a clear, Content reads null rather than an empty value.
		assertNull(MiniCluster.query("{'QueryType':'admin_password_get'}").get("Content"));

		// A duplicate create throws instead of answering a failure result, so it is caught here.
		try {
			MiniCluster.query("{'QueryType':'database_create','Database':'jobdb'}");
			fail("a second create of the same database passed");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("already exist"));
		}

		assertEquals("success", MiniCluster.query("{'QueryType':'database_drop','Database':'jobdb'}").get("Result"));
		assertFalse(MiniCluster.query("{'QueryType':'database_list'}").getJSONArray("Content").contains("jobdb"));
	}
}
