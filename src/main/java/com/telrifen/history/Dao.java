/*
 * Stores browsing history and favourites in the local SQLite database that TelrifenDbHelper
 * creates. Each static method opens a fresh helper, runs one query or statement and closes the
 * database before returning. History rows are only inserted and read back for a recent window.
 * Favourite rows are not deleted: un-favouriting sets the favourited flag to 0, and re-favouriting
 * sets it back and refreshes createtime, so each URL keeps one reused row.
 */
package com.telrifen.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Dao {

	/**
	 * Values of the favourited column; the update statements below write the literals 1 and 0
	 * directly rather than these constants.
	 */
	public static final int FAVOURITED = 1;
	public static final int UNFAVOURITED = 0;

	/**
	 * createtime is text, so datetime() parses it and the result is compared as a string with the
	 * date ten days back. Text that datetime() cannot parse yields NULL and the row is dropped.
	 * Rows come back newest id first.
	 */
	public static List<HistoryEntity> getNearestHistory(Context context) {
		List<HistoryEntity> list = new ArrayList<HistoryEntity>();
		SQLiteDatabase sdb = new TelrifenDbHelper(context).getReadableDatabase();
		Cursor historys = sdb
				.query("history",
						new String[] { "id", "imgpath", "keywords",
								"createtime", "url" },
						"datetime(createtime) > date('now','-10 day')", null,
						null, null, "id desc");
		Log.e("diff", historys.getCount() + "");
		while (historys.moveToNext()) {
			HistoryEntity he = new HistoryEntity();
			he.setId(historys.getInt(0));
			he.setImgpath(historys.getString(1));
			he.setKeywords(historys.getString(2));
			he.setCreatetime(historys.getString(3));
			he.setUrl(historys.getString(4));
			list.add(he);
		}
		historys.close();
		sdb.close();
		return list;
	}

	public static int insHistoryEntity(Context context, HistoryEntity he) {
		SQLiteDatabase sdb = new TelrifenDbHelper(context).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("imgpath", he.getImgpath());
		cv.put("keywords", he.getKeywords());
		cv.put("createtime", he.getCreatetime());
		cv.put("url", he.getUrl());
		// insert returns the new row id, or -1 on failure, narrowed here to int.
		int ret = (int) sdb.insert("history", "id", cv);
		cv.clear();
		sdb.close();

		return ret;
	}

	public static int insMyfavouriteEntity(Context context,
			MyFavouriteEntity mf) {
		SQLiteDatabase sdb = new TelrifenDbHelper(context).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("keyword", mf.getKeyword());
		// Unlike history, favourite createtime is epoch milliseconds, and the createtime desc
		// orderings compare these values.
		cv.put("createtime", System.currentTimeMillis());
		cv.put("favourited", mf.getFavourited());
		cv.put("url", mf.getUrl());
		// Stays 0 when insertOrThrow fails, so a return of 0 means no row was added.
		int ret = 0;
		try {

			ret = (int) sdb.insertOrThrow("myfavourite", "id", cv);
		} catch (Exception e) {
			// 忽略异常 ，正常 情况是url重复
		}
		cv.clear();
		sdb.close();

		return ret;
	}

	/**
	 * Matches by URL; since url is unique, at most one row changes, and an unknown URL changes
	 * none.
	 */
	public static void delFavourite(Context context, String url) {
		SQLiteDatabase sdb = new TelrifenDbHelper(context).getWritableDatabase();
		String sql = "update myfavourite set favourited=0 where url=?";
		sdb.execSQL(sql, new Object[] { url });
		sdb.close();

	}

	public static MyFavouriteEntity getMyFavouriteEntityByUrl(Context context,
			String url) {
		SQLiteDatabase sdb = new TelrifenDbHelper(context).getReadableDatabase();
		MyFavouriteEntity myfavouriteEntity = new MyFavouriteEntity();
		Cursor cursor = sdb.query("myfavourite", new String[] { "id",
				"favourited" }, "url=?", new String[] { url }, null, null,
				"createtime desc");
		// url is UNIQUE, so at most one row matches. With no match, the entity is returned as
		// constructed, with no id or url set.
		if (cursor.getCount() != 0) {
			if (cursor.moveToLast()) {
				myfavouriteEntity.setId(cursor.getInt(0));
				myfavouriteEntity.setFavourited(cursor.getInt(1));
				myfavouriteEntity.setUrl(url);
			}
		}
		cursor.close();
		sdb.close();
		return myfavouriteEntity;
	}

	public static int delFavourite(Context context, int id) {
		SQLiteDatabase sdb = new TelrifenDbHelper(context).getWritableDatabase();
		String sql = "update myfavourite set favourited=0 where id=" + id;
		sdb.execSQL(sql);
		sdb.close();
		return id;

	}

	/**
	 * Resets createtime to the current milliseconds so the re-favourited row sorts first in
	 * getAllMyFavourite.
	 */
	public static int setFavourite(Context context, int id) {
		SQLiteDatabase sdb = new TelrifenDbHelper(context).getWritableDatabase();
		String sql = "update myfavourite set favourited=1 , createtime ="
				+ System.currentTimeMillis() + " where id=" + id;
		sdb.execSQL(sql);
		sdb.close();
		return id;
	}

	/**
	 * Returns only rows with flag 1, newest first; favourited is filled from the constant because
	 * the filter already guarantees its value.
	 */
	public static List<MyFavouriteEntity> getAllMyFavourite(Context context) {
		List<MyFavouriteEntity> list = new ArrayList<MyFavouriteEntity>();
		SQLiteDatabase sdb = new TelrifenDbHelper(context).getWritableDatabase();
		Cursor cursor = sdb.query("myfavourite", new String[] { "id", "url",
				"createtime", "keyword" }, "favourited=1", null, null, null,
				"createtime desc");
		while (cursor.moveToNext()) {
			MyFavouriteEntity myfavouriteentity = new MyFavouriteEntity();
			myfavouriteentity.setId(cursor.getInt(0));
			myfavouriteentity.setUrl(cursor.getString(1));
			myfavouriteentity.setFavourited(FAVOURITED);
			myfavouriteentity.setCreatetime(cursor.getLong(2));
			myfavouriteentity.setKeyword(cursor.getString(3));
			list.add(myfavouriteentity);
		}
		cursor.close();
		sdb.close();

		return list;

	}
}
