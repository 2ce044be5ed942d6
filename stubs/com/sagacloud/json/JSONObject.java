/*
 * Stand-in for com.sagacloud.json.JSONObject, an outside JSON library that no registry serves.
 * It is json-simple's JSONObject (a HashMap) under the name that CyrenoAgent and Convertor_JSON use.
 */
package com.sagacloud.json;

@SuppressWarnings("serial")
public class JSONObject extends org.json.simple.JSONObject {
}
