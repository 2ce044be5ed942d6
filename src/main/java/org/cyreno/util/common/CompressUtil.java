/*
 * Compresses and restores byte arrays with gzip or with Deflater/Inflater, and separately escapes
 * bytes so that chosen byte values never appear in the output. compress and decompress both read
 * the shared static algo field at call time, so the same value must be in force for both halves of
 * a round trip, and changing it affects every caller in the JVM. encode and decode are a
 * reversible pair that works on any bytes; main applies encode after compress and decode before
 * decompress. main also times the gzip and deflate helpers on large random text.
 */
package org.cyreno.util.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

public class CompressUtil {
	/**
	 * Selects the codec for both compress and decompress; only the exact strings "gzip" and
	 * "deflate" are recognised, and any other value makes both return null for non-empty input.
	 */
	public static String algo = "gzip";
	/**
	 * Level handed to Deflater by compress when algo is "deflate"; decompression does not need it,
	 * and Deflater accepts 0 to 9 or -1 for its default.
	 */
	public static int deflate_level = 1; 
	
	public static byte[] compress(byte[] bytes) throws IOException {
		// Null and empty arrays are passed back as given, so a null input yields null rather than
		// an exception.
		if (bytes == null || bytes.length == 0) {
			return bytes;
		} else {
			if(algo.equals("gzip")) {
				return gzip_compress(bytes);
			} else if(algo.equals("deflate")) {
				return deflate_compress(bytes, deflate_level);
			}
			return null;
		}
	}
	
	public static byte[] decompress(byte[] bytes) throws IOException {
		if (bytes == null || bytes.length == 0) {
			return bytes;
		} else {
			if(algo.equals("gzip")) {
				return gzip_decompress(bytes);
			} else if(algo.equals("deflate")) {
				return deflate_decompress(bytes);
			}
			return null;
		}
	}
	
