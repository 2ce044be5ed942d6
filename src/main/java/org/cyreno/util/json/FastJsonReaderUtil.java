/*
 * Reads and writes fastjson trees as UTF-8 text, from strings, byte arrays or files, through one
 * shared instance. Every read path passes its parsed value through FastJsonUtil.Normalize before
 * returning it, so parse, ReadJSONObject and ReadJSONArray all give the same post-processing.
 * Files are read with the streaming JSONReader in ReadInner and written with JSONWriter in
 * WriteInner.
 */
package org.cyreno.util.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONReader;
import com.alibaba.fastjson.JSONWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

public class FastJsonReaderUtil 
{
	private static FastJsonReaderUtil instance;
	
	static
	{
		instance=new FastJsonReaderUtil();
	}
	
	public static FastJsonReaderUtil Instance() 
	{
		return instance;
	}
	
	private FastJsonReaderUtil() 
	{
	}
	
	public Object parse(byte[] JSON_bytes) throws Exception
	{
		// Decodes the bytes as UTF-8 and hands the text to parse(String).
		return parse(new String(JSON_bytes,"UTF-8"));
	}
	
	public Object parse(String JSONString) throws Exception
	{
		Object result=JSON.parse(JSONString);
		FastJsonUtil.Normalize(result);
		return result;
	}
	
	public JSONObject ReadJSONObject(File file) throws Exception 
	{
		Object result=ReadInner(file);
		// A null read result is returned as is, without normalizing.
		if (result==null)
		{
			return null;
		}
		else
		{
			FastJsonUtil.Normalize(result);
			// The cast throws ClassCastException when the file holds an array or a scalar;
			// ReadJSONArray behaves the same way for non-arrays.
			return (JSONObject)result;
		}
	}
	
	public JSONArray ReadJSONArray(File file) throws Exception 
	{
		Object result=ReadInner(file);
		if (result==null)
		{
			return null;
		}
		else
		{
			FastJsonUtil.Normalize(result);
			return (JSONArray)result;
		}
	}
	
	private Object ReadInner(File file) throws Exception 
	{
		Object result=null;
		// The finally block closes the file stream even when parsing throws; on success the reader
		// wrappers are closed first.
		InputStream is = new FileInputStream(file);
		try
		{
			// The file is decoded as UTF-8, as in parse(byte[]).
			Reader reader = new InputStreamReader(is,"UTF-8");
			JSONReader json_reader=new JSONReader(reader);
			result=json_reader.readObject();
			json_reader.close();
			reader.close();
		}
		finally
		{
			is.close();
		}
		return result;
	}
	
	public void Write(JSONObject result,String filepath) throws Exception 
	{
		WriteInner(result, filepath);
	}
	
	public void Write(JSONArray result,String filepath) throws Exception 
	{
		WriteInner(result, filepath);
	}
	
	private void WriteInner(Object result,String filepath) throws Exception 
	{
		// FileOutputStream creates the file, or truncates an existing one, before anything is
		// written.
		OutputStream os = new FileOutputStream(filepath);
		try
		{
			// Writes UTF-8, which is what the reader decodes.
			Writer writer = new OutputStreamWriter(os,"UTF-8");
			JSONWriter json_writer=new JSONWriter(writer);
			// With WriteMapNullValue off, null-valued keys are left out of the output, so reading
			// the file back gives objects without those keys.
			json_writer.config(SerializerFeature.WriteMapNullValue, false);
			json_writer.writeObject(result);
			json_writer.close();
			writer.close();
		}
		finally
		{
			os.close();
		}
	}
}
