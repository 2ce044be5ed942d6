/*
 * Reads and writes JSON files with the com.sagacloud.json library through one shared instance.
 * Read returns whatever JSONValue.parse yields for the file. Write dispatches on the runtime type
 * to WriteObject or WriteArray, which both emit text through writeFormatString. The readers and
 * writers here use the platform default charset, not UTF-8.
 */
package org.cyreno.util.json;

import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;
import com.sagacloud.json.JSONValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.cyreno.util.common.MyException;

public class JSONReaderUtil 
{
	private static JSONReaderUtil instance;
	
	static
	{
		instance=new JSONReaderUtil();
	}
	
	public static JSONReaderUtil Instance() 
	{
		return instance;
	}
	
	private JSONReaderUtil() 
	{
	}
	
	/**
	 * The result is untyped, so callers cast it to JSONObject or JSONArray as needed.
	 */
	public Object Read(File file) throws Exception 
	{
		Object result=null;
		InputStream is = new FileInputStream(file);
		try
		{
			Reader reader = new InputStreamReader(is);
			result=JSONValue.parse(reader);
			reader.close();
		}
		finally
		{
			is.close();
		}
		return result;
	}
	
	/**
	 * Only JSONObject and JSONArray are accepted. Anything else, null included, throws MyException
	 * before the file is opened.
	 */
	public void Write(Object result,String filepath) throws Exception 
	{
		if (result instanceof JSONObject)
		{
			WriteObject((JSONObject)result, filepath);
		}
		else if (result instanceof JSONArray)
		{
			WriteArray((JSONArray)result, filepath);
		}
		else
		{
			throw new MyException("JSONWrite: Object must be JSONObject/JSONArray");
		}
	}
	
	public void WriteObject(JSONObject result,String filepath) throws Exception 
	{
		// Creates or truncates the file; the finally block closes the stream even when writing
		// fails.
		OutputStream os = new FileOutputStream(filepath);
		try
		{
			Writer writer = new OutputStreamWriter(os);
			result.writeFormatString(writer);
			writer.close();
		}
		finally
		{
			os.close();
		}
	}
	
	public void WriteArray(JSONArray result,String filepath) throws Exception 
	{
		// Uses the same stream handling as WriteObject, differing only in the type it writes.
		OutputStream os = new FileOutputStream(filepath);
		try
		{
			Writer writer = new OutputStreamWriter(os);
			result.writeFormatString(writer);
			writer.close();
		}
		finally
		{
			os.close();
		}
	}
}