	private static byte[] gzip_compress(byte[] bytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write(bytes);
			// Closing the gzip stream before toByteArray is required: close finishes the deflate
			// data and writes the gzip trailer, so reading out earlier would give a truncated
			// stream.
			gzip.close();
			return out.toByteArray();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static byte[] gzip_decompress(byte[] bytes) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		GZIPInputStream ungzip = null;
		try {
			// The constructor reads and checks the gzip header, so input that is not gzip fails
			// here with an IOException that reaches the caller.
			ungzip = new GZIPInputStream(in);
			byte[] buffer = new byte[1024];
			int n;
			// read returns -1 only at the end of the compressed stream; each chunk of up to 1024
			// bytes is appended as it arrives.
			while ((n = ungzip.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// Closing the gzip stream releases its inflater's native memory.
			if (ungzip != null) {
				ungzip.close();
			}
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static byte[] deflate_compress(byte[] data, int compressionLevel) {
		byte[] output = new byte[0];
		// compressionLevel must be in Deflater's range or the constructor throws before any output
		// is built.
		Deflater compresser = new Deflater(compressionLevel);
		compresser.reset();
		compresser.setInput(data);
		// finish() marks the input as complete; without it deflate never reports finished() and
		// the loop would not end.
		compresser.finish();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
		try {
			byte[] buf = new byte[1024];
			while (!compresser.finished()) {
				int i = compresser.deflate(buf);
				bos.write(buf, 0, i);
			}
			output = bos.toByteArray();
		} catch(Exception ex) {
			// The uncompressed input is returned with nothing marking it as such, so a later
			// deflate_decompress on it lands in that method's own fallback.
			output = data;
			ex.printStackTrace();
		} finally {
			try {
				bos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		// end() frees the native zlib memory held by the Deflater, which must not be used
		// afterwards.
		compresser.end();
		return output;
	}
	
	/**
	 * An exception, such as bad or truncated input data, makes this return the input unchanged.
	 */
	private static byte[] deflate_decompress(byte[] data) {
		byte[] output = new byte[0];
		Inflater decompresser = new Inflater();
		decompresser.reset();
		decompresser.setInput(data);
		ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
		try {
			byte[] buf = new byte[1024];
			while (!decompresser.finished()) {
				// inflate returns 0 when it needs input, needs a dictionary or is done, and the
				// check below tells those cases apart.
				int i = decompresser.inflate(buf);
				// All input is given at once, so an inflater that wants more has a truncated stream.
				if (i == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) {
					throw new DataFormatException("truncated deflate data");
				}
				o.write(buf, 0, i);
			}
			output = o.toByteArray();
		} catch(Exception e) {
			output = data;
			e.printStackTrace();
		} finally {
			try {
				o.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		decompresser.end();
		return output;
	}
	
	/**
	 * Escapes bytes so that no value from forbid_bytes appears in the result. n1 is the lowest
	 * byte value from -128 upward not in forbid_bytes and n2 the next one, so at least two values
	 * must be allowed. A byte equal to n1 becomes n1 n2, the forbidden byte at index k becomes k+2
	 * copies of n1 then n2, and every other byte is copied. With forbid_bytes {0, 1}, n1 is -128
	 * and n2 is -127, so 0 becomes -128 -128 -127 and 1 becomes -128 -128 -128 -127.
	 */
	public static byte[] encode(byte[] bytes, Byte[] forbid_bytes) throws IOException{
		// 寻找n1和n2
		Byte n1 = null;
		Byte n2 = null;
		for(int i = -128; i < 128; i++) {
			byte tmp = (byte) i;
			boolean exist = false;
			for(byte forbid_byte : forbid_bytes) {
				if(forbid_byte == tmp) {
					exist = true;
					break;
				}
			}
			if(!exist) {
				if(n1 == null) {
					n1 = tmp;
				} else if(n2 == null) {
					n2 = tmp;
					break;
				}
			}
		}
		// 转码
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for(byte tmp : bytes) {
				// n1 itself must be escaped, since decode treats every n1 as the start of an
				// escape; the Byte is unboxed, so this compares values.
				if(tmp == n1) {
					out.write(n1);
					out.write(n2);
				} else {
					int index = -1;
					// The search takes the first match, so a value listed twice is always encoded
					// with its first index, which decode maps back to that same value.
					for(int i = 0; i < forbid_bytes.length; i++) {
						if(forbid_bytes[i] == tmp) {
							index = i;
							break;
						}
					}
					if(index == -1) {
						out.write(tmp);
					} else {
						// Output grows by index+2 bytes for each forbidden byte, so values early
						// in forbid_bytes cost least.
						for(int i = 0; i < index + 2; i++) {
							out.write(n1);
						}
						out.write(n2);
					}
				}
			}
			return out.toByteArray();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reverses encode, deriving n1 and n2 from forbid_bytes the same way, so both sides must pass
	 * the same array in the same order.
	 */
	public static byte[] decode(byte[] bytes, Byte[] forbid_bytes) throws Exception{
		// 寻找n1和n2
		Byte n1 = null;
		Byte n2 = null;
		for(int i = -128; i < 128; i++) {
			byte tmp = (byte) i;
			boolean exist = false;
			for(byte forbid_byte : forbid_bytes) {
				if(forbid_byte == tmp) {
					exist = true;
					break;
				}
			}
			if(!exist) {
				if(n1 == null) {
					n1 = tmp;
				} else if(n2 == null) {
					n2 = tmp;
					break;
				}
			}
		}
		// 解码
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			for(int i = 0; i < bytes.length;) {
				byte tmp = bytes[i];
				// Continuing the example, -128 -128 -128 -127 starting at i has n2 at i+3, so
				// n1_count is 3, forbid_bytes[1] (that is 1) is written and i advances by 4.
				if(tmp == n1) {
					int index_n2 = -1;
					for(int j = i + 1; j < bytes.length; j++) {
						if(bytes[j] == n2) {
							index_n2 = j;
							break;
						}
					}
					if(index_n2 == -1) {
						// An n1 with no later n2 means the input was cut short or not made by
						// encode.
						throw new Exception();
					}
					int n1_count = index_n2 - i;
					if(n1_count == 1) {
						out.write(n1);
					} else {
						// A run of more than forbid_bytes.length + 1 copies of n1 throws
						// ArrayIndexOutOfBoundsException here.
						byte data = forbid_bytes[n1_count - 2];
						out.write(data);
					}
					i += n1_count + 1;
					continue;
				}
				// Bytes other than n1, including a lone n2, are copied unchanged.
				out.write(tmp);
				i++;
			}
			return out.toByteArray();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	public static void main(String[] args) throws Exception {
		Byte[] forbid_bytes = new Byte[]{(byte)0,(byte)1};
		
		String text = "1101070037;1;report;20160101000000;123456;1000;1;101;33.440&1101070037;1;report;20160101000001;123456;1001;1;101;33.441&1101070037;1;report;20160101000002;123456;1002;1;101;33.442&1101070037;1;report;20160101000003;123456;1003;1;101;33.443&1101070037;1;report;20160101000004;123456;1004;1;101;33.444&1101070037;1;report;20160101000005;123456;1005;1;101;33.445&1101070037;1;report;20160101000006;123456;1006;1;101;33.446&1101070037;1;report;20160101000007;123456;1007;1;101;33.447&1101070037;1;report;20160101000008;123456;1008;1;101;33.448&1101070037;1;report;20160101000009;123456;1009;1;101;33.449&1101070037;1;report;20160101000010;123456;1000;1;101;33.4400&1101070037;1;report;20160101000011;123456;1001;1;101;33.4411&1101070037;1;report;20160101000012;123456;1002;1;101;33.4422&1101070037;1;report;20160101000013;123456;1003;1;101;33.4433&1101070037;1;report;20160101000014;123456;1004;1;101;33.4444&1101070037;1;report;20160101000015;123456;1005;1;101;33.4455&1101070037;1;report;20160101000016;123456;1006;1;101;33.4466&1101070037;1;report;20160101000017;123456;1007;1;101;33.4477&1101070037;1;report;20160101000018;123456;1008;1;101;33.4488&1101070037;1;report;20160101000019;123456;1009;1;101;33.4499";
		// Each of the 11 passes drops the first character of text, prints the restored text, then
		// the original length against the encoded length.
		for(int i = 0; i < 11; i++) {
			byte[] ab = text.getBytes();
			byte[] e = compress(ab);
			byte[] ee = encode(e, forbid_bytes);
			byte[] ed = decode(ee, forbid_bytes);
			byte[] d = decompress(ed);
			System.out.println(new String(d));
			System.out.println(ab.length+"\t"+ee.length);
			text = text.substring(1);
		}
		
		byte[][] ori_bytes_array = new byte[100][];
		int ori_bytes_length = 0;
		byte[][] zip_bytes_array = new byte[ori_bytes_array.length][];
		int zip_bytes_length = 0;
		byte[][] result_bytes_array = new byte[ori_bytes_array.length][];
		// Builds 100 strings of 1,000,000 random lowercase letters, about 100 MB of input held at
		// once alongside the compressed and restored copies.
		for(int i = 0; i < ori_bytes_array.length; i++) {
			StringBuffer sb = new StringBuffer();
			Random rand = new Random();
			for(int ii = 0; ii < 1000000; ii++) {
				char c = (char)('a' + rand.nextInt(26));
				sb.append(c);
			}
			ori_bytes_array[i] = sb.toString().getBytes();
			ori_bytes_length += ori_bytes_array[i].length;
		} 

		zip_bytes_length = 0;
		// Timing uses wall-clock milliseconds; the printed line gives the compressed-to-original
		// size ratio, the compress time and the decompress time.
		long t1 = new Date().getTime();
		for(int i = 0; i < ori_bytes_array.length; i++) {
			zip_bytes_array[i] = gzip_compress(ori_bytes_array[i]);
			zip_bytes_length += zip_bytes_array[i].length;
		}
		long t2 = new Date().getTime();
		for(int i = 0; i < ori_bytes_array.length; i++) {
			result_bytes_array[i] = gzip_decompress(zip_bytes_array[i]);
		}
		long t3 = new Date().getTime();
		
		System.out.println("gzip:"+(1.0*zip_bytes_length/ori_bytes_length)+"\t"+(t2-t1)+"\t"+(t3-t2));
		
		// This loop variable shadows the static deflate_level, so each level from 1 to 9 is passed
		// directly and what compress uses stays unchanged.
		for(int deflate_level = 1; deflate_level <= 9; deflate_level++) {
			zip_bytes_length = 0;
			long t11 = new Date().getTime();
			for(int i = 0; i < ori_bytes_array.length; i++) {
				zip_bytes_array[i] = deflate_compress(ori_bytes_array[i], deflate_level);
				zip_bytes_length += zip_bytes_array[i].length;
			}
			long t21 = new Date().getTime();
			for(int i = 0; i < ori_bytes_array.length; i++) {
				result_bytes_array[i] = deflate_decompress(zip_bytes_array[i]);
			}
			long t31 = new Date().getTime();
			
			System.out.println("deflate "+deflate_level+":"+(1.0*zip_bytes_length/ori_bytes_length)+"\t"+(t21-t11)+"\t"+(t31-t21));
		}
		
	}
}
