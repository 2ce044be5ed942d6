/*
 * Converts between hex text and byte arrays, optionally with one space between byte pairs, and
 * fills a two-byte checksum. The byteToHex overloads delegate or repeat one loop that maps a
 * signed byte to 0..255 and writes two uppercase digits through getHexChar.
 */
package org.cyreno.util.common;

import java.util.List;

public class HexToByte {
	//hex字符串to字节数组
	public static byte[] hexToByte(String hex) {
		return hexToByte(hex, false);
	}
	
	//hex字符串to字节数组
	public static byte[] hexToByte(String hex, boolean hasspace) {
		byte[] result;
		if(hasspace) {//带空格
			// With spaces every byte but the last takes three characters, hence (length+1)/3: "0A
			// FF" has 5 characters and yields 2 bytes read from offsets 0 and 3.
			result = new byte[(hex.length()+1)/3];
			for (int i = 0; i < result.length; i++) {
				result[i] = Integer.decode("0x" + hex.substring(i * 3, i * 3 + 2)).byteValue();
			}
		} else {//不带空格
			// An odd trailing character is dropped; Integer.decode accepts either letter case and
			// throws NumberFormatException on non-hex digits.
			result = new byte[hex.length()/2];
			for (int i = 0; i < result.length; i++) {
				result[i] = Integer.decode("0x" + hex.substring(i * 2, i * 2 + 2)).byteValue();
			}
		}
		return result;
	}
	
	//字节数组to hex字符串
	public static String byteToHex(byte[] bytes) {
		return byteToHex(bytes, false);
	}
	
	//字节数组to hex字符串
	public static String byteToHex(byte[] bytes, boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.length; i++) {
			if(hasspace) {
				if(i>0) {
					sb.append(" ");
				}
			}
			// Adding 256 before the modulo maps a signed byte to 0..255, so -1 becomes 255 and
			// prints as "FF".
			int temp = (bytes[i]+256)%256;
			sb.append(getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}

	//字节列表to hex字符串
	public static String byteToHex(List<Byte> bytes) {
		return byteToHex(bytes, false);
	}
	
	//字节列表to hex字符串
	public static String byteToHex(List<Byte> bytes,boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < bytes.size(); i++) {
			if(hasspace) {
				if(i>0) {
					sb.append(" ");
				}
			}
			int temp = (bytes.get(i)+256)%256;
			sb.append(getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}
	
	//字节列表前length个to hex字符串
	public static String byteToHex(List<Byte> bytes,int length) {
		return byteToHex(bytes, length, false);
	}
	
	//字节列表前length个to hex字符串
	public static String byteToHex(List<Byte> bytes,int length,boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		// length is not checked against bytes.size(), so a larger value throws
		// IndexOutOfBoundsException.
		for(int i = 0; i < length; i++) {
			if(hasspace) {
				if(i>0) {
					sb.append(" ");
				}
			}
			int temp = (bytes.get(i)+256)%256;
			sb.append(getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}

	//字节数组前length个to hex字符串
	public static String byteToHex(byte[] bytes,int length) {
		return byteToHex(bytes, length, false);
	}
	
	public static String byteToHex(byte[] bytes,int length,boolean hasspace) {
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < length; i++) {
			if(hasspace) {
				if(i>0) {
					sb.append(" ");
				}
			}
			int temp = (bytes[i]+256)%256;
			sb.append(getHexChar(temp / 16) + getHexChar(temp % 16));
		}
		return sb.toString();
	}

	private static String getHexChar(int number) {
		String result;
		if (number < 10) {
			result = number + "";
		} else {
			// Inputs here are always 0 to 15, and 10 to 15 map to 'A' to 'F' through code 65.
			result = (char)(number - 10 + 65) + "";
		}
		return result;
	}
	
	/**
	 * Sums bytes from index 2 to length-3 as unsigned values and writes the sum low byte first
	 * into the last two bytes, changing and returning the given array. A sum of 0x1F0 stores 0xF0
	 * then 0x01; sums above 65535 lose their high bits, and arrays of length 2 or 3 get zeros.
	 */
	public static byte[] setVerify(byte[] bytes) {
		int number = 0;
		for(int i = 2; i < bytes.length - 2; i++) {
			number += (bytes[i]+256)%256;
		}
		bytes[bytes.length - 2] = (byte)(number % 256);
		bytes[bytes.length - 1] = (byte)(number / 256);
		return bytes;
	}
}
