/*
 * Copies an input stream into a named file under the external storage root, creating the directory
 * path first.
 */
package com.telmevia.joke.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * SD卡根目录，以分隔符结尾
	 */
	public String getSDCardRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
	}

	/**
	 * 将输入流写入SD卡上dir目录下的fileName文件
	 */
	public File write2SDFromInput(String dir, String fileName, InputStream input) throws IOException {
		File folder = new File(getSDCardRoot() + dir);
		// mkdirs returns false when the folder already exists, so its result is ignored; a folder
		// that cannot be created shows up as FileOutputStream throwing.
		folder.mkdirs();
		File file = new File(folder, fileName);
		OutputStream output = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int length;
			while ((length = input.read(buffer)) != -1) {
				output.write(buffer, 0, length);
			}
		} finally {
			output.close();
		}
		return file;
	}
}
