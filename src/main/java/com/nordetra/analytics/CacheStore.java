/*
 * Saves Java-serialized objects to files under a folder on external storage and reads them back,
 * through one shared instance whose save, load and remove are synchronized on it. Each path is
 * built as root + "/" + dirName + "/" + fileName, with the root from getRootPath. Loading lets a
 * class be deserialized only if isAllowedClass accepts its name. Failures come back as false or
 * null and are never thrown to the caller.
 */
package com.nordetra.analytics;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * 数据缓存管理者<br>
 * 封装SD卡文件读写功能，用来保存与加载数据。
 */
public final class CacheStore {
	/**
	 * Folder and file names under which ClientAgent keeps its list of pending data.
	 */
	public static final String ROOT_DIR_ANALYTICS = "analytics";
	public static final String FILE_NAME_SDK = "sdk";

	private static CacheStore instance = null;

	private CacheStore(Context context) {
	}

	/**
	 * Returns null for a null context; otherwise it builds the single instance on the first call,
	 * and the constructor keeps nothing from the context.
	 */
	public static synchronized CacheStore getInstance(Context context) {
		if (context == null) {
			return null;
		}
		if (instance == null) {
			instance = new CacheStore(context);
		}
		return instance;
	}

	/**
	 * 把制定数据保存到到某个文件里面
	 * 
	 * @param data
	 *                待保存的数据
	 * @param dirName
	 *                存放数据的文件夹名称
	 * @param fileName
	 *                存放数据的文件名称
	 * @return 保存成功（true） 保存失败（false）
	 */
	public final synchronized boolean save(Object data, String dirName,
			String fileName) {
		try {
			// When getRootPath returns "", this path becomes "/" + dirName, under the filesystem
			// root.
			String dirPath = getRootPath() + "/" + dirName;
			File dir = new File(dirPath);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			String filePath = dirPath + "/" + fileName;
			File file = new File(filePath);
			if (!file.exists()) {
				file.createNewFile();
			}
			// Each save replaces the file's contents whole, so the file holds only the last object
			// written.
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(data);
			oos.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 从文件中加载某个数据
	 * 
	 * @param dirName
	 *                存放数据的文件夹名称
	 * @param fileName
	 *                存放数据的文件名称
	 * @return 加载成功，返回所要加载的对象；如果上述路径下没有找到指定文件，或者文件里没有数据，或者加载失败，都返回null
	 */
	public final synchronized Object load(String dirName, String fileName) {
		FileInputStream fis = null;
		try {
			String filePath = getRootPath() + "/" + dirName + "/" + fileName;
			File file = new File(filePath);
			Object data = null;
			if (file.exists()) {
				fis = new FileInputStream(file);
				// Checks each class descriptor in the stream before its class is resolved, so a
				// disallowed name stops reading with InvalidClassException.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						if (!isAllowedClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(),
									"Unexpected serialized class");
						}
						return super.resolveClass(desc);
					}

					@Override
					protected Class<?> resolveProxyClass(String[] interfaces)
							throws IOException, ClassNotFoundException {
						// Dynamic proxy classes are refused whatever interfaces they list.
						throw new InvalidClassException("Unexpected proxy class");
					}
				};
				data = ois.readObject();
				ois.close();
			}
			// Stays null when no file exists at the path.
			return data;
		} catch (Exception e) {
			return null;
		} finally {
			// Closes the file on the paths where readObject throws before ois.close() runs.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 删除指定文件
	 * 
	 * @param dirName
	 *                存放数据的文件夹名称
	 * @param fileName
	 *                存放数据的文件名称
	 * @return 删除成功（true） 删除失败（false）
	 */
	public final synchronized boolean remove(String dirName, String fileName) {
		try {
			String filePath = getRootPath() + "/" + dirName + "/" + fileName;
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Strips every leading "[" so arrays are judged by their element type. A one-character
	 * remainder is a primitive array, as with "[I"; "[Ljava.lang.String;" is reduced to
	 * "java.lang.String". It then allows classes directly in java.lang, anything under java.util
	 * and anything under the analytics model package.
	 */
	private static boolean isAllowedClass(String name) {
		String n = name;
		boolean isArray = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		if (n.startsWith("java.lang.")) {
			// Allows only names with no further dot after the prefix: "java.lang.Integer" finds no
			// dot from index 10 and passes, but "java.lang.reflect.Method" does not.
			return n.indexOf('.', "java.lang.".length()) < 0;
		}
		return n.startsWith("java.util.")
				|| n.startsWith("com.nordetra.analytics.model.");
	}

	/**
	 * Returns the external storage directory when it is mounted, and "" when it is not or the
	 * query throws.
	 */
	private static String getRootPath() {
		String path = "";
		File dir = null;
		try {
			String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				dir = Environment.getExternalStorageDirectory();
			}
			if (dir != null) {
				path = dir.toString();
			}
		} catch (Exception e) {
		}
		return path;
	}
}
