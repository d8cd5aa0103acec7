/*
 * Small UTF-8 file helpers for the widget code. getFileContent reads a whole file from dir and
 * name, readFile turns its null into "", and writeFile creates the directory and overwrites the
 * file.
 */
package com.calnolor.video.widgets;

import com.calnolor.video.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class CIOCommon {
	/**
	 * The file's text, or "" when there is none.
	 */
	public static String readFile(String dir, String name) {
		String content = getFileContent(dir, name);
		if (content == null) {
			return "";
		}
		return content;
	}

	/**
	 * The file's text, or null when there is none.
	 */
	public static String getFileContent(String dir, String name) {
		File file = new File(dir, name);
		if (!file.exists()) {
			return null;
		}
		try {
			FileInputStream in = new FileInputStream(file);
			// The buffer is sized to the file's length. read may return fewer bytes, so the loop
			// keeps going until the buffer is full or the stream ends, and only the bytes actually
			// read are decoded.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int len = in.read(data, read, data.length - read);
				if (len == -1) {
					break;
				}
				read += len;
			}
			in.close();
			return new String(data, 0, read, "utf-8");
		} catch (IOException e) {
			Util.Trace("getFileContent error: " + e.getMessage());
			return null;
		}
	}

	public static boolean writeFile(String dir, String name, String content) {
		try {
			// mkdirs creates any missing parent directories. The FileOutputStream then truncates
			// an existing file before writing.
			new File(dir).mkdirs();
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(content.getBytes("utf-8"));
			out.close();
			return true;
		} catch (IOException e) {
			Util.Trace("writeFile error: " + e.getMessage());
			return false;
		}
	}
}
