/*
 * Converts ints, longs, floats, doubles, booleans and strings to and from byte arrays whose
 * unsigned byte-wise order follows the values' natural order, so the arrays can serve as sortable
 * keys. Numbers are first laid out big-endian by HBase's Bytes and then rewritten in place.
 * Integers get the top bit of their first byte toggled. Floating values get that bit set when
 * their sign bit is clear, and have every byte inverted when it is set. Each decoder copies the
 * bytes it needs and undoes the rewrite before Bytes reads them, and lastBytes builds a key that
 * sorts just below a given one.
 */
package com.cyreno.util.common;

import com.cyreno.util.table.CyrenoTableColumnEnum;

import java.nio.charset.Charset;

import org.apache.hadoop.hbase.util.Bytes;

public class ByteToObject {
	/**
	 * Widths in bytes of each encoding below; a boolean is a single byte, 0xFF for true and 0 for
	 * false.
	 */
	public static final int SIZEOF_INT = 4;
	public static final int SIZEOF_LONG = 8;
	public static final int SIZEOF_FLOAT = 4;
	public static final int SIZEOF_DOUBLE = 8;
	public static final int SIZEOF_BOOLEAN = 1;
	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
	
    /**
     * INT and FLOAT report 4, LONG and DOUBLE report 8, BOOLEAN reports 1, and any other type
     * reports 0.
     */
    public static int lengthOfColumnEnum(CyrenoTableColumnEnum ColumnEnum)
    {
    	if ( ColumnEnum == CyrenoTableColumnEnum.INT )
    		return SIZEOF_INT;
    	else if ( ColumnEnum == CyrenoTableColumnEnum.LONG )
    		return SIZEOF_LONG;
    	else if ( ColumnEnum == CyrenoTableColumnEnum.FLOAT )
    		return SIZEOF_FLOAT;
    	else if ( ColumnEnum == CyrenoTableColumnEnum.DOUBLE )
    		return SIZEOF_DOUBLE;
    	else if ( ColumnEnum == CyrenoTableColumnEnum.BOOLEAN )
    		return SIZEOF_BOOLEAN;
    	else
    		return 0;
    }
    
    /**
     * Writes val big-endian into b at off, then toggles the top bit of b[off] in place, so b needs
     * four bytes from off. Example: 1 becomes 80 00 00 01 and -1 becomes 7F FF FF FF, so -1 sorts
     * first.
     */
    public static void putInt(byte[] b, int off, int val)
    {
        Bytes.putInt(b, off, val);
        process_Long(b, off);
    }
    
    public static void putLong(byte[] b, int off, long val)
    {
        Bytes.putLong(b, off, val);
        process_Long(b, off);
    }
    
    /**
     * Floats follow the sign-based scheme: 1.0f is 3F 80 00 00 and becomes BF 80 00 00, while
     * -1.0f is BF 80 00 00 and, being negative, is fully inverted to 40 7F FF FF, which sorts
     * below it.
     */
    public static void putFloat(byte[] b, int off, float val)
    {
        Bytes.putFloat(b, off, val);
        process_Double_toBytes(b, off, SIZEOF_FLOAT);
    }
    
    public static void putDouble(byte[] b, int off, double val)
    {
        Bytes.putDouble(b, off, val);
        process_Double_toBytes(b, off, SIZEOF_DOUBLE);
    }
    
    public static void putBoolean(byte[] b, int off, boolean val)
    {
    	b[off] = ( val?(byte)0XFF:(byte)0);
    }
    
    public static byte[] toBytes(int val)
    {
        byte[] result = Bytes.toBytes(val);
        process_Long(result, 0);
        return result;
    }
    
    public static byte[] toBytes(long val)
    {
        byte[] result = Bytes.toBytes(val);
        process_Long(result, 0);
        return result;
    }
    
    public static byte[] toBytes(float val)
    {
        byte[] result = Bytes.toBytes(val);
        process_Double_toBytes(result, 0, SIZEOF_FLOAT);
        return result;
    }
    
    public static byte[] toBytes(double val)
    {
        byte[] result = Bytes.toBytes(val);
        process_Double_toBytes(result, 0, SIZEOF_DOUBLE);
        return result;
    }
    
    /**
     * Strings get no order rewrite; they are plain UTF-8 bytes, and toString decodes them with the
     * same charset.
     */
    public static byte[] toBytes(String s)
    {
        return s.getBytes(UTF8_CHARSET);
    }
    
    public static byte[] toBytes(boolean val)
    {
        return val?new byte[]{(byte)0XFF}:new byte[]{0};
    }
    
    public static int toInt(byte[] bytes)
    {
    	return toInt(bytes, 0);
    }
    
    /**
     * The copy matters because process_Long edits its array in place, and decoding straight from
     * bytes would alter the caller's data. Throws IndexOutOfBoundsException when fewer than four
     * bytes follow offset.
     */
    public static int toInt(byte[] bytes, int offset)
    {
    	byte[] result = new byte[SIZEOF_INT];
        System.arraycopy(bytes, offset, result, 0, result.length);
        process_Long(result, 0);
    	return Bytes.toInt(result);
    }
    
    public static long toLong(byte[] bytes)
    {
    	return toLong(bytes, 0);
    }
    
