package com.velverel.plugin.coz2.DownloadService;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One file of a download manifest. State 0 means nothing to do (a new file starts there), 1 means
 * it must be downloaded, and -1 means it is stale and gets deleted.
 */
public class DownloaderFile {
	private String fileName;
	private String downloadUrl;
	private String md5;
	/**
	 * In bytes, held as an int, so at most 2147483647.
	 */
	private int fileSize;
	private int state = 0;

	public DownloaderFile(String fileName, String downloadUrl, String md5, int fileSize) {
		this.fileName = fileName;
		this.downloadUrl = downloadUrl;
		this.md5 = md5;
		this.fileSize = fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getMd5() {
		return md5;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/** The file's MD5 as lower-case hex, or null when it can't be read. */
	public static String md5sum(String path) {
		// Read in 8 KiB blocks, so a large file is never loaded whole.
		try (InputStream is = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				// Two zero-padded hex digits per byte: byte 0x0a gives "0a", and the 16-byte
				// digest gives 32 characters.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		}
	}

	/** Reads the JSON array of [path, url, md5, size] arrays; null when it is not one. */
	public static List<DownloaderFile> decodeFiles(String files) {
		try {
			JSONArray array = new JSONArray(files);
			List<DownloaderFile> list = new ArrayList<DownloaderFile>();
			for (int i = 0; i < array.length(); ++i) {
				JSONArray f = array.getJSONArray(i);
				// Each entry needs four elements with a numeric size; one short or mistyped entry
				// makes the whole result null.
				list.add(new DownloaderFile(f.getString(0), f.getString(1), f.getString(2), f.getInt(3)));
			}
			return list;
		} catch (JSONException | NullPointerException e) {
			return null;
		}
	}
}
