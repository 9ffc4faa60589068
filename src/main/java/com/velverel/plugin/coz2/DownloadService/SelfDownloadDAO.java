/*
 * Keeps one SQLite row per byte range of each file being downloaded, holding the file name, its
 * MD5, the range bounds and the finished count, so progress outlives the process. Ranges go in as
 * a batch, progress is updated per range by file name and start, and a file's rows are dropped
 * together by name. Every method is synchronized on the helper, so download threads don't
 * interleave their reads and writes.
 */
package com.velverel.plugin.coz2.DownloadService;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the byte ranges of the files being downloaded in SQLite, so a stopped download resumes.
 */
public class SelfDownloadDAO extends SQLiteOpenHelper {
	private static final String TABLE = "download_threads";

	public SelfDownloadDAO(Context context) {
		super(context, "self_download.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (file_name TEXT, md5 TEXT, range_start INTEGER, range_end INTEGER,"
				+ " finished INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized List<SelfDownloadModel> selectAllThreads() {
		List<SelfDownloadModel> threads = new ArrayList<SelfDownloadModel>();
		// try-with-resources closes the cursor even when getColumnIndexOrThrow throws for a
		// missing column.
		try (Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, null)) {
			while (c.moveToNext()) {
				SelfDownloadModel m = new SelfDownloadModel();
				m.setFileName(c.getString(c.getColumnIndexOrThrow("file_name")));
				m.setMd5(c.getString(c.getColumnIndexOrThrow("md5")));
				m.setStart(c.getInt(c.getColumnIndexOrThrow("range_start")));
				m.setEnd(c.getInt(c.getColumnIndexOrThrow("range_end")));
				m.setFinished(c.getInt(c.getColumnIndexOrThrow("finished")));
				threads.add(m);
			}
		}
		return threads;
	}

	/**
	 * All rows go in one transaction: an exception before setTransactionSuccessful makes
	 * endTransaction roll back every row of the batch.
	 */
	public synchronized void insertDownloadThreads(List<SelfDownloadModel> threads) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (SelfDownloadModel m : threads) {
				ContentValues v = new ContentValues();
				v.put("file_name", m.getFileName());
				v.put("md5", m.getMd5());
				v.put("range_start", m.getStart());
				v.put("range_end", m.getEnd());
				v.put("finished", m.getFinished());
				db.insert(TABLE, null, v);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * A range is found by file name and start alone, so a file's ranges need distinct starts; the
	 * new finished value replaces the stored one rather than adding to it.
	 */
	public synchronized void updateDownloadThread(int finished, String fileName, int start) {
		ContentValues v = new ContentValues();
		v.put("finished", finished);
		getWritableDatabase().update(TABLE, v, "file_name = ? AND range_start = ?",
				new String[] {fileName, String.valueOf(start)});
	}

	public synchronized void deleteThreadByName(String fileName) {
		getWritableDatabase().delete(TABLE, "file_name = ?", new String[] {fileName});
	}
}