    public static long toLong(byte[] bytes, int offset)
    {
    	byte[] result = new byte[SIZEOF_LONG];
        System.arraycopy(bytes, offset, result, 0, result.length);
        process_Long(result, 0);
    	return Bytes.toLong(result);
    }
    
    public static float toFloat(byte[] bytes)
    {
    	return toFloat(bytes, 0);
    }
    
    public static float toFloat(byte[] bytes, int offset)
    {
    	byte[] result = new byte[SIZEOF_FLOAT];
    	
        System.arraycopy(bytes, offset, result, 0, result.length);
        
        // BF 80 00 00 has its top bit set, so it only loses that bit and reads as 1.0f. 40 7F FF
        // FF starts below 128, so every byte is inverted back to BF 80 00 00, which is -1.0f.
        process_Double_toDouble(result, 0, result.length);
        
    	return Bytes.toFloat(result);
    }
    
    public static double toDouble(byte[] bytes)
    {
    	return toDouble(bytes, 0);
    }
    
    public static double toDouble(byte[] bytes, int offset)
    {
    	byte[] result = new byte[SIZEOF_DOUBLE];
    	
        System.arraycopy(bytes, offset, result, 0, result.length);
        
        process_Double_toDouble(result, 0, result.length);
        
    	return Bytes.toDouble(result);
    }
    
    public static String toString(byte[] bytes)
    {
        return toString(bytes, 0, bytes.length);
    }
    
    public static String toString(byte[] bytes, int offset, int len)
    {
        return new String(bytes, offset, len, UTF8_CHARSET);
    }
    
    public static boolean toBoolean(byte[] bytes)
    {
    	return toBoolean(bytes, 0);
    }
    
    public static boolean toBoolean(byte[] bytes, int offset)
    {
    	// Any non-zero byte reads as true, not just the 0xFF that the encoders write.
    	if ( bytes[offset] != 0 )
    		return true;
    	else
    		return false;
    }
    
    //long this is the signed bytes in interval [Long.Min, Long.Max]
    public static void process_Long(byte[] result, int offset)
    {
		// Flipping the top bit is its own inverse, which is why both encoders and decoders call
		// this method. Only the first byte changes: 0xFF becomes 0x7F and 0x00 becomes 0x80.
		int a = 0XFF & result[offset];
		if ( a >= 128 )
			a -= 128;
		else
			a += 128; 

		result[offset] = (byte)a;

    }
    
    //double this is the signed bytes in interval [Double.Min, Double.Max]
    public static void process_Double_toBytes(byte[] result, int offset, int len)
    {
		int a = 0XFF & result[offset];
		if ( a >= 128 )
		{
			//for minus, the bigger, the smaller
			//the minus bigger is, the less length, so the it should be smaller
			for ( int i = offset; i < offset + len; ++i )
			{
				int b = 0XFF & result[i];
				b = 255 - b;
				result[i] = (byte)b;
			}
		}
		else{
			//for plus, the plus bigger is, the more length, so the it should be bigger
			a += 128; 
			result[offset] = (byte)a;
		}
    }
    
    //double this is the original double
    public static void process_Double_toDouble(byte[] result, int offset, int len)
    {
		// After encoding, a first byte below 128 can only come from an inverted negative value, so
		// inverting again restores it; any other first byte just has its added top bit removed.
		int a = 0XFF & result[offset];
		if ( a < 128 )
		{
			for ( int i = offset; i < offset + len; ++i )
			{
				int b = 0XFF & result[i];
				b = 255 - b;
				result[i] = (byte)b;
			}
		}
		else{
			a -= 128; 
			result[offset] = (byte)a;
		}
    }
    
    /**
     * Returns a key of the same length that sorts immediately below bytes_gt: the last non-zero
     * byte is decremented and every byte after it becomes 0xFF. Example: {01, 02, 00} gives {01,
     * 01, FF}.
     */
    public static byte[] lastBytes(byte[] bytes_gt)
    {
    	byte[] result;
    	int index_not_0 = -1;
    	for ( int i = bytes_gt.length - 1; i >= 0; --i )  //we find the last byte, that can be -- byte
    	{
    		if ( bytes_gt[i] != 0 )
    		{
    			index_not_0 = i;
    			break;
    		}
    	}
    	if ( index_not_0 != -1 )
    	{
    		result = new byte[bytes_gt.length];
    		System.arraycopy(bytes_gt, 0, result, 0, index_not_0 + 1);
    		
    		int a = 0XFF & result[index_not_0];  
    		// Cannot underflow, since this byte was found to be non-zero.
    		a -= 1;  //-- this byte
    		result[index_not_0] = (byte)a;
    		
    		for ( int i = index_not_0 + 1; i < bytes_gt.length; ++i )  //the bytes after it are filled with 0xFF
    		{
    			result[i] = (byte)255;
    		}
    	}
    	else //the last all is 0, e.g. {0, 0, 0, 0}, just make it shorter {0, 0, 0}, it makes the tail smaller
    	{
    		// An empty input also reaches this branch and asks for a length of -1, which throws
    		// NegativeArraySizeException.
    		result = new byte[bytes_gt.length - 1];
    		System.arraycopy(bytes_gt, 0, result, 0, bytes_gt.length - 1);
    	}
    	return result;
    }
    
}
