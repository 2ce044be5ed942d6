/*
 * Keeps one namespace's table schemas in a map keyed by table name, plus a repository version.
 * SchemaRepositoryHelper fills it from ZooKeeper, compares the version with the tablelocks node's
 * version to decide when to reload, and keeps node_path for the observer entry.
 */
package com.cyreno.util.table;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SchemaRepository {
  /**
   * -1 never equals a ZooKeeper data version, which starts at 0, so the first ReadMetaNamespace
   * call on a new repository always reloads.
   */
  private int version = -1;
  public String namespace;
  private Map<String, CyrenoTableSchema> tableSchemaMap = new HashMap<String, CyrenoTableSchema>();
  public int GetVersion() {
    return this.version;
  }
  public void SetVersion(int version) {
    this.version = version;
  }
  
  public String node_path;

  public List<String> TableList() {
    List<String> result = new ArrayList<String>();
    Iterator<String> iter = tableSchemaMap.keySet().iterator();
    while(iter.hasNext()) {
      String key = iter.next();
      result.add(key);
    }
    return result;
  }
  
  /**
   * A schema with an existing name replaces the old one, and the old schema is not returned.
   */
  public void AddTable(CyrenoTableSchema schema) {
    if(this.tableSchemaMap.containsKey(schema.table_name)) {
      this.tableSchemaMap.remove(schema.table_name);
    }
    this.tableSchemaMap.put(schema.table_name, schema);
  }
  
  /**
   * Returns the removed schema, or null when the name is absent.
   */
  public CyrenoTableSchema DropTable(String tableName) {
    CyrenoTableSchema result = null;
    if(this.tableSchemaMap.containsKey(tableName)) {
      result = this.tableSchemaMap.remove(tableName);
    }
    return result;
  }
  
  public CyrenoTableSchema GetTable(String tableName) {
    CyrenoTableSchema result = null;
    if(this.tableSchemaMap.containsKey(tableName)) {
      result = this.tableSchemaMap.get(tableName);
    }
    return result;
  }
  
  /**
   * AddIndex, DropIndex, the one-argument GetIndex and SetTableVersion expect the table to be
   * present; an unknown name gives null and the dereference throws NullPointerException.
   */
  public void AddIndex(String tableName, CyrenoTableIndex index) {
    CyrenoTableSchema value = this.tableSchemaMap.get(tableName);
    value.Indexes.add(index);
  }
  
  /**
   * Removes only the first index with that name.
   */
  public void DropIndex(String tableName, String indexName) {
    CyrenoTableSchema value = this.tableSchemaMap.get(tableName);
    for(int i = 0; i < value.Indexes.size(); i++) {
      CyrenoTableIndex index = value.Indexes.get(i);
      if(index.index_name.equals(indexName)) {
        value.Indexes.remove(index);
        break;
      }
    }
  }

  /**
   * Returns a new list, so callers changing it leave the schema's index list untouched.
   */
  public List<CyrenoTableIndex> GetIndex(String tableName) {
    List<CyrenoTableIndex> result = new ArrayList<CyrenoTableIndex>();
    CyrenoTableSchema value = this.tableSchemaMap.get(tableName);
    result.addAll(value.Indexes);
    return result;
  }
  
  public CyrenoTableIndex GetIndex(String tableName, String indexName) {
    CyrenoTableIndex result = null;
    CyrenoTableSchema value = this.tableSchemaMap.get(tableName);
    if(value == null) {
      return result;
    }
    for(int i = 0; i < value.Indexes.size(); i++) {
      CyrenoTableIndex index = value.Indexes.get(i);
      if(index.index_name.equals(indexName)) {
        result = index;
        break;
      }
    }
    return result;
  }

  public void SetTableVersion(String tableName, int version) {
    CyrenoTableSchema value = this.tableSchemaMap.get(tableName);
    value.version = version;
  }
  
  
}
