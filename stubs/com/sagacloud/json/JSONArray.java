/*
 * Stand-in for com.sagacloud.json.JSONArray, an outside JSON library that no registry serves.
 * It is json-simple's JSONArray (an ArrayList) under the name that CyrenoAgent and Convertor_JSON use.
 */
package com.sagacloud.json;

@SuppressWarnings("serial")
public class JSONArray extends org.json.simple.JSONArray {
}
