/*
 * Deletes .json files from folders and reads text files as a list of lines or as a key=value map.
 * read_file_ini builds on read_file, and delete_folder calls itself for each subdirectory.
 */
package org.cyreno.util.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileUtil {
	// 递归删除文件夹中的json文件，再删除文件夹
	public static void delete_folder(String tmpPath) {
		File file = new File(tmpPath);
		if (file.exists()) {
			if (file.isDirectory()) {
				for(File item : file.listFiles()) {
					if(item.isDirectory()) {
						delete_folder(item.getPath());
					} else {
						if (item.getName().endsWith(".json")) {
							item.delete();
						}
					}
				}
			}
			// Also reached for a plain file, which is then deleted whatever its extension; a
			// directory is removed only once empty, since File.delete fails on a non-empty one.
			file.delete();
		}
	}

	// 删除文件夹下直接包含的json文件
	public static void delete_children_file(String tmpPath) {
		File file = new File(tmpPath);
		if (file.exists() && file.isDirectory()) {
			for(File item : file.listFiles()) {
				if(!item.isDirectory()) {
					if (item.getName().endsWith(".json")) {
						item.delete();
					}
				}
			}
		}
	}

	// 读文件，返回字符串list集合
	public static List<String> read_file(String filePath) throws Exception {
		List<String> result = new ArrayList<String>();
		// FileReader decodes with the platform default charset.
		BufferedReader reader = new BufferedReader(new FileReader(new File(filePath)));
		String temp = null;
		while ((temp = reader.readLine()) != null) {
			result.add(temp);
		}
		reader.close();
		return result;
	}

	public static Map<String, String> read_file_ini(String filePath) throws Exception{
		Map<String, String> result = new HashMap<String, String>();
		List<String> lineList = read_file(filePath);
		for(String line : lineList) {
			String line_trim = line.trim();
			// Lines under three characters after trimming are skipped; the split is at the first
			// '=', key and value are not trimmed again, and a repeated key keeps its last value,
			// so "a = b" gives key "a " and value " b".
			if(line_trim.length() >= 3) {
				int index = line_trim.indexOf('=');
				// 跳过没有等号的行
				if(index < 0) {
					continue;
				}
				String left = line_trim.substring(0, index);
				String right = line_trim.substring(index+1);
				result.put(left, right);
			}
		}
		return result;
	}
}
