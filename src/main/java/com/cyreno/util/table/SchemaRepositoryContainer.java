/*
 * Shared state for SchemaRepositoryHelper and its background thread: the ZooKeeper client, the
 * database, per-namespace repositories, and flags read during metadata loads.
 */
package com.cyreno.util.table;

import com.cyreno.database.agent.CyrenoAgent;
import com.cyreno.database.util.IDatabase;
import com.cyreno.util.zk.ZKWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchemaRepositoryContainer {
  public CyrenoAgent agent;
  public boolean initialized = false;
  public boolean without_lock = false;
  public ZKWrapper ZK;
  public List<String> namespaceList = new ArrayList<String>();
  public Map<String, SchemaRepository> repositoryMap;
  public SchemaRepositoryThread thread;
  public IDatabase DatabaseImpl;
}
